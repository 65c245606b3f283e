/*
 * Shows up to ten alerts from a JSON string as a grid of swipeable pages. updateView parses the
 * "list" array and builds two pages per alert, the second with info shown. It passes them to
 * setupGridView, which on its first call replaces the content view with an inflated GridViewPager
 * and creates the adapter. On every call it installs the pages and attaches the adapter again.
 * getDataPath gives the base class the alerts path. The lifecycle overrides only call super.
 */
package com.vmware.beacon.wear.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.wearable.view.GridViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.RelativeLayout;

import com.vmware.beacon.R;
import com.vmware.beacon.wear.service.DataLayerListenerService;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertListActivity extends BaseListActivity {
	// debugging
	private static final String TAG = "AlertListActivity";
	private static final String TEST_DATA = "{\"list\":[{\"alert\":\"Virtual Machine CPU Usage\", \"entity\":\"beacon-windows7-2\", \"time\":1407022613000}]}";
	
	// constants
	private static final int MAX_ALERTS = 10;
	
	// view
	private GridViewPager mPager;
	private AlertGridPagerAdapter2 mGridPagerAdapter;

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
	protected void setupView() {
		super.setupView();
	}
	
	@SuppressWarnings("deprecation")
	private void setupGridView(BasePage pages[][]) {
		// The adapter doubles as a marker that the pager exists, so the pager is built once and
		// later calls reuse mPager.
		if (mGridPagerAdapter == null) {
			final ViewGroup vparent = this.getContentView();
			// Any earlier content is cleared so the pager fills the content view alone.
			vparent.removeAllViews();
			
			RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    		ViewGroup.LayoutParams.MATCH_PARENT);
			mPager = (GridViewPager) getLayoutInflater().inflate(R.layout.alert_grid_view, null);
			vparent.addView(mPager, layoutParams);

			final Resources res = getResources();
			mPager.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					final boolean round = insets.isRound();
					// The column margin uses a separate dimension on round screens; the row margin
					// is the same for both shapes.
					int rowMargin = res.getDimensionPixelOffset(R.dimen.page_row_margin);
					int colMargin = res.getDimensionPixelOffset(round ?
							R.dimen.page_column_margin_round : R.dimen.page_column_margin);
					mPager.setPageMargins(rowMargin, colMargin);
					return insets;
				}
			});			
			
			mGridPagerAdapter = new AlertGridPagerAdapter2(this);
		}
		
		// Null pages make the adapter fall back to its placeholder pages; attaching the adapter
		// again makes the pager rebuild its pages from the new array.
		mGridPagerAdapter.setPages(pages);
		mPager.setAdapter(mGridPagerAdapter);
	}

	@Override
	public void updateView(String jsonstr) {
		try {
			JSONArray jitems = new JSONObject(jsonstr).optJSONArray("list");
			// A missing or non-array "list" counts as zero items, leaving pages null.
			int nitem = (jitems == null) ? 0 : jitems.length();
			Log.i(TAG, "Alert items=" + nitem);
			
			BasePage pages[][] = null;
			if (nitem > 0) {
				// For example, 15 alerts are cut to 10 rows of 2 columns each.
				nitem = Math.min(nitem, MAX_ALERTS);
				pages = new BasePage[nitem][2];
				for (int iitem = 0; iitem < nitem; iitem++) {
					JSONObject obj = jitems.getJSONObject(iitem);
					
					AlertItem alert = new AlertItem(obj);
					pages[iitem][0] = new AlertPage(alert, false);
					pages[iitem][1] = new AlertPage(alert, true);
				}
			}
			
			setupGridView(pages);
		} catch (Exception ex) {
			// Any parse failure is only logged, and the grid is left as it was.
			Log.e(TAG, "error", ex);
		}
	}

	@Override
	public String getDataPath() {
		return DataLayerListenerService.ALERTS_PATH;
	}
}
