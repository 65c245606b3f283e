/*
 * Drives a single-pane screen where one fragment at a time fills the placeholder: the filter list,
 * an entity list or an entity view, each swapped in through showFragment. At most one detached
 * list fragment is kept in mPreviousFragment as a one-level back stack, and it is saved and
 * restored with the instance state. Back handling first lets the action bar consume the key, then
 * re-attaches that kept fragment, and only then falls back to reopening the list or switching
 * account. Refresh and its progress check pick their target from whichever fragment is installed.
 * An inner callback answers the action bar's title and search queries and routes its account and
 * filter picks back into the controller.
 */
package com.vmware.beacon.ui.control;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.model.EntityCommand;
import com.vmware.beacon.model.ItemInfo;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.ui.ItemListFragment;
import com.vmware.beacon.ui.VIMClientActivity;
import com.vmware.beacon.ui.entity.ZEntityListFragment;
import com.vmware.beacon.ui.entity.ZEntityViewFragment;
import com.vmware.beacon.ui.filter.FilterListFragment;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;

/**
 * "One pane" controller implementation (single-pane).
 */
public class UIControllerOnePane extends UIControllerBase {

    // Bundle keys
    private static final String BUNDLE_KEY_PREVIOUS_FRAGMENT = "UIControllerOnePane.PREVIOUS_FRAGMENT";


    // Local storage
    private Fragment mPreviousFragment;
    private static Logger _Logger = Logger.getLogger(UIControllerOnePane.class);

    /**
     * Returns false when no entity list is installed, so getZEntityListFragment is only reached
     * when one is; otherwise it reports that list fragment's own isAllList flag.
     */
    private boolean isAllShown(){
        if(!isZEntityListInstalled()){
            return false;
        }
        ZEntityListFragment frag = getZEntityListFragment();
        return frag.isAllList();
    }

    public UIControllerOnePane(VIMClientActivity activity) {
        super(activity);
        _Logger.infoCat("Created UIControllerOnePane");
    }

    /**
     * Builds the action bar controller from the activity's loader manager and action bar, wiring
     * in the inner callback so the bar can read titles and report search and selection events back
     * to this controller.
     */
    @Override
    protected ActionBarController createActionBarController(Activity activity) {
        return new ActionBarController(activity, activity.getLoaderManager(), activity.getActionBar(),
                new ActionBarControllerCallback());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a kept fragment is stored; putFragment records it by reference with the fragment
        // manager, which lets onRestoreInstanceState fetch the same instance back under this key.
        if (mPreviousFragment != null) {
            mFragmentManager.putFragment(outState, BUNDLE_KEY_PREVIOUS_FRAGMENT, mPreviousFragment);
        }

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A bundle saved without a kept fragment has no entry under this key, so mPreviousFragment
        // comes back null and back handling starts with an empty back stack.
        mPreviousFragment = mFragmentManager.getFragment(savedInstanceState,
                BUNDLE_KEY_PREVIOUS_FRAGMENT);
    }

    @Override
    public int getLayoutId() {
        return R.layout.app_activity_one_pane;
    }

    @Override
    public long getUIAccountId() {
        // Prefers the list context's account, falls back to the installed filter list's account,
        // and yields -1 when neither exists; for example, a null context with an entity view
        // showing gives -1.
        return mListContext != null? mListContext.getAccountId() :
            isFilterListInstalled() ? getFilterListFragment().getAccountId() : -1L;
    }

    private long getFilterId() {
        // Gives -1 when there is no list context; onRefresh, isRefreshInProgress and the action
        // bar callback pass the value on unchanged.
        return mListContext != null ? mListContext.getFilterId() : -1L;
    }

    @Override
    public boolean onBackPressed(boolean backKey) {
        // Starts as true; only the branch where nothing is left to go back to sets it to false,
        // which tells the caller to handle the back action itself.
        boolean processed = true;

        // The order matters: the action bar gets the first chance, then the one-level back stack,
        // and only then the fallbacks below.
        if (mActionBarController.onBackPressed(backKey)) {
            // The method above already processed.
        } else if (shouldPopFromBackStack(backKey)) {
            _Logger.infoCat("backkey cause pop");
            popFromBackStack();
        } else {
            // An itemId of -1 makes openInternal reopen the list for the current context, which is
            // the filter list when its filter id is -1 and an entity list otherwise.
            if (isZEntityViewInstalled()) {
                // Go back from the item view to the list
                openInternal(mListContext, -1L);
            } else if (isFilterListInstalled() || !isZEntityListInstalled()){
                // Nothing to go back to in this controller
                _Logger.infoCat("backkey not processed");
                processed = false;
            } else {
                // With an entity list showing and nothing detached to return to, back hands over
                // to switchAccount with the current context's account id.
                switchAccount(mListContext.getAccountId(), true);
            }
        }
        return processed;
    }

