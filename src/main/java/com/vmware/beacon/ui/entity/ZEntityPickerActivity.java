/*
 * Hosts the same list, view and edit fragment flow as the list-edit screen, but builds its first
 * list context from cache defaults and intent extras rather than from the intent alone.
 * onInstallFragment and onUninstallFragment keep one field per fragment kind, and those fields
 * drive refresh, menus and the header title. A MOType passed in the intent is written to a
 * preference before the list fragment is created. The context is saved with the instance state and
 * reused whenever showDefaultFragment rebuilds the list.
 */
package com.vmware.beacon.ui.entity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.model.EntityCommand;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.beacon.ui.control.AppListContext;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.EditFragment;

public class ZEntityPickerActivity
	extends OnePaneActivity
	implements ZEntityListFragment.Callback, EditFragment.Callback,
		ZEntityViewFragment.Callback {

	private static final String _KEY_LIST_CONTEXT = "listContext";

	/**
	 * Intent extra key holding a serializable MOType; when present it is stored as a preference
	 * before the list is created.
	 */
	public static final String ARG_MO_TYPE = "_mo_type";

	private static Logger _Logger = Logger.getLogger(ZEntityPickerActivity.class);

	/**
	 * Shared context for every list fragment created here; restored from the bundle or built once
	 * in initFragment.
	 */
	private AppListContext _ListContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-runs onPrepareOptionsMenu so the menu reflects the current fragment and refresh
		// state.
		invalidateOptionsMenu();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(_KEY_LIST_CONTEXT, _ListContext);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// True while search mode is active, so all hiding rules below apply only during search.
		boolean noSearch = isInSearchMode();

		// Refresh items stay visible during search only while a refresh is running.
		if (noSearch && !isRefreshInProgress()) {

			ViewHelper.hide(menu, R.id.menuRefreshItem);
			ViewHelper.hide(menu, R.id.menuRefreshItemList);
		}

		if (noSearch) {

			ViewHelper.hide(menu, R.id.menuSearchItemList);
			// Besides the search item, the type options item is also hidden while searching.
			ViewHelper.hide(menu, R.id.menuTypeOptions);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isShowHomeUp() {
		return true;
	}

	@Override
	public void hardRefresh() {
		// Refresh failures are logged at info level and not rethrown.
		try {
			//send refresh request
			Fragment frag = getInstalledFragment();
			// The list wins when several fragments are recorded; an edit fragment alone triggers
			// no refresh.
			if(frag instanceof ZEntityListFragment){
				long accountId = ((ZEntityListFragment)frag).getAccountId();
				long filterId = ((ZEntityListFragment)frag).getFilterId();
				getRefreshManager().refreshZEntityList(accountId,filterId,true,LoadType.VM);
			}else if(frag instanceof ZEntityViewFragment){
				// Refreshes the shown item by id, with -1 as the first argument.
				getRefreshManager().refreshZEntity(-1L,getZEntityViewFragment().getItemId());
			}
		} catch (Exception ex) {
			_Logger.infoCat("Uanble to refresh", ex);
		}
	}

	@Override
	public boolean isRefreshInProgress() {
		boolean refreshing = false;

		if (isRefreshEnabled()) {

			// Checked edit first, then view, then list, so an open item takes precedence over the
			// list.
			if (isZEntityEditInstalled()) {

				refreshing = getRefreshManager().isItemRefreshing(getZEntityEditFragment().getItemId());

			} else if (isZEntityViewInstalled()) {

				refreshing = getRefreshManager().isItemRefreshing(getZEntityViewFragment().getItemId());

			} else if (isZEntityListInstalled()) {

				refreshing = getRefreshManager().isZEntityListRefreshing(getZEntityListFragment().getFilterId());

			}

		}

		return refreshing;
	}

	@Override
	public boolean isRefreshEnabled() {

		return true;
	}

	protected void onSearchSubmit(String queryTerm) {

		if (isZEntityListInstalled()) {

			_EntityListFragment.setTextPattern(queryTerm);

			_EntityListFragment.refresh();
		}
	}

	@Override
	protected boolean shouldRemoveInstalled(Fragment installed) {

		// Returns true for edit and view fragments and false for the list fragment.
		return installed instanceof ZEntityEditFragment || installed instanceof ZEntityViewFragment;
	}

	@Override
	protected boolean shouldPopFromBackStack(boolean isSystemBackKey) {
		boolean shouldPop = false;

		if (_PreviousFragment != null) {

			if (_PreviousFragment instanceof ZEntityEditFragment
				|| _PreviousFragment instanceof ZEntityViewFragment) {

				// Reaching an edit or view fragment as the previous fragment is treated as a
				// programming error.
				throw new IllegalStateException("view should never be in backstack");

			}

			Fragment installed = getInstalledFragment();

			if (installed != null) {

				if (_PreviousFragment instanceof ZEntityListFragment) {

				}

				// Pop is requested whenever something is installed and the previous fragment is a
				// list or another kind.
				shouldPop = true;
			}

		}

		return shouldPop;
	}

	// override this method if you want to customize the installed fragment.
	protected Fragment getInstalledFragment() {

		// Returns the list first, then edit, then view, or null if none is recorded.
		return isZEntityListInstalled() ? getZEntityListFragment()
			: (isZEntityEditInstalled() ? getZEntityEditFragment() : (isZEntityViewInstalled() ? getZEntityViewFragment() : null));
	}

	public void onInstallFragment(Fragment fragment) {

		if (fragment instanceof ZEntityListFragment) {

			// This field is what isZEntityListInstalled tests, so it is set before the base class
			// is notified.
			_EntityListFragment = (ZEntityListFragment) fragment;

			_EntityListFragment.setCallback(this);

			String textPattern = _EntityListFragment.getTextPattern();
			// A list that already carries a text pattern puts the action bar back into search mode
			// with that text.
			if (!StringUtil.isNull(textPattern)) {
				getActionBarController().enterSearchMode(textPattern);
			}

		} else if (fragment instanceof ZEntityEditFragment) {
			_EntityEditFragment = (ZEntityEditFragment) fragment;

			_EntityEditFragment.setCallback(this);

		} else if (fragment instanceof ZEntityViewFragment) {

			_EntityViewFragment = (ZEntityViewFragment) fragment;

			_EntityViewFragment.setCallback(this);

			// Opening an entity view always leaves search mode.
			getActionBarController().exitSearchMode();

		}

		super.onInstallFragment(fragment);
	}

	public void onUninstallFragment(Fragment fragment) {

		// Compared by reference; the matching field is cleared and its callback detached so later
		// checks see it as gone.
		if (fragment == _EntityListFragment) {

			_EntityListFragment.setCallback(null);

			_EntityListFragment = null;

		} else if (fragment == _EntityEditFragment) {

			_EntityEditFragment.setCallback(null);

			_EntityEditFragment = null;

		} else if (fragment == _EntityViewFragment) {

			_EntityViewFragment.setCallback(null);

			_EntityViewFragment = null;

		}

		super.onUninstallFragment(fragment);
	}

	@Override
	protected void initData() {

	}

	@Override
	public boolean showDefaultFragment(Fragment current, boolean isSystemBackKey) {
		boolean shown = true;

		// No work when a list is already current; otherwise a new list is made from _ListContext
		// and shown.
		if (current instanceof ZEntityListFragment) {

			shown = false;

		} else {

			ZEntityListFragment frag = ZEntityListFragment.newInstance(_ListContext);

			showFragment(frag);

			shown = true;
		}

		return shown;
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		super.initFragment(savedInstanceState);

		if (savedInstanceState != null) {

			// A saved context skips the defaults below, and no new list fragment is created here.
			_ListContext = savedInstanceState.getParcelable(_KEY_LIST_CONTEXT);
		}

		if (_ListContext == null) {

			Intent intent = getIntent();
			// Preferred target filter comes from the intent, falling back to the cache's default
			// category when the extra is absent.
			long preferTargetFilterId =
				intent.getLongExtra("targetFolderId_",
					CacheManager.getInstance().getDefaultCategoryId());
			long accountId = CacheManager.getInstance().getDefaultAccountId(this);
			long filterId = CacheManager.getInstance().getAllFilterId();
			MOType moType = (MOType) intent.getSerializableExtra(ARG_MO_TYPE);
			if (moType != null) {
				// The type is stored under the list fragment's preference key before that fragment
				// is created.
				ViewHelper.updatePreference(this, ZEntityListFragment.getPrefMOTypeKey(), moType.name());
			}

			// Account and filter always come from the cache defaults; only the preferred target
			// filter is taken from the intent.
			_ListContext = AppListContext.forList(accountId, filterId, true, false, preferTargetFilterId);

			ZEntityListFragment frag = ZEntityListFragment.newInstance(_ListContext);

			showFragment(frag);

		}

	}

	protected final boolean isZEntityListInstalled() {
		return _EntityListFragment != null;
	}

	protected final boolean isZEntityEditInstalled() {
		return _EntityEditFragment != null;
	}

	protected final boolean isZEntityViewInstalled() {
		return _EntityViewFragment != null;
	}

	private ZEntityListFragment getZEntityListFragment() {
		return _EntityListFragment;
	}

	private ZEntityListFragment _EntityListFragment;

	private ZEntityEditFragment getZEntityEditFragment() {
		return _EntityEditFragment;
	}

	private ZEntityEditFragment _EntityEditFragment;

	private ZEntityViewFragment getZEntityViewFragment() {
		return _EntityViewFragment;
	}

	private ZEntityViewFragment _EntityViewFragment;

	public boolean onDragStarted() {

		return false;
	}

	public void onDragEnded() {

	}

	/**
	 * Only the item id and mode are passed on; the filter ids are unused.
	 */
	public void onZEntityOpen(long itemId, long filterId, long showFilterId, ZEntityViewFragment.EntityViewMode mode) {

		ZEntityViewFragment frag = ZEntityViewFragment.newInstance(itemId, mode);

		showFragment(frag);
	}

	/**
	 * Unlike the list-edit screen, a finished list load does not refresh the action bar here.
	 */
	public void onLoadListFinished() {

	}

	public void onFilterSelected(int requestCode, String filterId) {

	}

	public void onFilterError(Exception ex, long filterId) {

	}

	public void onAddVIP() {

	}

	public void onRemoveVIP(long filterId) {

	}

	public void onCommandClicked(long targetItemId, EntityCommand command) {

	}

	public void showError(String error) {

		showErrorBanner(error);
	}


	public String getHeaderTitle() {

		// Uses the editVM string when neither list nor view is installed.
		return isZEntityListInstalled() ? getZEntityListFragment().getTitle()
			: (isZEntityViewInstalled() ? getZEntityViewFragment().getTitle() : getString(R.string.editVM));
	}

	public void onSaveStart() {

	}

	public void onSaveDone() {

		// Completing a save leaves the edit screen as a non-system back press would.
		onBackKey(false);
	}

	public void onItemClicked(long itemId) {

	}

	public void onItemNotExists() {

	}

	public void onLoadItemStarted() {

	}

	public void onLoadItemFinished() {

	}

	public void onLoadItemError(String errorMessage) {

	}

	public void onSetCurrentItem(Item arg) {

	}

	public void onEditItem(long targetItemId, Class editorType) {

	}

	public void onZAlertOpen(long targetItemId, long category) {

	}

	public void onRelatedOpen(long targetItemId, MOType targetItemType, long categorId) {

	}
}
