/*
 * On creation the activity starts one background task, which opens the cache's filter cursor and
 * rebuilds a ZFilter from each row. For each filter it builds the item rule and counts the cached
 * items that match. The lines are shown as a simple one-line list once the task finishes. An error
 * for one filter goes into that filter's line and the loop carries on. An error opening or walking
 * the cursor is logged and added as a final line, after the lines already collected.
 */
package com.vmware.mobile.ui.test;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.FilterHelper;
import com.vmware.mobile.share.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug tool opened from the filter list's advanced menu: tests every filter against the local
 * cache and lists, per filter, how many entities its item rule matches.
 */
public class TestActivity extends ListActivity {
    private static Logger _Logger = Logger.getLogger(TestActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new FilterTestTask().execute();
    }

    private class FilterTestTask extends AsyncTask<Void, Void, List<String>> {
        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> lines = new ArrayList<String>();
            CacheManager cache = CacheManager.getInstance();
            try {
                Cursor cur = cache.queryFilters(TestActivity.this, -1);
                try {
                    while (cur.moveToNext()) {
                        VIMClientContract.ZFilter filter = new VIMClientContract.ZFilter().restore(cur);
                        String result;
                        try {
                            // A filter matching 12 items gives the line "Name: 12"; one whose rule
                            // or count throws gives "Name: error: " followed by the exception
                            // message.
                            result = String.valueOf(cache.queryItemCount(TestActivity.this,
                                    FilterHelper.constructItemRule(filter)));
                        } catch (Exception ex) {
                            result = "error: " + ex.getMessage();
                        }
                        lines.add(filter.getName() + ": " + result);
                    }
                } finally {
                    // Closed in finally, so an exception from moveToNext, restore or getName still
                    // releases the cursor before the outer catch logs it.
                    cur.close();
                }
            } catch (Exception ex) {
                _Logger.error("Unable to test filters", ex);
                lines.add("error: " + ex.getMessage());
            }
            return lines;
        }

        @Override
        protected void onPostExecute(List<String> lines) {
            // onPostExecute runs on the UI thread, where the adapter may be set; the list stays
            // empty until then.
            setListAdapter(new ArrayAdapter<String>(TestActivity.this,
                    android.R.layout.simple_list_item_1, lines));
        }
    }
}
