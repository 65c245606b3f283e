/*
 * Shows a filtered list of cached entities in one of three modes taken from the AppListContext
 * argument: a browsing list, a pick mode that marks items into a target filter, and an edit mode
 * that adds or removes a category on selected rows. The base ItemListFragment drives loading.
 * backgroundRefresh restores the filter and queries CacheManager, and postRefresh then builds or
 * reuses a ZEntityCursorAdapter variant, swaps in the cursor and updates the header. View, group
 * and MOType choices are read from preferences in initControlType and written back in
 * onViewOptionSelected, which tears down the list so it is rebuilt with the new layout. Row taps,
 * swipes, context menu items and adapter handler messages become VIP flag updates, CacheManager
 * commands or calls to the Callback host, which defaults to a no-op instance.
 */
package com.vmware.beacon.ui.entity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.EntityCommand;
import com.vmware.beacon.model.EnumHelper;
import com.vmware.beacon.model.FilterHelper;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.SortType;
import com.vmware.beacon.model.ZEntityItemRule;
import com.vmware.beacon.ui.BaseCursorAdapter;
import com.vmware.beacon.ui.ItemListFragment;
import com.vmware.beacon.ui.control.AppListContext;
import com.vmware.beacon.ui.control.FooterController;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.beacon.ui.control.SearchParams;
import com.vmware.beacon.ui.filter.CategoryCursorAdapter;
import com.vmware.beacon.ui.filter.CategoryEditActivity;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.beacon.ui.viewer.QuickListAdapter;
import com.vmware.beacon.ui.viewer.QuickListPopup;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.SortRule;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.share.base.Util;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.ui.common.CheckableListItemView;
import com.vmware.mobile.ui.common.ListItemView;
import com.vmware.mobile.ui.common.QuickWindowActivity;

import java.util.ArrayList;
import java.util.List;

public class ZEntityListFragment extends ItemListFragment {
	private static Logger _Logger = Logger.getLogger(ZEntityListFragment.class);
	/**
	 * Bundle key under which newInstance stores the AppListContext; initializeArgCache reads it
	 * back lazily under the same key.
	 */
	private static final String ARG_LIST_CONTEXT = "listContext";

	/**
	 * Compared in onActivityResult: an OK result with this code and the current filter's row id
	 * reloads the filter and the control types.
	 */
	public static final int _FILTER_EDIT_REQUEST_CODE = 1001;

	/**
	 * Filled from the arguments by initializeArgCache. isPickMode and isEditMode read it directly,
	 * so a getter such as getFilterId must run first; onCreate does this before anything else.
	 */
	private AppListContext _ListContext;

	/**
	 * Holds the last hidden state passed to onHidden.
	 */
	private boolean _DisableCab;
	/**
	 * Set after a confirm dialog result so the next onResume skips its refresh check; onResume
	 * clears it every time, so only one resume is skipped.
	 */
	private boolean _SkipRefresh;
	/**
	 * Pick-mode switch between listing every match and listing only items already in the target
	 * filter; tapping a header counter flips it.
	 */
	private boolean _SelectedOnlyOption;
	/**
	 * Command waiting for user confirmation. The command message sets it, onActivityResult runs
	 * it, and the next refreshAdapter clears it instead of refreshing.
	 */
	private ZEntityCursorAdapter.EntityCommandWrapper _ConfirmingCommandWrapper;
	/**
	 * Never null, because setCallback replaces null with the no-op EmptyCallback.
	 */
	private Callback _Callback = EmptyCallback.INSTANCE;
	private SortType _SortType;
	private ViewType _ViewType;
	private GroupType _GroupType;
	private MOType _MOType = MOType.VM;
	private VIMClientContract.ZFilter _Filter;
	/**
	 * Size of the full filter result. It is counted only when the selected-only option is on, so
	 * the header can show it instead of the count of the shorter list.
	 */
	private int _ActualTotalCount;
	/**
	 * Null until the first fling. isFlinging treats Init and Flinging as busy, so taps and context
	 * menus are ignored while a row slides.
	 */
	private FlingState _FlingState;
	/**
	 * Search text applied to queries and to the adapter; it is saved in the instance state so it
	 * survives recreation.
	 */
	private String _TextPattern;

	/**
	 * Stores the list context as the only argument so the system can recreate the fragment; every
	 * other field is rebuilt later from these arguments and from storage.
	 */
	public static ZEntityListFragment newInstance(AppListContext listContext) {
		ZEntityListFragment instance = new ZEntityListFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_LIST_CONTEXT, listContext);
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Unparcels the context once; later calls reuse the cached field.
	 */
	private void initializeArgCache() {
		if (_ListContext == null) {
			_ListContext = (AppListContext) getArguments().getParcelable(ARG_LIST_CONTEXT);
		}
	}
	public long getFilterId() {
		initializeArgCache();
		return _ListContext.getFilterId();
	}
	public long getTargetFilterId() {
		initializeArgCache();
		return _ListContext.getTargetFilterId();
	}
	public long getAccountId() {
		initializeArgCache();
		return _ListContext.getAccountId();
	}
	public SearchParams getSearchParams() {
		initializeArgCache();
		return _ListContext.getSearchParams();
	}
	///////////////////////////////////////////////////////////////////////////

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Activity ctx = getActivity();
		long filterId = getFilterId();
		// Only the search text comes from saved state; the filter and the control types are
		// re-read from storage on every creation.
		if (icicle != null) {
			_TextPattern = icicle.getString("ZEntityListFragment.textPattern");
		}

		_Logger.infoCat("======Creating ZEntityListFragment, filterId="+filterId);

