/*
 * Shows one cached entity, such as a VM or host, either as a plain property list or as a pager
 * with pages for alerts, resources and details, the console screenshot, commands and tasks/events.
 * backgroundRefresh syncs data and queries alerts off the UI thread, postRefresh hands that cursor
 * to the shared alert adapter, and postUIUpdate redraws the header and every live page through
 * updatePageUI. A command passes through a quick-confirm activity, onActivityResult, startCommand
 * and AsyncChangeTask; the pending command per item id in CommandController drives the footer
 * progress and polling in updateTaskBarUI and refreshTaskMO. Arguments must come from newInstance
 * before any mode getter runs.
 */
package com.vmware.beacon.ui.entity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.control.CommandController;
import com.vmware.beacon.exception.Item404Exception;
import com.vmware.beacon.model.EntityCommand;
import com.vmware.beacon.model.ItemInfo;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.ToolStatus;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.beacon.model.ZEntityState;
import com.vmware.beacon.ui.ItemViewFragment;
import com.vmware.beacon.ui.TaskEvent.TaskEventLoaderHelper;
import com.vmware.beacon.ui.TaskEvent.TaskEventViewer;
import com.vmware.beacon.ui.alert.ZAlertCursorAdapter;
import com.vmware.beacon.ui.cim.SensorDataViewFragment;
import com.vmware.beacon.ui.config.ConfigEditActivity;
import com.vmware.beacon.ui.console.ZEntityConsoleActivity;
import com.vmware.beacon.ui.control.FooterController;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.beacon.ui.filter.CategoryEditActivity;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.beacon.ui.helper.ShareHelper;
import com.vmware.beacon.ui.perf.PerfViewFragment;
import com.vmware.beacon.ui.snapshot.SnapshotEditActivity;
import com.vmware.beacon.ui.snapshot.ZEntitySnapshotsFragment;
import com.vmware.beacon.ui.viewer.ZoomImageContainer;
import com.vmware.beacon.vim.exception.SoapException;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.FormatHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.suite.SuiteApp;
import com.vmware.mobile.ui.ItemListAdapter;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.ui.common.CommandListActivity;
import com.vmware.mobile.ui.common.CommandListAdapter;
import com.vmware.mobile.ui.common.CustomScrollView;
import com.vmware.mobile.ui.common.ListItemView;
import com.vmware.mobile.ui.common.QuickWindowActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Besides showing the item, the fragment is the item-click listener for three lists: the alert
 * list, the task/event list and the command list. onItemClick tells them apart by row view type
 * and list id.
 */
public class ZEntityViewFragment extends ItemViewFragment implements AdapterView.OnItemClickListener
{
	private static Logger _Logger = Logger.getLogger(ZEntityViewFragment.class);

	// Interfaces
	public interface Callback extends ItemViewFragment.Callback
	{
		/**
		 * In this class, roId is -1 when a whole related category is opened, such as snapshots,
		 * perf or a multi-item network list. It is a concrete task/event id when one entry is
		 * opened from the task/event page.
		 */
		public void onRelatedOpen(long id, MOType itemClass, long roId);
		/**
		 * selfId is the entity's own id when opened from the alert list. It is -1 when opened from
		 * an alert row in the property sections.
		 */
		public void onZAlertOpen(long id, long selfId);
	}
	
	/**
	 * No-op callback that setCallback installs when none or a non-Callback is given, so the many
	 * ((Callback)getCallback()) casts in this class cannot fail.
	 */
	public static class EmptyCallback implements Callback
	{
		/**
		 * Stateless, so one shared instance serves every fragment.
		 */
		public static final Callback INSTANCE = new EmptyCallback();

		@Override
		public void onRelatedOpen(long id, MOType itemClass, long roId) {}

		@Override
    	public void onItemClicked(long itemId) {}
		
		@Override
		public void onItemNotExists() {}

		@Override
		public void onLoadItemStarted() {}

		@Override
		public void onLoadItemFinished() {}

		@Override
		public void onLoadItemError(String message) {}

		@Override
		public void onSetCurrentItem(Item arg) {}

		@Override
		public void onZAlertOpen(long alertId, long selfId) {}

		@Override
		public void onEditItem(long editItemId, Class klassEditor) {}
	}

	// Constants
	public static final String ARG_RO_TYPE = "_ro_type";
	/**
	 * Key of the related-object id in the arguments bundle. It is -1 when a related category is
	 * shown rather than one object.
	 */
	public static final String ARG_RO_ID = "_ro_id";
	/**
	 * Key of the EntityViewMode in the arguments bundle. newInstance never stores null here.
	 */
	protected static final String ARG_VIEW_MODE = "_view_mode";
	/**
	 * Request code for the category picker, matched in onActivityResult.
	 */
	private static final int _REQUEST_CODE_PICK_CATEGORY = 2001;
	
	// Members
	private long mImmutableROId;
	/**
	 * These three values are copied from the arguments once by initializeArgCache and read only
	 * through the getters below.
	 */
	private MOType mImmutableROType;
	/**
	 * Also the "already cached" flag: initializeArgCache reloads all three values while this is
	 * null.
	 */
	private EntityViewMode mImmutableViewMode;
	/**
	 * Created lazily in postRefresh and then reused. It owns the current alert cursor and is
	 * shared by page 1's list, startShare and MessageHandler.
	 */
	private ZAlertCursorAdapter _AlertAdapter;
	private FooterController _FooterController;
	private CirclePageIndicator _CircleIndicator;
	private MetricPagerAdapter _PagerAdapter;
	private ViewPager _ViewPager;
	private LayoutInflater _Inflater;
	/**
	 * Cursor from the most recent alert query in backgroundRefresh. It is closed before the next
	 * query unless the alert adapter still holds it.
	 */
	private Cursor _SaveCursor;
	/**
	 * Badge rows from the suite app's content provider. backgroundRefreshSuite replaces it on each
	 * full-view refresh, updateSuiteUI reads it, and onDestroy closes it.
	 */
	private Cursor _CursorVCOPS;
	/**
	 * At most one command send runs at a time. startCommand ignores new commands until this task
	 * reports FINISHED.
	 */
	private AsyncChangeTask _ChangeTask;
	/**
	 * Scroll Y of the details page. -1 means nothing saved, and updateScrollUI restores only
	 * values above 0.
	 */
	private int _SavedScrollPosition = -1;
	/**
	 * Link colour, loaded once and reused for every clickable property value.
	 */
	private ColorStateList _LinkTextColor; 
	/**
	 * Created on first use by getTaskEventLoaderHelper. handleTaskEventClick reads the field
	 * directly and so relies on the task/event page having created it.
	 */
	private TaskEventLoaderHelper _TaskEventLoaderHelper;
	
	/**
	 * Console counts as a full view: it gets the pager, footer and receivers like Full, but
	 * onCreateView opens it on page index 1.
	 */
	public enum EntityViewMode
	{
		Properties,	// properties only
		Console, // console only
		Full  // properties, related, alerts, etc.
	};

	/**
	 * Shortcut for the entity itself, with no related object: roClass null and roId -1.
	 */
	public static ZEntityViewFragment newInstance(long itemId, EntityViewMode viewMode)
	{
		return newInstance(itemId, viewMode, null, -1);
	}
	
