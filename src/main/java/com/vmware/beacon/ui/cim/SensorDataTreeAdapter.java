/*
 * Flattens a forest of sensor-data items into ListView rows, where a node's children appear only
 * while that node is expanded. getCount totals getCountAt over the top-level items, and getItem
 * maps a row back to a node by walking the same expanded subtrees depth-first with a shared
 * Counter, so both always agree on the row order. getView inflates or reuses a row, fills it
 * through SensorDataViewer.updateSensorDataUI, wires the expander, and indents it by level times a
 * cached indent plus a horizontal offset that fling adjusts. Expansion state lives in a static map
 * keyed by row id, shared by all items and adapters.
 */
package com.vmware.beacon.ui.cim;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.ui.snapshot.TreeItemView;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.ui.ItemListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SensorDataTreeAdapter extends ItemListAdapter {

	public static final int _TYPE_ITEM = 0;
	/**
	 * With a header, _TYPE_LAST doubles as the view type count: two types, item and header.
	 */
	public static final int _TYPE_HEADER = _TYPE_ITEM+1;
	public static final int _TYPE_LAST = _TYPE_HEADER+1;

	private OnClickListener _OnExpandClick;
	private Handler _Handler;
	/**
	 * Zero or negative pixel shift applied to every row's indent, kept by fling within minus two
	 * thirds of the display width and 0.
	 */
	private int _HorizontalOffset;
	/**
	 * Static so the indent is read from resources once and shared by all adapters; 0 means not yet
	 * read.
	 */
	private static int _SavedIndentation = 0;

	public SensorDataTreeAdapter(Context ctx, int textViewResourceId,
			List<AnyItem> objects, Handler handler, OnClickListener command) {
		super(ctx, textViewResourceId, objects);
		_Handler = handler;
		_OnExpandClick = command;
	}

	@Override
	public int getCount() {
		int nCount = getActualCount();
		// With a header, a collapsed list shows only the header row (count 1); otherwise the
		// header adds one row above the items.
		if (hasHeader()) {
			if (!isCollapsed())
				nCount++;
			else
				nCount = 1;
		}
		return nCount;
	}

	@Override
	public AnyItem getItem(int pos) {
		// Row 0 is the header and maps to null; item rows are shifted down by one.
		return hasHeader() ? pos == 0 ? null : findItem(pos - 1) : findItem(pos);
	}

	@Override
	public long getItemId(int pos) {
		TreeSensorDataItem item = (TreeSensorDataItem)getItem(pos);
		// The header row, which has no item, reports id -1.
		return item == null ? -1 : item.getRowId();
	}

	@Override
	public boolean isEnabled(int pos) {
		TreeSensorDataItem item = (TreeSensorDataItem)getItem(pos);
		// Rows without an item and items whose row id is -1 cannot be selected.
		return item != null && !item.isHere();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = createView(position, convertView, parent);

		ViewGroup vContainer = (ViewGroup)v.findViewById(R.id.expanderContainer);
		if (vContainer != null) {
			int nIndentation = calcIndentation();
			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)vContainer.getLayoutParams();
			TreeSensorDataItem sitem = (TreeSensorDataItem)v.getTag();
			// Example: level 2, indent 20 px and offset -30 give a left margin of 2*20-30 = 10 px.
			param.leftMargin = sitem.getLevel() * nIndentation + _HorizontalOffset;
			vContainer.requestLayout();

			((TreeItemView)v).resetCheckRight();
		}

		return v;
	}

	@Override
	public int getViewTypeCount() {
		// ListView reads this once per adapter, so the header choice must not change while the
		// adapter is attached.
		return  hasHeader() ? _TYPE_LAST : 1;
	}

	@Override
	public int getItemViewType(int position) {
		int nType = _TYPE_ITEM;
		if (hasHeader() && position == 0)
			nType = _TYPE_HEADER;

		return nType;
	}

	private View createView(int position, View convertView, ViewGroup parent) {

		boolean bHeader = hasHeader() && position == 0;

		View v = convertView;

		// A recycled view is only reused for the same view type, so it already has the matching
		// header or item layout.
		if (v == null) {
			if (bHeader) {
				LayoutInflater vi = getInflator();
				v = vi.inflate(R.layout.sensordata_list_header_item, null);
			} else {
				LayoutInflater vi = getInflator();
				v = vi.inflate(getListItemLayoutId(), null);
			}
		}

		if (bHeader)
			setupHeader(v);
		else {
			TreeItemView itemView = (TreeItemView)v;
			TreeSensorDataItem item = (TreeSensorDataItem)getItem(position);
			// The tag lets getView read the item back to compute the row's indent.
			itemView.setTag(item);
			SensorDataViewer.updateSensorDataUI(getContext(), itemView, item);

			ImageView vExpand = (ImageView)itemView.findViewById(R.id.buttonExpander);

			boolean bAnyChildren = true;
			if (item.getChildCount() <= 0 )
				bAnyChildren = false;

			// Leaf rows get a null listener and an invisible expander, which still takes its space
			// so names stay aligned across levels.
			setOnExpandClickListener(itemView, vExpand, bAnyChildren ? _OnExpandClick : null);
			vExpand.setTag(item);
			vExpand.setVisibility(bAnyChildren ? View.VISIBLE : View.INVISIBLE);

			if (bAnyChildren)
				vExpand.setImageResource(getExpanderIconId(item));
		}

		return v;
	}

	private void setupHeader(View vParent) {
	}

	/**
	 * Subclasses return true to put a header row at position 0; here every header branch is
	 * skipped.
	 */
	protected boolean hasHeader() {
		return false;
	}

	protected boolean isCollapsed() {
		return false;
	}

	public void fling(ListView vlist, int nHorizontalDiff)
	{
		int nNewOffset = _HorizontalOffset + nHorizontalDiff;
		// Positive results are clamped to 0 so rows never shift right of their normal indent.
		if (nNewOffset > 0) nNewOffset = 0;

		// Allow scrolling left by at most two thirds of the display width
		int nExpectedOffset = -GlobalHelper.getDisplayWidth() * 2/3;

		vlist.getLastVisiblePosition();

		// Example: display width 900 gives a limit of -600, so an offset of -500 plus a diff of
		// -200 stops at -600.
		if (nNewOffset < nExpectedOffset) nNewOffset = nExpectedOffset;

		// The list is only redrawn when the clamped offset really changes.
		if (nNewOffset != _HorizontalOffset) {
			_HorizontalOffset = nNewOffset;
			notifyDataSetChanged();
		}
	}

	private int calcIndentation() {
		if (_SavedIndentation == 0) {
			int nWidth = getContext().getResources().getDimensionPixelSize(R.dimen.snapshot_tree_indent);
			_SavedIndentation = nWidth;
		}

		return _SavedIndentation;
	}

	protected int getExpanderIconId(TreeSensorDataItem item) {
		return item.isExpanded() ? R.drawable.ic_expander_maximized : R.drawable.ic_expander_minimized;
	}

	protected void setOnExpandClickListener(View itemView, View vExpander, OnClickListener onExpandClickListener) {
		((TreeItemView)itemView).setOnExpandClickListener(onExpandClickListener);
	}

	private int getActualCount() {
		List<AnyItem> list = getItemList();

		int nCount = 0;
		for(AnyItem i : list) {
			// Each top-level item counts itself plus its currently visible descendants.
			nCount += getCountAt((TreeSensorDataItem)i);
		}
		return nCount;
	}

	private TreeSensorDataItem findItem(int pos) {
		TreeSensorDataItem result = null;
		List<AnyItem> list = getItemList();

		// One Counter is shared across all top-level trees so the countdown carries from one tree
		// into the next.
		Counter counter = new Counter(pos);
		for(AnyItem i : list) {
			result = findItem((TreeSensorDataItem)i, counter);
			if (result != null)
				break;
		}
		return result;
	}

	// Walks the visible (expanded) tree depth-first, counting down until the requested row is reached
	private TreeSensorDataItem findItem(TreeSensorDataItem folder, Counter pos) {
		TreeSensorDataItem result = null;

		// Example: looking for row 2 with root A expanded over B and C: A takes the count to 1, B
		// (collapsed) takes it to 0 and returns null, then C sees 0 and is returned.
		if (pos._Count != 0) {
			pos._Count--;
			if (folder.isExpanded()) {
				List<TreeSensorDataItem> childFolders = folder.getChildren();
				for(TreeSensorDataItem i : childFolders) {
					result = findItem(i, pos);
					if (result != null)
						break;
				}
			}
		} else
			result = folder;

		return result;
	}

	public int getCountAt(TreeSensorDataItem folder) {
		// A node counts as one row; its children add rows only when isExpanded is true, which also
		// needs a non-null child list.
		int nCount = 1;
		if (folder.isExpanded()) {
			List<TreeSensorDataItem> childFolders = folder.getChildren();
			for(TreeSensorDataItem i : childFolders) {
				nCount += getCountAt(i);
			}
		}

		return nCount;
	}

	public static class Counter {
		/**
		 * Mutable so every level of the findItem recursion counts down the same value.
		 */
		private int _Count;
		public Counter(int nCount) { _Count = nCount; }
	}

	public static class TreeSensorDataItem extends VIMClientContract.ZSensorData implements AnyItem {

		private List<TreeSensorDataItem> _Children;
		/**
		 * Static, so expansion state survives rebuilding the items; items with the same row id
		 * share one state.
		 */
		private static Map<Long, Boolean> _ExpandedMap = new HashMap<Long, Boolean>();
		/**
		 * Tree depth, used by getView to indent the row.
		 */
		private int _Level;

		public TreeSensorDataItem() {}
		public TreeSensorDataItem(VIMClientContract.ZSensorData folder) {
			super(folder);
		}

		public boolean isHere() {
			// A row id of -1 marks the item that isEnabled makes unselectable.
			return getRowId() == -1;
		}

		public int getChildCount() {
			return _Children == null ? 0 : _Children.size();
		}

		public void addChild(TreeSensorDataItem folder) {
			if (_Children == null)
				_Children = new ArrayList<TreeSensorDataItem>();
			_Children.add(folder);
		}

		@Override
		public int compareTo(Object another) {
			// Every pair compares equal, so a stable sort keeps insertion order.
			return 0;
		}

		@Override
		public String getId() {
			return String.valueOf(super.getRowId());
		}


		public boolean isExpanded() {
			Long key = getRowId();
			// Ids with no map entry count as collapsed, and a node without a child list is never
			// expanded.
			return _Children != null && _ExpandedMap.containsKey(key) && _ExpandedMap.get(key);
		}

		public void setExpanded(boolean bExpanded) {
			// The state is stored even for leaves and takes effect once children are set.
			_ExpandedMap.put(getRowId(), bExpanded);
		}

		public List<TreeSensorDataItem> getChildren() {
			return _Children;
		}

		public void setChildren(List<TreeSensorDataItem> children) {
			// A null list is allowed; getChildCount then reports 0.
			_Children = children;
		}

		public int getLevel() {
			return _Level;
		}

		public void setLevel(int _Level) {
			this._Level = _Level;
		}

		public boolean isParent() {
			return getChildCount() > 0;
		}
	}

}