		// A filter id of -1 means no filter. _Filter and the sort, view and group types stay null,
		// and getMenuId then returns no menu.
		if (filterId != -1) {
			_Filter = VIMClientContract.ZFilter.restoreZFilterWithId(ctx, filterId);

			initControlType();

			_Logger.infoCat("Create entity list fragment, filter="+(_Filter != null ? _Filter.getName() : null)+", sort="+_SortType.name());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("ZEntityListFragment.textPattern", _TextPattern);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		initPickModeUI(view);
		setupFooter(view);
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
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refresh checks are skipped right after a confirm dialog result, while a refresh is
		// already running, and in pick mode.
		if (!_SkipRefresh && !isRefreshing() && !isPickMode()) {
			// Reloads the stored filter to compare with the copy held since the last load. A
			// deleted filter (null) or a changed category starts a smart refresh; otherwise the
			// cache decides whether a hard refresh is due.
			VIMClientContract.ZFilter filter = VIMClientContract.ZFilter.restoreZFilterWithId(getActivity(), getFilterId());

			// Check if category changed
			if (_Filter != null &&
				(filter == null || !StringUtil.equal(_Filter.getCategory(), filter.getCategory()))) {
				startRefresh(DBHelper.RefreshType.SMART);
			} else if (checkRefresh() == DBHelper.RefreshType.HARD) {
				startRefresh(DBHelper.RefreshType.HARD);
			}
		}
		_SkipRefresh = false;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// The cancel item is shown only while RefreshManager reports a refresh running for this
		// fragment's refresh id.
		boolean hardRefreshInProgress = RefreshManager.getInstance(getActivity()).isZEntityListRefreshing(getFilterIdForRefresh());

		// The toggle icons show the target state, so in list view the item offers grid and in any
		// other view it offers list.
		ViewHelper.setIcon(menu, R.id.menuViewOptions, _ViewType == ViewType.List ? R.drawable.ic_menu_view_grid : R.drawable.ic_menu_view_list);
		ViewHelper.setTitle(menu, R.id.menuViewOptions, _ViewType == ViewType.List ? R.string.viewGrid : R.string.viewList);

		ViewHelper.setIcon(menu, R.id.menuGroupOptions, _GroupType != GroupType.Cluster ? R.drawable.ic_menu_view_cluster : R.drawable.ic_menu_view_list);
		ViewHelper.setIcon(menu, R.id.menuTypeOptions, _MOType == MOType.VM ? R.drawable.ic_menu_mo_vm : R.drawable.ic_menu_mo_host);

		ViewHelper.show(menu, R.id.menuCancel, hardRefreshInProgress);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.menuAddItem:
			startAddVIP(null);
			handled = true;
			break;
		case R.id.menuViewOptions:
			// View and group items flip between two states; onViewOptionSelected stores the new
			// choice and rebuilds the list.
			onViewOptionSelected(_ViewType == ViewType.Grid ? ViewType.List : ViewType.Grid);
			handled = true;
			break;
		case R.id.menuGroupOptions:
			onViewOptionSelected(_GroupType == GroupType.Cluster ? GroupType.None : GroupType.Cluster);
			handled = true;
			break;
		case R.id.menuTypeOptions:
			showTypeOptionsPopup();
			handled = true;
			break;
		case R.id.menuCancel:
			startCancelHardRefresh();
			handled = true;
			break;
		case R.id.menuSyncFromCloud:
			startSyncFromCloud();
			handled = true;
			break;
		case R.id.menuEditFilter:
			// Started through the activity with request code 199, so the result is delivered to
			// the activity's onActivityResult.
			Intent intent = new Intent(getActivity(), ZEntityListEditActivity.class);
			intent.putExtra("folderId_", getFilterId());
			intent.putExtra("edit", true);
			getActivity().startActivityForResult(intent, 199);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void prepareContextMenu(ContextMenu menu, View view, long pos) {
		// A row that is already VIP keeps only the clear item, and any other row keeps only the
		// mark item. The command item is dropped when the list is not a ListView.
		CursorAdapter adapter = getCursorAdapter();

		if (adapter != null) {
			boolean vip = ((ZEntityCursorAdapter) adapter).isVIP((int) pos);
			menu.removeItem(vip ? R.id.menuMarkVIP : R.id.menuClearVIP);
		}

		if (!(getListView() instanceof ListView)) {
			menu.removeItem(R.id.menuCommand);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Both request codes need RESULT_OK. On any other result the pending command is left for
		// refreshAdapter to clear.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == _FILTER_EDIT_REQUEST_CODE) {
				// The edit screen returns the edited filter's row id. Only an edit of this
				// fragment's own filter triggers a reload, and -1 never matches a stored row.
				long filterId = intent.getLongExtra(BaseColumns._ID, -1);

				if (filterId == _Filter.getRowId()) {
					handleFilterChanged();
				}
			} else if (requestCode == 2929) {
				// The result of request 2929 carries the id of the pressed button. The
				// remove-category button removes this filter's category from the selected rows,
				// cancel does nothing, and any other button runs the pending command.
				int code = intent.getIntExtra("action.code", -1);

				if (code == R.id.buttonRemoveCat) {
					startVMCategoryTask(true, _Filter.getRowId());
				} else if (code != R.id.buttonCancel) {
					startCommand(_ConfirmingCommandWrapper);
				}

				// Keeps the onResume that follows the closed window from starting a refresh.
				_SkipRefresh = true;
			}
		}
	}

	/**
	 * Walks the rows until one has an id other than -1. For ids [-1, 42, 7] it returns 42; with no
	 * adapter or no such row it returns -1.
	 */
	public long getDefaultItemId() {
		long itemId = -1;
		ZEntityCursorAdapter adapter = (ZEntityCursorAdapter) getCursorAdapter();

		if (adapter != null) {
			for (int pos=0, count=adapter.getCount(); pos < count && itemId == -1; pos++) {
				itemId = adapter.getItemId(pos);
			}
		}
		return itemId;
	}

	public void setCurrentItemId(long itemId) {
		ZEntityCursorAdapter adapter = (ZEntityCursorAdapter) getCursorAdapter();

		if (adapter != null) {
			adapter.setCurrentItemId(itemId);
		}
	}

	public void enableCustomSelector(boolean enabled) {
		ZEntityCursorAdapter adapter = (ZEntityCursorAdapter) getCursorAdapter();

		if (adapter != null) {
			adapter.enableCustomSelector(enabled);
		}
	}

	/**
	 * Only pick mode with the full, ungrouped list uses the base requery. Selected-only and
	 * cluster-grouped lists run a full refresh, because backgroundRefresh applies the target
	 * filter and the grouping.
	 */
	@Override
	protected void doRequery(BaseCursorAdapter adapter) {
		if (isPickMode() && !_SelectedOnlyOption && _GroupType != GroupType.Cluster) {
			super.doRequery(adapter);
		} else {
			refresh();
		}
	}

	/**
	 * At 100 percent the list reloads, and one second later the empty-list text goes back to the
	 * add prompt if the fragment is still attached. Any other percent shows the sync message both
	 * as a toast and as the empty-list text.
	 */
	public void reportCloudSync(long cloudFilterId, int percent) {
		_Logger.infoCat("####Receive Cloud Sync status, percent="+percent);

		if (percent == 100) {
			postDelay(new Runnable() {
				public void run() {
					if (isAttached()) {
						ViewHelper.setTextToView(getContentView(), R.id.emptyText, getString(R.string.addVIP));
					}
				}
			}, 1000);

			refreshView();
		} else {
			String msg = getString(R.string.syncFromCloud);

			fireLongToast(msg);
			ViewHelper.setTextToView(getContentView(), R.id.emptyText, msg);
		}
	}

	/**
	 * True while the cloud filter's list refresh runs; updateListHeader uses it to choose the
	 * empty-list text.
	 */
	private boolean isCloudSyncing() {
		return RefreshManager.getInstance(getActivity()).isZEntityListRefreshing(CacheManager.getInstance().getCloudFilterId());
	}
	@Override
	protected void refreshAdapter() {
		// Skip one adapter refresh while a command is pending confirmation
		if (_ConfirmingCommandWrapper != null) {
			_ConfirmingCommandWrapper = null;
		} else {
			super.refreshAdapter();
		}
	}

	private void startSyncFromCloud() {
		// Failures are only logged, so the user sees no message.
		try {
			CacheManager.getInstance().syncFromCloud();
		} catch (Exception ex) {
			_Logger.error("Unexpected error", ex);
		}
	}

	private void startCancelHardRefresh() {
		// Aborts the refresh for the same id that onPrepareOptionsMenu checks before showing the
		// cancel item.
		CacheManager.getInstance().abortRefresh(getActivity(), -1, getFilterIdForRefresh());
	}

	/**
	 * Single source of the refresh id; checkRefresh, backgroundRefresh, the cancel action and the
	 * options menu all read it.
	 */
	public long getFilterIdForRefresh() {
		return getFilterId();
	}

