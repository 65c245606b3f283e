/*
 * Grid pager adapter for task pages: each cell of the two-dimensional page array becomes either a
 * task view built from a TaskItem or a waiting view filled from the page's title and text
 * resources. Each time the view for an in-progress task is built, it requests a refresh. A Timer
 * holds at most one pending task, so these requests become _MSG_REQUERY messages to the given
 * Handler spaced about 1.5 seconds apart.
 */
package com.vmware.beacon.wear.ui;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;
import com.vmware.beacon.wear.ui.common.ProgressCircle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Task List pager adapter
 */
public class TaskGridPagerAdapter2 extends BaseGridPagerAdapter {
	
	public static final int _MSG_REQUERY = 10;
	/**
	 * Minimum spacing, in ms, between requery messages.
	 */
	private static final long _REFRESH_INTERVAL = 1500L;
	
	/**
	 * Never null: setPages substitutes the shared empty array, so the row and column counts still
	 * work.
	 */
	private BasePage[][] _Pages = AlertGridPagerAdapter2.NULL_PAGES;
	private LayoutInflater _Inflater;
	private RefreshTimer _RefreshTimer;
	/**
	 * elapsedRealtime of the last refreshContent; starting at 0 makes the first request refresh
	 * immediately.
	 */
	private long _LastRefreshTime;
	private Handler _Handler;

	class RefreshTimerTask extends TimerTask {
		@Override
		public void run() {
			refreshContent();
		}
	}

	class RefreshTimer extends Timer {
		private TimerTask timerTask = null;

		public RefreshTimer() {
			super("refresh-timer-" + System.currentTimeMillis());
		}
		
		protected void clear() {
			timerTask = null;
		}

		/**
		 * Synchronized so that only one task is pending; further requests while one waits are
		 * dropped. A negative delay means the interval has already passed, so the refresh runs on
		 * the caller's thread.
		 */
		protected synchronized void schedule(final long delay) {
			if (timerTask == null) {
				if (delay < 0L) {
					refreshContent();
				} else {
					timerTask = new RefreshTimerTask();
					schedule(timerTask, delay);
				}
			}
		}
	}
	
	public TaskGridPagerAdapter2(Context ctx, Handler handler) {
		super();
		_Inflater = LayoutInflater.from(ctx);
		_Handler = handler;
		_RefreshTimer = new RefreshTimer();
	}

	@Override
	protected Object instantiateItem(ViewGroup container, int row, int col) {		
		BasePage page = _Pages[row][col];
        View view = null;
		if (page instanceof TaskPage) {
			view = _Inflater.inflate(R.layout.task_page_item, container, false);
			Context ctx = view.getContext();
			
			TaskPage taskPage = (TaskPage)page;
			TaskItem task = taskPage.getTask();
			ViewHelper.setTextToView(view, R.id.taskName, task.getTask());
			ViewHelper.setTextToView(view, R.id.entityName, task.getEntity());
			ViewHelper.setTextToView(view, R.id.timeShort, task.getStartTimeString(ctx));
			// Row index plus one, so the first row shows 1.
			ViewHelper.setTextToView(view, R.id.taskCount, String.valueOf(row+1));
			ViewHelper.setIconToImageView(view, R.id.taskIcon, task.getIcon());
			if (taskPage.isShowInfo()) {
				ViewHelper.gone(view, R.id.info, false);
				ViewHelper.setTextToView(view, R.id.info, task.getInfo(ctx));
				ViewHelper.gone(view, R.id.user, false);
				ViewHelper.setTextToView(view, R.id.user, task.getUser());
			}
			
			// In-progress tasks set the wheel and ask for a refresh, so the shown percentage is
			// queried again.
			if (task.isInProgress()) {
				ProgressCircle vWheel = (ProgressCircle)view.findViewById(R.id.progressWheel);
				int progress = task.getProgress();
				vWheel.setProgress(progress);
				requestRefresh();
			} else {
				ViewHelper.gone(view, R.id.progressContainer, true);
			}
		} else {
			// A waiting/no task/error pages
			view = _Inflater.inflate(R.layout.waiting_page_item, container,
					false);
			Context ctx = view.getContext();
			// Non-task pages need titleRes and textRes to be valid string resources.
			ViewHelper.setTextToView(view, R.id.title, ctx.getString(page.titleRes));
			ViewHelper.setTextToView(view, R.id.info, ctx.getString(page.textRes));
		}       
        container.addView(view);
        return view;
	}
	
	@Override
	protected void destroyItem(ViewGroup container, int row, int col, Object view) {
		container.removeView((View)view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getRowCount() {
		return _Pages.length;
	}

	@Override
	public int getColumnCount(int rowNum) {
		// rowNum must be less than getRowCount.
		return _Pages[rowNum].length;
	}

	public void setPages(BasePage[][] _Pages) {
		if (_Pages == null) {
			this._Pages = AlertGridPagerAdapter2.NULL_PAGES;
		} else {
			this._Pages = _Pages;
		}
	}
	
	////////////////////////////////////////////////
	// Progress update timer methods
	// ////////////////////////////////////////////
	public void cancelRefresh() {
		// Cancelling a java.util.Timer is final: a later delayed request would throw
		// IllegalStateException, so call this only when the adapter is finished.
		_RefreshTimer.cancel();
	}

	private void requestRefresh() {
		// Example: a refresh 400 ms ago gives 1500 - 400 = 1100 ms of delay, while one 2000 ms ago
		// gives -500, which refreshes at once.
		long sinceRefresh = SystemClock.elapsedRealtime() - _LastRefreshTime;
		_RefreshTimer.schedule(_REFRESH_INTERVAL - sinceRefresh);
	}

	private synchronized void refreshContent() {
		if (_Handler != null) {
			_Handler.sendEmptyMessage(_MSG_REQUERY);
		}
		_LastRefreshTime = SystemClock.elapsedRealtime();
		// Clearing the task after sending lets the next requestRefresh schedule again.
		_RefreshTimer.clear();
	}
}
