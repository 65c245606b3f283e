/*
 * Shows an alert's articles as swipeable pages in a ViewPager, driven by the navigation cursor
 * that the parent fragment loads. Once the parent has positioned that cursor,
 * repositionItemListCursor attaches a KBPagerAdapter, records the cursor whose row count the
 * adapter reports, and asks the pager to rebuild its pages. Each page is a ZKBItemView filled with
 * the full item for its row. When the pager makes a page primary, that view becomes
 * _CurrentItemView, which getItemView, getCurrentItem and refreshCurrent then work from. Next/prev
 * first align the shared cursor with the visible page, then delegate to the parent and move the
 * pager to the result.
 */
package com.vmware.beacon.ui.kb;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.model.ZAlertItem;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.BaseFragment;

public class ZKBCursorPagerViewFragment extends ZKBCursorViewFragment {
	private static Logger _Logger = Logger.getLogger(ZKBCursorPagerViewFragment.class);
	private LayoutInflater _Inflator;
	private KBPagerAdapter _PagerAdapter;
	private ViewPager _ViewPager;
	/**
	 * The cursor the adapter counts rows from, compared by identity to tell a newly loaded cursor
	 * from a changed one.
	 */
	private Cursor _SaveMessageListCursor;
	/**
	 * When true, the next new cursor moves the pager to that cursor's row; it is set on first
	 * adapter creation and after a delete.
	 */
	private boolean _ResetPos = true;
	private ZKBItemView _CurrentItemView;

	public static ZKBCursorPagerViewFragment newInstance(long alertId, long itemId) {
		return newInstance(alertId, itemId, -1, null, 0);
	}

