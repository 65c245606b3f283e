/*
 * Binds rows of a task and scheduled-task cursor into ListItemView rows, reading columns by index:
 * id, type, related entity, name, start time, user, progress, error flag and message, and state.
 * Taps on a row's entity link or its cancel button become Messages sent to the Handler passed to
 * the constructor. Entity names and icons are read from the local database and cached in
 * _VMInfoMap, which changeCursor clears. Binding a non-failed task row requests a silent cache
 * refresh through RefreshTasksTimer, and these requests collapse into one pending refresh spaced
 * about 3 s from the last. The nested TasksOldCursorLoader builds its query from CacheManager and
 * an optional text pattern.
 */
package com.vmware.beacon.ui.task;

import android.content.Context;
import android.content.Loader;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.ui.BaseCursorAdapter;
import com.vmware.beacon.ui.TaskEvent.TaskEventViewer;
import com.vmware.beacon.ui.control.ThrottlingCursorLoader;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.beacon.utility.GenAsyncTask;
import com.vmware.mobile.helper.FormatHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.ItemRule;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.ui.common.ListItemView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ZTaskCursorAdapter extends BaseCursorAdapter {

    private static Logger _Logger = Logger.getLogger(ZTaskCursorAdapter.class);
    
    // Messages are sent to the handler given in constructor with arguments:
    // (MSG_OPEN_ENTITY, entityId)
    public static final int _MSG_OPEN_ENTITY = 2001;

    // (MSG_CANCEL_TASK, taskId)
    public static final int _MSG_CANCEL_TASK = 2002;
    
    /**
     * Minimum spacing between two silent task refreshes started by refreshTasks.
     */
    private static final long _REFRESH_TASK_INTERVAL = 3000; // ms

    /**
     * Keyed by the entity id from column 4. Ids with no local item are not stored, so they are
     * queried again on every bind.
     */
    private Map<Long, VMInfo> _VMInfoMap = new HashMap<Long, VMInfo>();
    
    /**
     * Loaded from resources on the first bind that shows an entity, then reused.
     */
    private ColorStateList _LinkTextColor;
    
    public ZTaskCursorAdapter(Context context, int layout, Handler handler) {
        super(context, layout, handler, false);
    }
    
    public void onSaveInstanceState(Bundle outState) {
    }

    public void loadState(Bundle savedInstanceState) {
        // rebuild internal data
        notifyDataSetChanged();
    }    

    @Override
    public void bindView(View view, Context ctx, Cursor cur) {
        final ListItemView itemView = (ListItemView) view;
        
        // Column 0 is the row id. It becomes the item id and the object of the cancel message.
        final long id = cur.getLong(0);
        itemView.setItemId(id);

        // Column 6 holds the name, and column 3 holds the MOType ordinal.
        final String taskName = cur.getString(6);
        // A task's name is its descriptionId; its label comes from task.vmsg, as in an entity's list.
        ViewHelper.setTextToView(itemView, R.id.taskName, cur.getInt(3) == MOType.TASK.ordinal()
                ? TaskEventViewer.getDisplayName(null, MOType.TASK, taskName) : taskName);

        View vEntityContainer = UiUtilities.getViewSafe(itemView, R.id.entityContainer);
        if (vEntityContainer != null) {
            final TextView vEntity = (TextView) UiUtilities.getView(vEntityContainer, R.id.entityName);
            final ImageView vIcon = (ImageView) UiUtilities.getView(vEntityContainer, R.id.entityIcon);
            
            final long vmId = cur.getLong(4);
            // Null when the entity is not in the local database, and then the entity link is
            // hidden.
            VMInfo mo = getVMInfo(ctx, vmId);
            if (mo == null) {
                vEntityContainer.setVisibility(View.GONE);
            } else {
                vEntityContainer.setVisibility(View.VISIBLE);
                // The listener is set again on every bind because row views are reused, and each
                // one captures this row's vmId.
                vEntityContainer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        openEntity(vmId);
                    }
                });
                vIcon.setImageResource(mo.getIconId());
                vEntity.setText(mo.getName());
                if (_LinkTextColor == null) {
                    _LinkTextColor = ctx.getResources().getColorStateList(R.color.property_item_text_link);
                }
                vEntity.setTextColor(_LinkTextColor);
            }
        }
        
        // Any type other than TASK is drawn as a scheduled task.
        final boolean isTask = cur.getInt(3) == MOType.TASK.ordinal();
        if (isTask) {
            String errMessage = null;
            // A positive column 12 marks a failed task. Its column 13 message is shown only when
            // non-empty, and progress and cancel are hidden.
            if (cur.getLong(12) > 0) {
                // error 
                errMessage = cur.getString(13);
                boolean hasInfo = !StringUtil.isNull(errMessage);
                ViewHelper.setTextToView(itemView, R.id.info, errMessage);
                ViewHelper.gone(itemView, R.id.progressBar, true);
                ViewHelper.gone(itemView, R.id.info, !hasInfo);
                ViewHelper.gone(itemView, R.id.buttonCancelTask, true);
            } else {
                // running / running queued / pending / completed
                final int percent = cur.getInt(11);
                // Column 11 holds the completion percent.
                final ProgressBar vbar = (ProgressBar)UiUtilities.getViewSafe(itemView, R.id.progressBar);
                vbar.setProgress(percent);
                
                // task progress
                ViewHelper.gone(itemView, R.id.progressBar, false);
                ViewHelper.gone(itemView, R.id.info, true);
                View vCancel = UiUtilities.getView(itemView, R.id.buttonCancelTask);
                vCancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // send CANCEL task message
                        Handler handler = getHandler();
                        handler.sendMessage(Message.obtain(handler, _MSG_CANCEL_TASK, new Long(id)));
                    }
                });
                vCancel.setVisibility(View.VISIBLE);
                // Every bind of such a row asks for a refresh. RefreshTasksTimer ignores the
                // request while one is already pending.
                refreshTasks();
            }
            String taskState = cur.getString(14);
            // errMessage stays null for tasks that have not failed, so the state icon depends only
            // on the column 14 state.
            int drawableId = IconHelper.getTaskIcon(taskState, errMessage);
            ViewHelper.setIconToImageView(itemView, R.id.stateIcon, drawableId, true);
        } else {
            // schedule
            ViewHelper.setIconToImageView(itemView, R.id.stateIcon, R.drawable.ic_task_scheduled, true);
            ViewHelper.gone(itemView, R.id.buttonCancelTask, true);
            ViewHelper.gone(itemView, R.id.progressBar, true);

            String errMessage = cur.getString(13);
            boolean hasInfo = !StringUtil.isNull(errMessage);
            ViewHelper.setTextToView(itemView, R.id.info, errMessage);
            ViewHelper.gone(itemView, R.id.info, !hasInfo);
        }

        // Column 9 is the start time. Tasks show the short form in timeShort, while scheduled
        // tasks show the full form in both views.
        final long timeStart = cur.getLong(9);
        TextView vtimeLong = (TextView)UiUtilities.getViewSafe(itemView, R.id.timeLong);
        if (vtimeLong != null) {
            vtimeLong.setText(FormatHelper.formatFullTime(ctx, timeStart, true));
        }
        TextView vtimeShort = (TextView)UiUtilities.getViewSafe(itemView, R.id.timeShort);
        if (vtimeShort != null) {
            vtimeShort.setText(isTask ? FormatHelper.formatShortTime(ctx, timeStart, true)
                    : FormatHelper.formatFullTime(ctx, timeStart, true));
        }
        
        if (isTask) {
            // For tasks, column 10 is the user, and the user icon is hidden when it is empty.
            String userName = cur.getString(10);
            ViewHelper.setTextToView(itemView, R.id.userName, userName);
            ViewHelper.gone(itemView, R.id.userIcon, StringUtil.isNull(userName));
        } else {
            // For scheduled tasks, column 7 is the user with "TaskScheduler" removed, and the user
            // icon is always shown.
            String userName = cur.getString(7);
            String blank = new String();
            // TODO: replace magic strings
            if (userName == null) {
                userName = blank;
            } else {
                userName = userName.replace("TaskScheduler", blank);
            }
            ViewHelper.setTextToView(itemView, R.id.userName, userName);            
            ViewHelper.gone(itemView, R.id.userIcon, false);
        }
    }
    
    @Override
    public void changeCursor(Cursor cur) {
        // The entity cache is cleared after the swap so that names are read again for the new
        // rows.
        super.changeCursor(cur);
        // force rebuild of the internal data set
        if (_VMInfoMap != null) {
            _VMInfoMap.clear();
        }
    }

    private void openEntity(long entityId) {
        Handler handler = getHandler();
        // arg1 and arg2 are 0, and the entity id travels as a Long in obj.
        handler.sendMessage(Message.obtain(handler, _MSG_OPEN_ENTITY, 0, 0, new Long(entityId)));
    }        
    
    private long _LastRefreshTasksTime;
    
    private RefreshTasksTimer _RefreshTasksTimer;
    
    private class RefreshTimerTask extends TimerTask {

        @Override
        public void run() {
            fireRefreshTasks();
        }
    }
    
    /**
     * Holds at most one pending RefreshTimerTask. clear, called from fireRefreshTasks, allows the
     * next schedule call to take effect.
     */
    class RefreshTasksTimer extends Timer {
        
        private TimerTask _TimerTask = null;
        
        protected void clear() {
            _TimerTask = null;
        }
        
        /**
         * While a task is pending, calls do nothing. A negative delay means the interval has
         * already passed, so the refresh starts at once on the calling thread. Otherwise it runs
         * on the timer thread after the delay: a refresh 1200 ms ago gives a delay of 3000 - 1200
         * = 1800 ms.
         */
        protected synchronized void schedule(final long delay) {
            if (_TimerTask == null) {
                if (delay < 0) {
                    fireRefreshTasks();
                } else {
                    _TimerTask = new RefreshTimerTask();
                    schedule(_TimerTask, delay);
                }
            }
        }
    }
    
    private void refreshTasks() {
        if (_RefreshTasksTimer == null) {
            _RefreshTasksTimer = new RefreshTasksTimer();
        }

        // schedule a quiet refresh on the task list
        final long passedTime = SystemClock.elapsedRealtime() - _LastRefreshTasksTime;
        _RefreshTasksTimer.schedule(_REFRESH_TASK_INTERVAL - passedTime);
    }       
    
    private void fireRefreshTasks() {
        // The cache refresh runs off the calling thread with -1, the current task filter id and
        // LoadType.Silence. Failures are only logged.
        GenAsyncTask.runAsyncParallel(new Runnable() {
            
            @Override
            public void run() {
                try {
                    CacheManager.getInstance().hardRefresh(getContext(), -1, CacheManager.getInstance().getTaskFilterId(), LoadType.Silence);                    
                    
                } catch (Exception ex) {
                    _Logger.error("Unable to refresh task", ex);
                }
            }
        });
        // The time is taken when the refresh is launched, not when it completes, and clearing the
        // timer lets the next bind schedule again.
        _LastRefreshTasksTime = SystemClock.elapsedRealtime();
        _RefreshTasksTimer.clear();        
    }

    // looking for the VIM Resource MO by id from local DB
    private VMInfo getVMInfo(Context ctx, long id) {
        VMInfo mo = _VMInfoMap.get(id);
        if (mo == null) {
            // A null item means no local record exists, and getVMInfo then returns null.
            VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithId(ctx, id);
            if (item != null) {
                mo = new VMInfo();
                mo._Name = item.getDisplayName();
                mo._CategoryId = item.getCategoryId();
                mo._VIP = item.isVIP();
                mo._MOType = item.getMOType();
                // The map will be cleared if cursor changed
                _VMInfoMap.put(id, mo);
            }
        }
        return mo;
    }

    private static class VMInfo {

        private String _Name;
        
        private long _CategoryId;
        
        private boolean _VIP;
        
        private MOType _MOType;

        public String getName() {
            return _Name;
        }

        public long getCategoryId() {
            return _CategoryId;
        }

        public boolean isVIP() {
            return _VIP;
        }
        
        public MOType getMOType() {
            return _MOType;
        }

        public int getIconId() {
            // VM entities get the desktop icon, and every other type, including null, gets the
            // host icon.
            return _MOType != null && _MOType == MOType.VM ? R.drawable.ic_vm_desktop : R.drawable.ic_vm_host;
        }
        
    }

    /**
     * Factory method to create the task loader
     * @param context
     * @return
     */
    public static Loader<Cursor> createLoader(Context context) {
            return new TasksOldCursorLoader(context);
    }
    
    
    /**
     * Base Cursor Loader for loading Task and old task
     */
    public static class TasksOldCursorLoader extends ThrottlingCursorLoader {
        
        private String _TextPattern;
        
        protected final Context mContext;

        public TasksOldCursorLoader(Context context) {
            super(context, VIMClientContract.ZTaskEvent.CONTENT_URI);
            mContext = context;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cur = null;
            try {
                final ItemRule itemRule = new ItemRule();
                itemRule.setTextPattern(getTextPattern());
                CacheManager.QueryParameter params = CacheManager.getInstance().getOldTasksQueryParameter(mContext, itemRule);
                setProjection(params.getProjection());
                setSelection(params.getSelection());
                setSelectionArgs(params.getSelectionArgs());
                setSortOrder(params.getSortOrder());
                cur = super.loadInBackground();
            } catch (Exception ex) {
                _Logger.error("Unable to load Tasks", ex);
            }
            return cur;
        }
        
        protected Cursor wrapCursor(Cursor cursor) {
            return null;
        }
        
        private Cursor loadExtras(Cursor baseCursor) {
            return null;
        }

        public String getTextPattern() {
            return _TextPattern;
        }

        public void setTextPattern(String _TextPattern) {
            this._TextPattern = _TextPattern;
        }
        
    }
    
}