	private void initControlType() {
		Activity ctx = getActivity();

		// Sort is not taken from preferences. Pick mode sorts by name and other modes by alert,
		// and EnumHelper falls back to Name if the lookup fails.
		String name = isPickMode() ? SortType.Name.name() : SortType.Alert.name();
		_SortType = EnumHelper.valueOf(SortType.class, name, SortType.Name);

		String typeName = null;
		try {
			// Pick mode always uses the list view. Other modes use the saved view type; a read
			// error is swallowed and a missing value defaults to List.
			typeName = isPickMode() ? ViewType.List.name() : SettingsHelper.get(ctx, getPrefViewKey(_Filter), null);
		} catch (Exception ex) {
		}
		if (StringUtil.isNull(typeName)) {
			typeName = ViewType.List.name();
		}

		_ViewType = EnumHelper.valueOf(ViewType.class, typeName, ViewType.List);

		typeName = null;
		try {
			// Group and MOType preferences apply in every mode and default to None and VM.
			typeName = ViewHelper.getPreference(ctx, getPrefGroupKey(_Filter), null);
		} catch (Exception ex) {
		}

		if (StringUtil.isNull(typeName)) {
			typeName = GroupType.None.name();
		}

		_GroupType = EnumHelper.valueOf(GroupType.class, typeName, GroupType.None);

		typeName = null;
		try {
			typeName = ViewHelper.getPreference(ctx, getPrefMOTypeKey(), null);
		} catch (Exception ex) {
		}

		if (StringUtil.isNull(typeName)) {
			typeName = MOType.VM.name();
		}

		_MOType = EnumHelper.valueOf(MOType.class, typeName, MOType.VM);
	}

	/**
	 * Pick and edit modes each have their own row layout. Otherwise Category and Grid choose their
	 * own rows, and List and any other type use the fancy row.
	 */
	private int getItemLayoutId() {
		int layoutId;

		if (isPickMode()) {
			layoutId = R.layout.entity_list_pick_item;
		} else if (isEditMode()) {
			layoutId = R.layout.entity_list_edit_item;
		} else {
			switch (getViewType()) {
			case Category:
				layoutId = R.layout.entity_list_item;
				break;
			case Grid:
				layoutId = R.layout.entity_grid_item;
				break;
			default:
				layoutId = R.layout.entity_list_fancy_item;
			}
		}

		return layoutId;
	}

	/**
	 * Chooses the container layout by view type; the List type uses the fancy container except in
	 * pick mode, which uses the plain list.
	 */
	private int getListLayoutId() {
		int layoutId;

		switch (getViewType()) {
		case Category:
			layoutId = R.layout.entity_list_view;
			break;
		case Grid:
			layoutId = R.layout.entity_grid_view;
			break;
		default:
			layoutId = isPickMode() ? R.layout.entity_list_view : R.layout.entity_list_fancy_view;
		}

		return layoutId;
	}

	private void createListView(ViewGroup vContainer) {
		 Context ctx = getActivity();
		 int layoutId = getListLayoutId();

		 // Inflated without a parent, so the container sizes it through the match-parent params
		 // given to addView.
		 View vList = getCustomInflater(LayoutInflater.from(ctx)).inflate(layoutId, null);
		 vContainer.addView(vList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	private void clearListView() {
		 // Empties the container, so the next onOk finds no itemList and inflates a new one for
		 // the current view type.
		 ViewGroup vContainer = (ViewGroup) UiUtilities.getView(getContentView(), R.id.listContainer);
		 vContainer.removeAllViews();
	}

	/**
	 * A null adapter always needs replacing. Outside pick mode an existing adapter is kept, since
	 * onViewOptionSelected sets it to null to force a new one. In pick mode it is replaced when
	 * its class no longer fits the group type, for example a plain ZEntityCursorAdapter while
	 * Cluster is chosen.
	 */
	private boolean needNewAdapter(CursorAdapter adapter) {
		boolean needNew = true;

		if (adapter != null) {
			if (isPickMode()) {
				if (getGroupType() == GroupType.Cluster) {
					needNew = !(adapter instanceof ZGroupEntityCursorAdapter);
				} else {
					needNew = adapter instanceof ZGroupEntityCursorAdapter;
				}
			} else {
				needNew = false;
			}
		}
		return needNew;
	}

	@Override
	protected boolean onHandlerMessage(final Message msg) {
		boolean handled = true;

		// Only the category, checked and command messages report handled. The others are acted on
		// here but still return false.
		if (msg.what == MessageConstants._MSG_CATEGORY) {
			// Asks the host to select a filter of type 4, with the category name carried in
			// msg.obj.
			_Logger.infoCat("----Received MSG, cat="+msg.obj);
			getCallback().onFilterSelected(4, (String) msg.obj);
		} else if (msg.what == MessageConstants._MSG_ERROR) {
			String errMsg = (String)msg.obj;
			if (!StringUtil.isNull(errMsg)) {
				getCallback().showError(errMsg);
			}
			handled = false;
		} else if (msg.what == MessageConstants._MSG_CHECKED) {
			// arg1 above zero means the row was checked; the item id comes from the row view
			// carried in msg.obj.
			boolean vip = msg.arg1 > 0;
			ListItemView view = (ListItemView) msg.obj;

			startMarkVIPFlag(view.getItemId(), vip);
		} else if (msg.what == MessageConstants._MSG_COMMAND) {
			ZEntityCursorAdapter.EntityCommandWrapper cmdWrapper = (ZEntityCursorAdapter.EntityCommandWrapper) msg.obj;
			EntityCommand cmd = cmdWrapper.getCommand();

			// Kept so the confirm window's result can run the command in onActivityResult; the
			// host is told about the click at once.
			_ConfirmingCommandWrapper = cmdWrapper;
			QuickWindowActivity.showQuickConfirm(getActivity(), this, cmdWrapper.getMessage(), cmd.getConfirmDlgId(), cmd);
			getCallback().onCommandClicked(cmdWrapper.getItemId(), cmd);
		} else if (msg.what == MessageConstants._MSG_INFO) {
			// Info, console and detail messages each open the item carried in msg.obj in the
			// matching view mode, with both filter ids set to zero.
			long itemId = (Long) msg.obj;
			getCallback().onZEntityOpen(itemId, 0, 0, ZEntityViewFragment.EntityViewMode.Properties);
			handled = false;
		} else if (msg.what == MessageConstants._MSG_CONSOLE) {
			long itemId = (Long) msg.obj;
			getCallback().onZEntityOpen(itemId, 0, 0, ZEntityViewFragment.EntityViewMode.Console);
			handled = false;
		} else if (msg.what == MessageConstants._MSG_DETAIL) {
			long itemId = (Long) msg.obj;
			getCallback().onZEntityOpen(itemId, 0, 0, ZEntityViewFragment.EntityViewMode.Full);
			handled = false;
		} else if (msg.what == MessageConstants._MSG_ADAPTER_ERROR) {
			resetAdapter();
			handled = false;
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	protected void onDataChanged() {
		postUIUpdate();
	}

	@Override
	protected void postUIUpdate() {
		// Skipped when detached, since getActivity returns null and the views may be gone.
		if (isAttached()) {
			getActivity().invalidateOptionsMenu();
			updateListHeader();

			super.postUIUpdate();
		}
	}

	/**
	 * Fills the header with a count or search-result line. In pick or edit mode it adds the
	 * selected count and whichever of Select All or Unselect All applies. With no adapter the
	 * header is hidden.
	 */
	private void updateListHeader() {
		Context ctx = getActivity();
		View vheader = UiUtilities.getView(getContentView(), R.id.headerContainer);
		ZEntityCursorAdapter adapter = (ZEntityCursorAdapter) getCursorAdapter();

		if (adapter == null) {
			vheader.setVisibility(View.GONE);
		} else {
			int totalCount = adapter.getRealCount();
			int actualTotal;

			// In selected-only mode the list holds only the target filter's items, so the header
			// shows the full match count from queryItemCount instead; with 40 matches of which 3
			// are picked, the results line reads 40 while the list shows 3 rows.
			if (_SelectedOnlyOption) {
				actualTotal = _ActualTotalCount;
			} else {
				actualTotal = totalCount;
			}

			boolean noSearch = StringUtil.isNull(_TextPattern);

			if (noSearch) {
				ViewHelper.setTextToView(vheader, R.id.searchResults, ctx.getResources().getQuantityString(R.plurals.vmCountFmt, actualTotal, actualTotal));
			} else {
				ViewHelper.setTextToView(vheader, R.id.searchResults, ctx.getResources().getQuantityString(R.plurals.vmSearchFmt, actualTotal, actualTotal, _TextPattern));
			}

			if (isPickMode()) {
				int vipCount = adapter.getVIPCount();
				ViewHelper.setTextToView(vheader, R.id.selectedCount, ctx.getResources().getQuantityString(R.plurals.vmSelectedFmt, vipCount, vipCount));

				// Select All is hidden once every row is marked, and Unselect All while any row is
				// not, so exactly one of the two shows.
				ViewHelper.gone(vheader, R.id.buttonSelectAll, vipCount == totalCount);
				ViewHelper.gone(vheader, R.id.buttonUnSelectAll, vipCount != totalCount);

				vheader.setVisibility(View.VISIBLE);
			} else if (isEditMode()) {
				// Same rule as pick mode, but counted from the in-memory selection set instead of
				// the VIP marks.
				int selectedCount = adapter.getSelectedSet().size();

				ViewHelper.setTextToView(vheader, R.id.selectedCount, ctx.getResources().getQuantityString(R.plurals.vmSelectedFmt, selectedCount, selectedCount));

				ViewHelper.gone(vheader, R.id.buttonSelectAll, selectedCount == totalCount);
				ViewHelper.gone(vheader, R.id.buttonUnSelectAll, selectedCount != totalCount);
				vheader.setVisibility(View.VISIBLE);
			}

			// Outside pick mode, an empty list with no search shows the add prompt with VM and HS
			// add buttons. An empty search result hides those buttons.
			if (totalCount == 0 && !isPickMode()) {
				View vcontent = UiUtilities.getView(getContentView(), R.id.emptyList);
				if (StringUtil.isNull(_TextPattern)) {
					ViewHelper.setTextToView(vcontent, R.id.emptyText, getString(isCloudSyncing() ? R.string.syncFromCloud : R.string.addVIP));
					ViewHelper.show(vcontent, R.id.addVIPContainer, true);

					ViewHelper.setOnClickListener(vcontent, R.id.buttonAddVM, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startAddVIP(MOType.VM);
						}
					});
					ViewHelper.setOnClickListener(vcontent, R.id.buttonAddHost, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startAddVIP(MOType.HS);
						}
					});
				} else {
					ViewHelper.show(vcontent, R.id.addVIPContainer, false);
				}
			}
		}
	}

