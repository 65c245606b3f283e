package com.vmware.beacon.ui.kb;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.ZAlertItem;
import com.vmware.beacon.ui.BaseCursorAdapter;
import com.vmware.beacon.ui.alert.ZAlertViewFragment;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.ui.common.ListItemView;

// The basic KB article cursor adapter.
public class ZKBArticleCursorAdapter extends BaseCursorAdapter {

	// Item view types.
	protected static final int _TYPE_HEADER = 0;	// Alert header.
	protected static final int _TYPE_KB = 1;		// KB row item.
	protected static final int _TYPE_WEB = 2;		// Web search row item.
	/**
	 * Keep this one above the highest type. getViewTypeCount returns it, and every type must be
	 * below that count.
	 */
	protected static final int _TYPE_LAST = 3;		// Keep me last - used to define the highest view type.
	
	private boolean _ShowWebSearch;					// Should last item include a web search row item.
	private AlertCallback _AlertCallback;			// If showing alert header - callbacks.
	
	public ZKBArticleCursorAdapter(Context context, int textViewResourceId, Handler asyncHandler) {
		super(context, textViewResourceId, asyncHandler);
	}

	/****************
	 * Events
	 ****************/
	// Get the view for position.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Layout: optional alert header at 0, cursor rows, optional web search row last. Header
		// and web rows are inflated fresh each time and ignore convertView.
		View itemView;
		if (isHeader(position)) {
			itemView = getInflater().inflate(R.layout.kb_list_alert_header, parent, false);
			// The noResult view shows only when the cursor has no rows.
			ViewHelper.gone(itemView, R.id.noResult, getActualCount() != 0);
			
			// Ask the alert fragment to prepare the header for managing the alerts.
			// Note that the static method is shared, requires the proper callbacks.
			ZAlertViewFragment.updateAlertUI(getContext(), itemView, getAlertCallback());
		}
		else if (isWebSearch(position)) {
			itemView = getInflater().inflate(R.layout.kb_list_simple_web_item, parent, false);
		}
		else {
			// Cursor rows shift back by one when the header takes position 0.
			position = getActualPosition(position);
			itemView = super.getView(position, convertView, parent);
		}
		
