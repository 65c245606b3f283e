/*
 * Sends console, configuration and snapshot commands to the VIM client, and reads snapshot and
 * sensor rows from the content provider into contract objects. The command methods first resolve
 * an account id, then hand the work to the VIMClientController singleton. Task and event message
 * text comes from two asset property files: checkVCProperties loads them once into static fields,
 * and getVCProperty reads those fields, so the load has to run before any lookup. The class also
 * builds SQL selections for task and event lists. For each item it decides whether task events,
 * configuration or a screenshot need reloading through the inherited loader methods.
 */
package com.vmware.beacon.cache;

import android.content.Context;
import android.database.Cursor;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.SnapshotParam;
import com.vmware.beacon.vim.VIMClientController;
import com.vmware.mobile.helper.AssetsHelper;
import com.vmware.mobile.share.ItemRule;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CacheManagerEx extends CacheManager
{
   private static Logger _Logger = Logger.getLogger(CacheManagerEx.class);
   
   protected CacheManagerEx()
   {      
   }
   
   @Override
   public void launchConsole(Context ctx, long accountId, long itemId) throws Exception
   {
      // -1 means no account was given, so the default account is used instead; that default can
      // itself be -1 when no account is set up yet.
      if(accountId == -1L)
      {
         accountId = getDefaultAccountId(ctx);
      }
      
      // Still -1 after the fallback: nothing is sent and the method returns without an exception,
      // so the caller gets no sign that the command was dropped.
      if(accountId == -1L)
      {
         _Logger.warn("Not ready, abort takeSnapshot");
         return;
      }

      // The controller is looked up through its singleton accessor on each call rather than kept
      // in a field.
      VIMClientController controller = VIMClientController.getInstance(ctx);      
      controller.launchConsole(accountId, itemId);
   }
   
   @Override
   public void configMO(Context ctx, long accountId, long itemId,
         Map<String, Object> param) throws Exception
   {
      // Same account fallback as launchConsole: -1 becomes the default account, and the call is
      // skipped if that is also -1.
      if(accountId == -1L)
      {
         accountId = getDefaultAccountId(ctx);
      }
      
      if(accountId == -1L)
      {
         _Logger.warn("Not ready, abort takeSnapshot");
         return;
      }

      VIMClientController controller = VIMClientController.getInstance(ctx);      
      controller.configMO(accountId, itemId, param);
   }

   @Override
   public void takeSnapshot(Context ctx, long accountId, long itemId,
         SnapshotParam param) throws Exception
   {
      // Same account fallback and silent skip as the other command methods.
      if(accountId == -1L)
      {
         accountId = getDefaultAccountId(ctx);
      }
      
      if(accountId == -1L)
      {
         _Logger.warn("Not ready, abort takeSnapshot");
         return;
      }

      VIMClientController controller = VIMClientController.getInstance(ctx);
      controller.takeSnapshot(accountId, itemId, param);
   }

   @Override
   public void changeSnapshot(Context ctx, long accountId, long itemId,
         long snapshotId, String command) throws Exception
   {
      // Same account fallback; only this command method logs the snapshot id before sending.
      if(accountId == -1L)
      {
         accountId = getDefaultAccountId(ctx);
      }
      
      if(accountId == -1L)
      {
         _Logger.warn("Not ready, abort changeSnapshot");
         return;
      }

      _Logger.infoCat("----Change snapshot=" + snapshotId);
      VIMClientController controller = VIMClientController.getInstance(ctx);
      controller.changeSnapshot(accountId, itemId, snapshotId, command);
   }

   @Override
   public List<VIMClientContract.ZSnapshot> getSnapshots(Context ctx, long itemId, String parent) throws Exception
   {
      List<VIMClientContract.ZSnapshot> list = new ArrayList<VIMClientContract.ZSnapshot>();
      
      // The selection is finished in the branch below: top-level snapshots have a null data2, and
      // child snapshots match data2 to the parent key.
      String selection = "type=? AND itemId=? AND ";
      String[] selectionArgs = null;
      if(parent == null)
      {
         selection += "data2 is null";
         // A null parent needs only two arguments because 'is null' takes no placeholder; the
         // other branch passes the parent as a third argument.
         selectionArgs = new String[] { String.valueOf(1002), String.valueOf(itemId) };
      }
      else
      {
         selection += "data2=?";
         selectionArgs = new String[] { String.valueOf(1002), String.valueOf(itemId), parent };
      }
         
      // A null projection returns every column, and rows come back ordered by data1 ascending.
      Cursor cursor = ctx.getContentResolver().query(VIMClientContract.ZSnapshot.CONTENT_URI, null, selection, selectionArgs, "data1 ASC");
      
      // The finally block closes the cursor even when restore throws; the partly filled list is
      // then lost as the exception propagates.
      try
      {
         while(cursor.moveToNext())
         {
            VIMClientContract.ZSnapshot item = new VIMClientContract.ZSnapshot();
            
            item.restore(cursor);            
            
            list.add(item);
         }
      }
      finally
      {
         cursor.close();
      }
      
      return list;
   }
   
   @Override
   public List<VIMClientContract.ZSensorData> getSensorData(Context ctx, long itemId, long parentId) throws Exception
   {
      List<VIMClientContract.ZSensorData> list = new ArrayList<VIMClientContract.ZSensorData>();
      
      String selection = "type=? AND itemId=? AND ";
      String[] selectionArgs = null;
      selection += "parentId=?";
      // Three placeholders, filled in order: row type 1004, the item id and the parent id.
      selectionArgs = new String[] { String.valueOf(1004), String.valueOf(itemId), String.valueOf(parentId)};
      // No sort order is given, so rows arrive in whatever order the provider returns them.
      Cursor cursor = ctx.getContentResolver().query(VIMClientContract.ZSensorData.CONTENT_URI, null, selection, selectionArgs, null);
      
      try
      {
         while(cursor.moveToNext())
         {
            VIMClientContract.ZSensorData item = new VIMClientContract.ZSensorData();
            
            item.quickRestore(cursor);            
            
            list.add(item);
         }
      }
      finally
      {
         cursor.close();
      }
      
      return list;
   }

   /**
    * Static, so the loaded files are shared by every instance; the field is null until
    * checkVCProperties succeeds.
    */
   private static Properties _TaskProperties = null;
   private static Properties _EventProperties = null;
   
   /**
    * Loads the task and event message properties from the assets once.
    */
   @Override
   protected synchronized void checkVCProperties(Context ctx)
   {
      try
      {
         // Only the task set guards the load: once it is non-null, later calls skip loading
         // altogether, including the event set.
         if(_TaskProperties == null)
         {
            long timeBeg = System.currentTimeMillis();
            _TaskProperties = AssetsHelper.loadProperties(ctx, "task.vmsg");
            _EventProperties = AssetsHelper.loadProperties(ctx, "event.vmsg");
            _Logger.infoCat("****Load vmsg Properties took=" + (System.currentTimeMillis() - timeBeg));
         }
      }
      catch(Exception e)
      {
         // A load failure is logged and swallowed, and the next call tries again as long as the
         // task set is still null.
         _Logger.error("Unable to check vCenter Properties");
      }      
   }

   @Override
   public String getVCProperty(MOType moType, String key, String def)
   {
      String value = null;
      // Only TASK and EVENT consult the property files; any other type returns the default, which
      // still goes through the quote stripping below.
      if(moType == MOType.TASK)
      {
         value = _TaskProperties.getProperty(key, def);
      }
      else if(moType == MOType.EVENT)
      {
         value = _EventProperties.getProperty(key, def);
      }
      else
      {
         value = def;
      }

      // Strip surrounding quotes
      if(value != null && value.length() >= 2 && value.charAt(0) == '"')
      {
         // Example: a stored value "Powered On" in quotes has length 12, so substring(1, 11) keeps
         // the 10 characters between the quotes.
         value = value.substring(1, value.length()-1);
      }
      return value;
   }

   @Override
   public QueryParameter getTaskEventQueryParameter(Context ctx, ItemRule rule,
         MOType[] types, List<String> states) throws Exception
   {
      // Template for one equality test: with column state and value success it yields ( state =
      // 'success' ).
      String equalFormat = " ( %s = '%s' ) ";
      // Starts with an always-true term so that every later clause can be appended with a leading
      // AND.
      String selection = "1=1";

      String orderBy = null;

      // Only a query for tasks alone also sorts by progress, so tasks with equal start times are
      // listed with higher progress first.
      if(types != null && types.length == 1 && types[0] == MOType.TASK)
      {
         orderBy = "startTimeUTC DESC , progress DESC ";
      }
      else
      {
         orderBy = "startTimeUTC DESC";
      }
      
      long itemId = rule.getItemId();
      // -1 means the rule is not tied to one item, so no item filter is added.
      if(itemId != -1L)
      {
         selection += " AND ";
         selection += "itemId=" + itemId;
      }
      
      if(types != null)
      {
         selection += " AND ";
         selection += " ( ";
         for(int itype=0; itype<types.length; itype++)
         {
            if(itype > 0)
            {
               selection += " OR ";
            }
            // Types are matched by enum ordinal and OR-ed inside one parenthesised group, so two
            // types give ( type=a OR type=b ).
            selection += "type=" + types[itype].ordinal();
         }      
         selection += " ) ";
      }
      
      if(states != null)
      {
         selection += " AND ";
         selection += " ( ";
         
         int count = states.size();
         if(count == 0)
         {
            // An empty state list adds an always-false term, so the query matches no rows; a null
            // list adds no state filter at all.
            selection += " 1<>1 ";
         }
         else
         {
            for(int ind = 0; ind < count; ind ++){
               if(ind > 0)
               {
                  selection += " OR ";
               }                
               selection += String.format(equalFormat, "state", states.get(ind));
            }
         }        
         selection += " ) ";
      }
      
      String textSearch = rule.getTextPattern();
      if(!StringUtil.isNull(textSearch))
      {
         // Escape quotes so the search text stays inside the SQL literal
         textSearch = textSearch.replace("'", "''");
         selection += " AND ";
         selection += " ( ";
         
         // %% prints a literal %, so the text abc gives ( name like '%abc%' ), a substring match;
         // the same pattern is then applied to info and user.
         selection += String.format(" ( %s like '%%%s%%' ) ", "name", textSearch);
         
         selection += " OR ";
         String info = "info";
         selection += String.format(" ( %s like '%%%s%%' ) ", info, textSearch);
         
         selection += " OR ";
         selection += String.format(" ( %s like '%%%s%%' ) ", "user", textSearch);
         selection += " ) ";
      }
      
      // Every value is written into the selection string itself, and none is bound as an argument.
      return new QueryParameter(null, selection, null, orderBy);
   }

   @Override
   public void smartSyncTaskEvents(Context ctx, VIMClientContract.ZItem item)
   {
      if(item != null)
      {
         try
         {
            long itemId = item.getRowId();
            // Sorted by timeSync ascending, so the first row holds the oldest sync time among the
            // item's task events.
            Cursor cursor = ctx.getContentResolver().query(VIMClientContract.ZTaskEvent.CONTENT_URI, new String[]{"timeSync"}, "itemId=?" , new String[]{String.valueOf(itemId)}, "timeSync ASC ");
            // Stays 0 when the item has no task events, so any positive full-sync time triggers a
            // load.
            long timeSync = 0;
            try
            {
               if(cursor.moveToNext())
               {
                  timeSync = cursor.getLong(0);
               }
            }
            finally
            {
               cursor.close();
            }
            
            // Reloads when even the oldest row is older than the item's last full sync; for
            // example, an oldest row at 100 and a full sync at 250 causes a reload.
            if(timeSync < item.getFullTimeSync())
            {
               loadItem(ctx, -1L, itemId, LoadType.TaskEvents);
            }
         }
         catch(Exception ex)
         {
            _Logger.error("Unexpected error", ex);
         }
      }
   }

   @Override
   public void smartSyncConfig(Context ctx, VIMClientContract.ZItem item)
   {
      try
      {
         if(item.isVM())
         {
            long itemId = item.getRowId();
            // Config details are looked up under a sync id derived from the item's own sync id,
            // and a load runs only when no such detail exists.
            String syncId = VIMClientContract.ZItemDetail.createConfigSyncId(item.getSyncId());
            if(!VIMClientContract.ZItemDetail.exists(ctx, itemId, syncId))
            {
               loadItem(ctx, -1L, itemId, LoadType.Config);
            }
         }
      }
      catch(Exception ex)
      {
         _Logger.error("Unexpected error", ex);
      }      
   }

   @Override
   public void smartSyncScreenshot(Context ctx, VIMClientContract.ZItem item)
   {
      try
      {
         // Screenshots are fetched only for VMs flagged as dirty; any other item, or a VM that is
         // not dirty, leads to no request.
         if(item.isVM() && item.isScreenshotDirty())
         {
            loadScreenshot(ctx, -1L, item.getRowId());
         }
      }
      catch(Exception ex)
      {
         _Logger.error("Unexpected error", ex);
      }      
   }
}