	@Override
	public void onOk() {
		// Creates the list view on first use or after clearListView, before the base class binds
		// data to it.
		ViewGroup vContainer = (ViewGroup) UiUtilities.getView(getContentView(), R.id.listContainer);

		if (vContainer.findViewById(R.id.itemList) == null) {
			createListView(vContainer);
			initListView();
		}

		super.onOk();
	}

	@Override
	public void initListView() {
		super.initListView();

		// Swipe gestures are wired only for ListViews in non-checkable modes, where a tap toggles
		// nothing.
		AbsListView vlist = getListView();

		if (!isCheckable() && vlist instanceof ListView) {
			setupGestureDetector((ListView)vlist);
		}
	}

	@Override
	protected void postRefresh(Object dataSet) {
		// A null cursor means the filter is unset, missing or the target filter is gone. The list
		// is detached from any adapter and the host gets onFilterError.
		Cursor cur = (Cursor) dataSet;

		if (cur != null) {
			ZEntityCursorAdapter adapter = (ZEntityCursorAdapter) getCursorAdapter();

			// Pick mode groups by cluster name when Cluster is chosen and otherwise uses a plain
			// adapter. Other modes always group by item type, using a grid adapter, sized from the
			// content width, in grid view.
			if (needNewAdapter(adapter)) {
				if (isPickMode()) {
					if (getGroupType() == GroupType.Cluster) {
						adapter = new ZGroupEntityCursorAdapter(getThemeContext(), getItemLayoutId(), createCursorHandler(), getTargetFilterId(), "clusterName");
					} else {
						adapter = new ZEntityCursorAdapter(getThemeContext(), getItemLayoutId(), createCursorHandler(), getTargetFilterId());
					}
				} else {
					if (isGridView()) {
						adapter = new ZGroupGridEntityCursorAdapter(getThemeContext(), getItemLayoutId(), createCursorHandler(), getTargetFilterId(), "itemType", getContentView().getWidth());
					} else {
						adapter = new ZGroupEntityCursorAdapter(getThemeContext(), getItemLayoutId(), createCursorHandler(), getTargetFilterId(), "itemType");
					}
				}

				setAdapter(adapter);
			}

			// Pattern and MOType are set before changeCursor so the rows it binds see the current
			// values.
			adapter.setTextPattern(_TextPattern);
			adapter.setMOType(_MOType);
			adapter.changeCursor(cur);
			getCallback().onLoadListFinished();
		} else {
			AbsListView vlist = getListView();
			if (vlist != null) {
				vlist.setAdapter(null);
			}
			setAdapter(null);
			getCallback().onFilterError(new Exception("Invalid filter"), getFilterId());
		}

		super.postRefresh(dataSet);
	}

	@Override
	protected DBHelper.RefreshType checkRefresh() {
		return CacheManager.getInstance().needRefresh(getActivity(), getAccountId(), getFilterIdForRefresh());
	}

	@Override
	public void startRefresh(DBHelper.RefreshType type) {
		super.startRefresh(type);
	}