		return itemView;
	}
	
	// Bind the cursor to the view.
	@Override
	public void bindView(View view, Context ctx, Cursor cur) {
		ListItemView itemView = (ListItemView)view;
		
		// Columns are read by fixed index, so they must match the order of the query's projection.
		long id = cur.getLong(0);
		itemView.setItemId(id);
		
		String title = cur.getString(8);
		ViewHelper.setTextToView(itemView, R.id.kbName, title);
		
		String quote = cur.getString(5);
		View vinfoContainer = UiUtilities.getView(itemView, R.id.infoContainer);
		if (!StringUtil.isNull(quote)) {
			vinfoContainer.setBackgroundResource(R.drawable.kb_quote_bkg);
			ViewHelper.setTextToView(vinfoContainer, R.id.quote, quote);
			ViewHelper.show(vinfoContainer, R.id.quoteIcon, true);
			ViewHelper.gone(vinfoContainer, R.id.info, true);
			ViewHelper.gone(vinfoContainer, R.id.quote, false);
		}
		else {
			// The info column is read only when there is no quote.
			String info = cur.getString(9);
			vinfoContainer.setBackgroundDrawable(null);
			ViewHelper.setTextToView(vinfoContainer, R.id.info, info);
			ViewHelper.show(vinfoContainer, R.id.quoteIcon, false);
			ViewHelper.gone(vinfoContainer, R.id.info, false);
			ViewHelper.gone(vinfoContainer, R.id.quote, true);
		}
		
		int flags = cur.getInt(7);
		ImageView vFlag = (ImageView)UiUtilities.getView(itemView, R.id.markedIcon);
		int iconId = IconHelper.getKBIcon(flags);
		// A non-positive icon id hides the flag but keeps its space.
		if (iconId > 0) {
			vFlag.setImageResource(iconId);
			vFlag.setVisibility(View.VISIBLE);
		}
		else {
			vFlag.setVisibility(View.INVISIBLE);
		}
			
		int rating = cur.getInt(11);
		// A negative rating hides the rating view.
		if (rating >= 0) {
			String ratingStr = IconHelper.getRatingString(rating);
			ViewHelper.setTextToView(itemView, R.id.ratingIcon, ratingStr);
			ViewHelper.gone(itemView, R.id.ratingIcon, false);
		}
		else {
			ViewHelper.gone(itemView, R.id.ratingIcon, true);
		}
		
		long timeModified = cur.getLong(12);
		// A zero or negative time hides the modified line.
		if (timeModified > 0) {
			int dateFlags = 133136;
			String date = DateUtils.formatDateTime(ctx, timeModified, dateFlags);
			ViewHelper.setTextToView(itemView, R.id.timeModified, ctx.getString(R.string.lastUpdatedKBFmt, date));
			ViewHelper.gone(itemView, R.id.timeModified, false);
		}
		else {
			ViewHelper.gone(itemView, R.id.timeModified, true);
		}

		// This is false in this class, so the alert line stays gone unless a subclass overrides
		// shouldShowAlert.
		if (shouldShowAlert()) {
			TextView valert = (TextView)UiUtilities.getView(itemView, R.id.alertName);
			int kbFlags = cur.getInt(16);
			// Only rows with bit value 2 set in column 16 look up an alert name.
			if ((kbFlags & 2) > 0) {
				String alertName = getAlertName(cur);
				if (alertName != null) {
					valert.setText(alertName);
					valert.setVisibility(View.VISIBLE);
				}
				else {
					valert.setVisibility(View.GONE);
				}
				
				ViewHelper.show(itemView, R.id.markedIcon, true);
			}
			else {
				valert.setVisibility(View.GONE);
				ViewHelper.show(itemView, R.id.markedIcon, false);
			}
		}
		else {
			ViewHelper.gone(itemView, R.id.alertName, true);
		}
	}
	
	// Get the number of items.
	// Note that getItem returns null for the extra items.
	@Override
	public int getCount() {
		// Example: 5 cursor rows with header and web search give 7.
		int count = getActualCount();
		if (shouldShowAlertHeader()) count++;
		if (shouldShowWebSearch()) count++;
		return count;
	}

	/**********************
	 * Item view type management
	 **********************/
	// Get how many view types we're serving.
	@Override
	public int getViewTypeCount() {
		return _TYPE_LAST;
	}

	// Get the item view type.
	@Override
	public int getItemViewType(int position) {
		return isHeader(position) ? _TYPE_HEADER : isWebSearch(position) ? _TYPE_WEB : _TYPE_KB;
	}

	// Get the item at position | null.
	public Object getItem(int position) {
		// Header and web search rows have no data item and return null.
		return isHeader(position) || isWebSearch(position) ? null : super.getItem(getActualPosition(position));
	}
	
	// Is position enabled?
	@Override
	public boolean isEnabled(int pos) {
		// Only the header is disabled; the web search row stays clickable.
		return !isHeader(pos);
	}

	/***********************
	 * Public implementation
	 ***********************/
	// Get the actual count.
	public int getActualCount() {
		return super.getCount();
	}
	
	// Get the adjusted position that considers the special view.
	public int getActualPosition(int pos) {
		if (shouldShowAlertHeader())
			pos--;
		
		return pos;
	}
	
	// Is this position the header?
	public boolean isHeader(int pos) {
		return pos == 0 && shouldShowAlertHeader();
	}
	
	// Is this position the web search?
	public boolean isWebSearch(int pos) {
		// The web row is always the last position. It is derived from getCount, so it follows
		// header toggles.
		return shouldShowWebSearch() && pos == getCount() - 1;
	}
	
	// Find the alert name from the alert id.
	private String getAlertName(Cursor cur) {
		Context ctx = getContext();
		String alertName = null;
		long kbId = cur.getLong(15);
		// A query runs for each bound row that carries the alert flag.
		Cursor curAlert = ctx.getContentResolver().query(VIMClientContract.ZAlertArticle.CONTENT_URI, new String[]{"alertDefId"}, "kbId=? AND flags=?", new String[]{String.valueOf(kbId), String.valueOf(2)}, null);
		try {
			int count = curAlert.getCount();
			VIMClientContract.ZAlertDef alertDef = null;
			while (curAlert.moveToNext()) {
				long alertDefId = curAlert.getLong(0);
				alertDef = VIMClientContract.ZAlertDef.restoreZAlertDefWithId(ctx, alertDefId);
				// Custom alert defs are skipped and the first other one names the row. count
				// includes the skipped rows. Example: 3 matches give the name plus "2 more".
				if (CacheManager.getInstance().isCustomAlertDef(ctx, alertDef))
					continue;
				
				// Took the first one.
				if (count > 1) {
					alertName = ctx.getString(R.string.alertNameMoreFmt, alertDef.getName(), count-1);
				}
				else {
					alertName = ctx.getString(R.string.alertNameFmt, alertDef.getName());
				}
				
				break;
			}
		}
		finally {
			// Closed in finally so the cursor is released even if a lookup throws.
			curAlert.close();
		}
		return alertName;
	}
	
	protected boolean shouldShowAlert() {
		return false;
	}
	
	// Should show the web search ?
	public boolean shouldShowWebSearch() {
		return _ShowWebSearch;
	}
	
	// Toggle web search.
	public void setShowWebSearch(boolean show) {
		_ShowWebSearch = show;
	}
	
	// Should show the alert header?
	public boolean shouldShowAlertHeader() {
		// The header is shown exactly when a callback is set.
		return _AlertCallback != null;
	}
	
	// Get alert callback.
	public AlertCallback getAlertCallback() {
		return _AlertCallback;
	}
	
	// Set alert callback. If not null - show the alert header. If null - do not show it.
	public void setAlertCallback(AlertCallback callback) {
		_AlertCallback = callback;
	}
	
	/*****************************
	 * Member Classes or Interfaces
	 *****************************/
	
	// The alert callback in case the alert header view is ON.
	public static interface AlertCallback {
		ZAlertItem getAlert();
		void onEntityOpen();
	}
	
}
