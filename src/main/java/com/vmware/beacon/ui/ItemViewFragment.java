/*
 * Shows one item, loaded by the id in the fragment arguments, and reports loading and its outcome
 * to a Callback that can be swapped out. The item id and parent id are read from the arguments
 * once, on first use, and then cached. When the activity is created a refresh starts: preRefresh
 * disables the footer bar and reports that loading started, backgroundRefresh fetches the full
 * item from CacheManager (a HARD refresh first asks RefreshManager to refresh the entity), and
 * postRefresh calls postOk and reports that loading finished. A failure with Item404Exception
 * closes the view through onItemNotExists. A private Timer merges adjustUI requests so that at
 * most one run is pending, due 500 ms later.
 */
package com.vmware.beacon.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.exception.Item404Exception;
import com.vmware.beacon.ui.control.ActionBarController;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.HtmlHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.BaseFragment;
import com.vmware.mobile.ui.UiUtilities;

import java.util.Timer;
import java.util.TimerTask;

public class ItemViewFragment extends BaseFragment implements OnFinishListener
{
	/**
	 * Delay in milliseconds between a scheduleAdjustUI call and the adjustUI run it triggers.
	 */
	private static final long _UPDATE_INTERVAL = 500L;
	private static Logger _Logger = Logger.getLogger(ItemViewFragment.class);

	private Item _Item;
	private boolean _ReadOnly;
	private boolean _ShowImage = false;

	/**
	 * Time in milliseconds of the last visibility change made by smartHide. It starts at 0, so the
	 * first change is always allowed.
	 */
	private long _TimeLastChanged;
	private UpdateTimer _UpdateTimer;

	/**
	 * Null means the arguments have not been read yet, and initializeArgCache uses that as its
	 * flag.
	 */
	private Long mImmutableItemId;  // our current item ID
	private long mImmutableParentId;  // our parent item ID

	/**
	 * Never null, because setCallback swaps null for the no-op EmptyCallback, so callers can call
	 * it without checking.
	 */
	private Callback mCallback = EmptyCallback.INSTANCE;

	final Runnable _ScrollViewTask = new Runnable() {

		public void run()
		{
			((ScrollView)getContentView().findViewById(R.id.scrollView)).scrollTo(0,0);
		}
	};

	final Runnable _MeasureTask = new Runnable() {
		public void run()
		{
		}
	};

	protected WebChromeClient _ChromeClient = new WebChromeClient()
	{
		@Override
		public void onProgressChanged(WebView view, int progress)
		{
			// Clamps progress to at least 30 before showing it: 10 becomes 30 and 75 stays 75.
			int percent = progress < 30 ? 30 : progress;
			showProgress(percent);
		}
	};

	protected WebViewClient _WebClient = new WebViewClient()
	{
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			_Logger.error("Unable to open page, error=" + errorCode + "," + description + ", on url=" + failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			try {
				// Every link clicked in the WebView opens through an ACTION_VIEW intent instead of
				// loading in place. If no activity can handle it, the error is logged and the
				// click still counts as handled.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch(Exception ex) {
				_Logger.error("Unexpected error", ex);
			}

			return true;  // "handled" this request - don't bring up chooser
		}
	};

	private Linkify.MatchFilter _TelNumFilter = new Linkify.MatchFilter()
	{
		public final boolean acceptMatch(CharSequence s, int start, int end)
		{
			return true;
		}
	};

	/**
	 * Runs its body only on the first call. A missing "_id" or "parentId_" key yields -1.
	 * getArguments() must not be null.
	 */
	protected void initializeArgCache()
	{
		if(mImmutableItemId == null) {
			mImmutableItemId = getArguments().getLong("_id", -1);
			mImmutableParentId = getArguments().getLong("parentId_", -1);
		}
	}

	public long getItemId()
	{
		initializeArgCache();
		return mImmutableItemId;
	}

	public long getParentId()
	{
		initializeArgCache();
		return mImmutableParentId;
	}

	public Callback getCallback()
	{
		return mCallback;
	}