	@Override
	protected Object backgroundRefresh(DBHelper.RefreshType type) throws Exception {
		Cursor cur = null;

		Activity ctx = getActivity();

		if (isEditMode()) {
			loadCategoryList();
		}

		long filterId = getFilterId();

		if (filterId != -1) {
			_Filter = VIMClientContract.ZFilter.restoreZFilterWithId(ctx, filterId);

			if (_Filter != null) {
				if (type == DBHelper.RefreshType.HARD) {
					RefreshManager.getInstance(getActivity()).refreshZEntityList(-1, getFilterIdForRefresh(), false, LoadType.Full);
				}

				// A pick-mode search of three or more characters also runs a hard search in the
				// cache; a shorter pattern such as "ab" only filters the cached items through the
				// query.
				if (isPickMode() && !StringUtil.isNull(_TextPattern) && _TextPattern.length() >= 3) {
					CacheManager.getInstance().hardSearch(ctx, -1, _TextPattern);
				}

				VIMClientContract.ZFilter filter = _Filter;

				// Selected-only lists the target filter's items instead; if that filter no longer
				// exists the refresh returns null.
				if (_SelectedOnlyOption) {
					filter = VIMClientContract.ZFilter.restoreZFilterWithId(ctx, getTargetFilterId());
					if (filter == null) {
						return cur;
					}
				}

				cur = queryItems(ctx, filter);

				// Reset on every load, so a count from an earlier selected-only run never stays in
				// the header.
				_ActualTotalCount = 0;
				if (cur != null && _SelectedOnlyOption) {
					_ActualTotalCount = queryItemCount(ctx, _Filter);
				}
			}
		}
		return cur;
	}

	/**
	 * Builds the item rule from the filter, then adds mode settings: flags -1 in pick mode and 1
	 * otherwise, group extras when not in pick mode or when grouped by cluster, and a MOType
	 * restriction only in pick mode. Pick mode asks only for the ID projection; other modes pass a
	 * null projection.
	 */
	private Cursor queryItems(Context ctx, VIMClientContract.ZFilter filter) throws Exception {
		ZEntityItemRule itemRule = FilterHelper.constructItemRule(filter);

		itemRule.setFlags(isPickMode() ? -1 : 1);

		SortType sortType = getSortType();
		List<SortRule> sortRules = constructSortRules(sortType);

		itemRule.setTextPattern(_TextPattern);
		itemRule.setGroupExtras(!isPickMode() || getGroupType() == GroupType.Cluster);
		itemRule.setGroupColumn(isPickMode() ? "clusterName" : "itemType");
		itemRule.setMOType(isPickMode() ? _MOType : null);

		String[] ss = isPickMode() ? VIMClientContract.ZItem.ID_PROJECTION : null;
		return CacheManager.getInstance().queryItems(ctx, ss, itemRule, sortRules);
	}

	/**
	 * Counts with the same filter, flags, pattern and MOType as queryItems, but with no sort or
	 * grouping; the result is the total shown in the header.
	 */
	private int queryItemCount(Context ctx, VIMClientContract.ZFilter filter) throws Exception {
		ZEntityItemRule itemRule = FilterHelper.constructItemRule(filter);

		itemRule.setFlags(isPickMode() ? -1 : 1);
		itemRule.setTextPattern(_TextPattern);
		itemRule.setMOType(isPickMode() ? _MOType : null);

		return CacheManager.getInstance().queryItemCount(ctx, itemRule);
	}

	/**
	 * Needs _Filter to be set, since its row id is reused. After the reload, sort, view, group and
	 * MOType are read again.
	 */
	private void handleFilterChanged() {
		_Logger.infoCat("======Filter Changed...");
		_Filter = VIMClientContract.ZFilter.restoreZFilterWithId(getActivity(), _Filter.getRowId());

		initControlType();
	}

	/**
	 * The preference keys are class-wide and ignore the filter argument, so every filter shares
	 * the same view, group and sort choice.
	 */
	private String getPrefSortKey(VIMClientContract.ZFilter filter) {
		return getClass().getName() + "." + "sortType";
	}

	private String getPrefViewKey(VIMClientContract.ZFilter filter) {
		return getClass().getName() + "." + "viewType";
	}

	private String getPrefGroupKey(VIMClientContract.ZFilter filter) {
		return getClass().getName() + "." + "groupType";
	}

	/**
	 * Static and public so the MOType preference key can be built without an instance.
	 */
	public static String getPrefMOTypeKey() {
		return ZEntityListFragment.class.getName() + "." + "moType";
	}

	private String getPrefTimeKey(VIMClientContract.ZFilter filter) {
		return filter != null ? filter.getName() : new String() + ".time";
	}

	private List<SortRule> constructSortRules(SortType type) {
		return type.constructSortRules();
	}

	@Override
	protected int getLayoutId() {
		return isPickMode() ? R.layout.entity_list_pick_mode : (isEditMode() ? R.layout.entity_list_edit_mode : R.layout.entity_list);
	}

	/**
	 * No options menu without a filter or in edit mode; pick mode has its own menu.
	 */
	@Override
	protected int getMenuId() {
		int menuId = 0;

		if (getFilterId() != -1) {
			if (isPickMode()) {
				menuId = R.menu.entity_list_pick_menu;
			} else if (!isEditMode()) {
				menuId = R.menu.entity_list_menu;
			}
		}
		return menuId;
	}

	@Override
	protected int getContextMenuId(ContextMenu.ContextMenuInfo menuInfo) {
		// No context menu while a row is sliding or in pick mode.
		return !isFlinging() && !isPickMode() ? R.menu.entity_list_context_menu : 0;
	}

	public void setCallback(Callback callback) {
		_Callback = callback == null ? EmptyCallback.INSTANCE : callback;
	}

	public void onHidden(boolean hidden) {
		if (hidden != _DisableCab) {
			_DisableCab = hidden;
		}
	}

	/**
	 * Sets the pattern without reloading; startSearch sets it and then refreshes.
	 */
	public void setTextPattern(String keyword) {
		_TextPattern = keyword;
	}

	@Override
	public void startSearch(String textPattern) {
		_TextPattern = textPattern;
		refresh();
	}

	public boolean hasDataLoaded() {
		return true;
	}

	/**
	 * True when no filter is loaded or the filter's type is 1.
	 */
	public boolean isAllList() {
		boolean result = true;
		getListContext();

		if (hasDataLoaded()) {
		}
		return _Filter == null || _Filter.getFilterType() == 1;
	}

	public AppListContext getListContext() {
		return _ListContext;
	}

	@Override
	public void handleItemClick(final View view, int pos) {
		// Taps are ignored while a row is sliding.
		if (!isFlinging() && !isVScrollUpCalled()) {
			ZEntityCursorAdapter adapter = (ZEntityCursorAdapter) getCursorAdapter();
			long id = adapter.getId(pos);

			// In checkable modes a tap toggles the row. Pick mode stores the change at once as a
			// VIP flag, while edit mode only updates the selection, the footer and the header.
			if (isCheckable()) {
				CheckableListItemView itemView = (CheckableListItemView) view;
				boolean checked = !itemView.isChecked();

				adapter.checkItem(itemView, checked);

				if (isPickMode()) {
					startMarkVIPFlag(id, checked);
				} else {
					updateFooter();
					updateListHeader();
				}
			} else {
				// show view
				_Logger.infoCat("ZEntity clicked, id="+id);
				// In other modes the id is kept as the saved selection and the host opens the item
				// in full view.
				setSavedSelectedItemId(id);
				getCallback().onZEntityOpen(id, 0, 0, ZEntityViewFragment.EntityViewMode.Full);
			}
		}
	}

