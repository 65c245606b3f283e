/*
 * Coordinates the fragments of a three-pane layout. A menu goes in the left pane, a list of
 * entities, alerts, KB articles or tasks goes in the middle pane, and an entity or alert detail
 * view goes in the right pane. Fragments announce themselves through onInstallFragment and
 * onUninstallFragment, which keep typed references and wire each fragment's callback. Menu, list,
 * action bar and back-key events build FragmentTransactions that remove a pane's current fragment,
 * add a new one, and then ask ThreePaneLayout which pane to show. Refresh, search and status
 * events go to the first installed fragment in a fixed order that puts the entity fragments first.
 * onActivityViewReady must run before any method that touches mThreePane.
 */
package com.vmware.beacon.ui.control;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.control.CommandController;
import com.vmware.beacon.model.EntityCommand;
import com.vmware.beacon.model.ItemInfo;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.ZAlertItem;
import com.vmware.beacon.ui.ItemListFragment;
import com.vmware.beacon.ui.MainMenu;
import com.vmware.beacon.ui.VIMClientActivity;
import com.vmware.beacon.ui.VIMClientDrawerActivity;
import com.vmware.beacon.ui.alert.ZAlertEditActivity;
import com.vmware.beacon.ui.alert.ZAlertListFragment;
import com.vmware.beacon.ui.alert.ZAlertViewActivity;
import com.vmware.beacon.ui.alert.ZAlertViewFragment;
import com.vmware.beacon.ui.data.DataSettingsActivity;
import com.vmware.beacon.ui.entity.ZEntityListFragment;
import com.vmware.beacon.ui.entity.ZEntityViewActivity;
import com.vmware.beacon.ui.entity.ZEntityViewFragment;
import com.vmware.beacon.ui.filter.CategoryEditActivity;
import com.vmware.beacon.ui.filter.FilterListFragment;
import com.vmware.beacon.ui.kb.KBUtil;
import com.vmware.beacon.ui.kb.ZKBExtViewActivity;
import com.vmware.beacon.ui.kb.ZKBListFragment;
import com.vmware.beacon.ui.menu.VIMMenuFragment;
import com.vmware.beacon.ui.task.ZTaskListFragment;
import com.vmware.beacon.vim.exception.Soap404Exception;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.BaseFragment;
import com.vmware.mobile.ui.UiUtilities;
import com.vmware.mobile.ui.kk.CustomSwipeRefreshLayout;

/**
 * Acts as ThreePaneLayout's callback for pane visibility changes and as the menu fragment's
 * callback for menu choices. The alert list, KB list, alert view and task list each get their own
 * anonymous callback object, defined further down.
 */
