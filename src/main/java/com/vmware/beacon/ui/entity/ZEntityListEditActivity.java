/*
 * Hosts an entity list, an entity view and an entity edit fragment in one pane, swapping them with
 * showFragment. onInstallFragment records each fragment in its own field and wires its callback,
 * and onUninstallFragment clears that field again; those fields then decide refresh, menu and
 * title behaviour. The list context is built from the launching intent on first start, saved with
 * the instance state, and reused whenever showDefaultFragment has to rebuild the list. Opening an
 * entity from the list shows a view fragment in its place.
 */
package com.vmware.beacon.ui.entity;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;

import com.vmware.beacon.R;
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

public class ZEntityListEditActivity
	extends OnePaneActivity
	implements ZEntityListFragment.Callback, EditFragment.Callback,
		ZEntityViewFragment.Callback {

	/**
	 * Bundle key under which _ListContext survives recreation, read back in initFragment.
	 */
	private static final String _KEY_LIST_CONTEXT = "listContext";

	private static Logger _Logger = Logger.getLogger(ZEntityListEditActivity.class);

	/**
	 * Context handed to every list fragment this activity creates; null until initFragment
	 * restores or builds it.
	 */
	private AppListContext _ListContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Forces onPrepareOptionsMenu to run again so the refresh and search items match the
		// fragment and refresh state after returning.
		invalidateOptionsMenu();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(_KEY_LIST_CONTEXT, _ListContext);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Despite its name, this holds true while search mode is active; both hiding rules below
		// key off that value.
		boolean noSearch = isInSearchMode();

		// Refresh items are hidden only when searching and no refresh is running, so an active
		// refresh stays visible even during search.
		if (isInSearchMode() && !isRefreshInProgress()) {

			ViewHelper.hide(menu, R.id.menuRefreshItem);
			ViewHelper.hide(menu, R.id.menuRefreshItemList);
		}

		if (noSearch) {

			ViewHelper.hide(menu, R.id.menuSearchItemList);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean isShowHomeUp() {
		return true;
	}

	@Override
	public void hardRefresh() {
		// Any failure while asking for a refresh is logged at info level and swallowed, so the
		// user action never crashes the activity.
		try {
			// send refresh request
			Fragment frag = getInstalledFragment();
			// getInstalledFragment prefers the list, so with a list installed the list is
			// refreshed even if a view also exists; an installed edit fragment alone matches
			// neither branch and nothing is sent.
			if (frag instanceof ZEntityListFragment) {
				long accountId = ((ZEntityListFragment) frag).getAccountId();
				long filterId = ((ZEntityListFragment) frag).getFilterId();
				getRefreshManager().refreshZEntityList(accountId, filterId, true, LoadType.VM);
			} else if (frag instanceof ZEntityViewFragment) {
				// Only the item id is taken from the view; the first argument is passed as -1.
				getRefreshManager().refreshZEntity(-1L, getZEntityViewFragment().getItemId());
			}
		} catch (Exception ex) {
			_Logger.infoCat("Uanble to refresh", ex);
		}
	}

	@Override
	public boolean isRefreshInProgress() {
		boolean refreshing = false;

		if (isRefreshEnabled()) {

			// Checks run in the order edit, view, list, the reverse of getInstalledFragment, so
			// the item being shown or edited wins over the list here.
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

		// True only for edit and view fragments; the list fragment gets false.
		return installed instanceof ZEntityEditFragment || installed instanceof ZEntityViewFragment;
	}

	@Override
	protected boolean shouldPopFromBackStack(boolean isSystemBackKey) {
		boolean shouldPop = false;

		// _PreviousFragment comes from the base class; with none recorded, back is not handled by
		// popping.
		if (_PreviousFragment != null) {

			if (_PreviousFragment instanceof ZEntityEditFragment
				|| _PreviousFragment instanceof ZEntityViewFragment) {

				// Edit and view fragments are never expected as the previous fragment, and hitting
				// one is treated as a programming error.
				throw new IllegalStateException("view should never be in backstack");

			}

			Fragment installed = getInstalledFragment();

			if (installed != null) {

				if (_PreviousFragment instanceof ZEntityListFragment) {


				}

				// Pops whenever some fragment is installed and the previous one is not an edit or
				// view fragment.
				shouldPop = true;
			}

		}

		return shouldPop;
	}

	// override this method if you want to customize the installed fragment.
	protected Fragment getInstalledFragment() {

		// Priority is list, then edit, then view; null when none of the three fields is set.
		return isZEntityListInstalled() ? getZEntityListFragment()
			: (isZEntityEditInstalled() ? getZEntityEditFragment() : (isZEntityViewInstalled() ? getZEntityViewFragment() : null));
	}

	public void onInstallFragment(Fragment fragment) {

		if (fragment instanceof ZEntityListFragment) {

			// The stored reference is what isZEntityListInstalled and the other checks test, so it
			// must be set before the base class is told.
			_EntityListFragment = (ZEntityListFragment) fragment;

			_EntityListFragment.setCallback(this);

			String textPattern = _EntityListFragment.getTextPattern();
			// A list restored with a text pattern brings the action bar back into search mode with
			// that text.
			if (!StringUtil.isNull(textPattern)) {
				getActionBarController().enterSearchMode(textPattern);
			}

		} else if (fragment instanceof ZEntityEditFragment) {
			_EntityEditFragment = (ZEntityEditFragment) fragment;

			_EntityEditFragment.setCallback(this);

		} else if (fragment instanceof ZEntityViewFragment) {

			_EntityViewFragment = (ZEntityViewFragment) fragment;

			_EntityViewFragment.setCallback(this);

			// Showing a single entity leaves search mode so the search bar does not sit over the
			// entity view.
			getActionBarController().exitSearchMode();

		}

		super.onInstallFragment(fragment);
	}

	public void onUninstallFragment(Fragment fragment) {

		// Matched by identity, so only the field holding this exact fragment is cleared and its
		// callback detached before the base class runs.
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

		// Already on a list: false reports nothing was done; otherwise a fresh list is built from
		// the saved context.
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

		// After recreation the context comes from the saved state, and when one is found no new
		// list fragment is created here.
		if (savedInstanceState != null) {

			_ListContext = savedInstanceState.getParcelable(_KEY_LIST_CONTEXT);
		}

		if (_ListContext == null) {

			// First start: context is derived from the launching intent and the list is shown.
			_ListContext = AppListContext.forIntent(this, getIntent());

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
	 * Only itemId and mode reach the new view fragment; both filter arguments are ignored.
	 */
	public void onZEntityOpen(long itemId, long filterId, long showFilterId, ZEntityViewFragment.EntityViewMode mode) {

		ZEntityViewFragment frag = ZEntityViewFragment.newInstance(itemId, mode);

		showFragment(frag);
	}

	public void onLoadListFinished() {

		refreshActionBar();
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

		// Falls back to the editVM string when neither a list nor a view is installed.
		return isZEntityListInstalled() ? getZEntityListFragment().getTitle()
			: (isZEntityViewInstalled() ? getZEntityViewFragment().getTitle() : getString(R.string.editVM));
	}

	public void onSaveStart() {

	}

	public void onSaveDone() {

		// A finished save behaves like a non-system back press.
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
