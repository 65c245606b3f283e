/*
 * Binds task and event rows from a cursor into list items and keeps running tasks current.
 * bindView reads fixed cursor columns. For a task with no completion time it shows a progress bar
 * and a cancel button, and the cancel button posts _MSG_CANCEL_TASK with the row id to the
 * adapter's handler. While refresh is enabled, each bind of a running task calls refreshTasks.
 * refreshTasks uses RefreshTasksTimer to keep silent cache refreshes at least
 * _REFRESH_TASK_INTERVAL apart, and fireRefreshTasks starts the refresh off the UI thread, stamps
 * the time and frees the timer slot. TaskEventCursorLoader gets its query from CacheManager on
 * every background load.
 */
package com.vmware.beacon.ui.TaskEvent;

import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.ui.BaseCursorAdapter;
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

import java.util.Timer;
import java.util.TimerTask;

public class ZTaskEventCursorAdapter extends BaseCursorAdapter {
	/**
	 * Item whose tasks and events are listed; each bind passes it, with the row's type and name,
	 * to TaskEventViewer.getDisplayName.
	 */
	private VIMClientContract.ZItem _Item;
	private static Logger _Logger = Logger.getLogger(ZTaskEventCursorAdapter.class);
	private static final long _REFRESH_TASK_INTERVAL = 3000; // pause between consecutive refresh tasks
	/**
	 * Message code posted to the handler when a task's cancel button is tapped; the message object
	 * is the row id as a Long.
	 */
	public static final int _MSG_CANCEL_TASK = 2002;
	/**
	 * Elapsed-realtime stamp of the last fired refresh; it starts at 0, so the first refreshTasks
	 * call computes a negative delay and fires at once.
	 */
	private long _LastRefreshTasksTime;
    /**
     * False by default; until setRefreshEnabled(true) is called, binding running tasks schedules
     * no refresh.
     */
    private  boolean _RefreshEnabled;
    private RefreshTasksTimer _RefreshTasksTimer;

	public ZTaskEventCursorAdapter(Context context, long itemId, int textViewResourceId, Handler handler) {
		super(context, textViewResourceId, handler, false /*autoRequery*/);
        // Loads the item once by id; every later bind uses this same instance.
        _Item = VIMClientContract.ZItem.restoreZItemWithId(context, itemId);
	}


