package com.vmware.beacon.wear.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vmware.beacon.R;

public class AlertGridPagerAdapter2 extends BaseGridPagerAdapter {
	/**
	 * This is the placeholder grid used when no pages are set: 11 rows of one waiting page each.
	 * It is one shared static array.
	 */
	public static final BasePage[][] NULL_PAGES = {
            { new BasePage(R.string.intro, R.string.intro2, false) },
            { new BasePage(R.string.intro, R.string.intro2, false) },
            { new BasePage(R.string.intro, R.string.intro2, false) },
            { new BasePage(R.string.intro, R.string.intro2, false) },
            { new BasePage(R.string.intro, R.string.intro2, false) },
            { new BasePage(R.string.intro, R.string.intro2, false) },
            { new BasePage(R.string.intro, R.string.intro2, false) },
            { new BasePage(R.string.intro, R.string.intro2, false) },
            { new BasePage(R.string.intro, R.string.intro2, false) },
            { new BasePage(R.string.intro, R.string.intro2, false) },
            { new BasePage(R.string.intro, R.string.intro2, false) } };
	private BasePage[][] _Pages;
	private LayoutInflater _Inflater;
	
	public AlertGridPagerAdapter2(Context ctx) {
		_Pages = NULL_PAGES;
		_Inflater = LayoutInflater.from(ctx);
	}
	
	@Override
	protected Object instantiateItem(ViewGroup container, int row, int col) {
		final View view;
		// Row and column must lie within the current grid, which getRowCount and getColumnCount
		// report.
		final BasePage page = _Pages[row][col];
		
		// Alert pages use the alert layout. Any other page is shown as a waiting page built from
		// its string resources.
		if (page instanceof AlertPage) {
			view = _Inflater.inflate(R.layout.alert_page_item, container, false);
			Context ctx = view.getContext();
			
			AlertPage alertPage = (AlertPage) page;
			AlertItem alert = alertPage.getAlert();
			
			ViewHelper.setTextToView(view, R.id.alertName, alert.getAlert());
			ViewHelper.setTextToView(view, R.id.entityName, alert.getEntity());
			ViewHelper.setTextToView(view, R.id.timeShort, alert.getTime(ctx));
			// The counter shows the row's 1-based position, e.g. row 0 shows "1".
			ViewHelper.setTextToView(view, R.id.alertCount, String.valueOf(row + 1));
			ViewHelper.setIconToImageView(view, R.id.alertIcon, alert.getIcon());
			
			// Only pages flagged to show info reveal and fill the info view.
			if (alertPage.isShowInfo()) {
				ViewHelper.gone(view, R.id.info, false);
				ViewHelper.setTextToView(view, R.id.info, alert.getInfo());
			}
		} else { // waiting page
			view = _Inflater.inflate(R.layout.waiting_page_item, container, false);
			Context ctx = view.getContext();
			
			ViewHelper.setTextToView(view, R.id.title, ctx.getString(page.titleRes));
			ViewHelper.setTextToView(view, R.id.info, ctx.getString(page.textRes));
		}
		container.addView(view);

		return view;
	}

	/**
	 * This is how you let ViewPager know which items to destroy when changing data sets. If you don't destroy views
	 * when the data set changes, they will stay in the ViewPager.
	 */
	@Override
	protected void destroyItem(ViewGroup container, int row, int col, Object view) {
		container.removeView((View)view);
	}

	/**
	 * This method is called whenever the instantiateItem(ViewGroup, int, int) result needs to be
	 * identified with a view object when the contents of the adapter is updated through a call to
	 * notifyDataSetChanged.
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself, so the view is its own key.
		return (view == object);
	}

	/**
	 * Returns the number of rows in the grid.
	 */
	@Override
	public int getRowCount() {
		return _Pages.length;
	}

	/**
	 * Returns the number of columns in the grid.
	 */
	@Override
	public int getColumnCount(int rowNum) {
		return _Pages[rowNum].length;
	}
	
	/**
	 * Null falls back to the placeholder grid, so the row and column counts never read a null
	 * array.
	 */
	public void setPages(BasePage[][] pages) {
		if (pages == null) {
			_Pages = NULL_PAGES;
		} else {
			_Pages = pages;
		}
	}
}
