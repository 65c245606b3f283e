/*
 * Static helpers. One scrolls a list to a row unless that row is already fully visible. The other
 * is an AsyncTask base that walks the account rows from CacheManager on its worker thread and
 * calls performAction with each account id.
 */
package com.vmware.beacon.ui.control;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.AbsListView;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.mobile.share.Logger;

/**
 * Small helpers shared by the list screens and the refresh manager.
 */
public class Utility {
    private static Logger _Logger = Logger.getLogger(Utility.class);

    /**
     * Private, so the class is used only through its static members.
     */
    private Utility() {
    }

    /**
     * Scrolls the list so that the row at position comes into view. A row that is already shown
     * between the first and the last visible rows is left where it is. The scroll is posted, so a
     * list whose data has just changed is laid out first.
     */
    public static void listViewSmoothScrollToPosition(final Activity activity,
            final AbsListView listView, final int position) {
        // Nothing happens for a finishing activity, a missing list or a negative position.
        if (activity == null || activity.isFinishing() || listView == null || position < 0) {
            return;
        }
        // Worked example: with rows 3 to 9 visible, position 5 stays where it is, while position 3
        // or 9 is scrolled because that row may be only partly shown.
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        // The first and last visible rows may be cut off at the edges, so only rows strictly
        // between them count as fully shown.
        if (position > first && position < last) {
            return;
        }
        // Posting runs the scroll after the list has handled its pending layout, so the position
        // matches the new data.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(position);
            }
        });
    }

    /**
     * Runs performAction once for every stored account, on the task's worker thread.
     */
    public static abstract class ForEachAccount extends AsyncTask<Void, Void, Void> {
        private final Context mContext;

        public ForEachAccount(Context context) {
            // Holds the application context, so the task does not keep an activity alive while it
            // runs.
            mContext = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor cur = null;
            try {
                cur = CacheManager.getInstance().queryAccounts(mContext, null);
                // Stops at the end of the cursor, on a null cursor, or at the first row after a
                // cancel. The cancel check runs before each account.
                while (cur != null && cur.moveToNext() && !isCancelled()) {
                    performAction(cur.getLong(VIMClientContract.ZAccount.CONTENT_ID_COLUMN));
                }
            } catch (Exception ex) {
                // An exception from the query or from performAction is logged, and the remaining
                // accounts are skipped.
                _Logger.error("Unable to go through the accounts", ex);
            } finally {
                if (cur != null) {
                    // Closed in finally, so the cursor is released after a failure or a cancel
                    // too.
                    cur.close();
                }
            }
            return null;
        }

        /**
         * Called on the worker thread with the row id of one account.
         */
        protected abstract void performAction(long accountId);
    }
}