	@Override
	protected boolean handleItemLongClick(MenuItem menuItem, View view, long pos) {
		_Logger.infoCat("####longclicked, pos="+pos+", id="+(view instanceof ListItemView ? ((ListItemView)view).getItemId() : null));

		// Only ListItemView rows are handled; any other view, or an unknown menu item, returns
		// false.
		if (view instanceof ListItemView) {
			long itemId = ((ListItemView) view).getItemId();

			switch (menuItem.getItemId()) {
			case R.id.menuOpen:
				getCallback().onZEntityOpen(itemId, 0, 0, ZEntityViewFragment.EntityViewMode.Full);
				return true;
			case R.id.menuCommand:
				// Slides the row to the right, the same path a right fling takes.
				slideItemView((int) pos, (ListItemView) view, true);
				return true;
			case R.id.menuMarkVIP:
				startMarkVIPFlag(itemId, true);
				return true;
			case R.id.menuClearVIP:
				startMarkVIPFlag(itemId, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the picker to add items to this filter, using the same request code as the filter
	 * editor; a type is passed as _mo_type only when one is given.
	 */
	private void startAddVIP(MOType moType) {
		Intent intent = new Intent(getActivity(), ZEntityPickerActivity.class);
		intent.putExtra("targetFolderId_", getFilterId());

		if (moType != null) {
			intent.putExtra("_mo_type", moType);
		}
		getActivity().startActivityForResult(intent, 199);
	}

	/**
	 * Pick mode writes the VIP state for every row of the current cursor into the target filter
	 * and reloads. Edit mode changes only the in-memory selection. Any error shows a dialog.
	 */
	private void startSelectAll(boolean checked) {
		try {
			ZEntityCursorAdapter adapter = (ZEntityCursorAdapter) getCursorAdapter();

			if (isPickMode()) {
				CacheManager.getInstance().updateVMCategory(getActivity(), getTargetFilterId(), adapter.getCursor(), checked);
				refresh();
			} else {
				adapter.selectAll(checked);
				updateListHeader();
				updateFooter();
			}
		} catch (Exception ex) {
			ViewHelper.showErrorDialog(getActivity(), ex.getMessage());
			_Logger.error("Unable to set all, checked=" + checked, ex);
		}
	}

	/**
	 * Pick mode marks items into the target filter, and other modes into this fragment's own
	 * filter. Clearing also calls onRemoveVIP. On error the list reloads so the rows match the
	 * stored state.
	 */
	private void startMarkVIPFlag(long itemId, boolean vip) {
		try {
			long l = isPickMode() ? getTargetFilterId() : getFilterId();
			CacheManager.getInstance().updateVMCategory(getActivity(), l, itemId, vip);

			if (!vip) {
				getCallback().onRemoveVIP(itemId);
			}

			refreshView();
		} catch (Exception ex) {
			ViewHelper.showErrorDialog(getActivity(), ex.getMessage());
			_Logger.error("Unable to toggle vip, item=" + itemId, ex);
			refresh();
		}
	}

	@Override
	public String getTitle() {
		// Pick mode takes the title from the target filter and other modes from the loaded one.
		// Filter type 4 gets a category title; anything else, including no filter, gets the
		// generic list title.
		VIMClientContract.ZFilter filter = isPickMode() ? VIMClientContract.ZFilter.restoreZFilterWithId(getActivity(), getTargetFilterId())
					   : _Filter;
		boolean isCat = filter != null && filter.getFilterType() == 4;

		return isCat ? IconHelper.getCategoryTitle(getActivity(), filter) : getString(R.string.vmListTitle);
	}

	private boolean isAllVIP() {
		return getFilterId() == CacheManager.getInstance().getVIPFilterId();
	}

	private void initPickModeUI(View view) {
		if (isPickMode()) {
			// Select All applies at once, while Unselect All first asks for confirmation and does
			// nothing on the negative button.
			ViewHelper.setOnClickListener(view, R.id.buttonSelectAll, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startSelectAll(true);
				}
			});
			ViewHelper.setOnClickListener(view, R.id.buttonUnSelectAll, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHelper.showAlertDialog(getActivity(), getString(R.string.unselectAll), getString(R.string.unselectAllConfirm),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startSelectAll(false);
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});

				}
			});
			updatePickPeaderUI(view);
		}
    }

	/**
	 * Highlights the active counter: the results line when listing everything, the selected line
	 * when listing selected only. Tapping either one switches the option.
	 */
	private void updatePickPeaderUI(View view) {
		TextView vResults = (TextView) UiUtilities.getViewSafe(view, R.id.searchResults);
		TextView vSelected = (TextView) UiUtilities.getViewSafe(view, R.id.selectedCount);

		if (vResults != null) {
			vResults.setOnClickListener(_OnSelectedOnlyOptionClick);
			vSelected.setOnClickListener(_OnSelectedOnlyOptionClick);

			vResults.setSelected(!_SelectedOnlyOption);
			vSelected.setSelected(_SelectedOnlyOption);

			Context ctx = getActivity();
			vResults.setTextColor(ctx.getResources().getColor(!_SelectedOnlyOption ? R.color.white : R.color.page_header_text_secondary));
			vSelected.setTextColor(ctx.getResources().getColor(!_SelectedOnlyOption ? R.color.page_header_text_secondary : R.color.white));
		}
	}

	/**
	 * Accepts any of the four option types and stores each in its preference; the view type goes
	 * through SettingsHelper, matching initControlType's read. Choosing the current MOType returns
	 * early with no reload. Every other path clears the container and the adapter so onOk and
	 * postRefresh rebuild them for the new layout.
	 */
	private void onViewOptionSelected(Object data) {
		Activity ctx = getActivity();

		if (data instanceof ViewType) {
			_ViewType = (ViewType) data;
			SettingsHelper.set(ctx, getPrefViewKey(_Filter), _ViewType.name());
		} else if (data instanceof GroupType) {
			_GroupType = (GroupType) data;
			ViewHelper.updatePreference(ctx, getPrefGroupKey(_Filter), _GroupType.name());
		} else if (data instanceof SortType) {
			_SortType = (SortType) data;
			ViewHelper.updatePreference(ctx, getPrefSortKey(_Filter), _SortType.name());
		} else if (data instanceof MOType) {
			MOType newType = (MOType) data;

			if (newType == _MOType) {
				return;
			}

			_MOType = newType;
			ViewHelper.updatePreference(ctx, getPrefMOTypeKey(), _MOType.name());
		}

		clearListView();
		setAdapter(null);
		refresh();
	}

	private void setSelectedOnlyOption(View buttonChecked) {
		View view = getContentView();
		// The option is on when the tapped view is the selected-count line; tapping the line that
		// is already active does nothing.
		boolean selectedOption = buttonChecked.getId() == R.id.selectedCount;

		if (selectedOption != _SelectedOnlyOption) {
	        _SelectedOnlyOption = selectedOption;
	        updatePickPeaderUI(view);

	        refresh();
		}
	}

	private void setupGestureDetector(final ListView vlist) {
		// Only a SwipeListView reports flings, and a positive x distance means a right fling.
		if (vlist instanceof SwipeListView) {
			((SwipeListView)vlist).setFlingListener(new SwipeListView.FlingListener() {
				@Override
				public void onFling(int pos, View vitem, int xDiff) {
					handleFling(vlist, pos, (ListItemView) vitem, xDiff > 0);
				}
			});
		}
	}
	@Override
	public boolean isSwipeRefreshDisallowed() {
		// Blocks pull-to-refresh while a row is being dragged sideways.
		AbsListView vlist = getListView();

		return vlist instanceof SwipeListView && ((SwipeListView) vlist).isBeingDragged();
	}

	private void handleFling(final ListView vlist, int pos, final ListItemView vitem, boolean flingRight) {
		if (isCheckable()) {
			return;
		}

		// Init is set before the animation starts, so taps are already ignored between the fling
		// and onAnimationStart.
		setFlingState(FlingState.Init);

		slideItemView(pos, vitem, flingRight);
	}

	private void slideItemView(int pos, ListItemView vitem, boolean toRight) {
		ZEntityCursorAdapter adapter = (ZEntityCursorAdapter) getCursorAdapter();

		// The listener moves the state to Flinging when the slide starts and to Flinged when it
		// ends.
		adapter.slideItemView(pos, vitem, toRight, new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				setFlingState(FlingState.Flinging);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				setFlingState(FlingState.Flinged);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	private boolean supportPullToRefresh() {
		return false;
	}

	private void setFlingState(FlingState state) {
		_FlingState = state;
	}

	private boolean isFlinging() {
		return _FlingState == FlingState.Init || _FlingState == FlingState.Flinging;
	}

	private boolean isVScrollUpCalled() {
		return false;
	}

	///////////////////////////////////////////////////////////////////////////

	private void startCommand(final ZEntityCursorAdapter.EntityCommandWrapper cmdWrapper) {
		// WatchlistRemove clears the VIP flag and leaves the reload to redraw the row. Other
		// commands go to CacheManager, and the slid row is then slid back on a posted task. Errors
		// are only logged.
		boolean restoreView = true;

		try {
			if (cmdWrapper.getCommand() == EntityCommand.WatchlistRemove) {
				startMarkVIPFlag(cmdWrapper.getItemId(), false);
				restoreView = false;
			} else {
				sendCommand(cmdWrapper);
			}
		} catch (Exception ex) {
			_Logger.error("Unexpected error", ex);
		}

		if (restoreView) {
			postTask(new Runnable() {
				@Override
				public void run() {
					ZEntityCursorAdapter adapter = (ZEntityCursorAdapter) getCursorAdapter();
					adapter.slideItemView(-1, cmdWrapper.getItemView(), false, null);
				}
			});
		}
	}
	protected void cancelCommand() {
	}

	private void sendCommand(ZEntityCursorAdapter.EntityCommandWrapper cmdWrapper) throws Exception {
		CacheManager.getInstance().changeMO(getActivity(), -1, cmdWrapper.getItemId(), cmdWrapper.getCommand());
	}

	///////////////////////////////////////////////////////////////////////////

	// Tags related
	protected void startVMCategoryTask(boolean doRemove, long catId) {
		// Copies the selected ids into a list and replaces any running category task with a new
		// one.
		ZEntityCursorAdapter adapter = (ZEntityCursorAdapter) getCursorAdapter();
		List<Long> ids = Util.hashSetToList(adapter.getSelectedSet());

		VMCategoryCommand cmd = new VMCategoryCommand(doRemove, catId, ids);
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so only the newest task
		// resets the selection.
		cancelVMCategoryTask();

		_VMCategoryTask = new AsyncVMCategoryTask();
		_VMCategoryTask.execute(cmd);
	}

	protected void cancelVMCategoryTask() {
		if (_VMCategoryTask != null && _VMCategoryTask.getStatus() != AsyncTask.Status.FINISHED) {
			_VMCategoryTask.cancel(true);
		}
		_VMCategoryTask = null;
	}

	private void startEditCategories() {
		Intent intent = new Intent(getActivity(), CategoryEditActivity.class);
		startActivity(intent);
	}

	// Footer
	private CategoryCursorAdapter _CategorySelectorAdapter;
	/**
	 * Footer members exist only when the layout has a footer bar; the category popup members are
	 * also created only in edit mode.
	 */
	private CategoryDropdownPopup _CategoryDropdownPopup;
	private FooterController _FooterController;
	private View _SpinnerCategory;

	private AsyncVMCategoryTask _VMCategoryTask;

	/**
	 * Builds the footer controls only when the layout has a footer bar, which is why updateFooter
	 * checks _FooterController for null.
	 */
	private void setupFooter(View view) {
		View footer = view.findViewById(R.id.footerBar);

		if (footer != null) {
			int footerHeight = getResources().getDimensionPixelSize(R.dimen.footer_height);
			_FooterController = new FooterController(getActivity(), footer, footerHeight);
			setupCategoryListPopup(view);

			ViewHelper.setOnClickListener(view, R.id.buttonRemoveCat, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmRemoveCategory();
				}
			});
		}
	}

	private void confirmRemoveCategory() {
		ZEntityCursorAdapter adapter = (ZEntityCursorAdapter) getCursorAdapter();
		int count = adapter.getSelectedSet().size();

		// The message names the filter's category and the number of selected rows.
		String msg = getString(R.string.removeVMCategoryFmt, _Filter.getCategory(), count);
		QuickWindowActivity.showQuickWindow(getActivity(), this, null, msg, R.layout.category_remove_vm_dlg, false, null);
	}

	private void updateFooter() {
        ZEntityCursorAdapter adapter = (ZEntityCursorAdapter) getCursorAdapter();

        if (adapter != null && _FooterController != null) {
            // Remove is enabled only when the filter has a category; the footer bar shows while
            // any row is selected.
            ViewHelper.enable(getContentView(), R.id.buttonRemoveCat, _Filter != null && !StringUtil.isNull(_Filter.getCategory()));

            if (adapter.hasSelected()) {
            	_FooterController.show(null);
            } else {
            	_FooterController.dismiss();
            }
        }
	}

	private void setupCategoryListPopup(View parent) {
		// Edit mode only. The dropdown lists the category filters loaded in backgroundRefresh, its
		// extra action opens the category editor, and an empty list keeps it closed.
		if (isEditMode()) {
			Context ctx = getThemeContext();
			_SpinnerCategory = parent.findViewById(R.id.buttonAddCat);
			_CategorySelectorAdapter = new CategoryCursorAdapter(ctx, R.layout.category_list_dropdown_item, null, false, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_CategoryDropdownPopup.dismiss();
					startEditCategories();
				}
			});

			_CategoryDropdownPopup = new CategoryDropdownPopup(ctx);
			_CategoryDropdownPopup.setAdapter(_CategorySelectorAdapter);

			_SpinnerCategory.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_CategorySelectorAdapter.getCount() > 0) {
						_CategoryDropdownPopup.show();
					}
				}
		    });
		}
	}

	private void onCategorySpinnerItemClicked(int position) {
		if (_CategorySelectorAdapter != null) {
			// The chosen category is added to every selected row.
			long catId = _CategorySelectorAdapter.getItemId(position);
			_Logger.infoCat("----Category selected="+catId);
			startVMCategoryTask(false, catId);
		}
	}

	private void loadCategoryList() throws Exception {
		// Relies on setupCategoryListPopup having created _CategorySelectorAdapter, which only
		// happens in edit mode, the only mode that calls this.
		Cursor cur = CacheManager.getInstance().queryCategoryFilters(getActivity(), VIMClientContract.CategoryType.NotNullAll, getFilterId());
        _CategorySelectorAdapter.changeCursor(cur);
	}

	private void showTypeOptionsPopup() {
		// Lists the two MOType choices under the anchor view; the chosen item's data goes to
		// onViewOptionSelected.
		View vanchor = getContentView().findViewById(R.id.anchorTypeOptions);
		List<AnyItem> list = createTypeOptionList();

		ListPopupWindow popup = QuickListPopup.createQuickListPopup(getActivity(), vanchor, R.layout.quick_list_item, list,
			new QuickListPopup.QuickListItemClickedListener() {
			@Override
			public void onQuickListItemClicked(View view, AnyItem item) {
				Object data = ((QuickListAdapter.QuickListItem) item).getData();

				onViewOptionSelected(data);
			}
		});
		popup.show();
	}

	private List<AnyItem> createTypeOptionList() {
		List<AnyItem> list = new ArrayList<AnyItem>();
		Context ctx = getActivity();

		list.add(new QuickListAdapter.QuickListItem(0, MOType.VM.getDisplayName(ctx, true), null, R.drawable.ic_mo_vm, false, MOType.VM));
		list.add(new QuickListAdapter.QuickListItem(0, MOType.HS.getDisplayName(ctx, true), null, R.drawable.ic_mo_host, false, MOType.HS));
		return list;
	}

	///////////////////////////////////////////////////////////////////////////

	private class AsyncVMCategoryTask extends AsyncTask<VMCategoryCommand, Void, Boolean> {
		/**
		 * Set by doInBackground on failure and read in onPostExecute; the Boolean result itself is
		 * not checked.
		 */
		private Exception _LastException;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// On success every selection is cleared, since the selected rows were just tagged or
			// untagged.
			if (_LastException != null) {
				setLastErrorMessage(GlobalHelper.constructErrorMessage(getActivity(), "Unable to process tag", _LastException));
				onFailed(_LastException);
			} else {
				ZEntityCursorAdapter adapter = (ZEntityCursorAdapter) getCursorAdapter();

				adapter.selectAll(false);

				updateListHeader();
				updateFooter();
			}
		}

		public AsyncVMCategoryTask() {
		}

		@Override
		protected Boolean doInBackground(VMCategoryCommand... params) {
			try {
				Context ctx = getActivity();
				VMCategoryCommand cmd = params[0];

				if (cmd._DoRemove) {
					CacheManager.getInstance().removeVMCategory(ctx, cmd._CategoryId, cmd._EntityIds);
				} else {
					CacheManager.getInstance().addVMCategory(ctx, cmd._CategoryId, cmd._EntityIds);
				}
				return true;
			} catch (Exception ex) {
				_LastException = ex;
				return false;
			} finally {
				setWorking(false);
			}
		}
	}

	/**
	 * Holds everything the task needs, captured before it starts so the background work does not
	 * read the adapter.
	 */
	private static class VMCategoryCommand {
		private boolean _DoRemove;
		private long _CategoryId;
		private List<Long> _EntityIds;

		public VMCategoryCommand(boolean remove, long catId, List<Long> entityIds) {
			_DoRemove = remove;
			_CategoryId = catId;
			_EntityIds = entityIds;
		}
	}

	/**
	 * Hooks the host implements; the fragment calls them when an item opens, a load ends, a filter
	 * fails, a VIP mark is cleared, a command is clicked or an error occurs.
	 */
	public interface Callback {
		public boolean onDragStarted();
		public void onDragEnded();

		public void onZEntityOpen(long alertId, long alertFilterId, long showFilterId, ZEntityViewFragment.EntityViewMode mode);

		public void onLoadListFinished();
		public void onFilterSelected(int type, String cat);
		public void onFilterError(Exception ex, long filterId);

		public void onAddVIP();
		public void onRemoveVIP(long entityId);
		public void onCommandClicked(long itemId, EntityCommand command);

		public void showError(String message);
	}

	/**
	 * Stateless default, so calls through getCallback need no null checks.
	 */
	private static final class EmptyCallback implements Callback {
		public static final Callback INSTANCE = new EmptyCallback();

		@Override
		public boolean onDragStarted() {
			return false;
		}
		@Override
		public void onDragEnded() {
		}

		@Override
		public void onZEntityOpen(long alertId, long alertFilterId, long showFilterId, ZEntityViewFragment.EntityViewMode mode) {
		}
		@Override
		public void onLoadListFinished() {
		}
		@Override
		public void onFilterSelected(int type, String cat) {
		}
		@Override
		public void onFilterError(Exception ex, long filterId) {
		}
		@Override
		public void onAddVIP() {
		}
		@Override
		public void onRemoveVIP(long entityId) {
		}
		@Override
		public void onCommandClicked(long itemId, EntityCommand command) {
		}
		@Override
		public void showError(String message) {
		}
	}

	/**
	 * Modal dropdown anchored to the add-category button; it must be created after
	 * _SpinnerCategory is set.
	 */
	private class CategoryDropdownPopup extends ListPopupWindow {
		public CategoryDropdownPopup(Context context) {
			super(context);

			setAnchorView(_SpinnerCategory);
			setModal(true);
			setPromptPosition(POSITION_PROMPT_ABOVE);

			setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					onCategorySpinnerItemClicked(position);
					dismiss();
				}
			});

			Drawable bkg = context.getResources().getDrawable(R.drawable.section_header_bkg);
			setBackgroundDrawable(bkg);
		}

		@Override
		public void show() {
			// Width and input mode are set on every show. Single choice mode comes after
			// super.show, because the popup's list view exists only once it is shown.
			setWidth(getActivity().getResources().getDimensionPixelSize(R.dimen.category_list_popup_width));
			setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
			super.show();

			this.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}

	private enum FlingState {None, Init, Flinging, Flinged};

	public enum ViewType {
		List,
		Grid,
		Category,
	}
	public enum GroupType {
		None,
		Cluster,
	};
	/**
	 * Pick and edit modes both make rows checkable.
	 */
	public boolean isCheckable() {
		return isPickMode() || isEditMode();
	}
	/**
	 * Needs _ListContext, which a getter such as getFilterId loads first.
	 */
	public boolean isPickMode() {
		return _ListContext.isPickMode();
	}
	public boolean isEditMode() {
		return _ListContext.isEditMode();
	}
	public SortType getSortType() {
		return _SortType;
	}
	public void setSortType(SortType _SortType) {
		this._SortType = _SortType;
	}
	public ViewType getViewType() {
		return _ViewType;
	}
	public void setViewType(ViewType _ViewType) {
		this._ViewType = _ViewType;
	}
	public Callback getCallback() {
		return _Callback;
	}
	public String getTextPattern() {
		return _TextPattern;
	}

	public GroupType getGroupType() {
		return _GroupType;
	}

	public void setGroupType(GroupType _GroupType) {
		this._GroupType = _GroupType;
	}

	public boolean isGridView() {
		return _ViewType == ViewType.Grid;
	}
	private static class SortInfo {
		SortType _SortType;
		int _ButtonId;
		public SortInfo(SortType type, int id) {
			_SortType = type;
			_ButtonId = id;
		}
	}
	private static class ViewInfo {
		ViewType _ViewType;
		int _ButtonId;
		public ViewInfo(ViewType type, int id) {
			_ViewType = type;
			_ButtonId = id;
		}
	}

	private SortInfo[] _SortInfos = new SortInfo[]
	{
	};
	private ViewInfo[] _ViewInfos = new ViewInfo[]
	{
	};

	/**
	 * Shared by both header counters; the tapped view decides which option is set.
	 */
	private View.OnClickListener _OnSelectedOnlyOptionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setSelectedOnlyOption(v);
		}
	};
}
