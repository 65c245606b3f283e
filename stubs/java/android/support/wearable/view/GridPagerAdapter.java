// Stand-in for the Android Wear support library's GridPagerAdapter (not served): supplies the pages of
// a GridViewPager by row and column.
package android.support.wearable.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class GridPagerAdapter {

	/** Creates the page at (row, col), adds its view to the container and returns its key object. */
	protected abstract Object instantiateItem(ViewGroup container, int row, int col);

	/** Removes the page created by instantiateItem. */
	protected abstract void destroyItem(ViewGroup container, int row, int col, Object object);

	/** Whether the view is the one of the page with this key object. */
	public abstract boolean isViewFromObject(View view, Object object);

	public abstract int getRowCount();

	public abstract int getColumnCount(int row);

	/** Told by the pager whenever the shown page changes. */
	public void setCurrentColumnForRow(int row, int currentColumn) {
	}
}
