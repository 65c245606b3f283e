/*
 * Shows up to ten tasks from a JSON payload as a grid of pages, one row per task and two pages per
 * row. updateView parses the "list" array, builds each row from one TaskItem as a page with
 * showInfo false and a page with it true, and passes the grid to setupGridView. setupGridView
 * creates the pager and adapter on first use and afterwards only swaps the pages. The adapter gets
 * a MessageHandler, and message 10 on it calls sendRequests for fresh data. onDestroy cancels the
 * adapter's refresh.
 */
package com.vmware.beacon.wear.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.view.GridViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import com.vmware.beacon.R;

public class TaskListActivity extends BaseListActivity {
	private static final String TAG = "TaskListActivity";
	/**
	 * Caps the number of rows, so a 15-item list yields 10 rows.
	 */
	private static final int MAX_TASKS = 10;
	
	private GridViewPager mPager;
    private TaskGridPagerAdapter2 mGridPagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // the adapter's refresh timer thread ends with the screen
        if (mGridPagerAdapter != null)
            mGridPagerAdapter.cancelRefresh();
        super.onDestroy();
    }
    
	@Override
	protected void setupView() {
		super.setupView();
	}
	
	/**
	 * The first call replaces whatever the content view holds with the pager; later calls skip
	 * that block and reuse the same pager and adapter. pages may be null when the list is empty.
	 */
	private void setupGridView(BasePage[][] pages) {
		if (mGridPagerAdapter == null) {
			ViewGroup vparent = getContentView();
			vparent.removeAllViews();
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	                ViewGroup.LayoutParams.MATCH_PARENT,
	                ViewGroup.LayoutParams.MATCH_PARENT);
			
			mPager = (GridViewPager) getLayoutInflater().inflate(R.layout.alert_grid_view, null);
	        vparent.addView(mPager, layoutParams);
	
			final Resources res = getResources();
	        mPager.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
	            @Override
	            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
	                // Adjust page margins:
	                //   round displays use a separate horizontal margin between pages.
	                final boolean round = insets.isRound();
	                // Only the column margin depends on the screen shape; the row margin is the
	                // same for round and square displays.
	                int rowMargin = res.getDimensionPixelOffset(R.dimen.page_row_margin);
	                int colMargin = res.getDimensionPixelOffset(round ?
	                                R.dimen.page_column_margin_round : R.dimen.page_column_margin);
	                mPager.setPageMargins(rowMargin, colMargin);
	                return insets;
	            }
	        });
		
			mGridPagerAdapter = new TaskGridPagerAdapter2(this, new MessageHandler());
		}
		saveListPosition();
		mGridPagerAdapter.setPages(pages);
		mPager.setAdapter(mGridPagerAdapter);
		restoreListPosition();
	}
	
    @Override
	public void updateView(String jsonstr) {
    	try {
    		JSONObject jobj = new JSONObject(jsonstr);
    		JSONArray jitems = jobj.optJSONArray("list");
    		// A missing or non-array "list" counts as zero items, which leaves pages null and
    		// still runs the grid setup.
    		int nitem = (jitems != null) ? jitems.length() : 0;
    		
    		Log.i(TAG, "Task items=" + nitem);
    		BasePage[][] pages = null;
    		if (nitem > 0) {
    			nitem = Math.min(nitem, MAX_TASKS);
    			// Column 0 holds the page with showInfo false and column 1 the page with it true;
    			// both pages share one TaskItem.
    			pages = new BasePage[nitem][2];
    			for (int iitem = 0; iitem < nitem; iitem++) {
    				JSONObject jitem = jitems.getJSONObject(iitem);
    				TaskItem task = new TaskItem(jitem);
    				BasePage pg1 = new TaskPage(task, false);
    				BasePage pg2 = new TaskPage(task, true);
    				pages[iitem][0] = pg1;
    				pages[iitem][1] = pg2;
    			}
    		}
        	setupGridView(pages);
    	}
    	catch (Exception ex) {
    		// A parse or setup failure is only logged, and the grid keeps the pages it already
    		// had.
    		Log.e(TAG, "error", ex);
    	}
	}
	
	@Override
	public String getDataPath() {
		return "/tasks";
	}
    
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Only code 10 has an action; any other message is ignored.
                case 10:
                    // request fresh data
                    sendRequests();
                    break;
            }
        }
    }
}