	public void setCallback(Callback callback)
	{
		// Passing null resets to the no-op callback instead of storing null.
		mCallback = callback == null ? EmptyCallback.INSTANCE : callback;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Starts loading as soon as the activity exists, using the refresh type that checkRefresh
		// picks.
		startRefresh(checkRefresh());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onOk()
	{
		// Re-enables the footer bar that preUIUpdate disabled, before the base class handles
		// success.
		postUIUpdate();
		super.onOk();
	}

	@Override
	public void onFailed(Exception ex)
	{
		// A missing item closes the view through the callback's onItemNotExists. Every other
		// failure goes to the base handling.
		if(ex instanceof Item404Exception) {
			close();
		} else {
			super.onFailed(ex);
		}
	}

	public void onFinish(boolean ok)
	{
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		if(_Item != null) {
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch(id) {
		default:
			return false;
		}
	}

	/**
	 * Returns false when the activity does not implement ActionBarInterface or has no controller.
	 */
	public boolean isInSearchMode()
	{
		Activity act = getActivity();
		if(act instanceof ActionBarInterface) {
			ActionBarController controller = ((ActionBarInterface)act).getActionBarController();
			if(controller != null) {
				return controller.isInSearchMode();
			}
		}

		return false;
	}

	/**
	 * Does nothing when the activity does not implement ActionBarInterface or has no controller.
	 */
	public void exitSearchMode()
	{
		Activity act = getActivity();
		if(act instanceof ActionBarInterface) {
			ActionBarController controller = ((ActionBarInterface)act).getActionBarController();
			if(controller != null) {
				controller.exitSearchMode();
			}
		}
	}

	protected long toNext(boolean allowReset)
	{
		return -1;
	}

	protected long toPrev(boolean allowReset)
	{
		return -1;
	}

	//-------------------------------------------------------------
	protected void preUIUpdate()
	{
		updateFooterBar();
		// The footer bar stays disabled until postUIUpdate enables it again after a successful
		// load.
		ViewHelper.enable(getContentView(), R.id.footerBar, false);
	}

	protected ViewGroup getItemView()
	{
		return (ViewGroup)getContentView().findViewById(R.id.scrollView);
	}

	protected void postUIUpdate()
	{
		ViewHelper.enable(getContentView(), R.id.footerBar, true);
	}

	protected void postAnimation()
	{
	}

	/**
	 * Does nothing if the id is not found inside the scroll view. The mask-based addLinks call
	 * must come first, because it clears existing URL spans, while the pattern call only adds
	 * spans. Phone matches get the "vtel:" scheme prefix.
	 */
	protected void linkifyText(int id, String text)
	{
		ViewGroup vItem = getItemView();
		TextView view = (TextView)vItem.findViewById(id);
		if(view != null) {
			view.setText(text);
			Linkify.addLinks(view, Linkify.WEB_URLS);
			Linkify.addLinks(view, HtmlHelper._TEL_PATTERN, "vtel:");
		}
	}

	protected void updateFooterBar()
	{
		// The footer bar is passed to ViewHelper.gone only in read-only mode; otherwise it is left
		// as it is.
		if(isReadOnly()) {
			ViewHelper.gone(getContentView(), R.id.footerBar, true);
		}

	}

	protected Item getFullItem(long id) throws Exception
	{
		return CacheManager.getInstance().getFullItem(getActivity(), id);
	}

	protected void refreshCurrent()
	{
		// A manual refresh always uses the SMART refresh type.
		startRefresh(DBHelper.RefreshType.SMART);
	}

	@Override
	protected void preRefresh()
	{
		preUIUpdate();
		mCallback.onLoadItemStarted();  // notify my parent fragment that I'm collecting data
	}

	@Override
	protected void postRefresh(Object dataSet)
	{
		postOk();
		mCallback.onLoadItemFinished();  // notify my parent fragment that I'm done
	}

	@Override
	protected Object backgroundRefresh(DBHelper.RefreshType type) throws Exception
	{
		// Only a HARD refresh asks RefreshManager to refresh the entity before the item is read
		// from the cache.
		if(type == DBHelper.RefreshType.HARD) {
			RefreshManager.getInstance(getActivity()).refreshZEntity(-1L, getItemId());
		}

		// The loaded item is kept in _Item rather than returned, and this method returns null. Any
		// exception from the cache propagates to the caller.
		_Item = getFullItem(getItemId());
		if(!isReadOnly()) {
		}
		return null;
	}

	@Override
	public void showProgress(int percent)
	{
	}

	@Override
	protected int getMenuId()
	{
		return isReadOnly() ? 0 : 0;
	}

	public boolean isItemOpen()
	{
		return _Item != null;
	}

	/**
	 * Synchronized so that callers on different threads create only one UpdateTimer. Calls made
	 * before the pending task runs are absorbed: calls at t=0 and t=200 ms lead to one adjustUI
	 * run at about t=500 ms.
	 */
	protected synchronized void scheduleAdjustUI()
	{
		if(_UpdateTimer == null) {
			_UpdateTimer = new UpdateTimer();
		}

		_UpdateTimer.schedule(_UPDATE_INTERVAL);
	}

	protected void smartHide(int viewId, boolean shouldHide)
	{
		View view = UiUtilities.getViewSafe(getContentView(), viewId);
		if(view != null) {
			boolean isHidden = view.getVisibility() == View.GONE;
			// Acts only when the requested state differs from the current visibility.
			if(shouldHide != isHidden) {
				long timeNow = System.currentTimeMillis();
				// A requested change is dropped if less than a second has passed since the last
				// one, not deferred. Because _TimeLastChanged is shared, this limits all views
				// handled here to one change per second together: a change 400 ms after another
				// change is ignored.
				if(timeNow - _TimeLastChanged >= 1000) {
					view.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
					_TimeLastChanged = timeNow;
				}
			}
		}
	}

	protected void adjustUI()
	{
	}

	@Override
	public void close()
	{
		// Closing does nothing itself; it relies entirely on the callback to react to
		// onItemNotExists.
		getCallback().onItemNotExists();
	}

	public boolean isEntity()
	{
		return true;
	}

	public boolean isShowImage()
	{
		return _ShowImage;
	}

	public void setShowImage(boolean showImage)
	{
		_ShowImage = showImage;
	}

	//-------------------------------------------------------------

	class UpdateTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			// TimerTask.run runs on the Timer's own thread, so adjustUI is handed to postTask
			// instead of being called directly.
			postTask(new Runnable() {
				public void run()
				{
					adjustUI();
				}
			});

			// Clearing the pending task lets the next scheduleAdjustUI call schedule a new run.
			_UpdateTimer.clear();
		}
	}

