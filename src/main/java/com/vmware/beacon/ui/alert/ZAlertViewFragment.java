/*
 * Shows one alert as a swipeable page holding its knowledge-base article list and a list of alert
 * commands, and sends the chosen command for the alert. A refresh runs backgroundRefresh, which
 * loads the full alert, stores the current search text as the alternate name of the alert's
 * definition and queries its articles into a one-element cursor array. postRefresh then puts that
 * cursor into the shared _KBAdapter, and postUIUpdate fills the header and detail views and binds
 * both lists. Commands picked from the menu or the command list go through a quick-confirm window;
 * the reply arrives in onActivityResult and AsyncChangeTask sends the command. startSearch sets
 * _TextPattern and _TimeSearchStart, which the next refresh reads.
 */
package com.vmware.beacon.ui.alert;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.exception.Item404Exception;
import com.vmware.beacon.model.AlertCommand;
import com.vmware.beacon.model.ItemInfo;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.ZAlertArticleItem;
import com.vmware.beacon.model.ZAlertItem;
import com.vmware.beacon.ui.ItemViewFragment;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.beacon.ui.helper.ShareHelper;
import com.vmware.beacon.ui.kb.ZKBArticleCursorAdapter;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.AssetsHelper;
import com.vmware.mobile.helper.FormatHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.ItemRule;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.BaseFragment;
import com.vmware.mobile.ui.ItemListAdapter;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.ui.common.CommandListActivity;
import com.vmware.mobile.ui.common.CommandListAdapter;
import com.vmware.mobile.ui.common.ListItemView;
import com.vmware.mobile.ui.common.QuickWindowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to view an alert.
 */