    /**
     * Checks the filter list, then the entity list, then the entity view, and returns the first
     * one installed or null; showFragment, the back handling and the title callback all rely on
     * this to know what fills the pane.
     */
    private Fragment getInstalledFragment() {
        return isFilterListInstalled() ? getFilterListFragment()
                : isZEntityListInstalled() ? getZEntityListFragment()
                        : isZEntityViewInstalled() ? getZEntityViewFragment() : null;
    }

    /**
     * Shows the filter list.
     */
    private void openFilterList(long accountId) {

        // Resets the context to this account with filter -1, the state that openInternal and
        // getFilterId treat as the filter list.
        setListContext(AppListContext.forList(accountId, -1L));

        Fragment fragment = FilterListFragment.newInstance(accountId, -1L, false);
        showFragment(fragment);
    }
    private void openItem(long itemId) {
        _Logger.infoCat("Open item view fragment, id="+itemId);
        // Item views opened from here always use the Full view mode.
        Fragment itemFragment = ZEntityViewFragment.newInstance(itemId, ZEntityViewFragment.EntityViewMode.Full);
        showFragment(itemFragment);
    }


    @Override
    protected void updateZEntityList(boolean startFresh) {
        // Builds a new list fragment from the current list context each time and shows it through
        // showFragment.
        AppListContext listContext = getListContext();
        showFragment(ZEntityListFragment.newInstance(listContext));
    }

    /**
     * Shows the given fragment.
     *
     * @param fragment
     *            the new fragment to show
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();

        // Read before the transaction changes anything, so it still reflects the fragment that is
        // on screen now.
        final Fragment oldFragment = getInstalledFragment();
        // When one entity view replaces another, all back-stack bookkeeping is skipped, so the
        // list detached behind the first view stays as the place to return to; replace below still
        // swaps the two views.
        if(!((oldFragment instanceof ZEntityViewFragment) && (fragment instanceof ZEntityViewFragment))) {
            // Only one fragment is ever kept, so the earlier detached one is removed before
            // another can take its place.
            if (mPreviousFragment != null) {
                // Drop the fragment currently kept in the back stack
                removeFragment(ft, mPreviousFragment);
                mPreviousFragment = null;
            }
            if (oldFragment != null) {
                // Item views and fragments replaced by the filter list are removed,
                // others are detached and kept to go back to
                if((oldFragment instanceof ZEntityViewFragment)
                        || (fragment instanceof FilterListFragment)){
                    // Removing entity views here upholds the rule, checked in
                    // shouldPopFromBackStack and popFromBackStack, that an entity view never sits
                    // in mPreviousFragment.
                    ft.remove(oldFragment);
                } else {
                    // A list is detached rather than removed so it keeps its state and
                    // popFromBackStack can attach it again; for example, going from a list to an
                    // item detaches the list, and back re-attaches it.
                    mPreviousFragment = oldFragment;
                    ft.detach(mPreviousFragment);
                }
            }
        }
        _Logger.infoCat(this+" showFragment: replacing with "+fragment);
        // Show the new fragment
        ft.replace(R.id.fragment_placeholder, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        commitFragmentTransaction(ft);
    }

    /**
     * Returns true only when a fragment is kept and some fragment is currently installed; a kept
     * entity view throws, because no list context could be restored from it.
     */
    private boolean shouldPopFromBackStack(boolean backKey) {
        boolean ret = false;

        if (mPreviousFragment != null) {
            if (mPreviousFragment instanceof ZEntityViewFragment) {
                throw new IllegalStateException("Message view should never be in backstack");
            }

            final Fragment oldFragment = getInstalledFragment();
            if (oldFragment != null) {
                // We have an old fragment. Should it be popped from the back
                // stack?
                if (mPreviousFragment instanceof FilterListFragment) {
                    ret = true;
                } else {
                    ret = true;
                }
            }

        }

        return ret;
    }

    private void popFromBackStack() {
        if (mPreviousFragment != null) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();

            final Fragment oldFragment = getInstalledFragment();
            // The fragment on screen is dropped entirely, since going back never returns forward
            // to it.
            removeFragment(ft, oldFragment);

            if (mPreviousFragment instanceof FilterListFragment) {
                FilterListFragment frag = (FilterListFragment)mPreviousFragment;
                // Clears the filter list's text pattern so it comes back unfiltered, and resets
                // the context to this account with filter -1, matching openFilterList.
                frag.setTextPattern(null);
                
                AppListContext listContext = AppListContext.forList(frag.getAccountId(), -1L);
                setListContext(listContext);
            } else if (mPreviousFragment instanceof ZEntityListFragment) {
                // restore listContext
                ZEntityListFragment frag = (ZEntityListFragment) mPreviousFragment;
                // Takes the list context from the kept list itself, so refresh and the title
                // follow the restored list and not the one being left.
                setListContext(frag.getListContext());
            } else {
                throw new IllegalStateException("Message view should never be in backstack");
            }
            ft.attach(mPreviousFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            // Cleared before the commit so the next showFragment does not remove the now-visible
            // fragment as if it were still kept.
            mPreviousFragment = null;
            commitFragmentTransaction(ft);
        }
    }
    /**
     * Shows the filter list of the selected account.
     */
    private void showAllFilters() {
        // Logs a warning and changes nothing when no account is selected.
        if (!isAccountSelected()) {
            _Logger.warn("No account is selected");
        } else {
            openFilterList(getUIAccountId());
        }
    }

