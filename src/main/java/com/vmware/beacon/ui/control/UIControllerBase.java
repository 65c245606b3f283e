/*
 * Base controller that VIMClientActivity forwards its lifecycle, menu, search and fragment events
 * to. Subclasses supply the layout, the action bar, navigation and the refresh rules through the
 * abstract methods. Fragments announce themselves through onInstallFragment, which stores them and
 * makes this controller their callback; onUninstallFragment undoes both. Subclasses remove
 * fragments with removeFragment inside a transaction that commitFragmentTransaction runs at once,
 * and mRemovedFragments blocks a second removal until the uninstall arrives. RefreshListener
 * receives refresh status and errors only while the activity is started. The list context survives
 * recreation through the instance-state bundle.
 */
package com.vmware.beacon.ui.control;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.ItemInfo;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.beacon.ui.VIMClientActivity;
import com.vmware.beacon.ui.entity.ZEntityListFragment;
import com.vmware.beacon.ui.entity.ZEntityViewActivity;
import com.vmware.beacon.ui.entity.ZEntityViewFragment;
import com.vmware.beacon.ui.filter.FilterListFragment;
import com.vmware.beacon.vim.exception.InfoException;
import com.vmware.beacon.vim.exception.UserAbortException;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.HardRefreshable;

import java.util.LinkedList;
import java.util.List;

/**
 * Base of the controllers that run the panes of VIMClientActivity. It keeps the list context
 * (account, filter, search) the panes show, the action bar and refresh manager, and the
 * fragments every layout has: filter list, entity list and entity view. Subclasses place the
 * fragments and decide navigation.
 */
