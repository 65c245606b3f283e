/*
 * Shows one knowledge-base article of an alert and steps through the alert's other articles using
 * a navigation cursor. The first goTo seeds a placeholder item with the initial id and starts
 * LoadMessageListTask. That task queries CacheManager in the background for the alert's articles,
 * filtered by flags and a sync-after time and sorted by orderBy. It then swaps in the cursor,
 * registers a content observer and repositions the cursor onto the current item. Content changes
 * reload the cursor, and the cursor is closed in onPause and reloaded in onResume. The current
 * item id is saved in instance state so a recreated fragment reopens the same article. Flings map
 * to toNext/toPrev and then goTo.
 */
package com.vmware.beacon.ui.kb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.ZAlertArticleItem;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.ItemRule;
import com.vmware.mobile.share.Logger;

public class ZKBCursorViewFragment extends ZKBViewFragment {
	private static Logger _Logger = Logger.getLogger(ZKBCursorViewFragment.class);
	protected static final String ARG_ORDER_BY = "orderBy_";
	protected static final String ARG_TIME_SYNC_AFTER = "syncAfter";
	protected static final String KEY_SAVED_ITEM_ID = "savedItemId";

	private ItemCursor _ItemListCursor;
	private ContentObserver _CursorObserver;
	private LoadMessageListTask _LoadMessageListTask;
	private String _MessageTitle;
	private Integer mImmutableFlags;
	private String mImmutableOrderBy;
	private long mImmutableTimeSyncAfter;
	private long _InitialItemId = -1;


	@Override
	protected void initializeArgCache() {
		// A null mImmutableFlags marks that the arguments have not been read yet, so they are read
		// only once.
		if (mImmutableFlags == null) {
			super.initializeArgCache();
			// Initialize each of the defined arguments.
			mImmutableFlags = getArguments().getInt("flags_", 0);
			mImmutableOrderBy = getArguments().getString(ARG_ORDER_BY, null);
			mImmutableTimeSyncAfter = getArguments().getLong(ARG_TIME_SYNC_AFTER, 0);
		}
	}

	public int getFlags() {
		initializeArgCache();
		return mImmutableFlags;
	}

	public String getOrderBy() {
		initializeArgCache();
		return mImmutableOrderBy;
	}