    @Override
    protected void installFilterListFragment(FilterListFragment frag) {
        super.installFilterListFragment(frag);
    }

    /*
     * Options menu handling
     */

    @Override
    public boolean onPrepareOptionsMenu(MenuInflater inflater, Menu menu) {
        super.onPrepareOptionsMenu(inflater, menu);

        boolean isFilterListInstalled = isFilterListInstalled();
        boolean isAllListInstalled = isZEntityListInstalled();
        boolean isItemViewInstalled = isZEntityViewInstalled();

        // Always reports the menu as shown once the base class has prepared it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isRefreshEnabled() {
        // Refresh is allowed only when an actual account is selected; onRefresh and
        // isRefreshInProgress both check this first.
        return isActualAccountSelected();
    }

    @Override
    public void onRefresh(View view) {
        if (isRefreshEnabled()) {
            try {
                // The target follows the installed fragment: the open item, then the entity list
                // for the current filter id with a full load, and otherwise the filter list.
                if (isZEntityViewInstalled()) {
                    mRefreshManager.refreshZEntity(getActualAccountId(), getItemInfo().getId());
                } else if(isZEntityListInstalled()){
                    mRefreshManager.refreshZEntityList(getActualAccountId(), getFilterId(), true, LoadType.Full);
                }else {
                    mRefreshManager.refreshFilterList(getActualAccountId());
                }
            } catch (CacheManager.SSOInvalidTokenException e) {
                getActivity().acquireSSO();
            } catch (Exception ex) {
                _Logger.error("Unexpected error", ex);
            }
        }
    }

    @Override
    protected boolean isRefreshInProgress() {
        boolean ret = false;

        // Mirrors onRefresh's choice of target so the progress state tracks the same refresh; it
        // stays false while refresh is disabled.
        if (isRefreshEnabled()) {
            if (isZEntityViewInstalled()) {
                // Return true if the selected item is being refreshed
                ret = mRefreshManager.isItemRefreshing(getItemInfo().getId());
            } else if(isZEntityListInstalled()){
                ret = mRefreshManager.isZEntityListRefreshing(getFilterId());
            }else {
                // Return true if the filter list is being refreshed
                ret = mRefreshManager.isFilterListRefreshing(getActualAccountId());
            }
        }

        return ret;
    }

    // //////////////////////////////////////////////////////////////////////
    //
    // Callback implementations
    //
    //

    @Override
    protected void navigateTo(ItemInfo ci) {
        // Opens the item directly by its id without touching the list context.
        openItem(ci.getId());
    }
    @Override
    public void onItemClicked(long itemId) {
    }
    
    @Override
    public void onFilterError(Exception ex, long filterId) {}

    @Override
    public void onLoadItemStarted() {
    }

    @Override
    public void onLoadItemFinished() {
        // Redraws the action bar once the item has loaded so the title can reflect it.
        refreshActionBar();
    }

    @Override
    public void onLoadItemError(String error) {
    }

    @Override
    protected void openInternal(AppListContext listContext, long itemId) {
        // -1 marks "no item": any other id opens the item view, while filter -1 shows the filter
        // list and any other filter shows an entity list; for example, a context with filter 7 and
        // itemId -1 shows the entity list for filter 7.
        if (!(itemId==-1L)) {
            openItem(itemId);
        }else if(listContext.getFilterId()==-1L){
            showAllFilters();
        }else {
            // filter case
            Fragment fragment = ZEntityListFragment.newInstance(listContext);
            showFragment(fragment);
        }
    }

    @Override
    public void onSetCurrentItem(Item item) {
    }

    @Override
    public void onEditItem(long itemId, Class toClass) {
    }
    
    @Override
    public void onZAlertOpen(long alertId, long entityId){
    }
    
    @Override
    public void onRelatedOpen(long entityId, MOType eType, long relatedEntityId){
    }

    @Override
    public void onFilterSelected(long accountId, long filterId, boolean nested) {
        // Nested selections are ignored; a top-level pick leaves search mode and then opens the
        // filter through openFilter.
        if (!nested) {
            // exit search mode if necessary
            mActionBarController.exitSearchMode();
            openFilter(accountId, filterId);
        }
    }