	//-------------------------------------------------------------

	private class UpdateTimer extends Timer
	{
		/**
		 * The pending task, or null when none is pending. schedule uses it to ignore repeat
		 * requests.
		 */
		private TimerTask timerTask = null;

		public UpdateTimer()
		{
			// The timestamp suffix gives each timer thread a distinct name.
			super("ItemViewTimer-" + System.currentTimeMillis());
		}

		protected void clear()
		{
			timerTask = null;
		}

		protected synchronized void schedule(long delay)
		{
			if(timerTask == null) {
				timerTask = new UpdateTimerTask();
				schedule(timerTask, delay);
			}
		}
	}

	/**
	 * Default callback whose methods all do nothing, so the fragment works without a host
	 * listener.
	 */
	public static class EmptyCallback implements Callback
	{
		public static final Callback INSTANCE = new EmptyCallback();

		public void onSetCurrentItem(Item item)
		{
		}

		public void onEditItem(long itemId, Class nodeEditor)
		{
		}

		public void onItemNotExists()
		{
		}

		public void onItemClicked(long itemId)
		{
		}

		public void onLoadItemStarted()
		{
		}

		public void onLoadItemFinished()
		{
		}

		public void onLoadItemError(String message)
		{
		}
	}

	public interface Callback
	{
		void onLoadItemStarted();

		void onLoadItemFinished();

		void onLoadItemError(String message);

		public void onItemNotExists();

		public void onItemClicked(long itemId);

		public void onEditItem(long itemId, Class nodeEditor);

		public void onSetCurrentItem(Item item);
	}

	public boolean isReadOnly()
	{
		return _ReadOnly;
	}

	public Item getItem()
	{
		return _Item;
	}

	public void setItem(Item item)
	{
		this._Item = item;
	}
}
