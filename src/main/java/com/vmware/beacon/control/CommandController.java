/*
 * Tracks commands issued on inventory items whose effect has not arrived yet, in one process-wide
 * map keyed by item row id. check removes an item's entry once the item's power state reaches the
 * command's target. reconcileTasks brings the map in line with the task rows in the content
 * provider. It first drops entries whose task no longer exists, then re-registers running tasks
 * and sets the pending-task flag on VIP items in a single batch. refreshTasks reloads the task
 * list through RefreshManager unless the inventory is large.
 */
package com.vmware.beacon.control;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.EntityCommand;
import com.vmware.beacon.model.EntityCommandId;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.mobile.share.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommandController
{
   private static Logger _Logger = Logger.getLogger(CommandController.class);
   
   private static CommandController _Controler = new CommandController();
   
   public static CommandController getInstance()
   {
      return _Controler;
   }
   
   /**
    * The synchronized wrapper makes each get, put and remove atomic; iterating the map still needs
    * a lock on the map itself, which reconcileTasks takes when it copies it.
    */
   private Map<Long, EntityCommand> _PendingCommands = Collections.synchronizedMap(new HashMap<Long, EntityCommand>());
   
   public EntityCommand get(long itemId)
   {
      return _PendingCommands.get(itemId);
   }
   
   public void put(long itemId, EntityCommand cmd)
   {
      _PendingCommands.put(itemId, cmd);
   }
   
   public void remove(long itemId)
   {
      _PendingCommands.remove(itemId);
   }
   
   public void clear()
   {
      _PendingCommands.clear();
   }
   
   public EntityCommand check(VIMClientContract.ZItem item)
   {      
      long itemId = item.getRowId();
      EntityCommand pendingCmd = CommandController.getInstance().get(itemId);
      if(pendingCmd != null)
      {
         String powerStateTarget = pendingCmd.getPowerStateTarget();
         
         // A matching power state (or no target) ends the pending command
         if(powerStateTarget == null || powerStateTarget.equals(item.getPowerState()))
         {
            // Exit pending state
            remove(itemId);
            pendingCmd = null;
         }
      }
      
      return pendingCmd;
   }

   public void reconcileTasks(Context ctx)
   {
      try
      {
         ContentResolver cr = ctx.getContentResolver();
         
         List<Long> removedIds = new ArrayList<Long>();
         Map<Long, EntityCommand> snapshot;
         synchronized(_PendingCommands)
         {
            // The copy is taken under the map's lock so that the scan below can query the provider
            // without holding the lock; removals still go to the live map.
            snapshot = new HashMap<Long, EntityCommand>(_PendingCommands);
         }
         Iterator<Map.Entry<Long, EntityCommand>> iter = snapshot.entrySet().iterator();
         while(iter.hasNext())
         {
            Map.Entry<Long, EntityCommand> entry = iter.next();
            long itemId = entry.getKey();
            EntityCommand cmd = entry.getValue();
            // Entries whose command has no known id are never removed by this pass.
            EntityCommandId cmdId = EntityCommandId.find(cmd);
            if(cmdId != null)
            {
               // Only tasks are counted, not alarms
               int count = VIMClientContract.ZTaskEvent.count(ctx, VIMClientContract.ZTaskEvent.CONTENT_URI
                     , "type=? AND itemId=? AND name=?" 
                     , new String[]{String.valueOf(MOType.TASK.ordinal()), String.valueOf(itemId), cmdId.name().replace('_', '.')});
               // Task names use dots where the command id has underscores, so an id A_B is matched
               // against a task named A.B; when no such task row exists, the entry is removed.
               if(count == 0)
               {
                  removedIds.add(itemId);
               }
            }
         }
         
         for(long itemId : removedIds)
         {
            _Logger.infoCat("####Remove pending command, entityId=" + itemId);
            remove(itemId);
         }
         
         // Running tasks: not completed and without error
         Cursor cur = cr.query(VIMClientContract.ZTaskEvent.CONTENT_URI, null, "type=? AND completeTimeUTC=0 AND error is null"
               , new String[]{String.valueOf(MOType.TASK.ordinal())}, null);
         try
         {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            while(cur.moveToNext())
            {
               // Columns are read by position: index 4 is used as the item id, 6 as the task name
               // and 1 as the task id.
               long itemId = cur.getLong(4);
               String name = cur.getString(6);
               EntityCommandId cmdId = EntityCommandId.find(name);
               if(cmdId != null)
               {
                  _Logger.infoCat("####Add pending task, cmd=" + cmdId.name() + ", entityId=" + itemId);
                  // Every running task with a known command id is registered here, replacing any
                  // existing entry for that item.
                  put(itemId, cmdId.getCommand());
                  
                  ItemInfo item = getItemInfo(cr, itemId);
                  // Only VIP items that do not already carry the flag are updated, and OR-ing
                  // keeps the item's other flag bits.
                  if((item._Flags & VIMClientContract.ZItem._FLAG_TASK_PENDING) == 0 && item._VIP)
                  {
                     String taskId = cur.getString(1);
                     ContentValues ucv = new ContentValues();
                     ucv.put("task", taskId);
                     ucv.put("flags", item._Flags | VIMClientContract.ZItem._FLAG_TASK_PENDING);
                     ops.add(ContentProviderOperation.newUpdate(
                              ContentUris.withAppendedId(VIMClientContract.ZItem.CONTENT_URI, itemId)).withValues(ucv).build());
                  }
               }
            }
            
            // All item updates go to the provider authority in one batch, sent only when there is
            // at least one update.
            if(ops.size() > 0)
            {
               ctx.getContentResolver().applyBatch("com.vmware.beacon.provider", ops);
            }
         }
         finally
         {
            cur.close();
         }         
      }
      catch(Exception ex)
      {
         _Logger.error("Unable to reconcile tasks", ex);
      }
   }
   
   /**
    * Holds the values read by getItemInfo; when no row is found they stay false and 0, so the item
    * counts as not VIP and is left unchanged.
    */
   private static class ItemInfo
   {
      private boolean _VIP;
      private int _Flags;
   }
   
   private ItemInfo getItemInfo(ContentResolver cr, long itemId) throws Exception
   {
      ItemInfo item = new ItemInfo();
      Cursor cur = cr.query(ContentUris.withAppendedId(VIMClientContract.ZItem.CONTENT_URI, itemId)
               , new String[]{"vip", "flags"}, null, null, null);
      try
      {
         if(cur.moveToNext())
         {
            // Any positive vip value counts as VIP.
            item._VIP = cur.getInt(0) > 0;
            item._Flags = cur.getInt(1);
         }
      }
      finally
      {
         cur.close();
      }
      
      return item;
   }
   
   /**
    * Refreshes the task list unless the inventory is large.
    * 
    * @param ctx
    * @throws Exception
    */
   public void refreshTasks(Context ctx) throws Exception
   {
      // For a large inventory the refresh is skipped, and the caller gets no signal either way.
      if(!CacheManager.getInstance().isLargeInventory(ctx))
      {
         long filterId = CacheManager.getInstance().getTaskFilterId();
         
         RefreshManager.getInstance(ctx).refreshZEntityList(-1L, filterId, true, LoadType.Full);
      }
   }
}