	/**
	 * Chooses the concrete fragment. A related id picks the single-related fragment, and a related
	 * class alone picks the snapshot, sensor, perf or generic related-list fragment. With no
	 * related class, a host gets the host fragment. For example, roClass SNAPSHOT with roId -1
	 * yields ZEntitySnapshotsFragment.
	 */
	public static ZEntityViewFragment newInstance(long itemId, EntityViewMode viewMode, MOType roClass, long roId)
	{
		// A null mode defaults to Properties for related views and Full for the entity itself.
		if (viewMode == null)
			viewMode = roClass != null ? EntityViewMode.Properties : EntityViewMode.Full;
		
		MOType moType = CacheManager.getInstance().getMOType(itemId);
		ZEntityViewFragment fragment;
		if (roClass != null)
		{
			if (roId != -1)
				fragment = new ZEntityViewRelatedOneFragment();
			else
			{
				if (roClass == MOType.SNAPSHOT)
					fragment = new ZEntitySnapshotsFragment();
				else if (roClass == MOType.SENSOR)
					fragment = new SensorDataViewFragment();
				else if (roClass == MOType.PERF)
					fragment = new PerfViewFragment();
				else fragment = new ZEntityViewRelatedFragment2();
			}
		}
		else
		{
			if (moType == MOType.HS)
				fragment = new ZEntityViewHostFragment();
			else fragment = new ZEntityViewFragment();
		}
		// Every argument the getters need is stored here, so fragments built any other way have
		// none of them.
		Bundle args = new Bundle();
		args.putLong("_id", itemId);
		args.putSerializable(ARG_VIEW_MODE, viewMode);
		args.putSerializable(ARG_RO_TYPE, roClass);
		args.putLong(ARG_RO_ID, roId);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Lazily copies the arguments into fields. It runs the base cache first and guards on
	 * mImmutableViewMode, so repeated getter calls do the work only once.
	 */
	@Override
	protected void initializeArgCache()
	{
		if (mImmutableViewMode == null)
		{
			super.initializeArgCache();
			mImmutableViewMode = (EntityViewMode)getArguments().getSerializable(ARG_VIEW_MODE);
			mImmutableROType = (MOType)getArguments().getSerializable(ARG_RO_TYPE);
			mImmutableROId = getArguments().getLong(ARG_RO_ID);
		}
	}
	
	/**
	 * Drives creation of the pager, footer, console receiver, suite data and the Edit menu item.
	 */
	protected boolean isFullView()
	{
		return getViewMode() == EntityViewMode.Full || getViewMode() == EntityViewMode.Console;
	}
	
	protected boolean isInfoOnly()
	{
		return getViewMode() == EntityViewMode.Properties;
	}
	
	/**
	 * Returns false here, so the console-only branches in postUIUpdate and backgroundRefresh run
	 * only if a subclass overrides this.
	 */
	protected boolean isConsoleOnly()
	{
		return false;
	}
	
	/**
	 * Each getter calls initializeArgCache first, so they are usable in any lifecycle callback
	 * once arguments are set.
	 */
	protected MOType getROType()
	{
		initializeArgCache();
		return mImmutableROType;
	}
	
	protected long getROId()
	{
		initializeArgCache();
		return mImmutableROId;
	}

	protected EntityViewMode getViewMode()
	{
		initializeArgCache();
		return mImmutableViewMode;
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
	}
	
	/**
	 * The base class inflates the layout chosen by getLayoutId. Only full views get the pager,
	 * because the Properties layout has no keyMetricPager.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Pages are inflated with the theme context through getInflater, not with the container's
		// inflater passed in.
		_Inflater = LayoutInflater.from(getThemeContext());

		// Key metric pagers
		if (isFullView())
		{
			_PagerAdapter = new MetricPagerAdapter();
			_ViewPager = (ViewPager)UiUtilities.getView(view, R.id.keyMetricPager);
			_ViewPager.setAdapter(_PagerAdapter);
			_CircleIndicator = (CirclePageIndicator)UiUtilities.getView(view, R.id.keyMetricCircleIndicator);
			_CircleIndicator.setViewPager(_ViewPager, 0);
			// The pager starts with a null saved item, so getPageLayoutIds gives four pages. Index
			// 1 is the page2 layout, which isScreenshotPage treats as the screenshot page.
			_ViewPager.setCurrentItem(getViewMode() == EntityViewMode.Console ? 1 : 0);
		}
		
		// shouldCreateFooter can be overridden. Code using _FooterController assumes it was
		// created here.
		if (shouldCreateFooter())
		{
			View footerView = view.findViewById(R.id.footerBar);
			int footerHeight = getResources().getDimensionPixelSize(R.dimen.footer_height);
			_FooterController = new FooterController(getActivity(), footerView, footerHeight);
		}
		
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
		// The suite cursor lives across refreshes, so it is released only when the fragment is
		// destroyed.
		if (_CursorVCOPS != null)
			_CursorVCOPS.close();
		super.onDestroy();
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
	}
	
	@Override
	public void onResume()
	{
		// The content observer registered here is removed in onPause, so item changes drive
		// refreshes only while the fragment is resumed.
		super.onResume();

		// Register contents
		Context ctx = getActivity();
		// The true flag also matches descendant URIs of the ZItem content URI.
		ctx.getContentResolver().registerContentObserver(VIMClientContract.ZItem.CONTENT_URI, true, getThrottleContentObserver());
		
		// Refresh only if not refreshing
		if (!isRefreshing())
			startRefresh(DBHelper.RefreshType.SMART);
		
		delayHideSoftKeyboard();
	}
	
	@Override
	public void onPause()
	{
		Context ctx = getActivity();
		ctx.getContentResolver().unregisterContentObserver(getThrottleContentObserver());
		super.onPause();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Registered with a broadcast permission, so only senders holding that permission can
		// trigger launchConsole.
		if (isFullView())
			getActivity().registerReceiver(_VIMConsoleReceiver, new IntentFilter("com.vmware.beacon.RM_CONSOLE"),
					"com.vmware.beacon.permission.APP_BROADCAST", null);
		
		// Register suite app receiver
		setupSuite();
	}

	@Override
	public void onStop()
	{
		// unregisterReceiver throws if the receiver was not registered, so the exception is
		// swallowed. The mode test mirrors onStart.
		try
		{
			if (isFullView())
				getActivity().unregisterReceiver(_VIMConsoleReceiver);
		}
		catch(Exception ex) {}
		cleanupSuite();
		super.onStop();
	}

	/**
	 * Opens the live console for the URI carried in the broadcast.
	 */
	private BroadcastReceiver _VIMConsoleReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			launchConsole(intent);
		}
	};
	
	/**
	 * Task/event and alert rows are ListItemView instances and are split by list id. Any other
	 * view is treated as a row of the command list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		if (view instanceof ListItemView)
		{
			if (parent.getId() == R.id.taskEventList)
				handleTaskEventClick(view, pos);
			else handleAlertClick(view, pos);
		}
		else handleCommand((ListView)parent, pos);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK)
		{
			// The confirm window sends back the pressed button id in "action.code" and the
			// CommandBundle given to showQuickConfirm in "action.arg". Only the OK button starts
			// the command.
			if (requestCode == 2929) // Quick confirm
			{
			    int buttonId = data.getIntExtra("action.code", -1);
				if (buttonId == R.id.buttonOK)
				{
					CommandBundle cmd = (CommandBundle)data.getSerializableExtra("action.arg");
					startCommand(cmd);
				}
			}
			else if (requestCode == _REQUEST_CODE_PICK_CATEGORY) // Category picked
			{
				// A picker result without an "_id" extra reads as -1 and is ignored.
				long categoryId = data.getLongExtra("_id", -1);
				if (categoryId != -1)
					startAddToCategory(categoryId);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// With a pager, menu visibility follows the current page. For example, on index 3 (page5
		// layout) the task/event filters appear with their check states, and Add to category is
		// hidden.
		if (_ViewPager != null)
		{
			int pos = _ViewPager.getCurrentItem();
			// The console items need both the screenshot page and a powered-on item. Remote launch
			// also needs the cache manager to report support.
			boolean isConsole = _PagerAdapter.isScreenshotPage(pos) && hasConsole();
			ViewHelper.show(menu, R.id.menuFullScreen, isConsole);
			ViewHelper.show(menu, R.id.menuLaunchConsole, isConsole && CacheManager.getInstance().supportRemoteConsole(getActivity()));
			ViewHelper.show(menu, R.id.menuShareItem, _PagerAdapter.isMainPage(pos));

			// Event page
			boolean isTaskEventPage = _PagerAdapter.isTaskEventPage(pos);
			boolean isInSearchMode = isInSearchMode();
			ViewHelper.show(menu, R.id.menuTaskFilter, isTaskEventPage);
			ViewHelper.show(menu, R.id.menuEventFilter, isTaskEventPage);
			ViewHelper.show(menu, R.id.menuSearchItemSubList, isTaskEventPage && !isInSearchMode);
			ViewHelper.show(menu, R.id.menuRefreshItem, !isInSearchMode); // turn off refresh item when in search mode
			ViewHelper.show(menu, R.id.menuAddToCategory, !isTaskEventPage);
			
			if (isTaskEventPage)
			{
				TaskEventViewer.TaskEventViewOptions viewOptions = getTaskEventLoaderHelper().getOptions();
				ViewHelper.check(menu, R.id.menuTaskComplete, viewOptions.isTaskSuccess());
				ViewHelper.check(menu, R.id.menuTaskError, viewOptions.isTaskError());
				ViewHelper.check(menu, R.id.menuTaskQueued, viewOptions.isTaskQueued());
				ViewHelper.check(menu, R.id.menuTaskRunning, viewOptions.isTaskRunning());
				ViewHelper.check(menu, R.id.menuEventInfo, viewOptions.isEventInfo());
				ViewHelper.check(menu, R.id.menuEventUser, viewOptions.isEventUser());
				ViewHelper.check(menu, R.id.menuEventWarning, viewOptions.isEventWarning());
				ViewHelper.check(menu, R.id.menuEventError, viewOptions.isEventError());
			}
		}
		else ViewHelper.show(menu, R.id.menuFullScreen, !isInfoOnly()); // Console, not key metric
		ViewHelper.show(menu, R.id.menuEdit, isFullView()); // Only for non-related view
		super.onPrepareOptionsMenu(menu);
	}
  
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Unknown ids return false so the activity or other fragments can handle them.
		boolean handled = true;
		switch(item.getItemId())
		{
		case R.id.menuShareItem:
			startShare();
			break;
		case R.id.menuEdit:
			getCallback().onEditItem(getItemId(), ZEntityEditActivity.class);
			break;
		case R.id.menuLaunchConsole:
			startConsole();
			break;
		case R.id.menuFullScreen:
			startFullScreen();
			break;
		case R.id.menuTaskError:
		case R.id.menuTaskComplete:
		case R.id.menuTaskQueued:
		case R.id.menuTaskRunning:
		case R.id.menuEventError:
		case R.id.menuEventWarning:
		case R.id.menuEventInfo:
		case R.id.menuEventUser:
			toggleTaskEventFilter(item.getItemId());
			break;
		case R.id.menuAddToCategory:
			startPickCategory();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	@Override
	public void startSearch(String textPattern)
	{
		// The pattern is stored in the loader helper before refresh, so the next task/event load
		// uses it.
		getTaskEventLoaderHelper().setTaskEventTextPattern(textPattern);
		refresh();
	}

	/**
	 * Only asks the cache manager to start the console, and errors are dropped. The console
	 * activity itself opens from launchConsole when the console broadcast arrives.
	 */
	private void startConsole()
	{
		ViewHelper.toastLongMessage(getActivity(), getString(R.string.connecting));

		// Launch console
		VIMClientContract.ZItem item = getEntityItem();
		if (item != null)
		{
			try
			{
				CacheManager.getInstance().launchConsole(getActivity(), -1, item.getRowId());
			}
			catch (Exception ex) {}
		}
	}
	
	/**
	 * Console actions are offered only for a powered-on item.
	 */
	private boolean hasConsole()
	{
		VIMClientContract.ZItem item = getEntityItem();
		return item != null && item.isPowerOn();
	}

	/**
	 * Started through the activity, so the result with request code 199 goes to the activity's
	 * onActivityResult, not this fragment's.
	 */
	private void launchConsole(Intent intent)
	{
		try
		{
			String suri = intent.getStringExtra("_uri");
			_Logger.infoCat("****Start live console, uri=" + suri);
			Intent iLaunch = new Intent(getActivity(), ZEntityConsoleActivity.class);
			iLaunch.putExtra("_id", getItemId());
			iLaunch.putExtra("_uri", suri);
			getActivity().startActivityForResult(iLaunch, 199);
		}
		catch(Exception ex)
		{
			_Logger.error("Unexpected error", ex);
		}
	}

	/**
	 * Hook for subclasses. By default only full views get a footer.
	 */
	protected boolean shouldCreateFooter()
	{
		return isFullView();
	}

	/**
	 * Called by MessageHandler for _MSG_MO_INFO with the MO id. It does nothing here.
	 */
	protected void handleMOInfoMessage(long moId)
	{}
	
	// ----------------------------------------------------------------------------------------
	// Category
	// ----------------------------------------------------------------------------------------
	
	public void startAddToCategory(long categoryId)
	{
		// The failure message is both shown in a dialog and logged with the item id.
		long itemId  = getItemId();
		try
		{
			CacheManager.getInstance().updateVMCategory(getActivity(), categoryId, itemId, true);
		}
		catch(Exception ex)
		{
			ViewHelper.showErrorDialog(getActivity(), ex.getMessage());
			_Logger.error("Unable to add to category, item="  + itemId, ex);
		}
	}

	/**
	 * Opens the category screen with "edit" false. The chosen id comes back through
	 * onActivityResult under _REQUEST_CODE_PICK_CATEGORY.
	 */
	private void startPickCategory()
	{
		// Select category
		Intent iCategory = new Intent(getActivity(), CategoryEditActivity.class);
		iCategory.putExtra("edit", false);
		startActivityForResult(iCategory, _REQUEST_CODE_PICK_CATEGORY);
	}

	// ----------------------------------------------------------------------------------------
	// Actions
	// ----------------------------------------------------------------------------------------

	private void saveScrollPosition()
	{
		// The scroll view lives only on page 1. Nothing is saved when it is absent, leaving the
		// previous value.
		CustomScrollView cscroll = (CustomScrollView)UiUtilities.getViewSafe(getContentView(), R.id.scroll);
		if (cscroll != null)
			_SavedScrollPosition = cscroll.getScrollY();
	}
	
	/**
	 * Only a SoapException while a command is pending is handled: the pending entry is dropped and
	 * the footer hidden. The return value tells the caller whether the error was consumed.
	 */
	public boolean handleError(Exception ex)
	{
		boolean handled = false;
		if (isCommandPending() && ex instanceof SoapException)
		{
			CommandController.getInstance().remove(getItemId());
			_FooterController.dismiss();
			handled = true;
		}
		return handled;
	}
	
	private void handleAlertClick(View view, int pos)
	{
		// The row position maps to the alert id through the shared alert adapter.
		long alertId = _AlertAdapter.getId(pos);
		((Callback)getCallback()).onZAlertOpen(alertId, getItemId());
	}

	/**
	 * Opens the console activity without "_uri", so it shows the stored screenshot. It does
	 * nothing when the item has no screenshot bytes.
	 */
	private void startFullScreen()
	{
		VIMClientContract.ZItem item = getEntityItem();
		if (item != null && item.getScreenshot() != null)
		{
			Intent iLaunch = new Intent(getActivity(), ZEntityConsoleActivity.class);
			iLaunch.putExtra("_id", getItemId());
			getActivity().startActivityForResult(iLaunch, 199);
		}
	}
	
	/**
	 * Builds the share intent from the full item plus the alerts currently in the adapter. Every
	 * failure is only logged.
	 */
	private void startShare()
	{
		try
		{
			fireLongToast(getString(R.string.working));
			Context ctx = getActivity();
			ZEntityItem item = (ZEntityItem)CacheManager.getInstance().getFullItem(getActivity(), getItemId());
			
			// Alerts
			List<VIMClientContract.ZAlert> alerts = null;
			// alerts stays null when no refresh has created the adapter yet. Each non-null cursor
			// row is copied into a ZAlert.
			if (_AlertAdapter != null)
			{
				alerts = new ArrayList<VIMClientContract.ZAlert>();
				int count = _AlertAdapter.getCount();
				for (int i = 0; i < count; i ++)
				{
					Cursor cur = (Cursor)_AlertAdapter.getItem(i);
					if (cur != null)
					{
						VIMClientContract.ZAlert alert = new VIMClientContract.ZAlert();
						alert.restore(cur);
						alerts.add(alert);
					}
				}
			}
			Intent shareIntent = ShareHelper.createShareIntent(ctx, item, alerts, item.getDisplayName());
			startActivity(shareIntent);
		}
		catch(Exception ex)
		{
			_Logger.error("Unexpected error", ex);
		}
	}

	// ----------------------------------------------------------------------------------------
	// Command
	// ----------------------------------------------------------------------------------------
	
	private Dialog showDurationDialog(int parentConfirmIconId, int parentConfirmTitleId,
			int selectId, int selectValueId, ZEntityState entityState)
	{
		return null;
	}

	/**
	 * Start command
	 */
	private void startCommand(CommandBundle cmd)
	{
		// Commands that arrive while an earlier send is still running are dropped. cancelChange
		// then only clears the finished task before a new one starts.
		if (_ChangeTask == null || _ChangeTask.getStatus() == AsyncTask.Status.FINISHED)
		{
			cancelChange();
			_ChangeTask = new AsyncChangeTask();
			_ChangeTask.execute(cmd);
		}
	}
	
	/**
	 * Cancel task
	 */
	protected void cancelChange()
	{
		// cancel(true) may interrupt the running send. The field is cleared either way.
		if (_ChangeTask != null && _ChangeTask.getStatus() != AsyncTask.Status.FINISHED)
			_ChangeTask.cancel(true);
		_ChangeTask = null;
	}
	
	/**
	 * Send command
	 */
	protected void sendCommand(CommandBundle cmd)
		throws Exception
	{
		// For TaskCancel, the bundle's item id is the task id set by startCancelTask. Every other
		// command is sent as a change to the managed object.
		if (cmd.getEntityCommand() == EntityCommand.TaskCancel)
			CacheManager.getInstance().changeTask(getActivity(), -1, cmd.getItemId(), "CancelTask");
		else CacheManager.getInstance().changeMO(getActivity(), -1, cmd.getItemId(), cmd.getEntityCommand());
	}
	
	/**
	 * Action Task - snapshot, edit
	 */
	protected void startAction(EntityCommand cmd)
	{
		// ManageSnapshots opens the snapshot list, TakeSnapshot opens the snapshot editor, and any
		// other command without a confirm dialog opens the configuration editor.
		if (cmd == EntityCommand.ManageSnapshots)
			((Callback)getCallback()).onRelatedOpen(getItemId(), MOType.SNAPSHOT, -1);
		else getCallback().onEditItem(getItemId(), cmd == EntityCommand.TakeSnapshot ? SnapshotEditActivity.class : ConfigEditActivity.class);
	}
	
	// ----------------------------------------------------------------------------------------
	// UI Update
	// ----------------------------------------------------------------------------------------
	@Override
	protected int getLayoutId()
	{
		int layoutId;
		// Properties mode uses the info-only layout. Full and Console share the pager layout.
		switch(getViewMode())
		{
		case Properties:
			layoutId = R.layout.entity_info_view;
			break;
		default:
			layoutId = R.layout.entity_view;
			break;
		}
		return layoutId;
	}
    
	@Override
	protected int getMenuId()
	{
		return R.menu.entity_view_menu;
	}

	public ItemInfo getItemInfo()
	{
		// Only the id is filled in.
		ItemInfo ei = new ItemInfo();
		ei.setId(getItemId());
		return ei;
	}
	
	@Override
	public String getTitle()
	{
		return getString(R.string.vmTitle);
	}

	public ZEntityItem getEntityItem()
	{
		return (ZEntityItem)getItem();
	}
	
	@Override
	protected void postUIUpdate()
	{
		super.postUIUpdate();
		// The base update has run first. Everything here is skipped until an item is loaded.
		ZEntityItem item = (ZEntityItem)getItem();
		if (item != null)
		{
			View view = getContentView();
			
			// Update header
	    	updateHeaderUI(getActivity(), view, item);

	    	// Update key metrics/screenshot if needed
	    	if (_ViewPager != null)
	    	{
	    		int[] layoutIds = getPageLayoutIds(item);
	    		int pagerCount = layoutIds.length;
	    		int pos = _ViewPager.getCurrentItem();
	    		// The details scroll position is saved before pages may be rebuilt, and
	    		// updateScrollUI restores it afterwards.
	    		if (_PagerAdapter.isDetailPage(pos))
	    			saveScrollPosition();
	    		
	    		// Check if adapter needs update
	    		if (pagerCount != _PagerAdapter.getSavedPageCount())
	    		{
	    			_PagerAdapter.setSavedPageCount(item, pagerCount);
	    			_PagerAdapter.notifyDataSetChanged();
	    		}
	    		else
	    		{
	    			int childCount = _ViewPager.getChildCount();
	    			for (int i = 0; i < childCount; i ++)
	    			{
	    				View child = _ViewPager.getChildAt(i);
	    				if (child instanceof KeyMetricContainer)
	    					updatePageUI((KeyMetricContainer)child, false);
	    			}
	    		}
	    		
	    		// Circle indicator
	    		if (_CircleIndicator != null)
	    		{
		    		// A single page (a disconnected item) has nothing to swipe to, so the dots are
		    		// hidden.
		    		_CircleIndicator.setVisibility(pagerCount == 1 ? View.GONE : View.VISIBLE);
		    		_CircleIndicator.notifyDataSetChanged();
	    		}
	    	}
	    	else if (isInfoOnly())
	    	{
		    	// Update details UI
				updateDetailsUI(getActivity(), getInflater(), view, item, true);
	    	}
	    	else if (isConsoleOnly())
	    	{
	    		// Update screenshot
	    		updateScreenshotUI(view);
	    	}
	    	
	    	// Update pending state
	    	updateTaskBarUI();
		}	
	}
	
	/**
	 * Static so other screens can draw the same header. Disconnected items get gray italic text,
	 * and the power icon is hidden when it resolves to the blank status icon.
	 */
	public static void updateHeaderUI(Context ctx, View view, ZEntityItem item)
	{
    	// Update header
		TextView vname = (TextView)UiUtilities.getView(view, R.id.name);
		vname.setText(item.getName());
		boolean isGray = !item.isConnected();
		vname.setTypeface(Typeface.defaultFromStyle(isGray ? Typeface.ITALIC : Typeface.BOLD));
		vname.setTextColor(ctx.getResources().getColorStateList(isGray ? R.color.gray_text : R.color.page_header_text));

		IconHelper.IconDisplay disp = getPowerIcon(item);
		ViewHelper.setIconToImageView(view, R.id.powerIcon2, disp.getIconId());
		ViewHelper.gone(view, R.id.powerIcon2, disp.getIconId() == R.drawable.ic_status_blank);
		TextView vpower = (TextView)UiUtilities.getView(view, R.id.powerStatus);
		vpower.setText(ctx.getString(disp.getMessageId()));
		vpower.setTypeface(Typeface.defaultFromStyle(isGray ? Typeface.ITALIC : Typeface.NORMAL));
		vpower.setTextColor(ctx.getResources().getColorStateList(isGray ? R.color.gray_text : R.color.page_header_text_secondary));
	}
	
	/**
	 * Hosts use the host fragment's own rules. Others derive the icon from power, connection and
	 * alarm level.
	 */
	protected static IconHelper.IconDisplay getPowerIcon(ZEntityItem item)
	{
		return item.isHost() ? ZEntityViewHostFragment.getHostPowerIcon(item) :
							   IconHelper.getPowerIcon(item.getPowerState(), item.getConnectionState(), item.getAlarmLevel());
	}
	
	/**
	 * Identifies the page by the distinctive view its layout holds. newPage is true only from
	 * instantiateItem, so task events are synced only when their page is first created, not on
	 * every redraw.
	 */
	private void updatePageUI(KeyMetricContainer container, boolean newPage)
	{
		ListView vAlerts = (ListView)UiUtilities.getViewSafe(container, R.id.alertList); // Page 1
		View vScreenshot = UiUtilities.getViewSafe(container, R.id.screenshotContainer); // Page 2
		View vCommands = UiUtilities.getViewSafe(container, R.id.commandsContainer); // Page 3
		View vDiagnostic = null; // Page 4
		ListView vTaskEvents = (ListView)UiUtilities.getViewSafe(container, R.id.taskEventList); // Page 5
		if (vAlerts != null)
		{	
			updateAlertsUI(container);
			updateResourcesUI(container);
			updateDetailsUI(getActivity(), getInflater(), container, getEntityItem(), false);
			updateSuiteUI(container);
		}
		else if (vScreenshot != null)
		{
			updateScreenshotUI(container);
		}
		else if (vCommands != null)
		{
			updateCommandsUI(vCommands);
		}
		else if (vTaskEvents != null)
		{
			updateTaskEventUI(container, vTaskEvents);
			if (newPage)
				smartRefreshTaskEvents();
		}
		else if (vDiagnostic != null)
		{
			updateDiagnosticUI(vDiagnostic);
		}
		
		// Scroll UI
		updateScrollUI(container);
	}

    /**
     * The adapter may be created after the page was inflated, so it is attached when the list
     * still holds a different one. The list is hidden when there are no alerts.
     */
    private void updateAlertsUI(View container)
    {
    	// Alerts
    	ListView vAlerts = (ListView)UiUtilities.getViewSafe(container, R.id.alertList);
		vAlerts.setOnItemClickListener(this);
		ZAlertCursorAdapter alertAdapter = (ZAlertCursorAdapter)vAlerts.getAdapter();
		if (alertAdapter != _AlertAdapter) // Adapter changed
			vAlerts.setAdapter(_AlertAdapter);
		boolean hasAlerts = _AlertAdapter != null && _AlertAdapter.getCount() > 0;
		vAlerts.setVisibility(hasAlerts ? View.VISIBLE : View.GONE);
		if (hasAlerts) // Disable scroll view scrolling for nested scroll 
		{
			final ScrollView vScroll = (ScrollView)UiUtilities.getView(container, R.id.scroll);
			// Touching the outer scroll view lets it intercept again, and touching the alert list
			// stops it intercepting, so the nested list can scroll itself.
			vScroll.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					vScroll.requestDisallowInterceptTouchEvent(false);
					return false;
				}
			});
			vAlerts.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					vScroll.requestDisallowInterceptTouchEvent(true);
					return false;
				}
			});
			// ntry 0 never measures, so the first measurement happens after one posted pass.
			fixAlertListHeight(vAlerts, 0);
		}
    }
	
	/**
	 * HACK TO adjust alert list height in scroll view
	 */
	private void fixAlertListHeight(final ListView vAlerts, final int ntry)
	{
		// Sizes the list to the summed height of at most its first three rows, for example rows of
		// 60 px giving 180. Tries 1 to 3 measure, and the chain ends after try 3 if no rows exist
		// yet.
		if (vAlerts.getChildCount() > 0 && ntry > 0)
		{
			int count = Math.min(vAlerts.getChildCount(), 3);
			int height = 0;
			for (int i = 0; i < count; i ++)
			{
				View item = vAlerts.getChildAt(i);
				height += item.getHeight();
			}
			vAlerts.getLayoutParams().height = height;
			vAlerts.requestLayout();
		}
		else if (ntry < 3)
		{
			postTask(new Runnable()
			{
				@Override
				public void run()
				{
					fixAlertListHeight(vAlerts, ntry + 1);
				}
			});
		}
	}

	/**
	 * Hides the resources section for disconnected items. Otherwise it writes usage/total text and
	 * then sizes the bars once layout has run.
	 */
	private void updateResourcesUI(View parent)
	{
		try
		{
			ZEntityItem item = getEntityItem();
			if (item != null)
			{
				// Check if valid
				boolean hideContainer = !item.isConnected();
				if (hideContainer)
				{
					ViewHelper.gone(parent, R.id.resourcesHeaderContainer, true);
					ViewHelper.gone(parent, R.id.resourcesContainer, true);
				}
				else
				{
					// Unit labels
			    	String[] diskUnitLabels = new String[]
			    	{
			    		getString(R.string.TB),
			    		getString(R.string.GB),
			    		getString(R.string.MB),
			    		getString(R.string.KB)
			    	};
			    	String[] hzUnitLabels = new String[]
			    	{
			    		getString(R.string.THZ),
			    		getString(R.string.GHZ),
			    		getString(R.string.MHZ),
			    		getString(R.string.KHZ)
			    	};
			    	
					// Update resources
					View vcontainer = UiUtilities.getView(parent, R.id.resourcesContainer);
					VIMClientContract.ZItemDetail usages = item.getDetail();
					FormatHelper.FormatedValue[] values;
					
					// CPU figures are scaled by 1,000,000 before formatting as hertz. For example,
					// 1500 and 4000 become 1,500,000,000 and 4,000,000,000.
					values = FormatHelper.formatTwoValues(usages.getCPUUsage()*1000000L, usages.getCPUSize()*1000000L, FormatHelper.UnitType.HZ);	
					ViewHelper.setTextToView(vcontainer, R.id.cpuValue, FormatHelper.formatValue(values[0]._Value, 10L));
					setUsageUnit(vcontainer, R.id.cpuUnit, getString(R.string.totalFmt, FormatHelper.formatValue(values[1]._Value, 10L), hzUnitLabels[values[1]._Unit.ordinal()]));	
					
					// Memory and disk figures are scaled by 1,048,576 (2^20) before formatting as
					// bytes.
					values = FormatHelper.formatTwoValues(usages.getMemoryUsage()*1048576L, usages.getMemorySize()*1048576L, FormatHelper.UnitType.BYTE);	
					ViewHelper.setTextToView(vcontainer, R.id.memoryValue, FormatHelper.formatValue(values[0]._Value));
					setUsageUnit(vcontainer, R.id.memoryUnit, getString(R.string.totalFmt, FormatHelper.formatValue(values[1]._Value), diskUnitLabels[values[1]._Unit.ordinal()]));
					
					values = FormatHelper.formatTwoValues(usages.getDiskUsage()*1048576L, usages.getDiskSize()*1048576L, FormatHelper.UnitType.BYTE);	
					ViewHelper.setTextToView(vcontainer, R.id.storageValue, FormatHelper.formatValue(values[0]._Value));
					setUsageUnit(vcontainer, R.id.storageUnit, getString(R.string.totalFmt, FormatHelper.formatValue(values[1]._Value), diskUnitLabels[values[1]._Unit.ordinal()]));
						
					// Storage
					boolean noThinProvisioning = (usages.isThinProvisioned() || item.isThinProvisoned()) ? false : true;
					boolean showThickLbl = item.isVM() && noThinProvisioning;
					ViewHelper.show(vcontainer, R.id.thickProvisioned, showThickLbl);
					ViewHelper.show(vcontainer, R.id.storageValue, !showThickLbl);
					fixResourceBars(vcontainer, 0);
					
					// Performance button
					ViewHelper.setOnClickListener(parent, R.id.buttonPerf, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							((Callback)getCallback()).onRelatedOpen(getItemId(), MOType.PERF, -1);
						}
					});
					// The perf link is hidden for powered-off items.
					ViewHelper.gone(parent, R.id.buttonPerf, !item.isPowerOn());
				}
			}
		}
		catch(Exception ex)
		{
			_Logger.error("Unexpected error", ex);
		}
	}

	/**
	 * Tries 1 to 3 measure and draw the bars, returning on success. Try 0, or a pass with no width
	 * yet, posts the next try, and try 4 does nothing.
	 */
	private void fixResourceBars(final View vcontainer, final int ntry)
	{
		try
		{
			ZEntityItem item = getEntityItem();
			VIMClientContract.ZItemDetail usages = item.getDetail();
			boolean powerOn = item.isPowerOn();
			if (ntry <= 3)
			{
				if (ntry > 0)
				{
					int width = fixUsageUnit(vcontainer);
					// fixUsageUnit returns 0 before layout, so the result goes negative and a
					// retry is scheduled.
					int maxWidth = width - getResources().getDimensionPixelSize(R.dimen.usage_bar_margin);
					if (maxWidth > 0)
					{
						boolean noThinProvisioning = (usages.isThinProvisioned() || item.isThinProvisoned()) ? false : true;
						boolean showThickLbl = item.isVM() && noThinProvisioning;
						ZEntityUtil.drawUsageBar(vcontainer, usages.getCPUUsage(), usages.getCPUSize(), R.id.cpuBarValue, R.id.cpuBar, maxWidth, powerOn, false);
						ZEntityUtil.drawUsageBar(vcontainer, usages.getMemoryUsage(), usages.getMemorySize(), R.id.memoryBarValue, R.id.memoryBar, maxWidth, powerOn, false);
						ZEntityUtil.drawUsageBar(vcontainer, usages.getDiskUsage(), usages.getDiskSize(), R.id.storageBarValue, R.id.storageBar, maxWidth, powerOn, showThickLbl);
						return;
					}
					else _Logger.warn("Resource bars not ready, will retry");
				}
				postTask(new Runnable()
				{
					@Override
					public void run()
					{
						fixResourceBars(vcontainer, ntry + 1);
					}
				});
			}
		}
		catch(Exception ex)
		{
			_Logger.error("Unexpected error", ex);
		}
	}
	
	/**
	 * Set the unit text and reset its width when the text changes
	 */
	private void setUsageUnit(View vcontainer, int vid, String unit)
	{
		// fixUsageUnit pins unit widths to a shared maximum. Resetting to WRAP_CONTENT when the
		// text changes lets that maximum shrink again.
		TextView view = (TextView)UiUtilities.getView(vcontainer, vid);
		CharSequence oldUnit = view.getText();
		if (oldUnit == null || !StringUtil.equal(unit, oldUnit.toString()))
		{
			view.setText(unit);
			view.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			view.requestLayout();
		}
	}
	
	/**
	 * Fix the gap between usages and usage bars, returns the available space or 0 if not laid out yet
	 */
	private int fixUsageUnit(View vcontainer)
	{
		// Find max width of the unit views
		int[] unitViewIds = new int[] {R.id.cpuUnit, R.id.memoryUnit, R.id.storageUnit};
		View[] unitViews = new View[unitViewIds.length];
		int[] widthAdjusts = new int[unitViewIds.length];
		int maxWidth = 0;
		for (int i = 0; i < unitViewIds.length; i ++)
		{
			View uview = vcontainer.findViewById(unitViewIds[i]);
			maxWidth = Math.max(maxWidth, uview.getWidth());
			unitViews[i] = uview;
		}
		
		// Calculate
		int space = 0;
		// A maximum of 0 means nothing is laid out, so 0 is returned and the caller retries.
		if (maxWidth != 0) // Ready
		{
			for (int i = 0; i < unitViewIds.length; i ++)
			{
				View uview = unitViews[i];
				int width = uview.getWidth();
				widthAdjusts[i] = maxWidth - width;
				
				ViewGroup.LayoutParams lp = uview.getLayoutParams();
				lp.width = maxWidth;
				uview.requestLayout();
			}

			// Find value to usage bar space, use the min
			space = Integer.MAX_VALUE;
			space = Math.min(space, findSpace(vcontainer, R.id.cpuLabel, R.id.cpuValue, widthAdjusts[0]));
			space = Math.min(space, findSpace(vcontainer, R.id.memoryLabel, R.id.memoryValue, widthAdjusts[1]));
			space = Math.min(space, findSpace(vcontainer, R.id.storageLabel, R.id.storageValue, widthAdjusts[2]));
		}
		return space;
	}

	private int findSpace(View vcontainer, int leftViewId, int rightViewId, int widthAdjust)
	{
		View vleft = UiUtilities.getView(vcontainer, leftViewId);
		View vright = UiUtilities.getView(vcontainer, rightViewId);
		// Gap from the label's right edge to the value's left edge, minus the unit view's growth.
		// For example, label left 10 and width 80 with value left 250 and adjust 15 gives 145.
		return vright.getLeft() - vleft.getLeft() - vleft.getWidth() - widthAdjust;
	}

	public void updateDetailsUI(Context ctx, LayoutInflater inflater, View pview, ZEntityItem item, boolean infoOnly)
	{
    	// Each section is emptied before refilling, so repeated refreshes never duplicate rows.
    	// infoOnly skips the related and sibling sections.
    	if (item != null)
    	{
	    	// Properties
	    	ViewGroup vcontainer = (ViewGroup)UiUtilities.getView(pview, R.id.detailsContainer);
	    	vcontainer.removeAllViews();
	    	List<PropertyItem> propertyList = getPropertyList(ctx, item);
	    	updatePropertiesUI(ctx, inflater, vcontainer, propertyList, R.layout.vm_property_list_item, -1);
	    	
	    	// Related to the MO
	    	if (!infoOnly)
	    	{
		    	ViewGroup vrelated = (ViewGroup)UiUtilities.getView(pview, R.id.relatedContainer);
		    	vrelated.removeAllViews();
		    	propertyList = getRelatedPropertyList(ctx, item);
		    	updatePropertiesUI(ctx, inflater, vrelated, propertyList, R.layout.vm_sibling_list_icon_item, R.layout.vm_property_list_icon_item_secondary);
		    	ViewHelper.gone(pview, R.id.relatedLabel, false);
		    	ViewHelper.gone(pview, R.id.relatedContainer, false);
	
		    	// Siblings
		    	ViewGroup vsiblings = (ViewGroup)UiUtilities.getView(pview, R.id.siblingContainer);
		    	vsiblings.removeAllViews();
		    	SiblingsInfo sinfo = getSiblingPropertyList(ctx, item);
		    	updatePropertiesUI(ctx, inflater, vsiblings, sinfo._PropList, R.layout.vm_sibling_list_icon_item, R.layout.vm_property_list_icon_item_secondary);
		    	ViewHelper.setTextToView(pview, R.id.siblingLabel, getSiblingTitle(sinfo._Count));
		    	// The sibling label and container are hidden when the sibling count is 0. The
		    	// related section is always shown.
		    	ViewHelper.gone(pview, R.id.siblingLabel, sinfo._Count == 0);
		    	ViewHelper.gone(pview, R.id.siblingContainer, sinfo._Count == 0);
	    	}
    	}
	}
	
	protected String getSiblingTitle(int count)
	{
		return getString(R.string.siblingLabelFmt, count);
	}

	protected void updatePropertiesUI(Context ctx, LayoutInflater inflater, ViewGroup vcontainer, List<PropertyItem> itemList, int itemLayoutId, int secItemLayoutId)
	{
    	// Fill list
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
    												 LinearLayout.LayoutParams.WRAP_CONTENT);
    	// Rows with a value that StringUtil.isNull rejects are skipped entirely. secItemLayoutId
    	// is inflated only for secondary rows, so callers passing -1 must supply no secondary
    	// rows.
    	for (PropertyItem pi : itemList)
    	{
    		String value = pi.getValue();
    		if (!StringUtil.isNull(value))
    		{
    			final long actionId = pi.getActionId();
    			View view = inflater.inflate(pi.isSecondary() ? secItemLayoutId : itemLayoutId, null);
    			String name = ctx.getString(R.string.labelFmt, pi.getName());
    			ViewHelper.setTextToView(view, R.id.name, name);
    			TextView vvalue = (TextView)UiUtilities.getView(view, R.id.value);
    			vvalue.setText(value);
    			// actionId -1 marks a plain row: its value is selectable text and its background
    			// is cleared. Any other id makes the whole row a link.
    			if (actionId == -1)
    				vvalue.setTextIsSelectable(true);

    			int iconId = pi.getIconId();
    			if (iconId > 0)
    				ViewHelper.setIconToImageView(view, R.id.icon, iconId);
    			
    			final MOType moType = pi.getMOType();
    			final MOType roType = pi.getROType();
    			View vitem = UiUtilities.getView(view, R.id.itemContainer);
    			if (actionId != -1)
    			{
    				vitem.setClickable(true);
    				vitem.setOnClickListener(new View.OnClickListener()
    				{
						@Override
						public void onClick(View v)
						{
							// The running refresh is cancelled before navigating. A related type
							// opens a list, an MO type opens the item, and neither opens an alert.
							cancelRefresh();
							if (roType != null)
								((Callback)getCallback()).onRelatedOpen(actionId, roType, -1);
							else if (moType != null)
								((Callback)getCallback()).onItemClicked(actionId);
							else ((Callback)getCallback()).onZAlertOpen(actionId, -1);
						}
					});
    				// The more-arrow is shown only for rows that open a related list.
    				ViewHelper.gone(view, R.id.iconMore, roType == null);
    				
    				// Highlight link
    				if (_LinkTextColor == null)
    					_LinkTextColor = ctx.getResources().getColorStateList(R.color.property_item_text_link);
    				vvalue.setTextColor(_LinkTextColor);
    			}
    			else vitem.setBackgroundDrawable(null); // clear background
    			
    			// Add to list
    			vcontainer.addView(view, layoutParams);
    		}
    	}
	}
	
	protected List<PropertyItem> getPropertyList(Context ctx, ZEntityItem item)
	{
		List<PropertyItem> itemList = new ArrayList<PropertyItem>();
		
		// With tools OK, IP address and DNS come first. Without tools, only tool status and guest
		// are listed. A note row always ends the list.
		if (item.isToolOk())
		{
			itemList.add(new PropertyItem(ctx.getString(R.string.ipAddressLabel), item.getIPAddress(), 0));
			itemList.add(new PropertyItem(ctx.getString(R.string.dnsLabel), item.getDNSName(), 0));
			itemList.add(new PropertyItem(ctx.getString(R.string.guestLabel), item.getOSType(), 0));
			itemList.add(new PropertyItem(ctx.getString(R.string.toolLabel), ToolStatus.getToolStatusTitle(ctx, item.getToolStatus(), false), 0));
		}
		else
		{
			itemList.add(new PropertyItem(ctx.getString(R.string.toolLabel), ToolStatus.getToolStatusTitle(ctx, item.getToolStatus(), false), 0));
			itemList.add(new PropertyItem(ctx.getString(R.string.guestLabel), item.getOSType(), 0));
		}
		itemList.add(new PropertyItem(ctx.getString(R.string.noteLabel), item.getInfo(), 0));
		return itemList;
	}
	
	protected List<PropertyItem> getRelatedPropertyList(Context ctx, ZEntityItem item)
	{
		List<PropertyItem> itemList = new ArrayList<PropertyItem>();
		String hostName = new String();
		// For a host, one VM becomes a direct link followed by its alerts, while several VMs
		// become one link to the related VM list. hostName is used below to suppress duplicate
		// rows.
		if (item.isHost())
		{
			List<VIMClientContract.ZItem> vmList = item.getHostVMs();
			if (vmList == null)
				_Logger.warn("Unable  to get Host VMs");
			else if (vmList.size() == 1)
			{
				VIMClientContract.ZItem vm = vmList.get(0);
				itemList.add(new PropertyItem(ctx.getString(R.string.vmLabel), vm.getDisplayName(), MOType.VM.getIconId(), false, vm.getRowId(), MOType.VM, null));
				addMOAlertList(ctx, vm.getRowId(), MOType.VM, itemList);
			}
			else if (vmList.size() > 1)
			{
				itemList.add(new PropertyItem(getString(R.string.vmLabel), getString(R.string.vmFmt, vmList.size()), MOType.VM.getIconId(), 
										false, item.getRowId(), item.getMOType(), MOType.VM));
			}
			hostName = item.getName();
		}
		else hostName = item.getHostName();
		
		// Cluster
		if (!hostName.equals(item.getClusterName()))
		{
			itemList.add(new PropertyItem(ctx.getString(R.string.clusterLabel), item.getClusterName(), MOType.CR.getIconId()));
			addMOAlertList(ctx, item.getClusterMO().getRowId(), MOType.CR, itemList);
		}
		
		// Host
		if (item.isVM())
		{
			// The host link for a VM uses the host MO's item id, not a row id.
			long hostId = item.getHostMO().getItemId();
			itemList.add(new PropertyItem(ctx.getString(R.string.hostLabel), item.getHostName(), MOType.HS.getIconId(), false, hostId, MOType.HS, null));
			addMOAlertList(ctx, hostId, MOType.HS, itemList);
		}
		
		// Resource pool
		if (!hostName.equals(item.getResourcePoolName()))
		{
			itemList.add(new PropertyItem(ctx.getString(R.string.resourcePoolLabel), item.getResourcePoolName(), MOType.RP.getIconId()));
			addMOAlertList(ctx, item.getResourcePoolMO().getRowId(), MOType.RP, itemList);
		}
		
		// Network
		if (item.getNetworkMOs().size() <= 1)
		{
			itemList.add(new PropertyItem(ctx.getString(R.string.networkLabel), item.getNetworkNames(), MOType.NW.getIconId()));
			for (VIMClientContract.ZItemDetail net : item.getNetworkMOs())
				addMOAlertList(ctx, net.getRowId(), MOType.NW, itemList);
		}
		else
			itemList.add(new PropertyItem(getString(R.string.networkLabel), getString(R.string.networkFmt, item.getNetworkMOs().size()), MOType.NW.getIconId(), 
									false, item.getRowId(), item.getMOType(), MOType.NW));
		
		// Storage
		if (item.getStorageMOs().size() <= 1)
		{
			itemList.add(new PropertyItem(ctx.getString(R.string.storageLabel),  item.getStorageNames(), MOType.DS.getIconId()));
			for (VIMClientContract.ZItemDetail ds : item.getStorageMOs())
				addMOAlertList(ctx, ds.getRowId(), MOType.DS, itemList);
		}
		else
			itemList.add(new PropertyItem(getString(R.string.storageLabel),  getString(R.string.storageFmt, item.getStorageMOs().size()), MOType.DS.getIconId(), 
									false, item.getRowId(), item.getMOType(), MOType.DS));

		return itemList;
	}
	
	protected SiblingsInfo getSiblingPropertyList(Context ctx, ZEntityItem item)
	{
		List<PropertyItem> itemList = new ArrayList<PropertyItem>();
		List<VIMClientContract.ZItem> siblingList = CacheManager.getInstance().getEntitySiblings(ctx, item, true);
		// A first sibling with row id -1 turns the section into one link to the related list of
		// that type. Otherwise each sibling gets a row followed by its alerts.
		if (siblingList.size() > 0 && siblingList.get(0).getRowId() == -1)
		{
			MOType moType = item.isHost() ? MOType.HS : MOType.VM;
			itemList.add(new PropertyItem(null, moType.getDisplayName(getActivity(), true), moType.getIconId(), false, item.getRowId(), item.getMOType(), moType));
		}
		else
		{
			for (VIMClientContract.ZItem sibling : siblingList)
			{
				itemList.add(new PropertyItem(null, sibling.getDisplayName(),  item.isVM() ? R.drawable.ic_vm_vm : R.drawable.ic_vm_host, false, sibling.getRowId(), item.getMOType(), null));
				addMOAlertList(ctx, sibling.getRowId(), MOType.VM, itemList);
			}
		}
		SiblingsInfo info = new SiblingsInfo();
		info._PropList = itemList;
		// The count is the size of the returned list, not the number of rows built, which include
		// alert rows.
		info._Count = siblingList.size();
		return info;
	}
	
	/**
	 * Alert rows are secondary and carry neither MO nor related type, so clicking them takes the
	 * onZAlertOpen path with selfId -1.
	 */
	protected void addMOAlertList(Context ctx, long moId, MOType moType, List<PropertyItem> itemList)
	{
		List<VIMClientContract.ZAlert> alertList = CacheManager.getInstance().queryMOAlerts(ctx, moId, moType);
		for (VIMClientContract.ZAlert alert : alertList)
		{
			int iconId = IconHelper.getAlertIcon(alert.getAlertLevel());
			itemList.add(new PropertyItem(null, alert.getName(), iconId, true, alert.getRowId(), null, null));
		}
	}
	
	/**
	 * Lets getSiblingPropertyList return both the rows and the sibling count used for the label
	 * and visibility.
	 */
	private static class SiblingsInfo
	{
		int _Count;
		List<PropertyItem> _PropList;
	}

	//
	// Screenshot
	//
	private void updateScreenshotUI(View container)
	{
		try
		{
			// Init zoom container
			ZoomImageContainer vimageContainer = (ZoomImageContainer)UiUtilities.getView(container, R.id.screenshotContainer);
			// A single tap is not consumed, and a double tap opens full screen. Pinch zoom is
			// turned off.
			vimageContainer.init(getActivity(), new ZoomImageContainer.OnTapListener()
			{  
			    @Override  
			    public boolean onSingleTap() 
			    {
			    	return false;
			    }  
			    
			    @Override
				public boolean onDoubleTap()
				{
				    startFullScreen();
					return true;
				}
			});
			vimageContainer.setNoPinchZoom(true);
	
	    	// Update screenshot
	    	VIMClientContract.ZItem item = getEntityItem();
			if (item != null)
			{
	    		byte[] screenshot = item.getScreenshot();
	    		// The screenshot image is hidden when the item has no screenshot bytes. The
	    		// suspended flag is passed to the image setter.
	    		if (screenshot != null)
	    		{
					ViewHelper.setImageDataToImageView(getActivity(), vimageContainer, R.id.screenshotIcon, screenshot, item.isSuspended());
					ViewHelper.gone(vimageContainer, R.id.screenshotIcon, false);
				}
				else ViewHelper.gone(vimageContainer, R.id.screenshotIcon, true);
				ViewHelper.setIconToImageView(vimageContainer, R.id.powerIcon3, IconHelper.getPowerIcon(item.getPowerState(), item.getConnectionState(), item.getAlarmLevel()).getIconId());
    	
		    	// Update last refresh
				String stime = formatSyncTime(item.getScreenshotTimeSync());
				ViewHelper.setTextToView(container, R.id.screenshotTime, getString(R.string.timeLastSyncFormat, stime));
			
				// Adjust frame shape
				updateScreenshotSize(vimageContainer.findViewById(R.id.frameContainer), vimageContainer.findViewById(R.id.screenshotFrame), 0);
			}
		}
		catch(Exception ex)
		{
			_Logger.error("Unable to  show screenshot", ex);
		}
	}
	
	private void updateScreenshotSize(final View vframeContainer, final View vframe, final int ntry)
	{
		try
		{
			// Skips everything once detached, because getActivity() would be null.
			if (isAttached())
			{
				Resources res = getActivity().getResources();
				if (ntry <= 3)
				{
					if (ntry > 0)
					{
						// Calculate screenshot frame size based on the container size
						double parentWidth = vframeContainer.getWidth();
						double parentHeight = vframeContainer.getHeight();
						// Fits a box of width/height ratio 1.24 inside the container less 4
						// margins across and 5 down. A 700×600 container with margin 10 gives
						// 660×550, so height is min(532.3, 550) and width is 660.
						if (parentWidth > 0 && parentHeight > 0)
						{
							int parentMargin = res.getDimensionPixelSize(R.dimen.entity_icon_bkg_margin_large);
							parentWidth -= 4*parentMargin;
							parentHeight -= 5*parentMargin;
							double ratio = 1.24;
							double height = Math.min(parentWidth/ratio, parentHeight);
							double width = height*ratio;
							
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)vframe.getLayoutParams();
							lp.width = (int)width;
							lp.height = (int)height;
			
							// Adjust border size
							View viconContainer = vframe.findViewById(R.id.iconContainer);
							// Borders and padding scale with the frame's width relative to the
							// nominal frame-width dimension. The power icon is at least its
							// minimum height.
							double scale = ((double)lp.width)/((double)res.getDimensionPixelSize(R.dimen.entity_icon_frame_width));
							int bdrWidth = (int)(res.getDimensionPixelSize(R.dimen.entity_icon_frame_border)*scale);
							int bdrHeightTop = (int)(res.getDimensionPixelSize(R.dimen.entity_icon_frame_border_top)*scale);
							int bdrHeightBottom = (int)(res.getDimensionPixelSize(R.dimen.entity_icon_frame_border_bottom)*scale);
							viconContainer.setPadding(bdrWidth, bdrHeightTop, bdrWidth, bdrHeightBottom);
							
							// Adjust power
							int powerHeight = res.getDimensionPixelSize(R.dimen.power_icon_min_height);
							View vpower = vframe.findViewById(R.id.powerIcon3);
							RelativeLayout.LayoutParams lpPower = (RelativeLayout.LayoutParams)vpower.getLayoutParams();
							lpPower.rightMargin = bdrWidth - 2;
							lpPower.height = Math.max(bdrHeightBottom, powerHeight);
							vpower.requestLayout();
							
							// Adjust frame
							vframe.requestLayout();
						}
						else _Logger.warn("screenshot frame not ready, will retry");
					}
					// The chain continues after a successful pass: tries 1 to 3 each recompute the
					// size, and try 4 ends it.
					postTask(new Runnable()
					{
						@Override
						public void run()
						{
							updateScreenshotSize(vframeContainer, vframe, ntry + 1);
						}
					});
				}
			}
		}
		catch(Exception ex)
		{
			_Logger.error("Unexpected error", ex);
		}
	}

    //
    // Command list
    //
	protected void updateCommandsUI(View container)
	{
		// The first call creates the adapter, header layout and click listener. Later calls only
		// swap in the recomputed command list.
		ListView vList = (ListView)UiUtilities.getView(container, R.id.commandList);

		// Update
		List<AnyItem> commandList = getCommandList();
		CommandListAdapter adapter = (CommandListAdapter)vList.getAdapter();
		if (adapter == null)
		{
			adapter = new CommandListAdapter(getThemeContext(), R.layout.command_list_item, commandList);
			adapter.setHeaderLayoutId(R.layout.command_header_item);
			vList.setOnItemClickListener(this);
			vList.setAdapter(adapter);
		}
		else adapter.setItemList(commandList);
	}
    
    //
    // Task/Event list
    //
	private void updateTaskEventUI(final View vcontainer, final ListView vTaskEvents)
	{
		// Loading is delegated to the helper, which owns the list's data and filters.
		vTaskEvents.setOnItemClickListener(this);
		getTaskEventLoaderHelper().startTaskEventLoading(vTaskEvents);
	}

	private void smartRefreshTaskEvents()
	{
		CacheManager.getInstance().smartSyncTaskEvents(getActivity(), getEntityItem());
	}
	
	/**
	 * The bundle carries the task id, not the item id. After OK, sendCommand's TaskCancel branch
	 * sends it to changeTask.
	 */
	public void startCancelTask(long taskId)
	{
		EntityCommand cmd = EntityCommand.TaskCancel;
		VIMClientContract.ZTaskEvent task = VIMClientContract.ZTaskEvent.restoreZTaskEventWithId(getActivity(), taskId);
		String taskLabel = TaskEventViewer.getDisplayName(getEntityItem(), MOType.TASK, task.getName());
		String title = getString(R.string.taskCancelConfirm, taskLabel);
		QuickWindowActivity.showQuickConfirm(getActivity(), this, title, cmd.getConfirmDlgId(), new CommandBundle(taskId, cmd));
	}
	
	private void changeTaskEventType(MOType eventType)
	{
		getTaskEventLoaderHelper().changeType(eventType);
		// The menu is rebuilt on a posted task so filter check marks reflect the helper's new
		// state.
		invalidateOptionsMenu();
	}
	
	private void toggleTaskEventFilter(int menuId)
	{
		getTaskEventLoaderHelper().toggleFilter(menuId);
		invalidateOptionsMenu();
	}
	
	/**
	 * Created on first use and kept for the fragment's life.
	 */
	private TaskEventLoaderHelper getTaskEventLoaderHelper()
	{
		if (_TaskEventLoaderHelper == null)
			_TaskEventLoaderHelper = new TaskEventLoaderHelper(this, null);
		return _TaskEventLoaderHelper;
	}

	private void handleTaskEventClick(View view, int pos)
	{
		long taskEventId = _TaskEventLoaderHelper.getTaskEventId(pos);
		// The clicked task/event is reloaded by id so its own MO type picks the related view to
		// open.
		VIMClientContract.ZTaskEvent taskEvent = VIMClientContract.ZTaskEvent.restoreZTaskEventWithId(getActivity(), taskEventId);
		((Callback)getCallback()).onRelatedOpen(getItemId(), taskEvent.getMOType(), taskEventId);
	}

	//
	// Diagnostic
	//
	private void updateDiagnosticUI(final View container)
	{
		WebView vWeb = (WebView)UiUtilities.getView(container, R.id.body);
		vWeb.getSettings().setLoadsImagesAutomatically(true);
		vWeb.getSettings().setJavaScriptEnabled(true);
		vWeb.getSettings().setSupportZoom(true);
		vWeb.getSettings().setBuiltInZoomControls(true);
		// Initial scale is a percentage of the display width over 320. A 640 px display gives 200.
		vWeb.setInitialScale(100*GlobalHelper.getDisplayWidth()/320);
		vWeb.loadUrl("file:///android_asset/diags-v2.html");
	}

	//
	// Scroll mgt
	//
	private void updateScrollUI(View container)
	{
		final CustomScrollView cscroll = (CustomScrollView)UiUtilities.getViewSafe(container, R.id.scroll);
		// Posted so the scroll happens after the rebuilt page is laid out. Nothing is restored
		// while the saved value is -1 or 0.
		if (cscroll != null && _SavedScrollPosition > 0)
		{
			postTask(new Runnable()
			{
				@Override
				public void run()
				{
					cscroll.scrollTo(0, _SavedScrollPosition);
				}
			});
		}
	}
	
    //
    // Pending actions
    //
	private void updateTaskBarUI()
	{
		try
		{
			// Runs on each UI update. A task error drops the pending command and reports it.
			// Otherwise progress is shown and refreshTaskMO is scheduled, which reloads the item
			// and so leads back here.
			long itemId = getItemId();
			EntityCommand cmd = CommandController.getInstance().get(itemId);
			Context ctx = getActivity();
			if (ctx != null)
			{
				if (cmd != null)
				{
					final VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithId(ctx, getItemId());
					if (item.hasTaskError())
					{
						_FooterController.dismiss();
						cmd = null;
						CommandController.getInstance().remove(itemId);

						CacheManager.getInstance().clearTaskPending(ctx, item);
						getCallback().onLoadItemError(item.getTaskError());
					}
					else
					{
						int progress = item.getTaskProgress();
						updateProgressUI(progress);
						
						final boolean done = item.isTaskCompleted();
						// The delay is 2 s for commands with a power-state target and 1 s for
						// others.
						long delayTime = cmd.getPowerStateTarget() != null ? 2000L : 1000L;
						postDelay(new Runnable()
						{
							@Override
							public void run()
							{
								refreshTaskMO(done, item);
							}
						}, delayTime);
					}
				}
				else if (_FooterController != null)
					_FooterController.dismiss();
				
				// Disable controls
				ListView vList = (ListView)UiUtilities.getViewSafe(getContentView(), R.id.commandList);
				if (vList != null)
				{
					// Command rows stay disabled while a command is pending, matching
					// handleCommand's guard.
					boolean enabled = cmd == null;
					CommandListAdapter adapter = (CommandListAdapter)vList.getAdapter();
					adapter.setEnabled(enabled);
					adapter.notifyDataSetChanged();
				}
			}
		}
		catch (Exception ex)
		{
			_Logger.error("Unable to update progress", ex);
		}
	}

    private void updateProgressUI(int progress)
    {
		// Shows the footer only while a command is pending, with that command's progress title.
		EntityCommand cmd = CommandController.getInstance().get(getItemId());
		_Logger.infoCat("####Pending command=" + (cmd == null ? null : cmd.name()));
		if (cmd != null)
		{
			_FooterController.show(null);
			TextView vlabel = (TextView)_FooterController.findViewById(R.id.progressLabel);
			ProgressBar vbar = (ProgressBar)_FooterController.findViewById(R.id.progressBar);
    		vlabel.setText(getString(cmd.getProgressTitleId()));
			vbar.setProgress(progress);
		}
    }
	
    private void refreshTaskMO(boolean taskCompleted, VIMClientContract.ZItem item)
    {
    	try
    	{
			EntityCommand cmd = CommandController.getInstance().get(item.getRowId());
			// On completion the pending flag is cleared. The footer closes only when
			// CommandController.check returns null; otherwise the VM data is reloaded. An
			// unfinished task reloads just task data.
			if (taskCompleted)
			{
				Context ctx = getActivity();
				_Logger.infoCat("----Task completed, cmd=" + (cmd != null ? cmd.getCommand() : "No Pending Cmd"));
				CacheManager.getInstance().clearTaskPending(ctx, item);
				if (CommandController.getInstance().check(item) == null)
				{
					_FooterController.dismiss();
					onTaskCompleted();
				}
				else CacheManager.getInstance().loadItem(getActivity(), -1, getItemId(), LoadType.VM);
			}
			else CacheManager.getInstance().loadItem(getActivity(), -1, getItemId(), LoadType.Task);
    	}
    	catch(Exception ex)
    	{
    		_Logger.error("Unexpected error", ex);
    	}
    }

    /**
     * Override the handler to do something after complete
     */
    protected void onTaskCompleted()
    	throws Exception
    {
    	// Subclasses can replace this; the default reloads the whole item.
    	CacheManager.getInstance().loadItem(getActivity(), -1, getItemId(), LoadType.Full);
    }
    
    private String formatSyncTime(long millis)
    {
    	return FormatHelper.formatTime(getActivity(), millis, false);
    }

    // ----------------------------------------------------------------------------------------
    // Refresh
    // ----------------------------------------------------------------------------------------
    /**
     * Hard refresh
     */
    public void hardRefresh()
    	throws Exception
    {
    	// While a command is pending, a hard refresh only updates the progress UI.
    	if (isCommandPending())
    		updateTaskBarUI();
    	else
    	{
	    	long itemId = getItemId();
	    	RefreshManager.getInstance(getActivity()).refreshZEntity(-1L,
	    				itemId, LoadType.HardFull);
    	}
    }
    
    @Override
    protected DBHelper.RefreshType checkRefresh()
    {
    	// Properties mode always does a smart refresh. Other modes let the cache decide from the
    	// item's state.
    	return isInfoOnly() ? DBHelper.RefreshType.SMART : CacheManager.getInstance().needRefresh(getActivity(), -1, -1, getItemId());
    }
    
    @Override
    public void onFailed(Exception ex)
    {
		super.onFailed(ex);
    }

    @Override
    protected void postRefresh(Object data)
    {
    	// Runs only while attached. In full views, data is the alert cursor from
    	// backgroundRefresh, which may be null and is handed to the one alert adapter.
    	if (isAttached())
    	{
			if (isFullView())
			{
				Cursor cur = (Cursor)data;
		    	if (_AlertAdapter == null)
		    		_AlertAdapter = new ZAlertCursorAdapter(getThemeContext(), R.layout.alert_list_simple_novm_item, new MessageHandler(this));
		    	_AlertAdapter.changeCursor(cur); // Transfer cursor to adapter
			}
	    	super.postRefresh(data);
    	}
    }
    
    /**
     * False only during a HARD background refresh, so canCancelRefresh refuses to stop it while
     * attached. The finally block restores it.
     */
    private boolean _CancelRefreshAllowed = true;
    @Override
    protected Object backgroundRefresh(DBHelper.RefreshType refreshType)
			throws Exception
    {
    	try
    	{
	    	Cursor cur = null;
	    	_CancelRefreshAllowed = refreshType != DBHelper.RefreshType.HARD;
	    	
 	    	// Load cursor/Item
    		if (isAttached())
    		{
		    	// Attachment is checked again after the base load because the fragment may detach
		    	// meanwhile. Info-only and console-only modes stop before the alert query and
		    	// return null.
		    	super.backgroundRefresh(refreshType);
		    	
		    	Context ctx = getActivity();
		    	if (!isAttached())
		    		return cur;
		    	
		    	if (isInfoOnly()) // Only load partial info for update
		    		return cur;
	
	    		// Sync up config if needed
				ZEntityItem item = getEntityItem();
				if (item == null)
				{
					_Logger.warn("Item not found");
					// A missing item is reported as Item404Exception rather than drawn empty.
					throw new Item404Exception("Unable to load item, id=" + getItemId());
				}
				CacheManager.getInstance().smartSyncConfig(ctx, item);
				
				// Sync up screenshot if needed
				CacheManager.getInstance().smartSyncScreenshot(ctx, item);
				
				if (isConsoleOnly()) // Only load console
		    		return cur;
	    		
		    	// Load local data
				if (_SaveCursor != null && (_AlertAdapter == null || _AlertAdapter.getCursor() != _SaveCursor))
		    		_SaveCursor.close();

				_SaveCursor = CacheManager.getInstance().queryAlerts(ctx, getEntityItem().getInternalId());
				cur = _SaveCursor;

				// Background refresh suite data 
				if (needSuite())
					backgroundRefreshSuite(refreshType);
    		}
    		return cur;
    	}
    	finally
    	{
    		_CancelRefreshAllowed = true;
    	}
    }
    
    @Override
    protected boolean canCancelRefresh()
    {
    	// Cancelling is always allowed once detached, since there is nothing to update.
    	return _CancelRefreshAllowed || !isAttached();
    }
    
    @Override
	protected Item getFullItem(long itemId)
			throws Exception
	{
    	// Loads the full item through the cache manager.
    	return CacheManager.getInstance().getFullItem(getActivity(), itemId, LoadType.Full, true);
	}
    
    public boolean isItemComplete()
    {
    	ZEntityItem item = (ZEntityItem)getItem();
    	return item != null && item.isComplete();
    }
    
    private void invalidateOptionsMenu()
    {
    	// Posted and guarded by isAttached, so calls from pager callbacks after detach do nothing.
    	postTask(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			if (isAttached())
    				getActivity().invalidateOptionsMenu();
    		}
    	});
    }
    
    /**
     * The order gives page indexes 0 to 3: main, screenshot, commands, task/events. A null item
     * counts as connected and gets all four pages.
     */
    protected int[] getPageLayoutIds(ZEntityItem item)
    {
    	// Disconnected items only show the main page
    	return item != null && !item.isConnected() ? new int[] {R.layout.entity_metric_page1} :
    		new int[] {R.layout.entity_metric_page1, R.layout.entity_metric_page2, R.layout.entity_metric_page3, R.layout.entity_metric_page5};
    }
    
    // ------------------------------------------------------------------------------------------------------------------
    // async task
    // ------------------------------------------------------------------------------------------------------------------
	private class AsyncChangeTask extends AsyncTask<CommandBundle, Void, Boolean>
	{
		/**
		 * Written on the background thread and read in onPostExecute on the UI thread.
		 */
		private Exception _LastException;
		
		public AsyncChangeTask()
		{}

		@Override
		protected void onPreExecute()
		{}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// A failure becomes the last error message and goes through onFailed. Success shows
			// the footer at 0 % progress.
			if (_LastException != null)
			{
				// Set message
				setLastErrorMessage(GlobalHelper.constructErrorMessage(getActivity(), "Unable to change vm", _LastException));
				onFailed(_LastException);
			}
			else updateProgressUI(0);
		}

		@Override
		protected Boolean doInBackground(CommandBundle... params)
		{
			try
			{
				sendCommand(params[0]);
				return true;
			}
			catch (Exception ex)
			{
				_LastException = ex;
				return false;
			}
			finally
			{
				// The working flag is cleared whether or not the send succeeded.
				setWorking(false);
			}
		}
	}
	
    // ------------------------------------------------------------------------------------------------------------------
    // utils
    // ------------------------------------------------------------------------------------------------------------------
	public static class MessageHandler extends Handler
	{
		/**
		 * The adapter's handler routes alert requery and MO-info messages to this fragment.
		 */
		ZEntityViewFragment _Frag;
		
		public MessageHandler(ZEntityViewFragment frag)
		{
			_Frag = frag;
		}

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Update alert list
			case 10:
				if (_Frag._AlertAdapter != null)
					_Frag._AlertAdapter.doRequery();
				break;
			// Update MO info
			case MessageConstants._MSG_MO_INFO:
				_Frag.handleMOInfoMessage((Long)msg.obj);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	private class MetricPagerAdapter extends PagerAdapter
	{
		/**
		 * Page count comes from this saved item, set only by setSavedPageCount in postUIUpdate.
		 * Until then it is null and there are four pages.
		 */
		private ZEntityItem _SavedItem;
		private int _SavedPageCount;
		private int _CurrentPos = -1;
		
	    @Override
	    public int getCount()
	    {
	        return getPageLayoutIds(_SavedItem).length;
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object)
	    {
	        return object instanceof View && view == (View)object;
	    }
	 
	    @Override
	    public Object instantiateItem(View collection, final int pos)
	    {
	    	ZEntityItem item = getEntityItem();
	    	_Logger.infoCat("======Creating view for pager, pos=" + pos);
			LayoutInflater inflator = getInflater();
	        // Each page is stamped with its index and data sync time (-1 before the item or
	        // adapter exists), so getItemPosition can spot stale pages.
	        KeyMetricContainer view = (KeyMetricContainer)inflator.inflate(getPageLayoutIds(_SavedItem)[pos], null);
	        view.setPosition(pos);
	        view.setTimeSync(item == null || getAlertAdapter() == null ? -1 : item.getTimeSync());
	        updatePageUI(view, true);
	        ((ViewPager)collection).addView(view, 0);
	        return view;
	    }
	 
	    @Override
	    public void destroyItem(View collection, int position, Object view)
	    {
	        ((ViewPager)collection).removeView((View)view);
	    }

	    @Override
	    public void setPrimaryItem(ViewGroup container, int pos, Object object)
	    {
			// Leaving page 0 saves its scroll position, and any page but task/events ends search
			// mode.
			if (isDetailPage(_CurrentPos) && !isDetailPage(pos))
				saveScrollPosition();
			if (!isTaskEventPage(pos))
				exitSearchMode();
			
	    	super.setPrimaryItem(container, pos, object);
	    	
			if (object == null)
				_CurrentPos = -1;
			else
			{
				invalidateOptionsMenu();
				
		    	if (object instanceof KeyMetricContainer)
		    	{
		    		
		    	}
				_CurrentPos = pos;
			}
	    }
	    
	    @Override
	    public int getItemPosition(Object object)
	    {
	    	// A page is kept when its stamp equals the item's current sync time. For example, a
	    	// page stamped 1000 is recreated once the item reports 1200. With no item, its own
	    	// stamp is compared, so it is kept.
	    	if (object instanceof KeyMetricContainer)
	    	{
	    		KeyMetricContainer container = (KeyMetricContainer)object;
	    		long containerSyncTime = container.getTimeSync();
	    		long dataSyncTime = getContentTime(container);
	    		if (containerSyncTime == dataSyncTime)
		    		return container.getPosition();
	    	}
	    	return POSITION_NONE;
	    }
	    
	    @Override
		public CharSequence getPageTitle(int position)
		{
			return new String();
		}
	    
	    private long getContentTime(KeyMetricContainer container)
	    {
	    	VIMClientContract.ZItem item = getEntityItem();
	    	return item != null ? item.getTimeSync() : container.getTimeSync();
	    }
	    
	    private boolean isScreenshotPage(int pos)
	    {
	    	return getPageLayoutIds(_SavedItem)[pos] == R.layout.entity_metric_page2;
	    }
	    
	    private boolean isMainPage(int pos)
	    {
	    	return getPageLayoutIds(_SavedItem)[pos] == R.layout.entity_metric_page1;
	    }
	    
	    private boolean isTaskEventPage(int pos)
	    {
	    	return getPageLayoutIds(_SavedItem)[pos] == R.layout.entity_metric_page5;
	    }
	    
	    /**
	     * The main page is always index 0.
	     */
	    private boolean isDetailPage(int pos)
	    {
	    	return pos == 0;
	    }
	    
		public int getSavedPageCount() {
			return _SavedPageCount;
		}

		public void setSavedPageCount(ZEntityItem item, int savedPageCount) {
			_SavedItem = item;
			_SavedPageCount = savedPageCount;
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	// Command list
	// ----------------------------------------------------------------------------------------------
	protected void handleCommand(ListView vList, int pos)
	{
		// Taps are ignored while a command is pending. The row's command id is the ordinal stored
		// by getCommandList, mapped back through values().
		if (!isCommandPending())
		{
			ItemListAdapter adapter = (ItemListAdapter)vList.getAdapter();
			CommandListActivity.CommandItem cmdItem = (CommandListActivity.CommandItem)adapter.getItem(pos);
			try
			{
				EntityCommand cmd = EntityCommand.values()[cmdItem.getCommandId()];
				// Commands with a confirm dialog go through the quick-confirm activity and return
				// via onActivityResult. Others run immediately through startAction.
				if (cmd.getConfirmDlgId() != -1)
				{
					String msg = getCommandMessage(cmd);
					QuickWindowActivity.showQuickConfirm(getActivity(), this, msg, cmd.getConfirmDlgId(), new CommandBundle(getItemId(), cmd));
				}
				else startAction(cmd); // Action
			}
			catch(Exception ex)
			{
				_Logger.error(ex.getMessage(), ex);
				ViewHelper.showErrorDialog(getActivity(), ex.getMessage());
			}
		}
	}
	
	protected String getCommandMessage(EntityCommand cmd)
	{
		return null;
	}

	public boolean isCommandPending()
	{
		// Pending state is kept per item id in the shared CommandController.
		return CommandController.getInstance().get(getItemId()) != null;
	}

	@Override
	protected void adjustUI()
	{}

	/**
	 * Get command item list
	 */
	protected List<AnyItem> getCommandList()
	{
		// Walks every EntityCommand in declaration order. Tool-required commands are dropped when
		// tools are not OK, and the ShutdownQuest slot becomes a separator, tool-status header and
		// separator. Otherwise the first action command gets one separator.
		List<AnyItem> items = new ArrayList<AnyItem>();

		VIMClientContract.ZItem item = getEntityItem();
		if (item != null)
		{
			boolean isVM = item.getMOType() == MOType.VM;
			boolean toolStatusOK = isVM && item.isToolOk();
			EntityCommand[] cmds = EntityCommand.values();
			boolean addSeparator = true;
			for (EntityCommand cmd : cmds)
			{
				// Skip command base on current state
				if (skipCommand(item, cmd))
					continue;

				// Check if command requires vm tools
				if (cmd.isToolRequired() && !toolStatusOK)
				{
					if (cmd == EntityCommand.ShutdownQuest)
					{
						items.add(new CommandListActivity.CommandSeparatorItem());
						String status = ToolStatus.getToolStatusTitle(getActivity(), item.getToolStatus(), true);
						items.add(new CommandListActivity.CommandHeaderItem(status));
						items.add(new CommandListActivity.CommandSeparatorItem());
						addSeparator = false;
					}
					continue;
				}

				// Power command group separator
				if (cmd.isAction())
				{
					// Power/Action separator
					if (addSeparator)
					{
						addSeparator = false;
						items.add(new CommandListActivity.CommandSeparatorItem());
					}
				}
				
				// Add command
				if (cmd.isDisplayable())
					items.add(new CommandListActivity.CommandItem(cmd.ordinal(), getString(cmd.getTitleId()),
						null, cmd.getIconId()));
			}
		}
		return items;
	}

	/**
	 * Determine whether to skip this command
	 */
	protected boolean skipCommand(VIMClientContract.ZItem item, EntityCommand cmd)
	{
		// Only VM commands are offered, filtered further by the item's power state.
		return cmd.getMOType() != MOType.VM || EntityCommand.skipVMCommand(item.getPowerState(), cmd);
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	// Suite data
	// ------------------------------------------------------------------------------------------------------------------
	private boolean needSuite()
	{
		return isFullView();
	}
	
	private boolean hasVCOPS()
	{
		// Suite data is used only when the suite app's package is installed.
		return GlobalHelper.hasPackage(getActivity(), SuiteApp.VCOPS.getPackageName());
	}
	
	private void startSuiteApp(SuiteApp app)
	{
    	// Deep link is the suite app's intent URI followed by the item's sync id.
    	String moUri = app.getIntentUri() + getEntityItem().getSyncId();
    	Intent iVCOPS = new Intent(Intent.ACTION_VIEW);
    	iVCOPS.setData(Uri.parse(moUri));
    	getActivity().startActivity(iVCOPS);
	}
	
	private void updateSuiteUI(View container)
	{
		try
		{
			if (_CursorVCOPS != null)
			{
				_Logger.infoCat(">>>>>Update sutie ui, #badge=" + _CursorVCOPS.getCount());
				ViewHelper.gone(container, R.id.suiteContainer, false);
				ViewGroup badgeContainer = (ViewGroup)UiUtilities.getView(container, R.id.badgeContainer);
				badgeContainer.removeAllViews();
				
				LayoutInflater inflater = getInflater();
				int itemLayoutId = R.layout.vm_suite_badge;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				// The cursor is reused across updates, so it is rewound before reading. Columns 0
				// to 2 are title, value and image.
				_CursorVCOPS.moveToPosition(-1);
				while (_CursorVCOPS.moveToNext())
				{
					String title = _CursorVCOPS.getString(0);
					String value = _CursorVCOPS.getString(1);
					byte[] image = _CursorVCOPS.getBlob(2);
					View view = inflater.inflate(itemLayoutId, null);
					ViewHelper.setTextToView(view, R.id.badgeTitle, title);
					ViewHelper.setTextToView(view, R.id.badgeValue, value);
					ViewHelper.setImageDataToImageView(view, R.id.badgeIcon, image);
					badgeContainer.addView(view, layoutParams);
				}
				ViewHelper.setOnClickListener(container, R.id.buttonSuite, new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						startSuiteApp(SuiteApp.VCOPS);
					}
				});
			}
			else ViewHelper.gone(container, R.id.suiteContainer, true);
		}
		catch(Exception ex)
		{
			_Logger.error("Unable to update suite UI", ex);
		}
	}
	
	private void backgroundRefreshSuite(DBHelper.RefreshType type)
	{
		// The previous suite cursor is closed and cleared first, so it stays null when the query
		// is skipped or fails.
		if (_CursorVCOPS != null)
			_CursorVCOPS.close();
		_CursorVCOPS = null;
		try
		{
			ZEntityItem item = getEntityItem();
			if (item != null && hasVCOPS())
			{
		    	String suri = SuiteApp.VCOPS.getQueryUri() + item.getSyncId();
		    	// "&refresh=true" is added except on SUITE refreshes, which the suite receiver
		    	// starts.
		    	if (type != DBHelper.RefreshType.SUITE)
		    		suri += "&refresh=true";
		    	
		    	Uri uri = Uri.parse(suri);
				_Logger.infoCat(">>>>>Query suite uri=" + uri.toString());

		    	_CursorVCOPS = getActivity().getContentResolver()
		    			.query(uri, null, null, null, null);
			}
		}
		catch(Exception ex)
		{
			_Logger.error("Unable to refresh suite data", ex);
		}
	}
	
    private void setupSuite()
    {
    	// Paired with cleanupSuite in onStop. A suite broadcast starts a SUITE refresh.
    	getActivity().registerReceiver(_SuiteReceiver,
    			new IntentFilter(SuiteApp.VCOPS.getReceiverAction()));
    }

    private void cleanupSuite()
    {
    	try
    	{
    		// Unregistering an unregistered receiver throws, so the exception is ignored.
    		getActivity().unregisterReceiver(_SuiteReceiver);
    	}
    	catch(Exception ex) {} // No impact
    }
	
	private BroadcastReceiver _SuiteReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			_Logger.infoCat("<<<<<Receive suite notify, msg=" + intent.getAction());
			startRefresh(DBHelper.RefreshType.SUITE);
		}
	};
    
    // ----------------------------------------------------------------------------------------
    // Overrides
    // ----------------------------------------------------------------------------------------
    public LayoutInflater getInflater()
    {
    	return _Inflater;
    }

    public ZAlertCursorAdapter getAlertAdapter()
    {
    	return _AlertAdapter;
    }
    
	@Override
	public void setCallback(ItemViewFragment.Callback callback)
	{
		// Anything that is not this class's Callback, including null, is replaced by
		// EmptyCallback.
		super.setCallback(callback == null || !(callback instanceof Callback) ? EmptyCallback.INSTANCE : callback);
	}
	
    //
    // Base property list
    //
    public static class PropertyItem implements AnyItem
    {
    	/**
    	 * A property row. _ActionId -1 makes it plain. Otherwise _ROType opens a related list,
    	 * _MOType opens an item, and neither opens an alert. _Secondary picks the secondary
    	 * layout.
    	 */
    	private String _Name;
    	private String _Value;
    	private int _IconId;
    	private boolean _Secondary;
    	private long _ActionId;
    	private MOType _MOType;
    	private MOType _ROType;
    	    	
		/**
		 * Only this constructor sets an action id, MO type or related type, so clickable rows come
		 * only from it.
		 */
		public PropertyItem(String name, String value, int iconId, boolean secondary, long actionId, MOType moType, MOType roType)
		{
			_Name = name;
			_Value = value;
	    	_IconId = iconId;
	    	_Secondary = secondary;
	    	_ActionId = actionId;
	    	_MOType = moType;
	    	_ROType = roType;
		}

		public PropertyItem(String name, String value, int iconId, boolean secondary)
		{
			this(name, value, iconId, false, -1, null, null);
		}

		/**
		 * Builds a plain, non-clickable row.
		 */
		public PropertyItem(String name, String value, int iconId)
		{
			this(name, value, iconId, false);
		}

		@Override
    	public int compareTo(Object another)
    	{
    		return 0;
    	}
    	
    	@Override
    	public String getId()
    	{
    		return null;
    	}

		public String getName()
		{
			return _Name;
		}

		public void setName(String name)
		{
			this._Name = name;
		}
		
		public String getValue()
		{
			return _Value;
		}
		
		public void setValue(String value)
		{
			this._Value = value;
		}

		public int getIconId()
		{
			return _IconId;
		}
		
		public void setIconId(int iconId)
		{
			this._IconId = iconId;
		}
		
		public boolean isSecondary()
		{
			return _Secondary;
		}
		
		public void setSecondary(boolean secondary)
		{
			this._Secondary = secondary;
		}
		
		public long getActionId()
		{
			return _ActionId;
		}
		
		public void setActionId(long actionId)
		{
			this._ActionId = actionId;
		}
		
		public MOType getMOType()
		{
			return _MOType;
		}
		
		public void setMOType(MOType moType)
		{
			this._MOType = moType;
		}
		
		public MOType getROType()
		{
			return _ROType;
		}
		
		public void setROType(MOType moType)
		{
			this._ROType = moType;
		}
    }
    
    //
    // Command interaction bundle
    //
    public static class CommandBundle implements Serializable
    {
		/**
		 * Serializable so it can travel as the "action.arg" extra through the confirm activity and
		 * back.
		 */
		private long _ItemId;
		private EntityCommand _EntityCommand;
		private String _Command;
		
		public CommandBundle(long itemId, EntityCommand cmd)
		{
			_ItemId = itemId;
			_EntityCommand = cmd;
		}
		
		/**
		 * Leaves the entity command null; only the string command is set.
		 */
		public CommandBundle(long itemId, String command)
		{
			_ItemId = itemId;
			_Command = command;
		}
		
		public long getItemId()
		{
			return _ItemId;
		}
		
		public EntityCommand getEntityCommand()
		{
			return _EntityCommand;
		}
		
		public String getStringCommand()
		{
			return _Command;
		}
    }
}