public class ZAlertViewFragment extends ItemViewFragment
	implements AdapterView.OnItemClickListener {
	private static Logger _Logger = Logger.getLogger(ZAlertViewFragment.class);

	/**
	 * Index of the pager page that hosts the article list; isKBPage compares the current page to
	 * it and the indicator starts on it.
	 */
	private static final int _KB_PAGE = 0;

	/**
	 * Stays -1 until backgroundRefresh copies the item id into it; while it is -1,
	 * getRefreshItemId falls back to getItemId.
	 */
	private long _KBAlertId = -1;
	/**
	 * Search text from startSearch; when null or empty, handleKBClick searches by the alert name
	 * and backgroundRefresh adds no sync-after filter.
	 */
	private String _TextPattern;
	/**
	 * Wall-clock millis when the last search began, used as the sync-after bound of the article
	 * query.
	 */
	private long _TimeSearchStart;

	/**
	 * Built lazily in the first postRefresh and reused afterwards; until then it is null, so
	 * sharing finds no articles and the list gets no adapter.
	 */
	private ZKBArticleCursorAdapter _KBAdapter;
	/**
	 * Holds at most one command task; startCommand ignores new commands while this one has not
	 * finished.
	 */
	private AsyncChangeTask _ChangeTask;
	private LayoutInflater _Inflater;
	private AlertPagerAdapter _PagerAdapter;
	private ViewPager _ViewPager;
	private CirclePageIndicator _CircleIndicator;

	public static ZAlertViewFragment newInstance(long alertId) {
		return newInstance(alertId, 0, 0);
	}

	/**
	 * Packs the id and time bounds into the argument bundle, which Android keeps across fragment
	 * recreation; the public factory passes 0 for both bounds.
	 */
	private static ZAlertViewFragment newInstance(long alertId, long timeStart, long timeEnd) {
		ZAlertViewFragment f = new ZAlertViewFragment();

		// Supply text input as an argument.
		Bundle args = new Bundle();
		args.putLong("_id", alertId);
		args.putLong("start_", timeStart);
		args.putLong("end_", timeEnd);
		f.setArguments(args);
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Set before the adapter is attached because instantiateItem inflates each page through
		// getInflater, so pages get the theme context.
		_Inflater = LayoutInflater.from(getThemeContext());

		_PagerAdapter = new AlertPagerAdapter();
		_ViewPager = (ViewPager) UiUtilities.getView(view, R.id.alertViewPager);
		_ViewPager.setAdapter(_PagerAdapter);

		_CircleIndicator = (CirclePageIndicator) UiUtilities.getView(view, R.id.alertViewCircleIndicator);
		// The indicator is bound to the pager starting at the article page but stays hidden.
		_CircleIndicator.setViewPager(_ViewPager, _KB_PAGE);
		_CircleIndicator.setVisibility(View.GONE);

		return view;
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
	public void onResume() {
		super.onResume();

		// Watches ZItem content including descendant URIs; onPause unregisters the observer
		// returned by the same getter.
		getActivity().getContentResolver().registerContentObserver(VIMClientContract.ZItem.CONTENT_URI,
			true, getThrottleContentObserver());

		// A SMART refresh starts only when none is running, so resuming mid-refresh does not start
		// a second one.
		if(!isRefreshing()) {
			startRefresh(DBHelper.RefreshType.SMART);
		}

		delayHideSoftKeyboard();
	}

	@Override
	public void onPause() {
		getActivity().getContentResolver().unregisterContentObserver(getThrottleContentObserver());
		super.onPause();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// parent is an object of more generic class so that we can filter with ID
		if(parent.getId() == R.id.itemList) {
			// Article rows open an article or a web search; any other list here is the command
			// list.
			handleKBClick(view, position);
		} else {
			handleCommand((ListView) parent, position);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for this request code matter; the confirmed command returns as a
		// serializable extra and runs only when the OK button id comes back.
		if(resultCode == Activity.RESULT_OK && requestCode == 2929) {
			int actionId = data.getIntExtra("action.code", -1);
			if(actionId == R.id.buttonOK) {
				AlertCommand cmd = (AlertCommand) data.getSerializableExtra("action.arg");
				startCommand(cmd);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		isItemComplete();
		ZAlertItem alert = (ZAlertItem) getItem();
		// Ack is enabled only once an alert is loaded and not yet acked; Edit shows only when
		// GlobalHelper.isBeta() is true.
		ViewHelper.enable(menu, R.id.menuAckAlert, alert != null && !alert.isAcked());
		ViewHelper.show(menu, R.id.menuEdit, GlobalHelper.isBeta());
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults to handled; unknown items fall through to the base class.
		boolean handled = true;
		switch(item.getItemId()) {
		case R.id.menuAckAlert:
			handleCommand(AlertCommand.Ack);
			break;
		case R.id.menuGreenAlert:
			handleCommand(AlertCommand.Green);
			break;
		case R.id.menuShareItem:
			startShare(this, getAlertItem(), _KBAdapter);
			break;
		case R.id.menuEdit:
			getCallback().onEditItem(getAlertDefId(), null);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Id of the alert's definition, or -1 before an alert is loaded.
	 */
	private long getAlertDefId() {
		ZAlertItem alert = (ZAlertItem) getItem();
		return alert != null ? alert.getAlertDefId() : -1;
	}

	@Override
	protected void adjustUI() {
	}

	private void fixPageIndicator() {
		Resources res = getActivity().getResources();
		// The article page gets a white background with light circles, any other page no
		// background with dark circles.
		if(_PagerAdapter.isKBPage()) {
			_CircleIndicator.setBackgroundResource(R.drawable.white_bkg);
			_CircleIndicator.setFillColor(res.getColor(R.color.alert_pager_circle_light));
			_CircleIndicator.setStrokeColor(res.getColor(R.color.alert_pager_circle_light));
		} else {
			_CircleIndicator.setBackgroundDrawable(null);
			_CircleIndicator.setFillColor(res.getColor(R.color.alert_pager_circle_dark));
			_CircleIndicator.setStrokeColor(res.getColor(R.color.alert_pager_circle_dark));
		}
	}


	/**
	 * The alert name is the first search term, or null before the alert loads.
	 */
	public String getInitialSeachTerm() {
		ZAlertItem alert = (ZAlertItem) getItem();
		return alert != null ? alert.getName() : null;
	}

	@Override
	public void startSearch(String query) {
		// The start time is recorded first so the HARD refresh can both fetch remote articles and
		// keep only rows synced after this moment.
		_TimeSearchStart = System.currentTimeMillis();
		_TextPattern = query;
		startRefresh(DBHelper.RefreshType.HARD);
	}

	private void handleKBClick(View view, int position) {
		if(view instanceof ListItemView) {
			Callback callback = (Callback) getCallback();

			// This alert's id goes along so the opened article or search can be marked against it.
			long markToAlertId = getItemId();

			// The web-search row uses the search text if any, else the alert name; for example
			// with _TextPattern null and alert "Host down", the search is "Host down".
			if(_KBAdapter.isWebSearch(position)) {
				ZAlertItem alert = (ZAlertItem) getItem();
				callback.onWebSearch(_KBAlertId, StringUtil.isNull(_TextPattern) ?
					alert.getName() : _TextPattern, markToAlertId);
			} else {
				// The row view carries the article id; refresh flags -1, no order and sync-after 0
				// are passed.
				long articleId = ((ListItemView) view).getItemId();
				callback.onZKBOpen(_KBAlertId, articleId, -1, null, 0, markToAlertId);
			}
		}
	}

	protected void handleCommand(ListView vList, int position) {
		ItemListAdapter adapter = (ItemListAdapter) vList.getAdapter();
		CommandListActivity.CommandItem item = (CommandListActivity.CommandItem) adapter.getItem(position);
		// Command ids are enum ordinals as built in getCommandList, so indexing values() by the id
		// yields the same command.
		AlertCommand cmd = AlertCommand.values()[item.getCommandId()];

		handleCommand(cmd);
	}


	private void handleCommand(AlertCommand cmd) {
		// The confirm window returns its result through onActivityResult with the command as
		// argument; a failure to open it is logged and shown as an error dialog.
		try {
			QuickWindowActivity.showQuickConfirm(getActivity(), this,
				cmd.getConfirmDlgId(), cmd);
		} catch(Exception ex) {
			_Logger.error(ex.getMessage(), ex);
			ViewHelper.showErrorDialog(getActivity(), ex.getMessage());
		}
	}

	public static void startShare(BaseFragment frag, ZAlertItem alert, ZKBArticleCursorAdapter adapter) {
		frag.fireLongToast(frag.getString(R.string.working));
		Context ctx = frag.getActivity();
		if(alert != null) {
			_Logger.infoCat("----startShare Alert=" + alert.getName());
			try {
				// Each adapter row is restored into an article item and only marked ones
				// contribute a link snippet built from the asset template.
				StringBuffer article_links = new StringBuffer();
				int markCount = 0;
				String artLink = AssetsHelper.getTextFromAssets(ctx,
					"article-link-fancy-quote.txt");

				if(adapter != null) {
					final int artCount = adapter.getCount();
					for(int iart = 0; iart < artCount; iart++) {
						Cursor cur = (Cursor) adapter.getItem(iart);
						if(cur != null) {
							ZAlertArticleItem art = new ZAlertArticleItem();
							art.restore(cur);
							if(art.isMarked()) {
								article_links.append(ShareHelper.createShareArticle(ctx, artLink, art));
								markCount++;
							}
						}
					}
				}
				// With no marked articles the share text stays empty; with 2 marked, $articleCount
				// becomes "2" and $articleLinks the two snippets joined.
				String articles = new String();
				if(article_links.length() > 0) {
					articles = AssetsHelper.getTextFromAssets(ctx, "articles.txt");
					articles = articles.replace("$articleCount", String.valueOf(markCount))
						.replace("$articleLinks", article_links);
				}
				Intent msg = ShareHelper.createShareIntent(ctx, alert, articles, alert.getName());
				frag.startActivity(msg);
			} catch(Exception ex) {
				// Failures are only logged; the user sees no error here.
				_Logger.error("Unexpected error", ex);
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.alert_view;
	}

	@Override
	protected int getMenuId() {
		return R.menu.alert_view_menu;
	}

	public ItemInfo getItemInfo() {
		ItemInfo ei = new ItemInfo();
		// Only the id is filled in.
		ei.setId(getItemId());
		return ei;
	}

	@Override
	public String getTitle() {
		return getString(R.string.alertTitle);
	}

	public ZAlertItem getAlertItem() {
		return (ZAlertItem) getItem();
	}

	private void startOpenEntity() {
		ZAlertItem alert = getAlertItem();
		if(alert != null) {
			// The alert's item id names its entity; only non-negative ids refer to an entity that
			// can be opened.
			long entityId = alert.getItemId();
			if(entityId >= 0) {
				((Callback) getCallback()).onZEntityOpen(entityId, getItemId());
			}
		}
	}

	@Override
	protected void postUIUpdate() {
		super.postUIUpdate();

		Context ctx = getActivity();
		View itemView = getContentView();
		// Header and details are filled first, then the lists, then the menu is invalidated so
		// onPrepareOptionsMenu sees the new acked state.
		updateAlertUI(ctx, itemView, _AlertCallback);
		updatePageUI(itemView);
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Reads the current item on each call, so the adapter and header always see the most recently
	 * loaded alert.
	 */
	private ZKBArticleCursorAdapter.AlertCallback _AlertCallback = new ZKBArticleCursorAdapter.AlertCallback() {
		@Override
		public ZAlertItem getAlert() {
			return getAlertItem();
		}

		@Override
		public void onEntityOpen() {
			startOpenEntity();
		}
	};

	/**
	 * Static so any view with the same ids can be filled with a caller-supplied callback; does
	 * nothing when the callback or its alert is null.
	 */
	public static void updateAlertUI(final Context ctx, View itemView, final ZKBArticleCursorAdapter.AlertCallback callback) {
		if(callback != null) {
			ZAlertItem alert = callback.getAlert();
			if(alert != null) {
				final boolean noInfo = StringUtil.isNull(alert.getInfo());
				// Name and marked count go into the main container when the layout has one,
				// otherwise into itemView directly; the icon is always set on itemView.
				View vmain = UiUtilities.getViewSafe(itemView, R.id.alertMainContainer);

				if(vmain != null) {
					final int markedCount = alert.getMarkedKBCount();
					ViewHelper.setTextToView(vmain, R.id.markedCount, String.valueOf(markedCount));
					// The count container is hidden when no article is marked.
					ViewHelper.gone(vmain, R.id.markedCountContainer, markedCount == 0);
					TextView vName = (TextView) UiUtilities.getView(vmain, R.id.alertName);
					vName.setText(alert.getName());
					// Without info text the name may use two lines, otherwise one.
					vName.setMaxLines(noInfo ? 2 : 1);
					final int resId = IconHelper.getAlertIcon(alert.getAlertLevel());
					ViewHelper.setIconToImageView(itemView, R.id.alertIcon, resId);
				} else {
					final int markedCount = alert.getMarkedKBCount();
					ViewHelper.setTextToView(itemView, R.id.markedCount, String.valueOf(markedCount));
					ViewHelper.gone(itemView, R.id.markedCountContainer, markedCount == 0);
					TextView vName = (TextView) UiUtilities.getView(itemView, R.id.alertName);
					vName.setText(alert.getName());
					vName.setMaxLines(noInfo ? 2 : 1);
					final int resId = IconHelper.getAlertIcon(alert.getAlertLevel());
					ViewHelper.setIconToImageView(itemView, R.id.alertIcon, resId);
				}

				View vdetail = UiUtilities.getViewSafe(itemView, R.id.alertDetailContainer);
				if(vdetail != null) {
					ViewHelper.setTextToView(vdetail, R.id.info, alert.getInfo());
					ViewHelper.gone(vdetail, R.id.info, noInfo);

					// Entity id encoding: 0 or more is a main item, -1 is none, any other negative
					// value is a detail whose id is its negation, e.g. -42 loads detail 42.
					long entityId = alert.getItemId();
					boolean isMain = entityId >= 0;
					String itemName = null;
					int itemIconId = -1;
					if(isMain) {
						VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithId(ctx, entityId);
						if(item != null) {
							itemName = item.getDisplayName();
							// VMs get the desktop icon and every other main type the host icon.
							if(item.getMOType() == MOType.VM) {
								itemIconId = R.drawable.ic_vm_desktop;
							} else {
								itemIconId = R.drawable.ic_vm_host;
							}
						}
					} else if(entityId != -1) {
						// negative ids other than -1 refer to item details
						VIMClientContract.ZItemDetail item = VIMClientContract.ZItemDetail.restoreZItemDetailWithId(ctx, -entityId);
						if(item != null) {
							itemName = item.getFullName();
							itemIconId = MOType.getIconIdBySystemName(item.getTypeName());
						}
					}

					View vEntityContainer = UiUtilities.getView(vdetail, R.id.entityContainer);
					TextView vEntity = (TextView) UiUtilities.getView(vEntityContainer, R.id.vmName);
					vEntity.setText(itemName);

					// Only main entities become clickable and link-colored; clicks go to the
					// callback's onEntityOpen.
					if(isMain) {
						vEntityContainer.setClickable(true);
						vEntityContainer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								callback.onEntityOpen();
							}
						});
						vEntity.setTextColor(ctx.getResources().getColorStateList(
							R.color.property_item_text_link));
					}

					// The icon is hidden when no entity resolved, e.g. for entity -1 or a failed
					// lookup.
					if(itemIconId == -1) {
						ViewHelper.gone(itemView, R.id.itemIcon, true);
					} else {
						ViewHelper.gone(itemView, R.id.itemIcon, false);
						ViewHelper.setIconToImageView(itemView, R.id.itemIcon, itemIconId);
					}

					ViewHelper.setTextToView(vdetail, R.id.ackedUser, ctx.getString(
							R.string.ackedByFmt, alert.getAckedUser()));
					// The acked-by line is hidden until the alert is acked.
					ViewHelper.gone(vdetail, R.id.ackedContainer, !alert.isAcked());
					ViewHelper.setTextToView(vdetail, R.id.timeLong, FormatHelper.formatFullTime(
							ctx, alert.getStartTimeUTC(), true));
				}
			}
		}
	}

	private void updatePageUI(View container) {
		// Each list is bound only if this container has it, since a page layout may lack one.
		ListView vKBList = getKBListView(container);
		if(vKBList != null) {
			postUIUpdateKBPage(vKBList);
		}

		ListView vCmdList = getCmdListView(container);
		if(vCmdList != null) {
			postUIUpdateCmdPage(vCmdList);
		}
	}

	private void postUIUpdateKBPage(final ListView vlist) {
		vlist.setOnItemClickListener(this);

		ListAdapter adapter = vlist.getAdapter();
		// The adapter is set only when it changed, so each UI update does not reset the list.
		if(adapter != _KBAdapter) {
			vlist.setAdapter(_KBAdapter);
		}
	}

	private void postUIUpdateCmdPage(ListView vlist) {
		List<AnyItem> items = getCommandList();

		CommandListAdapter adapter = (CommandListAdapter) vlist.getAdapter();
		// The first binding creates the adapter and click listener; later updates only swap in the
		// fresh command items.
		if(adapter == null) {
			adapter = new CommandListAdapter(getThemeContext(), R.layout.command_list_item_dark, items);
			vlist.setOnItemClickListener(this);
			vlist.setAdapter(adapter);
		} else {
			adapter.setItemList(items);
		}
	}

	private List<AnyItem> getCommandList() {
		List<AnyItem> list = new ArrayList<AnyItem>();
		AlertCommand[] cmds = AlertCommand.values();
		for(AlertCommand cmd: cmds) {
			// The ordinal is stored as command id so handleCommand can map a clicked row back to
			// its enum value.
			list.add(new CommandListActivity.CommandItem(cmd.ordinal(), getString(cmd.getTitleId()),
				null, cmd.getIconId()));
		}
		return list;
	}


	@Override
	protected DBHelper.RefreshType checkRefresh() {
		// The cache decides the refresh type from the KB filter id and the current refresh item
		// id.
		return CacheManager.getInstance().needRefresh(getActivity(), -1, CacheManager.getInstance().getKBFilterId(),
			getRefreshItemId());
	}

	@Override
	protected void postRefresh(Object dataSet) {
		Cursor[] curs = (Cursor[]) dataSet;
		if(_KBAdapter == null) {
			// The handler lets the adapter request a requery on the main thread.
			Handler handler = new CursorHandler();
			_KBAdapter = new ZKBArticleCursorAdapter(getActivity(), R.layout.kb_list_simple_item, handler);
		}

		// Web-search row and callback are set on every refresh before the new cursor is swapped
		// in.
		_KBAdapter.setShowWebSearch(true);
		_KBAdapter.setAlertCallback(_AlertCallback);
		_KBAdapter.changeCursor(curs[0]);
		_KBAdapter.notifyDataSetChanged();;

		// Base handling runs only after the adapter holds the new cursor.
		super.postRefresh(dataSet);
	}

	class CursorHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// background query finished
				case 10:
					// Requery only when the adapter already exists.
					if(_KBAdapter != null){
						_KBAdapter.doRequery();
					}
					break;
				default:
					super.handleMessage(msg);
			}
		}
	}

	@Override
	protected Object backgroundRefresh(DBHelper.RefreshType type) throws Exception {
		Context ctx = getActivity();
		long alertId = getItemId();
		// From here on getRefreshItemId returns this id.
		_KBAlertId = alertId;
		ZAlertItem alertItem = (ZAlertItem) CacheManager.getInstance().getFullAlert(ctx, alertId);
		// The item is stored before the null check, so a missing alert clears it and then raises
		// Item404Exception.
		setItem(alertItem);

		if(alertItem == null) {
			throw new Item404Exception();
		}

		VIMClientContract.ZAlertDef alertDef = VIMClientContract.ZAlertDef.restoreZAlertDefWithId(ctx, alertItem.getAlertDefId());

		// set alternate name
		ContentValues ucv = new ContentValues();
		// Stores the current search text, which may be null, as the definition's alternate name.
		ucv.put("alternateName", _TextPattern);
		alertDef.update(ctx, ucv);

		Cursor cur;
		ItemRule rule = new ItemRule();
		boolean isSearching = !StringUtil.isNull(_TextPattern);

		// Rows are limited to those synced after the search began only while searching and offline
		// mode is not enabled.
		if(isSearching && !GlobalHelper.isOfflineEnabled()) {
			rule.setSyncAfter(_TimeSearchStart);
		}

		if(type == DBHelper.RefreshType.HARD) {
			// A HARD refresh first asks RefreshManager to refresh this alert's article list, then
			// the local cache is queried.
			RefreshManager.getInstance(getActivity()).refreshZAlertArticleList(-1, _KBAlertId);
		}

		_Logger.infoCat("####Refreshing Alert View, AlertId=" + alertId +
			", KB AlertId=" + _KBAlertId + ", textPattern=" + _TextPattern);

		rule.setItemId(_KBAlertId);
		rule.setFlags(-1);
		rule.setSource(alertDef.getSource());
		cur = CacheManager.getInstance().queryAlertArticles(ctx, rule);

		// postRefresh reads index 0 of this array.
		return new Cursor[]{cur};
	}

	public boolean isItemComplete() {
		ZAlertItem item = (ZAlertItem) getItem();
		return item != null && item.isComplete();
	}

	private void startCommand(AlertCommand cmd) {
		// A task is started only when none exists or the last finished; cancelChange then just
		// drops the old reference.
		if(_ChangeTask == null || _ChangeTask.getStatus() == AsyncTask.Status.FINISHED) {
			cancelChange();
			_ChangeTask = new AsyncChangeTask();
			_ChangeTask.execute(cmd.getCommand());
		}
	}

	protected void cancelChange() {
		if(_ChangeTask != null && _ChangeTask.getStatus() != AsyncTask.Status.FINISHED) {
			_ChangeTask.cancel(true);
		}
		_ChangeTask = null;
	}

	private void sendCommand(String command) throws Exception {
		CacheManager.getInstance().changeAlarm(getActivity(), -1, getItemId(), command);
	}

	private class AsyncChangeTask extends AsyncTask<String, Void, Boolean> {
		private Exception _LastException;

		public AsyncChangeTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			startWorking();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Failure is detected through _LastException set in the background, which becomes the
			// error message before onFailed.
			if(_LastException != null) {
				setLastErrorMessage(GlobalHelper.constructErrorMessage(getActivity(),
					"Unable to change alarm", _LastException));
				onFailed(_LastException);
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				sendCommand(params[0]);
				return true;
			} catch (Exception ex) {
				_LastException = ex;
				return false;
			} finally {
				// Runs whatever the outcome, ending the working state begun in onPreExecute.
				setWorking(false);
			}
		}
	}

	public long getRefreshItemId() {
		// Before the first refresh this yields the fragment's item id.
		return _KBAlertId == -1 ? getItemId() : _KBAlertId;
	}

	public long getKBAlertId() {
		return _KBAlertId;
	}

	public String getTextPattern() {
		return _TextPattern;
	}

	public ListView getKBListView(View container) {
		return (ListView) UiUtilities.getViewSafe(container, R.id.itemList);
	}

	public ListView getCmdListView(View container) {
		return (ListView) UiUtilities.getViewSafe(container, R.id.commandList);
	}

	private LayoutInflater getInflater() {
		return _Inflater;
	}

	@Override
	public void setCallback(ItemViewFragment.Callback callback) {
		// Null callbacks, or ones not implementing this Callback, become the no-op instance, so
		// the Callback casts in click and entity handlers always succeed.
		super.setCallback(callback == null || !(callback instanceof Callback)
			? EmptyCallback.INSTANCE : callback);
	}

	public interface Callback extends ItemViewFragment.Callback {
		void onZEntityOpen(long entityId, long alertId);
		void onZKBOpen(long alertId, long alertArticleId, int refreshFlags,
				String orderBy, long syncAfter, long markToAlertId);
		void onWebSearch(long alertId, String textPattern, long markToAlertId);
	}

	public static class EmptyCallback implements Callback {
		/**
		 * Shared no-op callback used when no suitable callback is set.
		 */
		public static final Callback INSTANCE = new EmptyCallback();

		@Override
		public void onZEntityOpen(long entityId, long alertId) {}

		@Override
		public void onZKBOpen(long alertId, long alertArticleId, int refreshFlags, String orderBy,
			long syncAfter, long markToAlertId) {}

		@Override
		public void onWebSearch(long alertId, String textPattern, long markToAlertId) {}

		@Override
		public void onItemClicked(long itemId) {}

		@Override
		public void onItemNotExists() {}

		@Override
		public void onLoadItemStarted() {}

		@Override
		public void onLoadItemFinished() {}

		@Override
		public void onLoadItemError(String errorMessage) {}

		@Override
		public void onSetCurrentItem(Item item) {}

		@Override
		public void onEditItem(long id, Class frag) {}
	}

	private class AlertPagerAdapter extends PagerAdapter {
		/**
		 * A single page layout, so getCount is 1 and page 0 is the article page.
		 */
		private int _PageLayoutIds[] = {
			R.layout.alert_view_page1
		};

		@Override
		public int getCount() {
			return _PageLayoutIds.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the view returned by instantiateItem.
			return (object instanceof View && view == ((View) object));
		}

		private int _CurrentPage;
		@Override
		public Object instantiateItem(View collection, int position) {
			ZAlertItem alert = getAlertItem();
			_Logger.infoCat("======Creating alert page view for pager, pos=" + position);

			LayoutInflater inflater = getInflater();
			// Inflated without a parent and then added at index 0; its lists are bound at once so
			// data loaded earlier shows immediately.
			View container = inflater.inflate(_PageLayoutIds[position], null);

			updatePageUI(container);
			((ViewPager) collection).addView(container, 0);
			return container;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public void setPrimaryItem(ViewGroup prev, int position, Object object) {
			super.setPrimaryItem(prev, position, object);

			// Each new primary page updates the current index and recolors the indicator.
			if(object != null) {
				_CurrentPage = position;
				fixPageIndicator();
			}
		}

		public boolean isKBPage() {
			return _CurrentPage == _KB_PAGE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Pages have empty titles.
			return new String();
		}
	}
}
