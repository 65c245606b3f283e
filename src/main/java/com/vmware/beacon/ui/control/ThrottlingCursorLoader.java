/*
 * Throttles reloads caused by content changes. A change goes straight to
 * CursorLoader.onContentChanged only when 500 ms have passed since the last change that went
 * through. Otherwise _ReloadTask is posted to the main looper for the time still left. Further
 * changes that arrive while that task is pending are dropped, because the delayed reload will see
 * their data. onReset and onAbandon remove the pending task and clear its flag.
 */
package com.vmware.beacon.ui.control;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * CursorLoader that reloads at most once per interval when its content keeps changing, so a
 * burst of database writes during a sync gives one reload instead of one per write. Subclasses
 * set the projection, selection and sort order (usually in loadInBackground).
 */
public class ThrottlingCursorLoader extends CursorLoader {
    /**
     * Shortest time between two reloads caused by content changes.
     */
    private static final long _THROTTLE_INTERVAL = 500;

    /**
     * Bound to the main looper, so the delayed reload always runs on the main thread.
     */
    private final Handler _Handler = new Handler(Looper.getMainLooper());
    private long _LastChangeTime;
    private boolean _ReloadPending;

    private final Runnable _ReloadTask = new Runnable() {
        @Override
        public void run() {
            _ReloadPending = false;
            // The delayed reload stamps the time too, so the next window is measured from when the
            // reload actually ran.
            _LastChangeTime = Clock.INSTANCE.getTime();
            ThrottlingCursorLoader.super.onContentChanged();
        }
    };

    public ThrottlingCursorLoader(Context context, Uri uri) {
        super(context, uri, null, null, null, null);
    }

    /**
     * A change right after the previous reload is delayed until the interval has passed; further
     * changes in that time join the pending reload.
     */
    @Override
    public void onContentChanged() {
        if (_ReloadPending) {
            return;
        }
        long now = Clock.INSTANCE.getTime();
        // Time still left in the window. For example, a last change at 1000 and now at 1200 give
        // 300, so the reload is posted for 300 ms later. At 1600 the value is -100, so the reload
        // runs at once.
        long delay = _LastChangeTime + _THROTTLE_INTERVAL - now;
        if (delay <= 0) {
            _LastChangeTime = now;
            super.onContentChanged();
        } else {
            _ReloadPending = true;
            _Handler.postDelayed(_ReloadTask, delay);
        }
    }

    @Override
    protected void onReset() {
        cancelPendingReload();
        super.onReset();
    }

    @Override
    protected void onAbandon() {
        cancelPendingReload();
        super.onAbandon();
    }

    private void cancelPendingReload() {
        _Handler.removeCallbacks(_ReloadTask);
        // Clearing the flag matters as well as removing the task: otherwise a later
        // onContentChanged would return early and wait for a task that will never run.
        _ReloadPending = false;
    }
}
