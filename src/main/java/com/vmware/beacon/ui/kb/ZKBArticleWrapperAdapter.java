package com.vmware.beacon.ui.kb;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vmware.beacon.R;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;

/**
 * Puts a title row at position 0 over a cursor adapter and shifts other positions by one. An empty
 * section shows nothing, not even its title.
 */
public class ZKBArticleWrapperAdapter extends BaseAdapter {

	private static final Logger _Logger = Logger.getLogger(ZKBArticleWrapperAdapter.class);
	
	private Context _Context;
	private LayoutInflater _Inflater;
	private ZKBArticleCursorAdapter _CursorAdapter;
	private int _TitleId;
	
	// Constructor.
	public ZKBArticleWrapperAdapter(Context ctx, ZKBArticleCursorAdapter cursorAdapter, int titleId) {
		_Context = ctx;
		_CursorAdapter = cursorAdapter;
		_Inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_TitleId = titleId;
	}
	
	/****************
	 * Data source management
	 ****************/
	// Set the cursor.
	public void changeCursor(Cursor cur) {
		if (_CursorAdapter != null) {
			_CursorAdapter.changeCursor(cur);
		}
	}
	
	// Force to requery.
	public void doRequery() {
		if (_CursorAdapter != null) {
			_CursorAdapter.doRequery();
		}
	}

	/*********************
	 * Base Adapter Implementation
	 *********************/
	// Get the real count. If there are no items return an empty category (0).
	public int getCount() {
		int count = 0;
		if (_CursorAdapter != null) {
			count = _CursorAdapter.getCount();
		}
		// Example: 3 inner rows give 4, 0 gives 0.
		return count == 0 ? 0 : count+1; // take the title row into account.
	}

	// Title is at 0 then revert back to the real position.
	public Object getItem(int position) {
		return getCount() > position && position != 0 ? _CursorAdapter.getItem(position-1) : null;
	}

	// Get the item id.
	public long getItemId(int position) {
		Object obj = getItem(position);
		// Data items are taken to be Cursors. The title and out-of-range positions give -1.
		return obj == null ? -1 : ((Cursor)obj).getLong(0);
	}

	// Revert back the item position and delegate to the cursor adapter.
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (position == 0) {
			view = _Inflater.inflate(R.layout.kb_header_item, parent, false);
			// The title shows the cursor row count, without the header or web rows.
			ViewHelper.setTextToView(view, R.id.title, _Context.getString(_TitleId, _CursorAdapter.getActualCount()));
		}
		else { // Note we subtract by 1 to revert back to the real position.
			view = _CursorAdapter.getView(position-1, convertView, parent);
		}
		return view;
	}

	// Get view types - either title or the actual.
	public int getViewTypeCount() {
		return _CursorAdapter.getViewTypeCount() + 1;
	}

	// Position is roughly translated to the view type.
	public int getItemViewType(int position) {
		// The title uses its own type, one past the inner adapter's types.
		return position == 0 ? _CursorAdapter.getViewTypeCount() : _CursorAdapter.getItemViewType(position-1);
	}

	// Is position enabled?
	public boolean isEnabled(int position) {
		// Only the title is disabled. The inner adapter's isEnabled is not consulted.
		return position > 0;
	}

	/***************************
	 * Web search management
	 ***************************/
	// Should show the web search ?
	public void setShowWebSearch(boolean show) {
		_CursorAdapter.setShowWebSearch(show);
	}
	
	// Check if the position is is the web search row based on the correct adapter.
	public boolean isWebSearch(int pos) {
		// The title row is never the web search row.
		return pos == 0 ? false : _CursorAdapter.isWebSearch(pos-1);
	}

}
