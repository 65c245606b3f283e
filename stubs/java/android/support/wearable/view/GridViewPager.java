// Stand-in for the Android Wear support library's GridViewPager (not served): shows one page of a
// GridPagerAdapter at a time; a horizontal fling moves to the next or previous column, a vertical one
// to the next or previous row (starting at its first column).
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GridViewPager extends FrameLayout {
	private GridPagerAdapter mAdapter;
	private int mRow;
	private int mCol;
	private Object mPage;
	private final GestureDetector mFlingDetector;

	public GridViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFlingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					setCurrentItem(mRow, mCol + (velocityX < 0 ? 1 : -1), true);
				} else {
					setCurrentItem(mRow + (velocityY < 0 ? 1 : -1), 0, true);
				}
				return true;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mFlingDetector.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		return true;
	}

	/** Replaces the pages and shows the first one. */
	public void setAdapter(GridPagerAdapter adapter) {
		removePage();
		mAdapter = adapter;
		mRow = 0;
		mCol = 0;
		showPage();
	}

	public GridPagerAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Shows the page at (row, col), kept within the grid. Pages do not slide here, so smoothScroll
	 * changes nothing.
	 */
	public void setCurrentItem(int row, int col, boolean smoothScroll) {
		if (mAdapter == null || mAdapter.getRowCount() == 0) {
			return;
		}
		row = Math.max(0, Math.min(row, mAdapter.getRowCount() - 1));
		col = Math.max(0, Math.min(col, mAdapter.getColumnCount(row) - 1));
		if (mPage != null && row == mRow && col == mCol) {
			return;
		}
		removePage();
		mRow = row;
		mCol = col;
		showPage();
	}

	/** One page shows at a time, so there is no gap between pages to draw. */
	public void setPageMargins(int rowMargin, int columnMargin) {
	}

	private void showPage() {
		if (mAdapter == null || mAdapter.getRowCount() == 0 || mAdapter.getColumnCount(mRow) == 0) {
			return;
		}
		// Only the shown page is created here; the library's pager also keeps the neighbouring
		// pages instantiated so they can slide in during a swipe.
		mPage = mAdapter.instantiateItem(this, mRow, mCol);
		mAdapter.setCurrentColumnForRow(mRow, mCol);
	}

	private void removePage() {
		if (mAdapter != null && mPage != null) {
			mAdapter.destroyItem(this, mRow, mCol, mPage);
		}
		mPage = null;
	}
}
