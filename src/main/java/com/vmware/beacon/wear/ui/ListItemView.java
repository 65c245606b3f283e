/*
 * Adds no behavior: both constructor arguments pass straight to the shared list row view, which
 * keeps the item id.
 */
package com.vmware.beacon.wear.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Row of the watch's main list (icon and title): the phone's list row view, under the watch's name.
 */
public class ListItemView extends com.vmware.mobile.ui.common.ListItemView {

	public ListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