public class UIControllerTwoPane extends UIControllerBase
                                 implements ThreePaneLayout.Callback,
                                            VIMMenuFragment.Callback {

	private static Logger _Logger = Logger.getLogger(UIControllerTwoPane.class);

	// Members
    private ThreePaneLayout mThreePane;

    // The list fragment shown in the middle pane
    private Fragment _MiddleFragment;

    // Installed fragments
	private VIMMenuFragment _VIMMenuFragment;
	/**
	 * Each reference is non-null only between its fragment's install and uninstall calls. Every
	 * isXxxInstalled check relies on that.
	 */
	private ZAlertListFragment _ZAlertListFragment;
	private ZKBListFragment _ZKBListFragment;
	private ZAlertViewFragment _ZAlertViewFragment;
	private ZTaskListFragment _ZTaskListFragment;

	public UIControllerTwoPane(VIMClientActivity activity) {
		super(activity);
		_Logger.infoCat("Created UIControllerTwoPane");
	}

	@Override
	public int getLayoutId() {
	    return R.layout.app_activity_two_pane;
	}

	@Override
	public long getUIAccountId() {
		// This is always the cache's default account, whatever mListContext holds. updateMenuList
		// compares it with the context's account to decide whether to re-add the menu.
		return CacheManager.getInstance().getDefaultAccountId(getActivity());
	}

	@Override
    public void onVisiblePanesChanged(int previousVisiblePanes) {
	    // Bit 1 of the visible-pane mask is the left pane. Both detail views are closed only on
	    // the change from visible to hidden, not on every call while the left pane stays hidden.
	    int visiblePanes = mThreePane.getVisiblePanes();
	    // Left pane has just been hidden
	    if ((visiblePanes & 1) == 0 &&
	        (previousVisiblePanes & 1) != 0)
	    {
	    	// Each unselect call commits its own transaction, so the entity view and the alert
	    	// view are removed in two separate commits. Each call also clears the matching list
	    	// selection to -1.
	    	unselectZEntity();
	    	unselectZAlert();
	    }
	    if (isZEntityListInstalled()) {
	        // The entity list is told it is hidden whenever bit 2 of the new mask is clear,
	        // whether or not that bit changed.
	        getZEntityListFragment().onHidden((visiblePanes & 2) == 0);
	    }
	    // shouldShowUp reads the pane mask, so the action bar is rebuilt after every visibility
	    // change.
	    refreshActionBar();
    }

	@Override
	public void onActivityViewReady() {
	    super.onActivityViewReady();
	    // mThreePane is assigned only here. Pane operations, install hooks and back handling all
	    // dereference it, so none of them may run before the activity view is ready.
	    mThreePane = (ThreePaneLayout) mActivity.findViewById(R.id.three_pane);
	    mThreePane.setCallback(this);
	}

	@Override
	protected ActionBarController createActionBarController(Activity activity) {
	    // The action bar talks back to this controller only through ActionBarControllerCallback,
	    // which mostly forwards to the outer instance.
	    return new ActionBarController(
	    	activity,
	    	activity.getLoaderManager(),
	    	activity.getActionBar(),
	        new ActionBarControllerCallback()
	    );
	}

	@Override
	public void onActivityResult(int requestCode, Intent data) {
		// 299 is the request code onEditFilters uses to start the category editor. The result
		// carries the chosen category in "_id", and -1 means none was returned, in which case the
		// current list is kept.
		if (requestCode == 299) {
			long catId = data.getLongExtra("_id", -1);
			if (catId != -1L) {
		        selectFilter(mListContext.getAccountId(), catId);
			}
		}
	}

    @Override
    // Does any fragment currently show the 'refreshing' state?
    protected boolean isRefreshInProgress() {
        // Only the first installed fragment in this order is checked: entity view, entity list,
        // alert view, alert list, KB list, task list. The result is false when none of them is
        // installed.
        boolean refreshing = false;
        if (isZEntityViewInstalled()) {
        	refreshing = getRefreshManager().isItemRefreshing(
        	    getZEntityViewFragment().getItemId()
        	);
        }
        else if (isZEntityListInstalled()) {
        	refreshing = getRefreshManager().isZEntityListRefreshing(
        	    getZEntityListFragment().getFilterIdForRefresh()
        	);
        }
        else if (isZAlertViewInstalled()) {
            // For an open alert view, the refresh manager is asked about the KB article list,
            // keyed by the view's refresh item id rather than by the alert id.
            refreshing = getRefreshManager().isZKBArticleListRefreshing(
                getZAlertViewFragment().getRefreshItemId()
            );
        }
        else if (isZAlertListInstalled()) {
        	// The alert list has no filter id of its own. Its refresh state is always keyed by the
        	// cache's VIP alert filter.
        	long filterId = CacheManager.getInstance().getVIPAlertFilterId();
            refreshing = getRefreshManager().isZAlertListRefreshing(filterId);
        }
        else if (isZKBListInstalled()) {
            long alertId = getZKBListFragment().getAlertId();
        	refreshing = getRefreshManager().isZKBArticleListRefreshing(alertId);
        }
        else if (isZTaskListInstalled()) {
        	long filterId = getZTaskListFragment().getFilterId();
            refreshing = getRefreshManager().isZEntityListRefreshing(filterId);
        }
        return refreshing;
    }

    // Refresh is only enabled when there is an actual account
    @Override
    protected boolean isRefreshEnabled() {
    	return getActualAccountId() != -1;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    // Called when a fragment is attached
    // Keep a reference to the fragment by type
    @Override
    public void onInstallFragment(Fragment fragment) {
    	// The instanceof chain stores a fragment in at most one typed slot. The first matching
    	// branch wins, so order matters only for types that extend one another.
    	super.onInstallFragment(fragment);

    	if (fragment instanceof VIMMenuFragment)  {
            installVIMMenuFragment((VIMMenuFragment)fragment);
    	}
    	else if (fragment instanceof ZAlertListFragment)  {
            installZAlertListFragment((ZAlertListFragment)fragment);
    	}
        else if (fragment instanceof ZKBListFragment) {
            installZKBListFragment((ZKBListFragment)fragment);
        }
    	else if (fragment instanceof ZAlertViewFragment)  {
            installZAlertViewFragment((ZAlertViewFragment)fragment);
    	}
        else if (fragment instanceof ZTaskListFragment) {
            installZTaskListFragment((ZTaskListFragment)fragment);
        }

    	// Any ItemListFragment also becomes the middle fragment, whatever its typed slot.
    	// removeMiddleFragment later removes exactly this reference, so the list installed last is
    	// the one that gets replaced.
    	if (fragment instanceof ItemListFragment) {
    	    _MiddleFragment = fragment;
    	}
        refreshActionBar();
    }

    // Clear fragment references
    @Override
    public final void onUninstallFragment(Fragment fragment) {
    	// Only the typed slots are cleared here. _MiddleFragment keeps its value until another
    	// ItemListFragment is installed.
    	super.onUninstallFragment(fragment);

        if (fragment instanceof VIMMenuFragment)  {
            uninstallVIMMenuFragment();
        }
        else if (fragment instanceof ZAlertListFragment)  {
        	uninstallZAlertListFragment();
        }
        else if (fragment instanceof ZKBListFragment) {
            uninstallZKBListFragment();
        }
        else if (fragment instanceof ZAlertViewFragment)  {
        	uninstallZAlertViewFragment();
        }
        else if (fragment instanceof ZTaskListFragment) {
            uninstallZTaskListFragment();
        }
    }

    @Override
    protected void installFilterListFragment(FilterListFragment fragment) {
        super.installFilterListFragment(fragment);
    }

    @Override
    protected void installZEntityListFragment(ZEntityListFragment fragment) {
        super.installZEntityListFragment(fragment);
        // Keeps the filter list's highlighted row in step with the category of the entity list
        // that was just attached.
        if (isFilterListInstalled()) {
            getFilterListFragment().setSelectedItem(fragment.getFilterId());
        }
    }

    @Override
    protected void installZEntityViewFragment(ZEntityViewFragment fragment) {
        super.installZEntityViewFragment(fragment);
        if (isZEntityListInstalled()) {
        	// Mark the open item in the list
            long itemId = fragment.getItemId();
            // The custom selector draws the open row, and setCurrentItemId tells the list which id
            // that row has.
            getZEntityListFragment().enableCustomSelector(true);
            getZEntityListFragment().setCurrentItemId(itemId);
            // Add a translucent overlay to distinguish the inactive view
            View vmiddle = UiUtilities.getViewSafe(mThreePane, R.id.middle_pane);
            if (vmiddle != null) {
                vmiddle.setBackgroundDrawable(
                    getActivity().getResources().getDrawable(R.drawable.translucent_grey_bkg)
                );
            }
        }
    }

    @Override
    protected void uninstallZEntityViewFragment() {
        super.uninstallZEntityViewFragment();
        if (isZEntityListInstalled()) {
        	// Clear the open item in the list
            boolean rightVisible = mThreePane.isRightPaneVisible();
            getZEntityListFragment().enableCustomSelector(rightVisible);
            getZEntityListFragment().setCurrentItemId(-1L);
            // Remove the translucent overlay
            if (!rightVisible) {
            	UiUtilities.getView(mThreePane, R.id.middle_pane).setBackgroundDrawable(null);
            }
        }
    }

    @Override
    public void openInternal(AppListContext listContext, long itemId) {
    	_Logger.infoCat("----openInternal, accountId=" + listContext.getAccountId());
        listContext.getFilterId();
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        // The menu, list and optional detail changes all share one transaction, so they appear
        // together on commit. forceCreate is true here, so the entity list is always rebuilt. For
        // example, itemId 42 adds a view for item 42 and shows the right pane, while -1 adds no
        // detail and shows the left pane.
        updateMenuList(ft, true);
        updateZEntityList(ft, true, true); 
        if (itemId != -1L) {
            updateZEntityView(ft, new ItemInfo(itemId));
            mThreePane.showRightPane();
        }
        else {
            mThreePane.showLeftPane();
        }
        commitFragmentTransaction(ft);
    }

    @Override
    public void onSearchChange(String queryTerm) {
        // Nop when the KB list or the alert view is showing
        if (!(_MiddleFragment instanceof ZKBListFragment) && !isZAlertViewInstalled()) {
            super.onSearchChange(queryTerm);
        }
    }

    @Override
    public void onSearchRequested() {
    	// With a list in the middle pane, the action bar enters search mode pre-filled from the
    	// alert view's term, which is null when no alert view is open. Without a middle fragment,
    	// the base class handles the request.
    	if (_MiddleFragment != null) {
    		getActionBarController().enterSearchMode(getInitialSearchTerm());
    	}
    	else {
    		super.onSearchRequested();
    	}
    }

    @Override
    public void onSearchSubmit(String queryTerm) {
        // A submitted query goes to the most specific target: an open alert view, then an open
        // entity view, then the middle list if it is a BaseFragment, and only after all of those
        // the base class.
        if (isZAlertViewInstalled()) {
            getZAlertViewFragment().startSearch(queryTerm);
        }
        else if (isZEntityViewInstalled()) {
            getZEntityViewFragment().startSearch(queryTerm);
        }
    	else if (_MiddleFragment instanceof BaseFragment) {
    	    ((BaseFragment)_MiddleFragment).startSearch(queryTerm);
    	}
        else {
            super.onSearchSubmit(queryTerm);
        }
    }

    protected String getInitialSearchTerm() {
    	// Returns null unless an alert view is installed, so search normally starts empty.
    	return isZAlertViewInstalled() ? getZAlertViewFragment().getInitialSeachTerm() : null;
    }

    // Show the left pane when a detail view is open
    private void goBackToLeft() {
       // Panes are changed only while a detail view is installed. Otherwise the layout is left as
       // it is.
       if (isZEntityViewInstalled() || isZAlertViewInstalled()) {
            mThreePane.showLeftPane();
       }
    }

    @SuppressWarnings("unused")
    private void updateFilterList_notUsed(FragmentTransaction ft, boolean clearDependentPane) {
   		long accountId = mListContext.getAccountId();
   		long listId = mListContext.getFilterId();
   		if (getUIAccountId() != accountId || getFilterListSelectedId() != listId) {
            removeFilterListFragment(ft);
   			boolean enableHighlight = true;
        	ft.add(mThreePane.getLeftPaneId(), FilterListFragment.newInstance(accountId, listId, enableHighlight));
   		}
    	if (clearDependentPane) {
    		removeZEntityListFragment(ft);
    		removeZEntityViewFragment(ft);
    	}
    }

    /**
     * When forced, or when the context's filter differs from getZEntityListFilterId, this replaces
     * whatever list is in the middle pane, not only an entity list. Example: context filter 7 with
     * an installed filter 7 and forceCreate false keeps the list. Context filter 8 removes the
     * middle fragment and adds a ZEntityListFragment built from mListContext.
     */
    private void updateZEntityList(FragmentTransaction ft, boolean clearDependentPane, boolean forceCreate) {
   		if (forceCreate || mListContext.getFilterId() != getZEntityListFilterId()) {
   		    removeMiddleFragment(ft);
        	ft.add(mThreePane.getMiddlePaneId(), ZEntityListFragment.newInstance(mListContext));
   		}
    	// Only the entity view is removed as a dependent pane. An open alert view stays in the
    	// right pane.
    	if (clearDependentPane) {
    		removeZEntityViewFragment(ft);
    	}
    }

    @Override
    protected void updateZEntityList(boolean clearDependentPane) {
        // This entry point never forces recreation and commits its own transaction.
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        updateZEntityList(ft, clearDependentPane, false);
        commitFragmentTransaction(ft);
    }

    private void updateZEntityView(FragmentTransaction ft, ItemInfo ei) {
        // An id of -1 means no item, so it is rejected before any fragment work starts.
        if (ei.getId() == -1L) {
            throw new IllegalArgumentException();
        }
        // If the requested item equals the one getItemInfo reports, the open view is kept.
        // Otherwise the view is replaced by a Full-mode view in the right pane.
        if (!ei.equals(getItemInfo())) {
            removeZEntityViewFragment(ft);
        	ZEntityViewFragment.EntityViewMode mode = ZEntityViewFragment.EntityViewMode.Full;
        	ft.add(mThreePane.getRightPaneId(), ZEntityViewFragment.newInstance(ei.getId(), mode));
        }
    }

    /**
     * Removal goes by the stored reference, so any kind of list can be removed. The same
     * transaction is returned so calls can be chained.
     */
    protected FragmentTransaction removeMiddleFragment(FragmentTransaction ft) {
        removeFragment(ft, _MiddleFragment); // _MiddleFragment is not typed
        return ft;
    }

    @Override
    protected void navigateTo(ItemInfo ei) {
        // This does not change pane visibility. Callers such as onZEntityOpen show the right pane
        // themselves afterwards.
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        updateZEntityView(ft, ei);
        commitFragmentTransaction(ft);
    }

    private void unselectZEntity() {
        // The entity view removal is committed at once, and then the list selection is cleared
        // with -1.
        commitFragmentTransaction(removeZEntityViewFragment(mFragmentManager.beginTransaction()));
        if (isZEntityListInstalled()) {
            getZEntityListFragment().setSelectedItem(-1L);
        }
    }

    @Override
    public boolean onBackPressed(boolean isSystemBackKey) {
    	// Returns true when this controller handled the key. False lets the activity finish.
    	boolean consumed = false;
        // In the full-width layout the action bar gets the first chance, then a return to the left
        // pane when showLeftPane returns true, then clearing a selected category.
        if (!mThreePane.isPaneCollapsible()) {
        	// Back-key navigation in full-width screens
            if (mActionBarController.onBackPressed(isSystemBackKey)) {
                // This consumed the key
            	consumed = true; 
            }
            else if (mThreePane.showLeftPane()) {
            	consumed = true;
            }
            else if (mThreePane.isLeftPaneVisible() && getFilterListSelectedId() != -1L) {
            	// With the left pane already in view and a category selected, back goes to filter
            	// -1 instead of leaving. The filter list selection is then cleared and the list
            	// reloaded.
            	onFilterSelected(mListContext.getAccountId(), -1L, false);
                getFilterListFragment().setSelectedItem(-1L);
                getFilterListFragment().refresh();
            	consumed = true;
            }
            // Else let the activity finish
        }
        else {
        	// Back-key navigation with collapsible panes
            if (!isSystemBackKey && mThreePane.uncollapsePane()) {
                // Handled with uncollapsing the pane, do not call the super
            	consumed = true;
            }
            else if (mActionBarController.onBackPressed(isSystemBackKey)) {
                // This consumed the key
            	consumed = true; 
            }
            else if (mThreePane.showLeftPane()) {
            	// In the collapsible layout, uncollapsing a pane is tried first, but only when the
            	// press did not come from the system back key. After that come the action bar and
            	// then the left pane.
            	consumed = true;
            }
            // Else let the activity finish
        }
        return consumed;
    }

    @Override
    public void onRefresh(View view) {
    	// The view tells which fragment's pull-to-refresh fired. A null view stands for a refresh
    	// that is not tied to a view, and it goes to the first installed fragment in the usual
    	// order.
    	try {
            _Logger.infoCat("---onRefresh");
		    BaseFragment rfrag;
		    if (view instanceof CustomSwipeRefreshLayout) {
		    	rfrag = ((CustomSwipeRefreshLayout)view).getFragment();
		    }
		    else {
		    	rfrag = null;
		    }
	        // Each branch needs its fragment installed, plus either a null view or a match with
	        // the swipe layout's fragment. A non-null view that is not a CustomSwipeRefreshLayout
	        // matches nothing, because rfrag stays null and installed fragments are non-null.
	        if (isZEntityViewInstalled() && (view == null || getZEntityViewFragment() == rfrag)) {
	            getZEntityViewFragment().hardRefresh();
	        }
	        else if (isZEntityListInstalled() && (view == null || getZEntityListFragment() == rfrag)) {
	            // Explicitly requested refresh - refresh everything
	            getRefreshManager().refreshZEntityList(-1L, getZEntityListFragment().getFilterIdForRefresh(), true, LoadType.Full);
	            // A manual refresh of the entity list also reloads tasks through
	            // CommandController.
	            CommandController.getInstance().refreshTasks(getActivity());
	        }
	        else if (isZAlertViewInstalled() && (view == null || getZAlertViewFragment() == rfrag)) {
                // First the alert's article list is refreshed. Then, if the full alert is in the
                // cache, its item is hard-refreshed with the Alerts load type. Failures are
                // swallowed here, so the options menu below is still invalidated.
                try {
                    Context ctx = getActivity();
                    long alertId = getZAlertViewFragment().getItemId();
                    getRefreshManager().refreshZAlertArticleList(
                        -1L, alertId
                    );
                    ZAlertItem alertItem = (ZAlertItem)CacheManager.getInstance().getFullAlert(ctx, alertId);
                    if (alertItem != null) {
                        CacheManager.getInstance().hardRefresh(ctx,
                    	    -1L,
                    	    -1L,
                    	    alertItem.getItemId(),
                    	    LoadType.Alerts
                        );
                    }
                }
                catch (Exception e) {}
	        }
	        else if (isZAlertListInstalled() && (view == null || getZAlertListFragment() == rfrag)) {
	        	// As in isRefreshInProgress, the alert list refresh is keyed by the VIP alert
	        	// filter.
	        	long filterId = CacheManager.getInstance().getVIPAlertFilterId();
	        	getRefreshManager().refreshZAlertList(-1L, filterId, true);
	        }
            else if (isZKBListInstalled() && (view == null || getZKBListFragment() == rfrag)) {
                // The KB list runs its own refresh, with the HARD refresh type, instead of going
                // through the refresh manager.
                getZKBListFragment().startRefresh(DBHelper.RefreshType.HARD);
            }
            else if (isZTaskListInstalled() && (view == null || getZTaskListFragment() == rfrag)) {
                long filterId = getZTaskListFragment().getFilterId();
                getRefreshManager().refreshZEntityList(-1L, filterId, true, LoadType.Full);
            }
			// Rebuilds the options menu so any refresh state it shows is current. An exception
			// earlier in the outer try skips this step.
			getActivity().invalidateOptionsMenu();
    	}
    	catch (Exception ex) {}
    }

    // Start a new filter for the query and highlight it in the filter list. Returns the new filter id
    @Override
    protected long startNewFilter(String query) {
        // getFilterListFragment is used without an installed check, so a filter list must be
        // present when a new filter is started.
        long newFilterId = super.startNewFilter(query);
   		getFilterListFragment().setHighlightedFilter(newFilterId);
   		return newFilterId;
    }

    // Persist the last visited category and show its list
    private void showFilter(long filterId, boolean selfResolving) {
   		// Self-resolving filters are never saved as the last visited category under "folderId_".
   		if (!selfResolving) {
   			// Save the most recently visited category
    	    SettingsHelper.set(getActivity(), "folderId_", filterId);
   		}
   		// The list context is replaced with account -1 and the given filter, and the list is then
   		// updated with its entity view cleared. Because forceCreate is false, nothing is rebuilt
   		// if that filter is already shown.
   		mListContext = AppListContext.forList(-1L, filterId, selfResolving, false);
        updateZEntityList(true);
    }

    // Report items the server no longer knows and remove them from the cache
    @Override
    protected boolean handleItem404Error(Exception ex) {
    	// Only Soap404Exception is handled. Any other exception returns false, leaving it to the
    	// caller.
    	VIMClientActivity act = getActivity();
	    ContentResolver cr = act.getContentResolver();
    	boolean handled = false;
        if (ex instanceof Soap404Exception) {
            // errorVMs holds the server ids the cache reports as missing for this error, and it
            // may be null.
            String errorVMs[] = CacheManager.getInstance().getSoapErrorVM(act, (Soap404Exception)ex);
            // If the open entity view's item is among the missing ids, the view is closed through
            // the activity's back handling and a banner names it. With no ids, the view's own
            // handleError decides, and a true result there returns before the cache cleanup below.
            if (isZEntityViewInstalled()) {
		    	if (errorVMs != null) {
		    		for (String serverId : errorVMs) {
		    	        long itemId = VIMClientContract.ZItem.getItemId(cr, serverId);
		    	        if (itemId == getZEntityViewFragment().getItemId()) {
					        String title = getZEntityViewFragment().getTitle();
	    					act.onBackPressed();
	    					act.showErrorBanner(act.getString(R.string.item404Fmt, title));
	    					break;
		    	        }
		    		}
		    	}
		    	else if (getZEntityViewFragment().handleError(ex)) {
		    		return true;
		    	}
            }
            // The entity list is checked next. The first missing item that belongs to the list's
            // category shows one banner and redraws the list. For example, three missing ids show
            // items404Fmt with 3, while a single id shows item404Fmt with that item's display
            // name.
            if (!handled && isZEntityListInstalled()) {
		    	if (errorVMs != null) {
			        ZEntityListFragment frag = getZEntityListFragment();
		    		for (String serverId : errorVMs) {
		    	        long itemId = VIMClientContract.ZItem.getItemId(cr, serverId);
		    	        if (VIMClientContract.ZCategoryItem.has(act, frag.getFilterId(), itemId)) {
		    	        	if (errorVMs.length > 1) {
		    					act.showErrorBanner(act.getString(R.string.items404Fmt, errorVMs.length));
		    	        	}
		    	        	else {
						        VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithId(act, itemId);
		    					act.showErrorBanner(act.getString(R.string.item404Fmt, item.getDisplayName()));
		    	        	}
	                        frag.refreshView();
	    					break;
		    	        }
		    		}
		    	}
		    }
	        // Stale items are purged whenever ids were found, and true is returned for every
	        // Soap404Exception.
	        if (errorVMs != null) {
	            CacheManager.getInstance().cleanupStaleItems(act, errorVMs);
	        }
	    	return true;
        }
        return false;
    }

    @Override
    protected void reportCloudSync(long cloudFilterId, int percent) {
    	// At 100 percent the cache is asked to check the listed filter for refresh before the list
    	// receives the progress value. Other percentages only go to the list.
    	if (isZEntityListInstalled()) {
    		if (percent == 100) {
    			// Last category sync complete
                CacheManager.getInstance().checkRefrsh(getActivity(), getZEntityListFragment().getFilterIdForRefresh());
    		}
    		getZEntityListFragment().reportCloudSync(cloudFilterId, percent);
    	}
    }

    private void selectFilter(long accountId, long filterId) {
        // Nothing happens when no entity list is installed or the requested filter is already
        // shown. Otherwise pending screenshot requests are dropped before the list switches.
        ZEntityListFragment frag = getZEntityListFragment();
        if (frag != null && filterId != frag.getFilterId()) {
           	CacheManager.getInstance().clearScreenshotRequests(this.getActivity());
			showFilter(filterId, false);
        }
    }

	@Override
    public void onItemClicked(long id) {
		// A clicked item opens in its own activity, not in the right pane.
		ZEntityViewActivity.openMO(getActivity(), id);
    }

	@Override
	public void onLoadItemStarted() {
		// Intentionally empty - no progress indicator
	}

	@Override
    public void onLoadItemFinished() {
		refreshActionBar();
    }

	@Override
	public void onLoadItemError(String errorMessage) {
		// Nop
	}

	@Override
	public void onSetCurrentItem(Item item) {
		// Nop
	}
    
	@Override
	public void onEditItem(long id, Class editor) {
		// Open the editor for the item
		ZEntityViewActivity.editMO(getActivity(), id, editor);
	}

    // Callbacks from alert list fragment
    private ZAlertListFragment.Callback _ZAlertListFragmentCallback = new ZAlertListFragment.Callback() {
        // updateZAlertView leaves the view in place when the same alert is already open. The right
        // pane is shown either way.
        @Override
        public void onZAlertOpen(long alertId) {
            // Show the alert on the right pane
            updateZAlertView(alertId);
            mThreePane.showRightPane();
        }

        @Override
        public void onLoadListFinished() {
        }

        @Override
        public void onZEntityOpen(long entityId, long alertId) {
	    	// An entity reached from an alert opens in a separate activity, carrying both ids.
	    	ZAlertViewActivity.openMO(getActivity(), entityId, alertId);
        }
    };

    // Callbacks from ZKB list fragment
    private ZKBListFragment.Callback _ZKBListFragmentCallback = new ZKBListFragment.Callback() {
		@Override
	    public void onZKBOpen(long alertId, long alertArticleId, int alertPos, String title, long taskPos) {
			// The article is read by id, and its content URI is what the external viewer loads.
			VIMClientContract.ZAlertArticle art = VIMClientContract.ZAlertArticle.restoreZAlertArticleWithId(getActivity(), alertArticleId);
			boolean useWebView = true;
			if (useWebView) {
				Intent intent = new Intent(getActivity(), ZKBExtViewActivity.class);
				intent.putExtra("parentId_", alertId);
				intent.putExtra("_id", alertArticleId);
				intent.putExtra("_uri", art.getContentUri());
			    _Logger.infoCat("----Open article, id=" + alertArticleId + ", alertId=" + alertId + ", uri=" + art.getContentUri());
				// 199 is the request code for every activity these callbacks start.
				// onActivityResult here acts only on 299, so these results are ignored.
				getActivity().startActivityForResult(intent, 199);
			}
		}

		@Override
	    public void onWebSearch(long alertId, String textPattern) {
			// No article id is sent, only a URI built from the search pattern.
			Intent intent = new Intent(getActivity(), ZKBExtViewActivity.class);
			intent.putExtra("parentId_", alertId);
			intent.putExtra("_uri", KBUtil.getWebSearchUri(textPattern));
			getActivity().startActivityForResult(intent, 199);
		}

        @Override
        public void onLoadListFinished() {
        	// Nop
        }

		@Override
		public void enterSearch(String query) {
			getActionBarController().enterSearchMode(query);
		}
    };

    // Callbacks from alert view fragment
    private ZAlertViewFragment.Callback _ZAlertViewFragmentCallback = new ZAlertViewFragment.Callback() {

		@Override
	    public void onZKBOpen(long alertId, long alertArticleId, int alertPos, String title, long taskPos, long markToAlertId) {
			Activity ctx = getActivity();
			VIMClientContract.ZAlertArticle art = VIMClientContract.ZAlertArticle.restoreZAlertArticleWithId(ctx, alertArticleId);
			Intent intent = new Intent(ctx, ZKBExtViewActivity.class);
			intent.putExtra("parentId_", alertId);
			intent.putExtra("_id", alertArticleId);
			intent.putExtra("_uri", art.getContentUri());
			// Besides the fields the KB list callback sends, the alert view also passes
			// markToAlertId.
			intent.putExtra("markToAlertId", markToAlertId);
			_Logger.infoCat("----Open article, id=" + alertArticleId + ", alertId=" + alertId + ", uri=" + art.getContentUri());
			ctx.startActivityForResult(intent, 199);
		}

		@Override
	    public void onWebSearch(long alertId, String textPattern, long markToAlertId) {
			Activity ctx = getActivity();
			Intent intent = new Intent(ctx, ZKBExtViewActivity.class);
			intent.putExtra("parentId_", alertId);
			intent.putExtra("_uri", KBUtil.getWebSearchUri(textPattern));
			intent.putExtra("markToAlertId", markToAlertId);
			ctx.startActivityForResult(intent, 199);
		}

		@Override
		public void onZEntityOpen(long id, long fromId) {
			Activity ctx = getActivity();
			Intent intent = new Intent(ctx, ZEntityViewActivity.class);
			intent.putExtra("_id", id);
			// fromId_ passes along the id of the item the entity was opened from.
			intent.putExtra("fromId_", fromId);
			ctx.startActivityForResult(intent, 199);
		}

		// Handled as a system back key by this controller's onBackPressed, which moves away from
		// the missing item.
		@Override
		public void onItemNotExists() {
			// Requested item does not exist
			onBackPressed(true);
		}

		@Override
		public void onItemClicked(long alertArticleId) {
			// Nop, not used
		}

		@Override
		public void onLoadItemStarted() {
			// Nop, not used		
		}

		@Override
		public void onLoadItemFinished() {
			// Nop, not used		
		}

		@Override
		public void onLoadItemError(String errorMessage) {
			// Nop, not used		
		}

		@Override
		public void onSetCurrentItem(Item item) {
			// Nop
		}

		@Override
		public void onEditItem(long alertDefId, Class editor) {
			// Initiate the editor activity
			Activity ctx = getActivity();
			// The editor class argument is not consulted. The alert definition id always goes to
			// ZAlertEditActivity.
			Intent intent = new Intent(ctx, ZAlertEditActivity.class);
			intent.putExtra("_id", alertDefId);
			ctx.startActivityForResult(intent, 199);
		}
    };

    // Callbacks from task list fragment
    private ZTaskListFragment.Callback _ZTaskListFragmentCallback = new ZTaskListFragment.Callback() {
        @Override
        public void onZTaskOpen(long taskId) {
        	// Nop
        }

        @Override
        public void onLoadListFinished() {
        	// Nop
        }

		@Override
		public void onZEntityOpen(long entityId) {
			// Like the other callbacks, this opens the entity as an activity with request code
			// 199.
			Intent intent = new Intent(getActivity(), ZEntityViewActivity.class);
			intent.putExtra("_id", entityId);
			getActivity().startActivityForResult(intent, 199);
		}
    };

	@Override
	public void onRelatedOpen(long itemId, MOType roType, long roId) {
		ZEntityViewActivity.openRelatedMO(getActivity(), itemId, roType, roId);
	}

	@Override
	public void onFilterSelected(long accountId, long filterId, boolean nestedNavigation) {
		// Search mode is left first. The list is then rebuilt only when the filter list's selected
		// id differs from the new context's filter.
		mActionBarController.exitSearchMode();
        // Called when the user clicked a category
        setListContext(AppListContext.forList(accountId, filterId));
		if (getFilterListSelectedId() != mListContext.getFilterId()) {
		    updateZEntityList(true);
		}
	}

	@Override
	public void onAccountSelected(long accountId) {
		// Account selection has changed
		switchAccount(accountId, true);
	}

	@Override
	public void onDeleted(long filterId) {
		// When the category being listed is deleted, the list falls back to filter -1 for the
		// current account.
		if (isZEntityListInstalled() && getZEntityListFragment().getFilterId() == filterId) {
			// Category that is being listed is deleted
			onFilterSelected(mListContext.getAccountId(), -1L, false);
		}
	}

	@Override
	public void onZEntityOpen(long itemId, long filterId, long showFilterId, ZEntityViewFragment.EntityViewMode viewMode) {
        // Only the id is set on the ItemInfo. The right pane is shown after navigateTo so the new
        // or kept view becomes visible.
        ItemInfo ei = new ItemInfo();
        ei.setId(itemId);
        navigateTo(ei);
        mThreePane.showRightPane();
	}

	@Override
	public void requestRefresh(View view) {
		// A refresh request from a fragment is routed the same way as a swipe, by matching the
		// given view.
		onRefresh(view);
	}

	@Override
	public boolean onDragStarted() {
		// Returning true always allows the drag.
		return true; // Allow drag
	}

	@Override
	public void onDragEnded() {
		// Not needed
	}

    @Override
    public void onLoadListFinished() {
        // If the right pane is visible but empty, the entity list's default item is opened, and
        // with no default (-1) the layout returns to the left pane. Any exception is logged and
        // ignored so that list loading still completes.
        refreshActionBar();
        try {
            if (mThreePane.isRightPaneVisible() && !isZEntityViewInstalled()) {
            	long itemId = getZEntityListFragment().getDefaultItemId();
            	if (itemId != -1L) {
                    navigateTo(new ItemInfo(itemId));
            	}
            	else {
            		mThreePane.showLeftPane();
            	}
            }
        }
        catch (Exception ex) {
        	_Logger.infoCat("Unable to open default item", ex);
        }
    }

	@Override
	public void onFilterSelected(int type, String cat) {
		// Nop, not used yet
	}

	@Override
	public void onFilterError(Exception ex, long filterId) {
		// Falls back to the cache's default category, unless that is -1, in which case the failing
		// list stays.
		long allCatId = CacheManager.getInstance().getDefaultCategoryId();
		if (allCatId != -1L) {
			showFilter(allCatId, false);
		}
	}

	@Override
	public void onAddVIP() {
		// Nop
	}

	@Override
	public void onRemoveVIP(long itemId) {
		// If the removed item is the one open, the list's default item replaces it. If that
		// default is -1 or the same item, the activity's back handling closes the view instead.
		if (isZEntityViewInstalled() && getZEntityViewFragment().getItemId() == itemId) {
			// The removed item is open
			long defId = getZEntityListFragment().getDefaultItemId();
			if (defId != -1L && defId != itemId) {
				navigateTo(new ItemInfo(defId));
			}
			else {
				getActivity().onBackPressed();
			}
		}
	}

	@Override
	public void onCommandClicked(long entityId, EntityCommand cmd) {
		// Refresh information on the right pane
		if (mThreePane.isRightPaneVisible()) {
		    // Reopens the entity only when the right pane is visible. Whether the view is rebuilt
		    // depends on ItemInfo equality in updateZEntityView.
		    navigateTo(new ItemInfo(entityId));
		}
	}

	@Override
	public void showError(String msg) {
		// Errors from fragments are shown as the activity's error banner.
		getActivity().showErrorBanner(msg);
	}

    // Callback from the menu fragment
    @Override
    public boolean onMenuClicked(MainMenu menu) {
        // Each list choice replaces the middle pane. Logout passes a null exception, and every
        // case returns true.
        switch (menu) {
        case Logout:
            VIMClientDrawerActivity.startLogout(getActivity(), (Exception)null);
            break;
        case VM:
            updateZEntityList(true);
            break;
        case KB:
            updateZKBList(true);
            break;
        case Alert:
            updateZAlertList(true);
            break;
        case Task:
            updateZTaskList(true);
            break;
        case Settings:
            {
                Activity act = getActivity();
                Intent intent = new Intent(act, DataSettingsActivity.class);
                // The debug settings layout is used when offline mode is enabled.
                intent.putExtra("layout_id", GlobalHelper.isOfflineEnabled() ? R.xml.data_settings_debug : R.xml.data_settings);
                act.startActivity(intent);
            }
            break;
        }
        return true;
    }

    /**
     * Adapter that exposes the controller's state to the action bar. Its methods read this
     * controller's fragments or forward events to the outer instance.
     */
    private class ActionBarControllerCallback implements ActionBarController.Callback {
        @Override
        public long getUIAccountId() {
            return UIControllerTwoPane.this.getUIAccountId();
        }

        @Override
        public long getFilterId() {
            return UIControllerTwoPane.this.getZEntityListFilterId();
        }

        @Override
        public boolean isAccountSelected() {
            // An account is always reported as selected.
            return true;
        }

        @Override
        public void onAccountSelected(long accountId) {
            UIControllerTwoPane.this.switchAccount(accountId, false);
        }

        @Override
        public void onFilterSelected(long accountId, long filterId) {
            // A filter picked in the action bar goes through selectFilter, which ignores a filter
            // that is already shown.
            UIControllerTwoPane.this.selectFilter(accountId, filterId);
        }

        @Override
        public void onEditFilters() {
        	Activity act = UIControllerTwoPane.this.getActivity();
        	Intent intent = new Intent(act, CategoryEditActivity.class);
            // onActivityResult matches 299 and selects the category the editor returns.
            act.startActivityForResult(intent, 299);
        }

        @Override
        public void onNoAccountsFound() {
        	// With no accounts there is nothing to show, so the activity is finished.
        	mActivity.finish();
        }

        @Override
        public int getTitleMode() {
        	return isZEntityListInstalled() ? 18 : 3;
        }

	    @Override
	    public String getTitle() {
	        // The title comes from the first installed fragment in this order: entity list, entity
	        // view, alert list, KB list, alert view, task list. The app title is used when none of
	        // them is installed.
	        return
	        	isZEntityListInstalled()
	        	? getZEntityListFragment().getTitle()
	        	: isZEntityViewInstalled()
		        	? getZEntityViewFragment().getTitle()
	                : isZAlertListInstalled()
			        	? getZAlertListFragment().getTitle()
	                	: isZKBListInstalled()
			        	? getZKBListFragment().getTitle()
	                	: isZAlertViewInstalled() 
			        	? getZAlertViewFragment().getTitle() 
	                    : isZTaskListInstalled()
	                    	? getZTaskListFragment().getTitle()
	                        : getActivity().getString(R.string.app_title);
	    }
	    
	    @Override
        public int getTitleIcon() {
        	return isZEntityViewInstalled() && getZEntityViewFragment().isItemOpen() ? 0 : 0;
	    }

	    @Override
        public int getHomeIcon() {
        	return 0;
	    }

	    @Override
	    public boolean shouldShowUp() {
	        boolean showUp = false;
	        try {
		        // Up is shown when bit 4 of the pane mask is clear. If the layout is not ready,
		        // the exception leaves the result false.
		        int visiblePanes = mThreePane.getVisiblePanes();
		        showUp = (visiblePanes & 4) == 0;
	        }
	        catch (Exception ex) {}
	        return showUp;
	    }

	    @Override
	    public String getSearchHint() {
	        return UIControllerTwoPane.this.getSearchHint();
	    }

	    @Override
	    public void onSearchStarted() {
	    	UIControllerTwoPane.this.onSearchStarted();
	    }

	    @Override
	    public void onSearchSubmit(String queryTerm) {
	    	UIControllerTwoPane.this.onSearchSubmit(queryTerm); 
	    }

	    @Override
	    public void onSearchChange(String queryTerm) {
	    	UIControllerTwoPane.this.onSearchChange(queryTerm);
	    }

	    @Override
	    public void onSearchExit() {
	    	UIControllerTwoPane.this.onSearchExit();
	    }

	    @Override
        public Context getThemeContext() {
            // The activity itself serves as the theme context.
            return getActivity();
        }
    };

    /*****************************************
		Implementation of VIMMenuFragment
	******************************************/

    protected void installVIMMenuFragment(VIMMenuFragment fragment) {
        // Making this controller the menu's callback routes menu clicks to onMenuClicked.
        // Uninstall clears it, so the removed fragment keeps no reference back.
        _VIMMenuFragment = fragment;
        _VIMMenuFragment.setCallback(this);
    }

    protected void uninstallVIMMenuFragment() {
        _VIMMenuFragment.setCallback(null);
        _VIMMenuFragment = null;
    }

    // Put the menu on the left pane
    private void updateMenuList(FragmentTransaction ft, boolean clearDependentPane) {
   		// The menu is added to the left pane when the default account differs from the context's
   		// account, or when the filter list's selected id differs from the context's filter.
   		// removeFilterListFragment runs first in the same transaction.
   		long accountId = mListContext.getAccountId();
   		long listId = mListContext.getFilterId();
   		if (getUIAccountId() != accountId || getFilterListSelectedId() != listId) {
            removeFilterListFragment(ft);
            ft.add(mThreePane.getLeftPaneId(), VIMMenuFragment.newInstance());
   		}
    	// Unlike updateZEntityList, this also clears the alert view. openInternal therefore starts
    	// with no entity list, entity view or alert view before it adds new ones.
    	if (clearDependentPane) {
    		removeZEntityListFragment(ft);
    		removeZEntityViewFragment(ft);
    		removeZAlertViewFragment(ft);
    	}
    }

    /*****************************************
		Implementation of ZAlertListFragment
 	******************************************/

     protected void installZAlertListFragment(ZAlertListFragment fragment) {
         _ZAlertListFragment = fragment;
         // The alert list's callback sends alert opens to the right pane and entity opens to a
         // separate activity.
         _ZAlertListFragment.setCallback(_ZAlertListFragmentCallback);
     }

     protected void uninstallZAlertListFragment() {
         _ZAlertListFragment.setCallback(null);
         _ZAlertListFragment = null;
     }

     /**
      * This always replaces the middle fragment, whatever list it holds, in one committed
      * transaction. The KB and task list variants below work the same way.
      */
     protected void updateZAlertList(boolean clearDependentPane) {
         FragmentTransaction ft = mFragmentManager.beginTransaction();
         removeMiddleFragment(ft);
         ft.add(mThreePane.getMiddlePaneId(), ZAlertListFragment.newInstance());
         commitFragmentTransaction(ft);
     }

     /**
      * Installed means only that the reference is non-null, set in install and cleared in
      * uninstall.
      */
     protected final boolean isZAlertListInstalled() {
         return _ZAlertListFragment != null;
     }

     protected final ZAlertListFragment getZAlertListFragment() {
         return _ZAlertListFragment;
     }

     /*****************************************
 		Implementation of ZKBListFragment
  	******************************************/

      protected void installZKBListFragment(ZKBListFragment fragment) {
          _ZKBListFragment = fragment;
          // The KB list's callback opens articles and web searches in ZKBExtViewActivity.
          _ZKBListFragment.setCallback(_ZKBListFragmentCallback);
      }

      protected void uninstallZKBListFragment() {
          _ZKBListFragment.setCallback(null);
          _ZKBListFragment = null;
      }

      protected void updateZKBList(boolean clearDependentPane) {
          FragmentTransaction ft = mFragmentManager.beginTransaction();
          removeMiddleFragment(ft);
          ft.add(mThreePane.getMiddlePaneId(), ZKBListFragment.newInstance());
          commitFragmentTransaction(ft);
      }

      protected final boolean isZKBListInstalled() {
          return _ZKBListFragment != null;
      }

      protected final ZKBListFragment getZKBListFragment() {
          return _ZKBListFragment;
      }

    /*****************************************
		Implementation of ZAlertViewFragment
 	******************************************/

     protected void installZAlertViewFragment(ZAlertViewFragment fragment) {
         // Mirrors installZEntityViewFragment for alerts: the alert is selected and marked in the
         // list, and the middle pane gets the grey overlay.
         _ZAlertViewFragment = fragment;
         _ZAlertViewFragment.setCallback(_ZAlertViewFragmentCallback);
         if (isZAlertListInstalled()) {
             long itemId = fragment.getItemId();
             getZAlertListFragment().setSelectedItem(itemId);
             getZAlertListFragment().setCurrentItemId(itemId);
             // Add a translucent overlay to distinguish the inactive view
             View vmiddle = UiUtilities.getView(mThreePane, R.id.middle_pane);
             vmiddle.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.translucent_grey_bkg));
         }
     }

     protected void uninstallZAlertViewFragment() {
         _ZAlertViewFragment.setCallback(null);
         _ZAlertViewFragment = null;
         if (isZAlertListInstalled()) {
             // The list's marked item is cleared, but the overlay is removed only when the right
             // pane is no longer visible.
             boolean rightVisible = mThreePane.isRightPaneVisible();
             getZAlertListFragment().setCurrentItemId(-1L);
             // Remove the translucent overlay
             if (!rightVisible) {
            	 View vmiddle = UiUtilities.getView(mThreePane, R.id.middle_pane);
		         vmiddle.setBackgroundDrawable(null);
             }
         }
     }

     // Show the alert on the right pane unless it is already open
     protected void updateZAlertView(long itemId) {
         // Example: with alert 5 open, a request for 5 does nothing. A request for 6 replaces the
         // view in one transaction.
         if (!isZAlertViewInstalled() || getZAlertViewFragment().getItemId() != itemId) {
             FragmentTransaction ft = mFragmentManager.beginTransaction();
             removeZAlertViewFragment(ft);
             ft.add(mThreePane.getRightPaneId(), ZAlertViewFragment.newInstance(itemId));
             commitFragmentTransaction(ft);
         }
     }

     protected final boolean isZAlertViewInstalled() {
         return _ZAlertViewFragment != null;
     }

     protected final ZAlertViewFragment getZAlertViewFragment() {
         return _ZAlertViewFragment;
     }

     protected FragmentTransaction removeZAlertViewFragment(FragmentTransaction ft) {
         // Returns the same transaction so unselectZAlert can commit it directly.
         removeFragment(ft, _ZAlertViewFragment);
         return ft;
     }

     private void unselectZAlert() {
         // The removal is committed right away, and then the alert list selection is cleared with
         // -1.
         commitFragmentTransaction(removeZAlertViewFragment(mFragmentManager.beginTransaction()));
         if (isZAlertListInstalled()) {
             getZAlertListFragment().setSelectedItem(-1L);
         }
     }

    /*****************************************
		Implementation of ZTaskListFragment
 	******************************************/

     protected void installZTaskListFragment(ZTaskListFragment fragment) {
         _ZTaskListFragment = fragment;
         // The task list's callback opens entities in a separate activity. Task opens do nothing
         // here.
         _ZTaskListFragment.setCallback(_ZTaskListFragmentCallback);
     }

     protected void uninstallZTaskListFragment() {
         _ZTaskListFragment.setCallback(null);
         _ZTaskListFragment = null;
     }

     protected void updateZTaskList(boolean clearDependentPane) {
         FragmentTransaction ft = mFragmentManager.beginTransaction();
         removeMiddleFragment(ft);
         ft.add(mThreePane.getMiddlePaneId(), ZTaskListFragment.newInstance());
         commitFragmentTransaction(ft);
     }

     protected final boolean isZTaskListInstalled() {
         return _ZTaskListFragment != null;
     }

     protected final ZTaskListFragment getZTaskListFragment() {
         return _ZTaskListFragment;
     }

	@Override
	public void onStatusChanged(long filterId, long itemId) {
	    // An itemId other than -1 updates the open detail view, entity view first. Otherwise the
	    // installed list is updated with its own refresh state. Only one fragment is notified per
	    // call.
	    if (itemId != -1L) {
	        if (isZEntityViewInstalled()) {
	        	getZEntityViewFragment().onRefreshStatusChanged(
	        	    getRefreshManager().isItemRefreshing(getZEntityViewFragment().getItemId())
	        	);
	        }
	        else if (isZAlertViewInstalled()) {
		        getZAlertViewFragment().onRefreshStatusChanged(
		        	getRefreshManager().isZKBArticleListRefreshing(getZAlertViewFragment().getRefreshItemId())
		        );
	        }
	    }
	    else {
	        if (isZEntityListInstalled()) {
	            getZEntityListFragment().onRefreshStatusChanged(
	                getRefreshManager().isZEntityListRefreshing(getZEntityListFragment().getFilterIdForRefresh())
	            );
	        }
	        else if (isZAlertListInstalled()) {
	        	// As elsewhere, the alert list's status is keyed by the VIP alert filter.
	        	long vipAlertFilterId = CacheManager.getInstance().getVIPAlertFilterId();
	            getZAlertListFragment().onRefreshStatusChanged(
	                getRefreshManager().isZAlertListRefreshing(vipAlertFilterId)
	            );
	        }
	        else if (isZKBListInstalled()) {
	        	long alertId = getZKBListFragment().getAlertId();
	            getZKBListFragment().onRefreshStatusChanged(
	                getRefreshManager().isZKBArticleListRefreshing(alertId)
	            );
	        }
	        else if (isZTaskListInstalled()) {
	        	// The task list's status is looked up by the task fragment's own filter id.
	        	long taskFilterId = getZTaskListFragment().getFilterId();
	            getZTaskListFragment().onRefreshStatusChanged(
	                getRefreshManager().isZTaskListRefreshing(taskFilterId)
	            );
	        }
	    }
	}
}