public abstract class UIControllerBase implements ZEntityListFragment.Callback,
        ZEntityViewFragment.Callback, FilterListFragment.Callback, HardRefreshable {

    private static Logger _Logger = Logger.getLogger(UIControllerBase.class);

    /**
     * Key under which mListContext is stored as a Parcelable, so AppListContext has to be
     * Parcelable.
     */
    private static final String BUNDLE_KEY_LIST_CONTEXT = "UIControllerBase.listContext";

    protected final VIMClientActivity mActivity;
    protected final FragmentManager mFragmentManager;
    protected final RefreshManager mRefreshManager;
    protected ActionBarController mActionBarController;
    protected AppListContext mListContext;

    /**
     * Fragments removed in a transaction but not yet uninstalled; removeFragment skips them so
     * that one fragment is never removed twice.
     */
    private final List<Fragment> mRemovedFragments = new LinkedList<Fragment>();
    private final RefreshListener mRefreshListener = new RefreshListener();

    private FilterListFragment mFilterListFragment;
    private ZEntityListFragment mZEntityListFragment;
    private ZEntityViewFragment mZEntityViewFragment;

    public UIControllerBase(VIMClientActivity activity) {
        mActivity = activity;
        mFragmentManager = activity.getFragmentManager();
        mRefreshManager = RefreshManager.getInstance(activity);
    }

    // ////////////////////////////////////////////////////////////////
    // Activity lifecycle, called by VIMClientActivity
    // ////////////////////////////////////////////////////////////////

    /**
     * Layout set as the activity's content.
     */
    public abstract int getLayoutId();

    /**
     * Called once the content view is set.
     */
    public void onActivityViewReady() {
        // mActionBarController stays null until this runs. That is why refreshActionBar,
        // onSearchRequested and onPrepareOptionsMenu check it for null.
        mActionBarController = createActionBarController(mActivity);
    }

    protected abstract ActionBarController createActionBarController(Activity activity);

    public void onActivityStart() {
        // Paired with onActivityStop, so refresh events reach the listener only while the activity
        // is started.
        mRefreshManager.registerListener(mRefreshListener);
    }

    public void onActivityStop() {
        mRefreshManager.unregisterListener(mRefreshListener);
    }

    public void onSaveInstanceState(Bundle outState) {
        // A null context is stored as null and comes back as null on restore.
        outState.putParcelable(BUNDLE_KEY_LIST_CONTEXT, mListContext);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Replaces any context set before the restore, and is null when the saved state held none.
        mListContext = savedInstanceState.getParcelable(BUNDLE_KEY_LIST_CONTEXT);
    }

    /**
     * Result of an activity this controller started; called only with RESULT_OK.
     */
    public void onActivityResult(int requestCode, Intent data) {
    }

    /**
     * Shows the given list, and the given item of it unless itemId is -1.
     */
    public void open(AppListContext listContext, long itemId) {
        // The context is set first, so the action bar refresh and the subclass's openInternal both
        // see the new list.
        setListContext(listContext);
        openInternal(listContext, itemId);
    }

    protected abstract void openInternal(AppListContext listContext, long itemId);

    /**
     * Back key (system) or up (not system); false when nothing was left to go back to.
     */
    public abstract boolean onBackPressed(boolean isSystemBackKey);

    public VIMClientActivity getActivity() {
        return mActivity;
    }

    public ActionBarController getActionBarController() {
        return mActionBarController;
    }

    public RefreshManager getRefreshManager() {
        return mRefreshManager;
    }

    public void refreshActionBar() {
        if (mActionBarController != null) {
            mActionBarController.refresh();
        }
    }

    // ////////////////////////////////////////////////////////////////
    // List context and accounts
    // ////////////////////////////////////////////////////////////////

    public AppListContext getListContext() {
        return mListContext;
    }

    protected void setListContext(AppListContext listContext) {
        mListContext = listContext;
        refreshActionBar();
    }

    /**
     * The account shown; -1 when there is none.
     */
    public abstract long getUIAccountId();

    /**
     * The shown account, with -1 (no explicit account) resolved to the default account.
     */
    protected long getActualAccountId() {
        long accountId = getUIAccountId();
        // The default account can itself be -1, which is the case isActualAccountSelected checks
        // for.
        return (accountId != -1L) ? accountId : CacheManager.getInstance().getDefaultAccountId(mActivity);
    }

    protected boolean isAccountSelected() {
        return getUIAccountId() != -1L;
    }

    protected boolean isActualAccountSelected() {
        return getActualAccountId() != -1L;
    }

    /**
     * Shows another account: its filter list, or its default category when showFilterList is false.
     */
    protected void switchAccount(long accountId, boolean showFilterList) {
        // Filter id -1 opens the account's filter list. Otherwise the default category's entities
        // are shown.
        long filterId = showFilterList ? -1L : CacheManager.getInstance().getDefaultCategoryId();
        open(AppListContext.forList(accountId, filterId), -1L);
    }

    /**
     * Shows the entity list of a filter.
     */
    protected void openFilter(long accountId, long filterId) {
        open(AppListContext.forList(accountId, filterId), -1L);
    }

    /**
     * Makes (or finds) a filter that searches for the query and shows it; returns its id, -1 when
     * it could not be made.
     */
    protected long startNewFilter(String query) {
        long filterId = -1L;
        try {
            // The id comes from CacheManager. Any exception from making the filter or opening it
            // is logged and not passed on.
            filterId = CacheManager.getInstance().checkFilterAndCreate(mActivity,
                    VIMClientContract.ZFilter._FILTER_TYPE_CUSTOM_QUERY, query, null, null, 0);
            AppListContext listContext = AppListContext.forList(getUIAccountId(), filterId);
            // The query is stored as the keyword, so the new list opens with the search already
            // filled in.
            listContext.setKeyword(query);
            open(listContext, -1L);
        } catch (Exception ex) {
            _Logger.error("Unable to start a filter for " + query, ex);
        }
        return filterId;
    }

    // ////////////////////////////////////////////////////////////////
    // Fragments
    // ////////////////////////////////////////////////////////////////

    /**
     * A fragment's view is ready (FragmentInstallable of the activity).
     */
    public void onInstallFragment(Fragment fragment) {
        // Fragments of any other type are ignored and keep no callback to this controller.
        if (fragment instanceof FilterListFragment) {
            installFilterListFragment((FilterListFragment) fragment);
        } else if (fragment instanceof ZEntityListFragment) {
            installZEntityListFragment((ZEntityListFragment) fragment);
        } else if (fragment instanceof ZEntityViewFragment) {
            installZEntityViewFragment((ZEntityViewFragment) fragment);
        }
    }

    public void onUninstallFragment(Fragment fragment) {
        // The removal mark is cleared first, so the same fragment, if installed again later, can
        // be removed again.
        mRemovedFragments.remove(fragment);
        // Compares by identity, so uninstalling a fragment this controller does not hold only
        // clears its removal mark.
        if (fragment == mFilterListFragment) {
            uninstallFilterListFragment();
        } else if (fragment == mZEntityListFragment) {
            uninstallZEntityListFragment();
        } else if (fragment == mZEntityViewFragment) {
            uninstallZEntityViewFragment();
        }
    }

    protected void installFilterListFragment(FilterListFragment fragment) {
        mFilterListFragment = fragment;
        mFilterListFragment.setCallback(this);
    }

    protected void uninstallFilterListFragment() {
        // The uninstall methods need an installed fragment. onUninstallFragment calls them only
        // after its identity check.
        mFilterListFragment.setCallback(null);
        mFilterListFragment = null;
    }

    protected void installZEntityListFragment(ZEntityListFragment fragment) {
        mZEntityListFragment = fragment;
        mZEntityListFragment.setCallback(this);
    }

    protected void uninstallZEntityListFragment() {
        mZEntityListFragment.setCallback(null);
        mZEntityListFragment = null;
    }

    protected void installZEntityViewFragment(ZEntityViewFragment fragment) {
        mZEntityViewFragment = fragment;
        mZEntityViewFragment.setCallback(this);
    }

    protected void uninstallZEntityViewFragment() {
        mZEntityViewFragment.setCallback(null);
        mZEntityViewFragment = null;
    }

    protected final boolean isFilterListInstalled() {
        return mFilterListFragment != null;
    }

    protected final FilterListFragment getFilterListFragment() {
        return mFilterListFragment;
    }

    protected final boolean isZEntityListInstalled() {
        return mZEntityListFragment != null;
    }

    protected final ZEntityListFragment getZEntityListFragment() {
        return mZEntityListFragment;
    }

    protected final boolean isZEntityViewInstalled() {
        return mZEntityViewFragment != null;
    }

    protected final ZEntityViewFragment getZEntityViewFragment() {
        return mZEntityViewFragment;
    }

    /**
     * Filter selected in the filter list; -1 when none is installed.
     */
    protected long getFilterListSelectedId() {
        // Uses -1 for "no filter", the same value AppListContext.forList receives for the filter
        // list.
        return isFilterListInstalled() ? mFilterListFragment.getSelectedFilterId() : -1L;
    }

    /**
     * Filter of the entity list; -1 when none is installed.
     */
    protected long getZEntityListFilterId() {
        return isZEntityListInstalled() ? mZEntityListFragment.getFilterId() : -1L;
    }

    /**
     * The item of the entity view; null when none is installed.
     */
    protected ItemInfo getItemInfo() {
        return isZEntityViewInstalled() ? mZEntityViewFragment.getItemInfo() : null;
    }

    protected FragmentTransaction removeFilterListFragment(FragmentTransaction ft) {
        removeFragment(ft, mFilterListFragment);
        return ft;
    }

    protected FragmentTransaction removeZEntityListFragment(FragmentTransaction ft) {
        removeFragment(ft, mZEntityListFragment);
        return ft;
    }

    protected FragmentTransaction removeZEntityViewFragment(FragmentTransaction ft) {
        removeFragment(ft, mZEntityViewFragment);
        return ft;
    }

    /**
     * Removes the fragment in the transaction, once; null is ignored.
     */
    protected final void removeFragment(FragmentTransaction ft, Fragment fragment) {
        // Fragment equality is identity, so contains finds this exact instance.
        if (fragment != null && !mRemovedFragments.contains(fragment)) {
            try {
                ft.remove(fragment);
            } catch (IllegalStateException ex) {
                // already marked removed
            }
            // The fragment is marked even when remove threw, so the same transaction is never
            // asked to remove it again.
            mRemovedFragments.add(fragment);
        }
    }

    /**
     * Commits at once, also after the state is saved; an empty transaction is skipped.
     */
    protected void commitFragmentTransaction(FragmentTransaction ft) {
        // An empty transaction is neither committed nor executed.
        if (!ft.isEmpty()) {
            // commitAllowingStateLoss lets navigation go on after onSaveInstanceState, at the cost
            // of the change not being in the saved state.
            ft.commitAllowingStateLoss();
            // Runs the transaction now, so the uninstall callbacks and field updates are done when
            // this method returns.
            mFragmentManager.executePendingTransactions();
        }
    }

    /**
     * Shows the entity list of mListContext; clearDependentPane also drops the entity view.
     */
    protected abstract void updateZEntityList(boolean clearDependentPane);

    /**
     * Shows the given item.
     */
    protected abstract void navigateTo(ItemInfo itemInfo);

    // ////////////////////////////////////////////////////////////////
    // Search
    // ////////////////////////////////////////////////////////////////

    public String getSearchHint() {
        return mActivity.getString(R.string.searchHint);
    }

    /**
     * Search key or search menu entry.
     */
    public void onSearchRequested() {
        if (mActionBarController != null) {
            mActionBarController.enterSearchMode(null);
        }
    }

    public void onSearchStarted() {
        // Rebuilds the menu, so onPrepareOptionsMenu hides the search entries now that search mode
        // is on.
        mActivity.invalidateOptionsMenu();
    }

    public void onSearchSubmit(String queryTerm) {
        // A null term ends the search.
        if (mListContext != null) {
            // The keyword is stored even when no list fragment is installed, so a list opened
            // later can use it.
            mListContext.setKeyword(queryTerm);
        }
        // The entity list takes the search when present. Otherwise the filter list does, and with
        // neither fragment only the context changes.
        if (isZEntityListInstalled()) {
            mZEntityListFragment.startSearch(queryTerm);
        } else if (isFilterListInstalled()) {
            mFilterListFragment.startSearch(queryTerm);
        }
    }

    public void onSearchChange(String queryTerm) {
        // Every edit of the text is handled as a full submit, so the list filters as the user
        // types.
        onSearchSubmit(queryTerm);
    }

    public void onSearchExit() {
        // Null clears the keyword and ends the search in the installed list before the menu is
        // rebuilt to show the search entries again.
        onSearchSubmit(null);
        mActivity.invalidateOptionsMenu();
    }

    // ////////////////////////////////////////////////////////////////
    // Options menu and refresh
    // ////////////////////////////////////////////////////////////////

    /**
     * Home menu (category list, drawer) is offered while a list, not an item, is shown.
     */
    protected boolean canShowHomeMenu() {
        return !isZEntityViewInstalled();
    }

    /**
     * Turns the refresh entry into a progress wheel while a refresh runs and hides it when
     * refresh is not possible; search entries are hidden in search mode.
     */
    public boolean onPrepareOptionsMenu(MenuInflater inflater, Menu menu) {
        boolean searchMode = mActionBarController != null && mActionBarController.isInSearchMode();
        boolean refreshEnabled = isRefreshEnabled();
        // A refresh that is running but not enabled shows no spinner, because the entry is hidden
        // anyway.
        boolean refreshing = refreshEnabled && isRefreshInProgress();
        for (int id : new int[] { R.id.menuRefreshItem, R.id.menuRefreshItemList }) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(refreshEnabled);
                // A null action view brings back the entry's plain icon once the refresh ends.
                item.setActionView(refreshing ? mActivity.getLayoutInflater().inflate(
                        R.layout.action_bar_indeterminate_progress, null) : null);
            }
        }
        // The same rule applies to both search entries, whichever of them the current menu
        // contains.
        for (int id : new int[] { R.id.menuSearchItemList, R.id.menuSearchItemSubList }) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                item.setVisible(!searchMode);
            }
        }
        return true;
    }

    /**
     * Refresh and search entries; false for any other entry.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.menuRefreshItem:
        case R.id.menuRefreshItemList:
            // A null view tells onRefresh that the request came from the menu and not from a
            // pulled list.
            onRefresh(null);
            break;
        case R.id.menuSearchItemList:
        case R.id.menuSearchItemSubList:
            onSearchRequested();
            break;
        default:
            handled = false;
            break;
        }
        return handled;
    }

    protected abstract boolean isRefreshEnabled();

    protected abstract boolean isRefreshInProgress();

    /**
     * Refresh asked for by the user; view is the pulled layout, or null for the menu entry.
     */
    public abstract void onRefresh(View view);

    /**
     * Handles errors for items the server no longer has; true when handled.
     */
    protected boolean handleItem404Error(Exception ex) {
        // The default handles nothing, so every error that is not an abort or info error becomes a
        // banner.
        return false;
    }

    /**
     * Does nothing by default. Subclasses that show cloud sync progress override it.
     */
    protected void reportCloudSync(long cloudFilterId, int percent) {
    }

    // ////////////////////////////////////////////////////////////////
    // Fragment callbacks that are the same for every layout
    // ////////////////////////////////////////////////////////////////

    @Override
    public void onItemNotExists() {
        // The shown item is gone: go back as the back key would.
        onBackPressed(true);
    }

    @Override
    public void onZAlertOpen(long alertId, long entityId) {
        // Opens the alert in its own activity instead of a pane of this controller.
        ZEntityViewActivity.openAlert(mActivity, alertId, entityId);
    }

    /**
     * Refresh progress and errors from the RefreshManager, between onActivityStart and
     * onActivityStop.
     */
    private class RefreshListener implements RefreshManager.Listener {
        @Override
        public void onRefreshStatusChanged(long accountId, long filterId, long itemId) {
            // Only the cloud filter reports a percentage, which comes from the refresh manager's
            // progress for that filter. Every other change goes to onStatusChanged.
            if (filterId != -1L && filterId == CacheManager.getInstance().getCloudFilterId()) {
                reportCloudSync(filterId, mRefreshManager.getZEntityListProgress(filterId));
            } else {
                onStatusChanged(filterId, itemId);
            }
            // The menu is rebuilt on every status change, so the refresh spinner starts and stops
            // with the refresh.
            mActivity.invalidateOptionsMenu();
        }

        @Override
        public void onMessagingError(long accountId, long filterId, long itemId, Exception ex) {
            // The menu is rebuilt before the checks, so a refresh that was aborted or failed still
            // loses its spinner.
            mActivity.invalidateOptionsMenu();
            // A user abort or an info exception ends silently, with no banner.
            if (ex instanceof UserAbortException || ex instanceof InfoException) {
                return;
            }
            if (!handleItem404Error(ex)) {
                mActivity.showErrorBanner(OnePaneActivity.constructErrorMessage(mActivity, null, ex));
            }
        }
    }
}
