/*
 * Moves controller results onto a handler's thread. Each of the three callbacks captures its
 * arguments in a Runnable, post queues it, and when it runs it reaches the wrapped listener only
 * if this wrapper is still registered. Arguments are captured as they were at the time of the
 * call, and queued callbacks run in the order they were posted.
 */
package com.vmware.beacon.ui.control;

import android.os.Handler;

import com.vmware.beacon.vim.VIMClientController;

/**
 * Result listener that hands every controller callback to the wrapped listener on the thread of
 * the given handler. The wrapper, not the wrapped listener, is what gets registered with
 * VIMClientController; callbacks still queued when it is removed are dropped.
 */
public class ControllerResultUiThreadWrapper<T extends VIMClientController.ResultListener>
        extends VIMClientController.ResultListener {
    private final Handler mHandler;
    /**
     * Receives every callback, always on the handler's thread.
     */
    private final T mWrappee;

    public ControllerResultUiThreadWrapper(Handler handler, T wrappee) {
        mHandler = handler;
        mWrappee = wrappee;
    }

    @Override
    public void updateCallback(final Exception ex, final long accountId, final long filterId,
            final long itemId, final int percent, final int totalCount) {
        // Example: two updates with percent 40 and then 100 post two runnables, which reach the
        // wrappee in that order.
        post(new Runnable() {
            @Override
            public void run() {
                mWrappee.updateCallback(ex, accountId, filterId, itemId, percent, totalCount);
            }
        });
    }

    @Override
    public void downloadCallback(final Exception ex, final long accountId, final long filterId,
            final long itemId, final int percent) {
        post(new Runnable() {
            @Override
            public void run() {
                mWrappee.downloadCallback(ex, accountId, filterId, itemId, percent);
            }
        });
    }

    @Override
    public void changeCallback(final Exception ex, final long objAccountId, final long objId,
            final int percent) {
        post(new Runnable() {
            @Override
            public void run() {
                mWrappee.changeCallback(ex, objAccountId, objId, percent);
            }
        });
    }

    private void post(final Runnable callback) {
        // The registration test runs on the handler thread just before delivery, not at the time
        // the callback is posted.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Registration is checked when the callback runs, so a listener removed in the
                // meantime (a destroyed activity) is not called any more.
                if (isRegistered()) {
                    callback.run();
                }
            }
        });
    }
}
