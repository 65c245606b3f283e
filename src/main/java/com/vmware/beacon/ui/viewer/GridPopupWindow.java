/*
 * A popup whose content is a single GridView created with it. It offers the ListPopupWindow-style
 * calls setAnchorView, setModal, setPromptPosition, setAdapter and setOnItemClickListener, so
 * callers can use it the same way. setAnchorView must be called before show.
 */
package com.vmware.beacon.ui.viewer;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

/**
 * Grid counterpart of ListPopupWindow: a popup holding a GridView, shown under its anchor view.
 */
public class GridPopupWindow extends PopupWindow {
	private GridView _GridView;
	private View _AnchorView;

	public GridPopupWindow(Context context) {
		super(context);
		_GridView = new GridView(context);
		setContentView(_GridView);
		// The popup gets a solid background drawable.
		setBackgroundDrawable(new ColorDrawable(0xff000000));
	}

	public void setAnchorView(View anchor) {
		_AnchorView = anchor;
	}

	/**
	 * A modal popup takes the focus, so touches outside it only close it.
	 */
	public void setModal(boolean modal) {
		setFocusable(modal);
		setOutsideTouchable(!modal);
	}

	/**
	 * Same call as ListPopupWindow's; a grid popup has no prompt view, so there is nothing to place.
	 */
	public void setPromptPosition(int position) {
	}

	public void setAdapter(ListAdapter adapter) {
		_GridView.setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		_GridView.setOnItemClickListener(listener);
	}

	public GridView getGridView() {
		return _GridView;
	}

	public void show() {
		// The first call drops the popup below the anchor. Later calls while it is showing move it
		// back to the anchor and keep its present size.
		if (!isShowing()) {
			showAsDropDown(_AnchorView);
		} else {
			update(_AnchorView, getWidth(), getHeight());
		}
	}
}