    @Override
    public void onAccountSelected(long accountId) {
    }

    @Override
    public void onDeleted(long itemId) {
    }

    @Override
    public void onZEntityOpen(long itemId, long filterId, long showFilterId, ZEntityViewFragment.EntityViewMode viewMode) {
        // exit search mode if necessary
        mActionBarController.exitSearchMode();
        // Leaves search mode first, then routes through openInternal, where any itemId other than
        // -1 opens the item view.
        openInternal(mListContext, itemId);
    }

    @Override
    public boolean onDragStarted() {
        return false;
    }

    @Override
    public void onDragEnded() {
    }

    @Override
    public void onLoadListFinished() {
        // Redraws the action bar after a list load so the list's title can show.
        refreshActionBar();
    }

    @Override
    public void onFilterSelected(int headerId, String label) {
    }

    @Override
    public void onAddVIP() {
    }


    @Override
    public void showError(String error) {
    }

    @Override
    public void requestRefresh(View view) {
        // Goes through onRefresh, so the same enablement check and choice of target apply.
        onRefresh(view);
    }

    @Override
    public void onStatusChanged(long filterId, long itemId) {
        
        
    }

    @Override
    public void onRemoveVIP(long itemId) {
        
    }

    @Override
    public void onCommandClicked(long itemId, EntityCommand cmd) {
        
    }
    /*
     * Action bar helper implementation
     */

    private class ActionBarControllerCallback implements ActionBarController.Callback {
        @Override
        public int getTitleMode() {
            return 3;
        }

        @Override
        public String getTitle() {
            // Stays null unless an entity view with an open item or an ItemListFragment is
            // installed; an entity view whose item is not open also gives null.
            String ret = null;
            // if there is an item opened, then show the title of the item
            Fragment frag = getInstalledFragment();

            if (frag instanceof ZEntityViewFragment
                    && ((ZEntityViewFragment) frag).isItemOpen()) {
                ret = getZEntityViewFragment().getTitle();
            } else if(frag instanceof ItemListFragment){
                ret = ((ItemListFragment)frag).getTitle();
            }
            return ret;
        }

        @Override
        public int getTitleIcon() {
            int ret = 0;

            Fragment frag = getInstalledFragment();

            if ((frag instanceof ZEntityViewFragment)
                    && ((ZEntityViewFragment) frag).isItemOpen()) {

            }

            return ret;
        }

        @Override
        public int getHomeIcon() { 
            if (canShowHomeMenu()) {
            }
            return 0;
        }

        @Override
        public boolean shouldShowUp() {
            return true;
        }

        @Override
        public long getUIAccountId() {
            // Delegates so the action bar applies the same account fallback rules as the
            // controller.
            return UIControllerOnePane.this.getUIAccountId();
        }

        @Override
        public long getFilterId() {
            // Delegates so the bar sees -1 whenever there is no list context.
            return UIControllerOnePane.this.getFilterId();
        }

        @Override
        public String getSearchHint() {
            // hint is only set while the entity list is shown
            return !isZEntityListInstalled() ? null : UIControllerOnePane.this.getSearchHint();
        }

        @Override
        public void onSearchStarted() {
            // The start of a search is forwarded only while the entity list or the filter list is
            // showing, and is ignored with an entity view in the pane.
            if (isZEntityListInstalled() || isFilterListInstalled()) {
                UIControllerOnePane.this.onSearchStarted();
            }
        }

        @Override
        public void onSearchSubmit(String pattern) {
            UIControllerOnePane.this.onSearchSubmit(pattern);
        }

        @Override
        public void onSearchChange(String pattern) {
            UIControllerOnePane.this.onSearchChange(pattern);
        }

        @Override
        public void onSearchExit() {
            UIControllerOnePane.this.onSearchExit();
        }

        @Override
        public boolean isAccountSelected() {
            // Always answers false to the action bar.
            return false;
        }

        @Override
        public void onAccountSelected(long accountId) {
            // An account picked in the bar goes to switchAccount with true, the same call that
            // back handling makes.
            switchAccount(accountId, true);
        }

        @Override
        public void onFilterSelected(long accountId, long filterId) {
            // A filter id of -1 shows the filter list of the selected account; any other id opens
            // that filter.
            if(filterId == -1L){
                showAllFilters();
            }else {
                openFilter(accountId, filterId);
            }
        }

        @Override
        public void onEditFilters() {
            
           
        }

        @Override
        public void onNoAccountsFound() {
            _Logger.warn("No account found");
        }

        @Override
        public Context getThemeContext() {
            // The activity serves as the theme context for the action bar.
            return getActivity();
        }
    }

}
