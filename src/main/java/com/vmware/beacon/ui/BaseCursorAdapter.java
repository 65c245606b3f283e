/*
 * A CursorAdapter that throttles refreshes after content changes. When a Handler is set, a change
 * does not requery at once: it posts _MSG_REQUERY at most once per refresh interval, delaying
 * through RefreshTimer when the last refresh was too recent. refreshList sends the message, stamps
 * the time and frees the timer for the next change. Without a handler, changes get the base class
 * behaviour. Subclasses bind row views, and newView inflates the configured layout.
 */
package com.vmware.beacon.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.vmware.mobile.share.base.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

public class BaseCursorAdapter extends CursorAdapter {

    private static final long _REFRESH_INTERVAL = 1500; // 1.5 seconds
    /**
     * The "what" code posted to the handler; the handler's owner decides what to do with it.
     */
    public static final int _MSG_REQUERY = 10;
    private long _LastRefreshTime;
    private Handler _Handler; // the handler for refresh and update
    private Context _Context;
    private RefreshTimer _RefreshTimer;
    
    private int _ListItemLayoutId;
    private LayoutInflater _Inflater;
    
    public BaseCursorAdapter(Context context,
            int textViewResourceId,
            Handler handler) {
        this(context, textViewResourceId, handler, true);
    }
    
    public BaseCursorAdapter(Context context,
            int textViewResourceId,
            Handler handler,
            boolean autoRequery) {
        // Starts with no cursor, so one has to be swapped in before any rows show.
        super(context, null, autoRequery);
        _Context = context;
        _Handler = handler;
        _ListItemLayoutId = textViewResourceId;
        _Inflater = LayoutInflater.from(context);
        _RefreshTimer = new RefreshTimer();
    }

    /**
     * Left empty for subclasses to fill rows.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    @Override
    public View newView(Context context,
                        Cursor cursor,
                        ViewGroup parent) {
        return getInflater().inflate(_ListItemLayoutId, parent, false);
    }

    @Override
    protected synchronized  void onContentChanged() {
        if (_Handler == null) {
            super.onContentChanged();
        }
        else {
            Cursor cursor = getCursor();
            if ((cursor != null) && !cursor.isClosed()) {
                // For example, a refresh 400 ms ago gives a delay of 1100 ms; one 2000 ms ago
                // gives -500, which makes schedule refresh immediately.
                long duration = SystemClock.elapsedRealtime() - _LastRefreshTime;
                _RefreshTimer.schedule(_REFRESH_INTERVAL - duration);
            }
        }
    }

    /**
     * Skips the throttling and calls the base change handling directly, so a handler can call it
     * when it receives _MSG_REQUERY.
     */
    public void doRequery() {
        super.onContentChanged();
    }
    
    public long getId(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return getId(cursor);
    }

    public int getType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        // Reads column index 13, so the cursor's projection must put an integer there.
        return cursor.getInt(13);
    }

    static long getId(Cursor cursor) {
        // Column 0 is taken as the row id; a null cursor gives -1.
        return (cursor == null) ? -1 : cursor.getLong(0);
    }

    /**
     * Synchronized because it runs both from callers and from the timer thread through
     * RefreshTimerTask.
     */
    public synchronized void refreshList() {
        if (_Handler != null) {
            _Handler.sendEmptyMessage(_MSG_REQUERY);
        }
        _LastRefreshTime = SystemClock.elapsedRealtime();
        _RefreshTimer.clear();
    }

    class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            refreshList();
        }
    }

    ///////////////////////////////////////////////////////////////////
    // Refresh timer
    class RefreshTimer extends Timer {
    
        // the scheduled task for handler
        private TimerTask timerTask = null;
    
        public RefreshTimer() {
            super(StringUtil.getClassName(BaseCursorAdapter.this.getClass()) +  "-timer-" + System.currentTimeMillis());
        }
    
        /**
         * Only forgets the task reference, which lets the next change schedule again; a task
         * already queued still runs.
         */
        protected void clear()
        {
            timerTask = null;
        }
    
        protected synchronized void schedule(long delay) {
            // While a task is pending, further changes are absorbed by it and schedule nothing
            // more.
            if (timerTask == null) {
                if (delay < 0) {
                    refreshList();
                }
                else {
                    timerTask = new RefreshTimerTask();
                    schedule(timerTask, delay);
                }
            }
        }
    }

    //
    // Accessors
    //
    public LayoutInflater getInflater() {
        return _Inflater;
    }

    public Context getContext() {
        return _Context;
    }

    public void setContext(Context context) {
        _Context = context;
    }

    /**
     * Afterwards onContentChanged falls back to base behaviour, and refreshList posts nothing.
     */
    public void clearHandler() {
        _RefreshTimer.clear();
        _Handler = null;
    }

    public Handler getHandler() {
        return _Handler;
    }

    public int getListItemLayoutId() {
        return _ListItemLayoutId;
    }

    public void setListItemLayoutId(int listItemLayoutId) {
        _ListItemLayoutId = listItemLayoutId;
    }
}