	public long getTimeSyncAfter() {
		initializeArgCache();
		return mImmutableTimeSyncAfter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			_MessageTitle = getString(R.string.defaultArticleTitle);

			if (savedInstanceState != null) {
				// A saved id takes precedence over the item id argument through getInitialItemId.
				_InitialItemId = savedInstanceState.getLong(KEY_SAVED_ITEM_ID, -1);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closing the cursor also unregisters the observer, so no change callbacks arrive while
		// paused.
		closeItemListCursor();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getCurrentItem() != null) {
			// A load already pending is not started a second time.
			if (_LoadMessageListTask == null) {
				_LoadMessageListTask = new LoadMessageListTask();
				_LoadMessageListTask.execute();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelAllTasks();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Item item = getCurrentItem();
		if (item != null) {
			outState.putLong(KEY_SAVED_ITEM_ID, item.getInternalId());
		} else if (_InitialItemId != -1) {
			outState.putLong(KEY_SAVED_ITEM_ID, _InitialItemId);
		}
	}

	@Override
	public void onOk() {
		super.onOk();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are passed to the parent.
		if (resultCode == Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private long getInitialItemId() {
		return _InitialItemId != -1 ? _InitialItemId : getItemId();
	}
	
	protected VIMClientContract.ZFilter getZFilter(Item item) {
		return null;
	}

	protected Item loadItem(long msgId) throws Exception {
		Item ret;
		Context ctx = getActivity();
		CacheManager cm = CacheManager.getInstance();
		ret = cm.getFullAlertArticle(ctx, msgId);
		return ret;
	}

	@Override
	protected void goTo(long itemId) {
		if (!isWorking()) {
			// The placeholder carries the initial id rather than itemId, so once loading finishes
			// repositionItemListCursor has an id to look for.
			if (_ItemListCursor == null) {
				_CursorObserver = new ArticleCursorObserver(getHandler());
				ZAlertArticleItem alertArticleItem = new ZAlertArticleItem();
				alertArticleItem.setInternalId(getInitialItemId());
				setItem(alertArticleItem);
				_LoadMessageListTask = new LoadMessageListTask();
				_LoadMessageListTask.execute();
			}

			if (isSingleItem()) {
				setShowImage(getItemView(), false);
				// -1 stands for the article the fragment was opened or restored with.
				if (itemId == -1)
					itemId = getInitialItemId();
				if (itemId >= 0) {
					try {
						Item item = loadItem(itemId);
						setItem(item);
						_Logger.info("goTo, msgId=" + item.getInternalId());
						refresh();
					} catch (Exception ex) {
						_Logger.error("Unexpected error", ex);
					}
				}
			}
		}
	}

	protected Item createItem(long messageId) {
		ZAlertArticleItem alertArticleItem = new ZAlertArticleItem();
		alertArticleItem.setInternalId(messageId);
		return alertArticleItem;
	}

	protected boolean isSingleItem() {
		return true;
	};

	protected boolean isNavigateParent() {
		return true;
	};

	@Override
	protected void preRefresh() {
		super.preRefresh();
	}

	protected long toNext(boolean allowReset) {
		long ret;
		// The isLast check stops the step at the final row; without a cursor or at the end the
		// result is -1, otherwise the id in column 0 of the new row.
		if (_ItemListCursor == null || _ItemListCursor.isLast() || !_ItemListCursor.moveToNext())
			ret = -1;
		else
			ret = _ItemListCursor.getLong(0);
		return ret;
	}

	protected long toPrev(boolean allowReset) {
		long ret;
		// Mirrors toNext, stopping at the first row.
		if (_ItemListCursor == null || _ItemListCursor.isFirst() || !_ItemListCursor.moveToPrevious())
			ret = -1;
		else
			ret = _ItemListCursor.getLong(0);
		return ret;
	}

	private void handleCursorChange(final boolean retry) {
		// While busy the change is dropped; with retry set, it is checked once more after 500 ms
		// with retry cleared, so there is at most one retry per change.
		if (isWorking()) {
			_Logger.infoCat("----Skip onChange");
			if (retry)
				getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						handleCursorChange(false);
					}
				}, 500);
		} else {
			if (_LoadMessageListTask == null) {
				// A reload is only started when a cursor is open and no load is pending.
				if (_ItemListCursor != null) {
					_LoadMessageListTask = new LoadMessageListTask();
					_LoadMessageListTask.execute();
				}
			}
		}
	}

	protected ItemCursor getNavigationCursor() {
		ItemCursor mcursor;
		try {
			mcursor = getNavigationCursor(getActivity(),getListFolder(), getOrderBy(), getAlertId(), getFlags(), getTimeSyncAfter());
		} catch (Exception ex) {
			// A null result is treated by onPostExecute as a failed load and hides the footer bar.
			_Logger.error("Unexpected error", ex);
			mcursor = null;
		}
		return mcursor;
	}

	protected static ItemCursor getNavigationCursor(Context ctx, VIMClientContract.ZFilter folder, String orderBy, long alertId,
			int flags, long syncAfter) throws Exception {
		_Logger.infoCat("----Getting KB navigation cursor, alertId=" + alertId);
		ItemCursor mcursor = new ItemCursor();
		ItemRule rule = new ItemRule();
		rule.setItemId(alertId);
		rule.setSyncAfter(syncAfter);
		rule.setFlags(flags);

		Cursor cur = CacheManager.getInstance().queryAlertArticles(ctx, rule, orderBy);
		mcursor.setCursor(cur);
		return mcursor;
	}

	protected void repositionItemListCursor() {
		try {
			Item item = getCurrentItem();
			if (item == null) {
				_Logger.warn("Item is null");
			} else {
				long internalId = item.getInternalId();
				_ItemListCursor.moveToPosition(-1);
				while (_ItemListCursor.moveToNext()) {
					if (_ItemListCursor.getLong(0) == internalId)
						break;
				}
				// The item is not in the list: the list is replaced with a one-row cursor for the
				// article, so both arrows hide and the title reads 1 of 1. If the article has left
				// the cache, the fragment is closed.
				if (_ItemListCursor.isAfterLast()) {
					_Logger.warn("Item not found=" + internalId);
					closeItemListCursor();
					Cursor cur = CacheManager.getInstance().queryAlertArticle(getActivity(), internalId);
					// Check if the article is still in cache
					if (!cur.moveToNext()) {
						cur.close();
						close();
						return;
					}
					_ItemListCursor = new ItemCursor();
					_ItemListCursor.setCursor(cur);
					// We need to listen to the cursor change again.
					_ItemListCursor.getCursor().registerContentObserver(_CursorObserver);
				}
				updateNavigationArrows(_ItemListCursor.getCursor());
			}
		} catch (Exception ex) {
			_Logger.error("Unexpected error", ex);
			close();
		}
	}

	protected void updateNavigationArrows(Cursor cursor) {
		boolean hasOlder;
		boolean hasNewer;
		if (cursor != null) {
			// Off-row positions hide both arrows; on a row, Next (older) hides on the last row and
			// Prev (newer) on the first.
			if (cursor.isAfterLast() || cursor.isBeforeFirst()) {
				hasNewer = hasOlder = false;
			} else {
				hasNewer = !cursor.isFirst();
				hasOlder = !cursor.isLast();
			}
			ViewHelper.show(getContentView(), R.id.buttonNext, hasOlder);
			ViewHelper.show(getContentView(), R.id.buttonPrev, hasNewer);
			// The title uses a 1-based position; for example, position 2 of 5 rows gives 3 and 5.
			_MessageTitle = getString(R.string.articleTitle, cursor.getPosition() + 1, cursor.getCount());
		} else {
			ViewHelper.show(getContentView(), R.id.buttonNext, false);
			ViewHelper.show(getContentView(), R.id.buttonPrev, false);
			_MessageTitle = getString(R.string.defaultArticleTitle);
		}
	}

	private void closeItemListCursor() {
		if (_ItemListCursor != null) {
			_Logger.info("Closing cursor");
			// The observer is unregistered before the cursor is closed.
			_ItemListCursor.getCursor().unregisterContentObserver(_CursorObserver);
			_ItemListCursor.close();
			_ItemListCursor = null;
		}
	}

	private void cancelAllTasks() {
		cancelTask(_LoadMessageListTask, true);
		_LoadMessageListTask = null;
	}

	private void cancelTask(AsyncTask<?, ?, ?> t, boolean mayInterruptIfRunning) {
		// Only unfinished tasks are cancelled.
		if (t != null && t.getStatus() != AsyncTask.Status.FINISHED)
			t.cancel(mayInterruptIfRunning);
	}

	/**
	 * Runs its callback on the handler given at construction, and asks for one delayed retry if
	 * the fragment is busy.
	 */
	private class ArticleCursorObserver extends ContentObserver {

		public ArticleCursorObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			handleCursorChange(true);
		}

	}

