/*
 * Coordinates the entity list, view and edit fragments inside one OnePaneActivity. It records
 * whichever fragment is installed, registers itself as that fragment's callback, and answers the
 * activity's questions about title, back stack, search, refresh and errors by asking the installed
 * fragment. List navigation goes through an AppListContext that is kept across instance-state
 * saves and rebuilt from the intent or pick-mode defaults when absent. Opening or editing an item
 * starts a separate activity with the item id under "_id". Pick mode changes which main menus
 * apply, the title mode, whether the filter id is remembered in settings, and whether tasks are
 * refreshed.
 */
package com.vmware.beacon.ui.entity;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.control.CommandController;
import com.vmware.beacon.model.EntityCommand;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.ui.MainMenu;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.beacon.ui.VIMClientDrawerActivity;
import com.vmware.beacon.ui.control.AppListContext;
import com.vmware.beacon.ui.menu.FragmentController;
import com.vmware.beacon.vim.exception.Soap404Exception;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.EditFragment;

public class ZEntityFragmentController extends FragmentController
implements ZEntityListFragment.Callback, 
ZEntityViewFragment.Callback,
EditFragment.Callback  {
	/**
	 * Bundle key under which _ListContext is saved in onSaveInstanceState and read back in
	 * initFragment.
	 */
	private static final String _KEY_LIST_CONTEXT = "listContext";
	private static Logger _Logger = Logger.getLogger(ZEntityFragmentController.class);
	/**
	 * Set once in the constructor and never changed afterwards.
	 */
	private boolean _PickMode;
	/**
	 * Context of the list last shown; it is replaced each time a new filter list is shown.
	 */
	private AppListContext _ListContext;
	private ZEntityListFragment _ZEntityListFragment;
	private ZEntityViewFragment _ZEntityViewFragment;
	private ZEntityEditFragment _ZEntityEditFragment;

	public ZEntityFragmentController(OnePaneActivity act, boolean pickMode) {
		super(act);
		_PickMode=pickMode;
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putParcelable(_KEY_LIST_CONTEXT, _ListContext);
	}
	
	protected final boolean isZEntityListInstalled() {
		return _ZEntityListFragment != null;
	}

	protected final boolean isZEntityViewInstalled() {
		return _ZEntityViewFragment != null;
	}
	protected final boolean isZEntityEditInstalled() {
		return _ZEntityEditFragment != null;
	}

	protected final ZEntityListFragment getZEntityListFragment() {
		return _ZEntityListFragment;
	}

	protected final ZEntityViewFragment getZEntityViewFragment() {
		return _ZEntityViewFragment;
	}
	protected final ZEntityEditFragment getZEntityEditFragment() {
		return _ZEntityEditFragment;
	}

	public boolean shouldRemoveInstalled(Fragment fragment) {
		return true;
	}

	public boolean shouldPopFromBackStack(boolean isSystemBackKey) {
		boolean result=false;
		// The result stays false unless there is both a previous fragment and an installed one.
		if (_PreviousFragment!=null){
			if (_PreviousFragment instanceof ZEntityViewFragment){//prev is view, then installed is edit
				// A view fragment as the previous one would mean an edit fragment sits above it,
				// which this controller rejects.
				throw new IllegalStateException("EntityEdit should never be in backstack");
			}
			Fragment installed=getInstalledFragment();
			if (installed!=null){//there is installed fragment to keep previous fragment on backstack
				if (installed instanceof ZEntityListFragment){
					long allVIPFilterId=CacheManager.getInstance().getVIPFilterId();
					long folderId = ((ZEntityListFragment)installed).getFilterId();
					// For example, if the installed list shows the VIP filter id, the result is
					// false even with a previous fragment, so no back stack entry is kept.
					if (folderId==allVIPFilterId){
						return result;//default list has no back stack
					}
				}
				result=true;
			}
		}
		return result;
	}
	public Fragment getInstalledFragment() {
		// When more than one is set, the list wins, then the view, then the edit fragment.
		return _ZEntityListFragment != null ?
				_ZEntityListFragment
				: _ZEntityViewFragment != null ?
						_ZEntityViewFragment
						: _ZEntityEditFragment != null? _ZEntityEditFragment:null;
	}
	public boolean showDefaultFragment(Fragment currentFragment, boolean isSystemBackKey) {
		boolean handled;
		if (currentFragment instanceof ZEntityListFragment) {
			// In pick mode, back from the list asks the drawer activity to show filter -1 and
			// counts as handled; otherwise it is left unhandled.
			if (_PickMode){
				((VIMClientDrawerActivity)getActivity()).showFilter(-1);
				handled=true;
			}else{
				handled=false;
			}
		} else {
			// back to default category list
			long allVIPFilterId=CacheManager.getInstance().getDefaultCategoryId();
			// From any fragment other than the list, back reopens the list for the default
			// category with account -1.
			_ListContext = AppListContext.forList(-1, allVIPFilterId);
			showFilterFragment(_ListContext);
			handled=true;
		}
		return handled;
	}
	@Override
	public void initFragment(Bundle savedInstanceState) {
		super.initFragment(savedInstanceState);
		if (savedInstanceState != null) {
			// The key may be missing from the saved state, leaving _ListContext null, so the block
			// below also runs in that case.
			_ListContext = savedInstanceState.getParcelable(_KEY_LIST_CONTEXT);
		}
		//handling case: savedInstanceState==null || (savedInstanceState!=null && _ListContext==null) 
		if (_ListContext==null) {
			
			Intent intent = getActivity().getIntent();
			if (_PickMode){
				Context ctx= getActivity();
				long accountId=CacheManager.getInstance().getDefaultAccountId(ctx);
				long filterId=CacheManager.getInstance().getAllFilterId();
				// Pick mode ignores the intent and opens the "all" filter for the default account.
				_ListContext=AppListContext.forList(accountId, filterId, true, false);
			}else{
				_ListContext = AppListContext.forIntent(getActivity(), intent);
			}
			showFilterFragment(_ListContext);
		}
	}
	public void showFilter(long filterId, boolean pickMode) {
		_ListContext = AppListContext.forList(-1, filterId, pickMode, false);
		showFilterFragment(_ListContext);
	}
	private void showFilterFragment(AppListContext listContext) {
		if (!_PickMode){
			// In pick mode the shown filter is not written to the "folderId_" setting, so picking
			// leaves the remembered folder unchanged.
			SettingsHelper.set(getActivity(), "folderId_", listContext.getFilterId());
		}
		showFragment(ZEntityListFragment.newInstance(listContext));
	}
	
	public void onInstallFragment(Fragment fragment) {
		if (fragment instanceof ZEntityListFragment) {
			_ZEntityListFragment = (ZEntityListFragment) fragment;
			_ZEntityListFragment.setCallback(this);
			String textPattern = _ZEntityListFragment.getTextPattern();
			// A list created with a text pattern puts the action bar back into search mode showing
			// that text.
			if (!StringUtil.isNull(textPattern)) {
				((OnePaneActivity)getActivity()).getActionBarController().enterSearchMode(textPattern);
			}
		} else if (fragment instanceof ZEntityViewFragment) {
			_ZEntityViewFragment = (ZEntityViewFragment) fragment;
			_ZEntityViewFragment.setCallback(this);
			((OnePaneActivity)getActivity()).getActionBarController().exitSearchMode();
		}else if (fragment instanceof ZEntityEditFragment){
			_ZEntityEditFragment=(ZEntityEditFragment)fragment;
			_ZEntityEditFragment.setCallback(this);
		}else {
			throw new IllegalArgumentException("Tried to install unknown fragment");
		}
	}
	public void onUninstallFragment(Fragment fragment) {
		_RemovedFragments.remove(fragment);
		// Fragments are matched by identity, so only the currently stored instance clears its slot
		// and callback.
		if (fragment == _ZEntityListFragment) {
			_ZEntityListFragment.setCallback(null);
			_ZEntityListFragment = null;
		} else if (fragment == _ZEntityViewFragment) {
			_ZEntityViewFragment.setCallback(null);
			_ZEntityViewFragment = null;
		} else if (fragment == _ZEntityEditFragment) {
			_ZEntityEditFragment.setCallback(null);
			_ZEntityEditFragment = null;
		} else if (!(fragment instanceof ZEntityListFragment || fragment instanceof ZEntityViewFragment || fragment instanceof ZEntityEditFragment)) {
			// a replaced fragment of a known type goes after its successor was installed
			throw new IllegalArgumentException("Tried to uninstall unknown fragment="+fragment);
		}
	}
	public String getHeaderTitle() {
		// The view fragment is checked before the list here, unlike getInstalledFragment.
		return (isZEntityViewInstalled() ? getZEntityViewFragment().getTitle() :
				isZEntityListInstalled() ? getZEntityListFragment().getTitle() :
				isZEntityEditInstalled()?getZEntityEditFragment().getTitle():null);
	}
	public boolean canShowHomeMenu() {
		return (_ZEntityListFragment != null);
	}
	public boolean onMainMenu(MainMenu menu) {
		return (menu==MainMenu.VM && !_PickMode) || (menu==MainMenu.AddVIP && _PickMode);
	}
	public void onSearchSubmit(String queryText) {
		
		// A list whose filter id is -1 does not take the search; the view fragment takes it if
		// installed, and otherwise the query is ignored.
		if (isZEntityListInstalled() && _ZEntityListFragment.getFilterId()!=-1){
			_ZEntityListFragment.startSearch(queryText);
		}else if (isZEntityViewInstalled()) {
			_ZEntityViewFragment.startSearch(queryText);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu, boolean isDrawerOpen) {
        // Item menus are hidden while the drawer is open or search mode is active.
        boolean showMenus = !isDrawerOpen && !getActivity().isInSearchMode();
        ViewHelper.show(menu, R.id.menuAddItem, showMenus);
        ViewHelper.show(menu, R.id.menuViewOptions, showMenus);
        ViewHelper.show(menu, R.id.menuEditFilter, showMenus);
        ViewHelper.show(menu, R.id.menuGroupOptions, showMenus);
		super.onPrepareOptionsMenu(menu, isDrawerOpen);
	}
	@Override
	public void hardRefresh() {
		try {
			if (isZEntityViewInstalled()) {
				getZEntityViewFragment().hardRefresh();
			} else if (isZEntityListInstalled()) {
				// A list refresh uses account -1, the list's refresh filter id, forced, with a
				// full load.
				getActivity().getRefreshManager().refreshZEntityList(-1,
						getZEntityListFragment()
						.getFilterIdForRefresh(),
						true, LoadType.Full);
				if (!_PickMode){
					CommandController.getInstance().refreshTasks(getActivity());
				}
			}
			getActivity().invalidateOptionsMenu();
		} catch (Exception ex) {
			// Refresh failures are logged and not passed on, so the options menu is not
			// invalidated in that case.
			_Logger.error("Unexpected error", ex);
		}
	}
	@Override
	public boolean isRefreshInProgress() {
		// Follows the same view-then-list order as hardRefresh, and is false when neither is
		// installed.
		return (isZEntityViewInstalled())
				? getActivity().getRefreshManager().isItemRefreshing(getZEntityViewFragment().getItemId())
						: (isZEntityListInstalled()) ? getActivity().getRefreshManager()
								.isZEntityListRefreshing(getZEntityListFragment().getFilterIdForRefresh()) : false;

	}
	@Override
	public boolean handleError(Exception ex) {
		Context ctx = getActivity();
		ContentResolver cr = ctx.getContentResolver();
		String[] errorVMs = null;
		// Only a Soap404Exception yields server ids of missing items; for every other error,
		// errorVMs stays null.
		if (ex instanceof Soap404Exception){
			errorVMs=CacheManager.getInstance().getSoapErrorVM(ctx, (Soap404Exception)ex);
		}
		
		if (isZEntityViewInstalled()){
			if (errorVMs!=null){
				String thisServerId=null;
				// Each server id is mapped to a local item id; if one matches the viewed item, the
				// screen backs out and shows a not-found banner with its title.
				for (String vmId:errorVMs){
					long itemId = VIMClientContract.ZItem.getItemId(cr, vmId);
					if (itemId==getZEntityViewFragment().getItemId()){
						thisServerId=vmId;
						break;
					}
				}
				if (thisServerId!=null){
					getActivity().onBackKey(false);
					((OnePaneActivity)getActivity()).showErrorBanner(ctx.getString(R.string.item404Fmt, getZEntityViewFragment().getTitle()));
				}
			}else if (getZEntityViewFragment().handleError(ex)){
				return true;
			}
		}else if (isZEntityListInstalled()){
			if (errorVMs!=null){
				ZEntityListFragment frag = getZEntityListFragment();
				for (String vmId:errorVMs){
					long itemId = VIMClientContract.ZItem.getItemId(cr, vmId);
					if (VIMClientContract.ZCategoryItem.has(ctx, frag.getFilterId(), itemId)){
						// The first reported item in the current filter triggers one banner: the
						// count when several ids were reported (3 ids gives items404Fmt with 3),
						// otherwise that item's display name. The list is then refreshed.
						if (errorVMs.length>1){
							((OnePaneActivity)getActivity()).showErrorBanner(ctx.getString(R.string.items404Fmt, errorVMs.length));
						}else{
							VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithId(ctx, itemId);
							((OnePaneActivity)getActivity()).showErrorBanner(ctx.getString(R.string.item404Fmt, item.getDisplayName()));
						}
						frag.refreshView();
						break;
					}
				}
			}
		}
		boolean handled;
		// Whenever 404 ids were found, the stale items are removed from the cache, whichever
		// fragment is shown, and the error counts as handled.
		if (errorVMs!=null){
			CacheManager.getInstance().cleanupStaleItems(ctx, errorVMs);
			handled = true;
		}else{
			handled = false;
		}
		return handled;
	}
	public void reportCloudSync(long cloudFilterId, int percent) {
		if (isZEntityListInstalled()) {
			if (percent == 100) {
				// At 100 percent, a refresh check runs for the list's refresh filter before the
				// progress is forwarded.
				CacheManager.getInstance().checkRefrsh(getActivity(), getZEntityListFragment().getFilterIdForRefresh());
			}
			getZEntityListFragment().reportCloudSync(cloudFilterId, percent);
		}
	}
	public void onFilterSelected(long accountId, long filterId) {
		ZEntityListFragment frag = getZEntityListFragment();
		// Only switches when a list is installed and the new filter differs, clearing pending
		// screenshot requests first.
		if (frag!=null && filterId != frag.getFilterId()){
			CacheManager.getInstance().clearScreenshotRequests(getActivity());
			showFilter(filterId, false);
		}
	}
	@Override
	public int getTitleMode() {
		// Pick mode selects a different title mode value.
		return _PickMode?3: 18;
	}
	@Override
	public long getFilterId() {
		return isZEntityListInstalled() ? _ZEntityListFragment.getFilterId() : -1;
	}
	@Override
	public boolean onDragStarted() {
		return false;
	}
	@Override
	public void onDragEnded() {
	}
	@Override
	public void onZEntityOpen(long itemId, long alertFilterId, long showFilterId,ZEntityViewFragment.EntityViewMode viewMode) {
		// Pending screenshot requests are cleared before the item opens in its own activity.
		CacheManager.getInstance().clearScreenshotRequests(getActivity());
		Intent intent = new Intent(getActivity(), ZEntityViewActivity.class);
		intent.putExtra("_id", itemId);
		intent.putExtra("_view_mode", viewMode);
		getActivity().startActivityForResult(intent, 199);
	}
	
	@Override
	public void onRelatedOpen(long freshItemId, MOType toType, long relatedTypeId) {
	}
	@Override
	public void onSaveStart() {
	}

	@Override
	public void onSaveDone() {
		_Logger.warn("Wrong calls");
		getActivity().onBackKey(false);
	}
	@Override
	public void onLoadListFinished() {
		getActivity().refreshActionBar();
	}
	@Override
	public void onFilterSelected(int titleMode, String categoryName) {
		Context ctx=getActivity();
		ZEntityListFragment frag = getZEntityListFragment();
		VIMClientContract.ZFilter fldFilter = CacheManager.getInstance().findCategoryFilter(ctx, categoryName);
		// Only acts when the category name resolves to a filter, a list is installed, and that
		// filter is not already shown; the list's account id is kept.
		if (fldFilter!=null && frag!=null && fldFilter.getRowId()!=frag.getFilterId()){
			CacheManager.getInstance().clearScreenshotRequests(getActivity());
			_ListContext = new AppListContext(frag.getAccountId(), fldFilter.getRowId(), false, false);
			showFilterFragment(_ListContext);
		}
	}

	@Override
	public void onFilterError(Exception ex, long filterId) {
		long allCatId=CacheManager.getInstance().getDefaultCategoryId();
		// Falls back to the default category list unless its id is -1, in which case nothing
		// changes.
		if (allCatId!=-1){
			showFilter(allCatId, false);
		}
	}

	@Override
	public void onAddVIP() {
		// Adding a VIP sends the drawer activity to the "all" filter.
		long filterId= CacheManager.getInstance().getAllFilterId();
		((VIMClientDrawerActivity)getActivity()).showFilter(filterId);
	}

	@Override
	public void onRemoveVIP(long itemId) {
	}

	@Override
	public void onCommandClicked(long itemId, EntityCommand cmdType) {
	}

	@Override
	public void showError(String message) {
		((OnePaneActivity)getActivity()).showErrorBanner(message);
	}

	@Override
	public void onItemClicked(long itemId) {
	}

	@Override
	public void onItemNotExists() {
	}

	@Override
	public void onLoadItemStarted() {
	}

	@Override
	public void onLoadItemFinished() {
		getActivity().refreshActionBar();
	}

	@Override
	public void onLoadItemError(String errorMessage) {
		((OnePaneActivity)getActivity()).showErrorBanner(errorMessage);		
	}

	@Override
	public void onSetCurrentItem(Item currentItem) {
	}

	@Override
	public void onEditItem(long itemId, Class editFragmentClass) {
		// The passed class is used as the Intent's target component, and the item id goes under
		// "_id".
		Intent intent = new Intent(getActivity(), editFragmentClass);
		intent.putExtra("_id", itemId);
		getActivity().startActivityForResult(intent, 199);		
	}

	@Override
	public void onZAlertOpen(long filterId, long idForAlert) {
	}

}