	@Override 
	public void bindView(View view, Context ctx, Cursor cur) {
		ListItemView itemView = (ListItemView)view;
		final long id = cur.getLong(0); // _id
		itemView.setItemId(id);

		// Column 3 holds an ordinal of MOType, so the enum's order must match the stored values.
		MOType type = MOType.values()[cur.getInt(3)]; 
		String taskName = cur.getString(6);
        String dispName = TaskEventViewer.getDisplayName(_Item, type, taskName);
		ViewHelper.setTextToView(itemView, R.id.taskName, dispName);

		// Tasks and events read different columns: tasks use progress, completion time and error
		// text, and events show column 7 as their info text.
		if (type == MOType.TASK) {
			int progress;
            String errorText = null;
            String state = cur.getString(14);
            // A positive completion time means the task is done, so its column 13 text is shown
            // and the progress bar and cancel button are hidden.
            if (cur.getLong(12) > 0) { // complete time
                ViewHelper.setTextToView(itemView, R.id.info, cur.getString(13), true); // error text
                ViewHelper.gone(itemView, R.id.progressBar, true);
                ViewHelper.gone(itemView, R.id.buttonCancelTask, true);
            } else {
                progress = cur.getInt(11); // progress
                ProgressBar vbar = (ProgressBar)UiUtilities.getViewSafe(itemView, R.id.progressBar);
                vbar.setProgress(progress);
                ViewHelper.gone(itemView, R.id.progressBar, false);
                ViewHelper.gone(itemView, R.id.info, true);
                View vCancel = UiUtilities.getView(itemView, R.id.buttonCancelTask);
                vCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Handler handler = getHandler();
                        // The listener is replaced on every bind, so a recycled view always
                        // reports the row it currently shows.
                        handler.sendMessage(Message.obtain(handler, _MSG_CANCEL_TASK, new Long(id)));
                    }
                });
                vCancel.setVisibility(View.VISIBLE);
                // Each bind of an unfinished task asks for a refresh; refreshTasks merges these
                // requests so that many running rows on screen still give at most one refresh per
                // interval.
                if (isRefreshEnabled()) {
                    refreshTasks();
                }
            }

            // The icon is chosen from the state text read from column 14.
            int iconId = IconHelper.getTaskIcon(state, errorText);
            ViewHelper.setIconToImageView(itemView, R.id.stateIcon, iconId, true);
		} else {
			ViewHelper.gone(itemView, R.id.buttonCancelTask, true);
			ViewHelper.gone(itemView, R.id.progressBar, true);
			ViewHelper.setTextToView(itemView, R.id.info, cur.getString(7), true);
			
			int iconId = IconHelper.getEventIcon(cur.getString(14));
			ViewHelper.setIconToImageView(itemView, R.id.stateIcon, iconId, true);
		}
		// Column 9 is the start time, shown in the long or short time view, or both; either view
		// may be absent from the layout, hence the null checks.
		long timeStart = cur.getLong(9);
		TextView vLong = (TextView)UiUtilities.getViewSafe(itemView, R.id.timeLong);
		if (vLong != null) {
			vLong.setText(FormatHelper.formatFullTime(ctx, timeStart, true));
		}
		TextView vShort = (TextView)UiUtilities.getViewSafe(itemView, R.id.timeShort);
		if (vShort != null) {
			vShort.setText(FormatHelper.formatShortTime(ctx, timeStart, true));
		}
		String user = cur.getString(10);
		ViewHelper.setTextToView(itemView, R.id.userName, user);
		// The user view is hidden when column 10 is empty.
		ViewHelper.gone(itemView, R.id.userName, StringUtil.isNull(user));
	}

	/**
	 * Delay is the interval minus the time since the last refresh. For example, a refresh 1000 ms
	 * ago gives 3000 - 1000 = 2000 ms, while one 5000 ms ago gives -2000, which RefreshTasksTimer
	 * runs at once. While a timer task is pending the call does nothing.
	 */
	private void refreshTasks() {
		if (_RefreshTasksTimer == null) {
			_RefreshTasksTimer = new RefreshTasksTimer();
		}
		long timeout = SystemClock.elapsedRealtime() - _LastRefreshTasksTime;
	
		_RefreshTasksTimer.schedule(_REFRESH_TASK_INTERVAL - timeout);
	}
	
	/**
	 * Runs a silent hard refresh of the task filter on GenAsyncTask's parallel executor and logs
	 * any failure instead of throwing. The stamp and the clear happen when the refresh starts, not
	 * when it ends, so the next interval counts from the start.
	 */
	private void fireRefreshTasks() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					CacheManager.getInstance().hardRefresh(getContext(), -1, CacheManager.getInstance().getTaskFilterId(), LoadType.Silence);
				} catch (Exception ex) {
					_Logger.error("Unable to refresh task", ex);
				}
			}
		};
		GenAsyncTask.runAsyncParallel(runnable);
		_LastRefreshTasksTime = SystemClock.elapsedRealtime();
		// Freeing the slot lets the next refreshTasks call schedule again; otherwise schedule
		// would skip every later request.
		_RefreshTasksTimer.clear();
	}

	/**
	 * Factory for the loader; the options supply the type and filters passed into the query.
	 */
	public static Loader<Cursor> createLoader(Context context, long itemId, TaskEventViewer.TaskEventViewOptions type) {
        return new TaskEventCursorLoader(context, itemId, type);
    }

	/**
	 * Cursor loader over the ZTaskEvent content URI whose query is rebuilt on every load from the
	 * current text pattern, item id and options.
	 */
	public static class TaskEventCursorLoader extends ThrottlingCursorLoader
    {
		private String _TextPattern;
		private long _ItemId;
		private TaskEventViewer.TaskEventViewOptions _Options;
		
		public TaskEventCursorLoader(Context context, long itemId, TaskEventViewer.TaskEventViewOptions type) {
			super(context, VIMClientContract.ZTaskEvent.CONTENT_URI);
            _ItemId = itemId;
            _Options = type;
			mContext = context;
		}
		
		protected final Context mContext;

        /**
         * Gets projection, selection, arguments and sort order from CacheManager for the current
         * settings and stores them before super.loadInBackground runs the query. Any exception is
         * logged and null is returned, so the adapter then receives no cursor.
         */
        @Override
        public Cursor loadInBackground() {
			Cursor cur = null;
			try {
        		final ItemRule rule = new ItemRule();
				rule.setTextPattern(_TextPattern);
        		rule.setItemId(_ItemId);
        		CacheManager.QueryParameter param = CacheManager.getInstance().getTaskEventQueryParameter(mContext, rule,
                        _Options.getType(), _Options.getFilters());
        		setProjection(param.getProjection());
        		setSelection(param.getSelection());
        		setSelectionArgs(param.getSelectionArgs());
        		setSortOrder(param.getSortOrder());
       			cur = super.loadInBackground();
       			
			} catch (Exception ex) {
				_Logger.error("Unable to load Tasks", ex);
			}
        	return cur;
        }
        
        private Cursor loadExtras(Cursor cursor) {
        	return null;
        }

		protected Cursor wrapCursor(Cursor cur) {
        	return null;
        }
        
		public String getTextPattern() {
			return _TextPattern;
		}
		/**
		 * Takes effect on the next load; setting it does not start one.
		 */
		public void setTextPattern(String textPattern) {
			_TextPattern = textPattern;
		}

		public TaskEventViewer.TaskEventViewOptions getOptions() {
			return _Options;
		}

        public void setOptions(TaskEventViewer.TaskEventViewOptions type) {
            this._Options = type;
        }
	}

    /**
     * Timer callback; it runs fireRefreshTasks on the Timer's own background thread.
     */
    private class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            fireRefreshTasks();
        }
    }

    /**
     * Holds at most one pending refresh. schedule does nothing while _TimerTask is set, runs the
     * refresh inline when the delay is negative, and otherwise queues a RefreshTimerTask.
     * fireRefreshTasks calls clear to reopen the slot.
     */
    class RefreshTasksTimer extends Timer {
        private TimerTask _TimerTask = null;
        protected void clear() {
            _TimerTask = null;
        }
        protected synchronized void schedule(long delay) {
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

    public boolean isRefreshEnabled() {
        return _RefreshEnabled;
    }


    public void setRefreshEnabled(boolean _TaskRefershEnabled) {
        this._RefreshEnabled = _TaskRefershEnabled;
    }
}