	public static ZKBCursorPagerViewFragment newInstance(long alertId, long itemId, int flags, String orderBy,
			long timeSyncAfter) {
		ZKBCursorPagerViewFragment f = new ZKBCursorPagerViewFragment();
		Bundle b = new Bundle();
		b.putLong("_id", itemId);
		b.putLong("parentId_", alertId);
		b.putInt("flags_", flags);
		b.putString(ARG_ORDER_BY, orderBy);
		b.putLong(ARG_TIME_SYNC_AFTER, timeSyncAfter);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		try {
			super.onCreate(savedInstanceState);
			_Inflator = LayoutInflater.from(getActivity());
			_ViewPager = (ViewPager) rootView.findViewById(R.id.pager);
		} catch (Exception ex) {
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		// Passes the visible page's item to setItem before the parent's onPause closes the list
		// cursor, so the reload started in onResume looks for that item.
		Item item = getCurrentItem();
		setItem(item);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected ViewGroup getItemView() {
		ViewGroup viewGroup;
		if (_CurrentItemView != null) {
			viewGroup = _CurrentItemView;
		} else {
			_Logger.warn("Page ItemView is not ready");
			// Before any page has been made primary, the pager itself stands in as the item view.
			viewGroup = _ViewPager;
		}
		return viewGroup;
	}

	@Override
	protected void postUIUpdate() {
		super.postUIUpdate();
	}

	@Override
	public void postDelete() {
		_CurrentItemView = null;
		// Clearing the page and setting _ResetPos makes the pager jump to the cursor's row once
		// the next cursor arrives.
		_ResetPos = true;
		super.postDelete();
	}

	protected long toNext(boolean allowReset) {
		long ret;
		try {
			Cursor cur = getItemListCursor().getCursor();
			// instantiateItem and setPrimaryItem move this same cursor, so it can sit on a
			// neighbour page; for example, with page 3 visible and the cursor left on 4, it is
			// reset to 3, the parent steps to 4 and returns that id, and the pager is moved to 4.
			// Returns -1 at the end or on any error.
			cur.moveToPosition(_ViewPager.getCurrentItem());
			ret = super.toNext(allowReset);
			if (ret != -1 && allowReset) {
				_ViewPager.setCurrentItem(cur.getPosition());
			}
		} catch (Exception ex) {
			_Logger.error("Unexpected error", ex);
			ret = -1;
		}
		return ret;
	}

	protected long toPrev(boolean allowReset) {
		long ret;
		try {
			Cursor cur = getItemListCursor().getCursor();
			// Mirrors toNext: the cursor is realigned with the visible page before the parent
			// steps back one row.
			cur.moveToPosition(_ViewPager.getCurrentItem());
			ret = super.toPrev(allowReset);
			if (ret != -1 && allowReset) {
				_ViewPager.setCurrentItem(cur.getPosition());
			}
		} catch (Exception ex) {
			_Logger.error("Unexpected error", ex);
			ret = -1;
		}
		return ret;
	}

	@Override
	protected void repositionItemListCursor() {
		// The parent either leaves the cursor on the current item, swaps in a one-row cursor, or
		// closes the fragment, so the list cursor may be null here.
		super.repositionItemListCursor();

		if (getItemListCursor() != null) {
			Cursor cur = getItemListCursor().getCursor();
			if (_PagerAdapter == null) {
				_PagerAdapter = new KBPagerAdapter();
				// Keeps one page on each side of the visible page alive.
				_ViewPager.setOffscreenPageLimit(1);
				_ViewPager.setAdapter(_PagerAdapter);
				_ResetPos = true;
			}
			if (cur != _SaveMessageListCursor) {
				int pos = cur.getPosition();
				_Logger.infoCat("----New message list cursor, pos=" + pos);
				_SaveMessageListCursor = cur;
				// Only the first cursor after a reset moves the pager; later cursors leave the
				// user's page where it is.
				if (_ResetPos)
					_ViewPager.setCurrentItem(pos);
				_ResetPos = false;
				_PagerAdapter.notifyDataSetChanged();
			} else {
				// Same cursor with changed contents: notifyDataSetChanged makes the pager call
				// getItemPosition for each page and drop pages whose item has gone.
				int pos = _ViewPager.getCurrentItem();
				int newPos = cur.getPosition();
				_Logger.infoCat("Message list cursor changed, old pos=" + pos + " new pos=" + newPos);
				_PagerAdapter.notifyDataSetChanged();
			}
			refreshCurrent();
		}
	}

	private int findPosition(ZKBItemView vItem) {
		int ret = -1;
		long internalId = vItem.getItem().getInternalId();
		Cursor cur = getItemListCursor().getCursor();
		// Linear scan matching column 0 against the item's internal id; this leaves the shared
		// cursor moved, and a missing item or an empty cursor yields -1.
		cur.moveToPosition(-1);
		while (cur.moveToNext()) {
			if (cur.getLong(0) == internalId)
				break;
		}
		if (!cur.isAfterLast())
			ret = cur.getPosition();
		return ret;
	}

	@Override
	protected Object backgroundRefresh(DBHelper.RefreshType rt) throws Exception {
		Object ret = null;
		// Only the alert is reloaded here; page contents are reloaded by refreshCurrent.
		refreshAlert();
		return ret;
	}

	private void refreshAlert() throws Exception {
		Context ctx = getActivity();
		long alertId = getAlertId();
		// An alert id of -1 means there is no alert, so nothing is loaded.
		if (alertId != -1) {
			ZAlertItem alertItem = (ZAlertItem) CacheManager.getInstance().getFullAlert(ctx,
					alertId);
			setAlertItem(alertItem);
		}
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected boolean isSingleItem() {
		return false;
	}

	@Override
	protected boolean isNavigateParent() {
		return false;
	}

	@Override
	public void showProgress(int percent) {
	}

	@Override
	public Item getCurrentItem() {
		// Prefers the visible page's item and falls back to the parent's item until a page has
		// been made primary.
		return _CurrentItemView == null ? super.getCurrentItem() : _CurrentItemView.getItem();
	}

	@Override
	protected void refreshCurrent() {
		runAsyncTask(new BaseFragment.RunnableTask() {
			@Override
			public void run() throws Exception {
				_Logger.infoCat("-----Refreshing current item");
				// The view is captured at the start, so the loaded item goes to the page that
				// asked for it even if the user swipes before the load finishes.
				final ZKBItemView vItem = _CurrentItemView;
				if (vItem != null) {
					// The full item and the alert are loaded in the async task; init and the UI
					// updates run in the posted task.
					Item item = getFullItem(vItem.getItem().getInternalId(), vItem.isShowImage());
					refreshAlert();
					postTask(new Runnable() {
						@Override
						public void run() {
							postUIUpdateAlert();
							vItem.init(ZKBCursorPagerViewFragment.this, item);
							vItem.postUIUpdate();
						}
					});
				}
			}
		});
	}

	@Override
	protected WebView setupBodyViewer(ViewGroup root, boolean showImage) {
		WebView vWeb = super.setupBodyViewer(root, showImage);
		vWeb.setFocusable(false);
		return vWeb;
	}

	@Override
	public boolean isShowImage(View vItem) {
		// Each page keeps its own show-image setting; any other view uses the parent's handling.
		return vItem instanceof ZKBItemView ? ((ZKBItemView) vItem).isShowImage() : super.isShowImage(vItem);
	}

	@Override
	public void setShowImage(View vItem, boolean showImage) {
		if (vItem instanceof ZKBItemView)
			((ZKBItemView) vItem).setShowImage(showImage);
		else
			super.setShowImage(vItem, showImage);
	}

	private class KBPagerAdapter extends PagerAdapter {

		public KBPagerAdapter() {
		}

		@Override
		public int getCount() {
			// Reports zero pages until repositionItemListCursor has recorded a cursor.
			Cursor cur = _SaveMessageListCursor;
			return cur != null ? cur.getCount() : 0;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			View view = null;
			_Logger.infoCat("----Create page, pos=" + position);
			try {
				Cursor cur = getItemListCursor().getCursor();
				// Positions outside the cursor, or a closed cursor, produce a null page object.
				if (cur.moveToPosition(position)) {
					ZKBItemView vItem = (ZKBItemView) _Inflator.inflate(R.layout.kb_item_view, null);
					vItem.setSourceCursor(cur);
					vItem.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
							FrameLayout.LayoutParams.MATCH_PARENT));
					// The full item is loaded here, when the page is created, with the show-image
					// setting from the freshly inflated view.
					Item item = getFullItem(cur.getLong(0), vItem.isShowImage());
					vItem.init(ZKBCursorPagerViewFragment.this, item);
					vItem.postUIUpdate();
					((ViewPager) collection).addView(vItem, 0);
					view = vItem;
				}
			} catch (Exception ex) {
				_Logger.error("Unexpected error: Message cursor closed?", ex);
			}
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page object returned by instantiateItem is the view itself.
			return view == ((View) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved; after recreation the page comes from the cursor's position
			// instead.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
			if (object != null && object instanceof ZKBItemView) {
				ItemCursor itemCur = getItemListCursor();
				Cursor cursor = itemCur==null?null:itemCur.getCursor();
				if (cursor != null && !isExiting()) {
					// Moves the shared cursor to the visible row so the arrows and title describe
					// this page; this is skipped while exiting or when no cursor is open.
					cursor.moveToPosition(position);
					updateNavigationArrows(cursor);

					ZKBItemView vItem = ((ZKBItemView) object);
					// Making a page primary also marks its item read and reports it to the
					// callback.
					setCurrentItemView(vItem);
					setItemRead(vItem.getItem());
					updateFooterBar();
					if (getCallback() != null)
						getCallback().onSetCurrentItem(vItem.getItem());
				}
			}
		}

		@Override
		public int getItemPosition(Object object) {
			if (object instanceof ZKBItemView) {
				int pos = findPosition((ZKBItemView) object);
				// Returns the item's current row so the page survives reordering; POSITION_NONE
				// makes the pager destroy a page whose item left the cursor.
				if (pos >= 0)
					return pos;
			}
			return POSITION_NONE;
		}

	}


	public ZKBItemView getCurrentItemView() {
		return _CurrentItemView;
	}

	/**
	 * Set when the pager makes a page primary and cleared by postDelete.
	 */
	public void setCurrentItemView(ZKBItemView _CurrentItemView) {
		this._CurrentItemView = _CurrentItemView;
	}

}