	private class LoadMessageListTask extends AsyncTask<Void, Void, ItemCursor> {

		public LoadMessageListTask() {
		}

		@Override
		protected ItemCursor doInBackground(Void... params) {
			_Logger.info("Loading KB cursor=");
			// Skips the query while exiting, which takes the null path in onPostExecute.
			return isExiting() ? null : getNavigationCursor();
		}

		@Override
		protected void onPostExecute(ItemCursor cursor) {
			if (cursor == null) {
				_Logger.warn("Failed to get navigation cursor");
				ViewHelper.gone(getContentView(), R.id.footerBar, true);
			} else {
				// Clearing the task lets handleCursorChange and onResume start new loads.
				_LoadMessageListTask = null;
				// The old cursor is only replaced when the new one is still open.
				if (!cursor.isClosed()) {
					closeItemListCursor();
					_ItemListCursor = cursor;
					_ItemListCursor.getCursor().registerContentObserver(_CursorObserver);
					repositionItemListCursor();
				}
			}
		}
	}

	@Override
	public String getTitle() {
		// Set by updateNavigationArrows from the cursor position, or the default title.
		return _MessageTitle;
	}

	protected void handleFling(boolean right) {
		// A right fling moves to the previous row; -1 means there is no neighbour, so nothing
		// happens.
		long nextMessageId = right ? toPrev(true) : toNext(true);
		if (nextMessageId != -1)
			goTo(nextMessageId);
	}

	public void handleScroll(boolean right, float xOffSet, float width) {
		// Any scroll is handled as a fling in the same direction; the offsets are not used.
		handleFling(right);
	}

	public ItemCursor getItemListCursor() {
		return _ItemListCursor;
	}

	public void setItemListCursor(ItemCursor _ItemListCursor) {
		this._ItemListCursor = _ItemListCursor;
	}

}
