package com.vmware.beacon.ui.kb;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.vmware.beacon.R;

/**
 * Joins two wrapper sections: marked rows first, then suggested. Each section keeps its own title
 * row, and an empty section takes no rows.
 */
public class ZKBArticleMergedAdapter extends BaseAdapter {

	private ZKBArticleWrapperAdapter _MarkedAdapter;
	private ZKBArticleWrapperAdapter _SuggestedAdapter;
	
	public ZKBArticleMergedAdapter(Context ctx, int resId, Handler handler) {
		ZKBArticleCursorAdapter markedAdapter = new ZKBArticleCursorAdapter(ctx, resId, handler);
		// Only the marked adapter gets the async handler.
		ZKBArticleCursorAdapter suggestedAdapter = new ZKBArticleCursorAdapter(ctx, resId, null);
		
		_MarkedAdapter = new ZKBArticleWrapperAdapter(ctx, markedAdapter, R.string.markedKBFmt);
		_SuggestedAdapter = new ZKBArticleWrapperAdapter(ctx, suggestedAdapter, R.string.suggestedKBFmt);
	}
	
	/******************
	 * Data source management
	 ******************/
	// Set the cursors of marked and suggested.
	public void changeCursor(Cursor curMarked, Cursor curSuggested) {
		_MarkedAdapter.changeCursor(curMarked);
		_SuggestedAdapter.changeCursor(curSuggested);
	}
	
	// Force to requery.
	public void doRequery() {
		_MarkedAdapter.doRequery();
		_SuggestedAdapter.doRequery();
		// Notify after both requeries so the list sees the new combined count.
		notifyDataSetChanged();
	}

	/*******************
	 * Adapter Implementation
	 *******************/
	// Get the number of data elements.
	@Override
	public int getCount() {
		return _MarkedAdapter.getCount() + _SuggestedAdapter.getCount();
	}

	// Get the nth data element.
	@Override
	public Object getItem(int position) {
		// Example: marked has a title and 3 rows (count 4), so position 5 maps to suggested
		// position 1.
		int nmarked = _MarkedAdapter.getCount();
		if (position < nmarked) {
			return _MarkedAdapter.getItem(position);
		}

		return _SuggestedAdapter.getItem(position-nmarked);
	}

	// Get the id of item at position.
	@Override
	public long getItemId(int position) {
		int nmarked = _MarkedAdapter.getCount();
		if (position < nmarked) {
			return _MarkedAdapter.getItemId(position);
		}

		return _SuggestedAdapter.getItemId(position-nmarked);
	}

	// Delegate to the actual adapter.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int nmarked = _MarkedAdapter.getCount();
		if (position < nmarked) {
			return _MarkedAdapter.getView(position, convertView, parent);
		}

		return _SuggestedAdapter.getView(position-nmarked, convertView, parent);
	}

	// Pick up from the suggested.
	@Override
	public int getViewTypeCount() {
		// Both sections wrap ZKBArticleCursorAdapter, so the count is the same either way.
		return _SuggestedAdapter.getViewTypeCount(); 
	}

	// Delegate to the correct adapter.
	@Override
	public int getItemViewType(int position) {
		int nmarked = _MarkedAdapter.getCount();
		if (position < nmarked) {
			return _MarkedAdapter.getItemViewType(position);
		}

		return _SuggestedAdapter.getItemViewType(position-nmarked);
	}

	// Delegate to the correct adapter.
	@Override
	public boolean isEnabled(int position) {
		int nmarked = _MarkedAdapter.getCount();
		if (position < nmarked) {
			return _MarkedAdapter.isEnabled(position);
		}

		return _SuggestedAdapter.isEnabled(position-nmarked);
	}

	/***************************
	 * Web search management - applies to suggested data set
	 ***************************/
	// Should show the web search ?
	public void setShowWebSearch(boolean show) {
		// Only suggested gets the web row, so it ends the whole list.
		_SuggestedAdapter.setShowWebSearch(show);
	}

	// Check if the position is is the web search row based on the correct adapter.
	public boolean isWebSearch(int position) {
		int nmarked = _MarkedAdapter.getCount();
		if (position < nmarked) {
			return _MarkedAdapter.isWebSearch(position);
		}

		return _SuggestedAdapter.isWebSearch(position-nmarked);
	}
	
}
