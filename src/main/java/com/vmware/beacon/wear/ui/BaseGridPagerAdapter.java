/*
 * Records the row and column last passed to setCurrentColumnForRow. getCurrentItem returns them as
 * a Point with x as the column and y as the row, or null until a position has been reported.
 */
package com.vmware.beacon.wear.ui;

import android.graphics.Point;
import android.support.wearable.view.GridPagerAdapter;

public abstract class BaseGridPagerAdapter extends GridPagerAdapter {
	private int _CurrentRow = -1;
	private int _CurrentColumn = -1;
	
	@Override
	public void setCurrentColumnForRow(int row, int currentColumn) {
		this._CurrentRow = row;
		this._CurrentColumn = currentColumn;
	}
	
	public Point getCurrentItem() {
		return (this._CurrentRow == -1 || this._CurrentColumn == -1) ? null
                : new Point(this._CurrentColumn, this._CurrentRow);

	}
}
