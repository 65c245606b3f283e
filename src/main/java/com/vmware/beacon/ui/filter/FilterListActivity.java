/*
 * Hosts a single FilterListFragment and acts as its callback. On first creation, it shows a list
 * fragment built with newInstance(-1, -1, false). A submitted search sets the fragment's text
 * pattern and refreshes it. The advanced menu item opens TestActivity. The account, filter and
 * delete callbacks have empty bodies, and isRefreshInProgress always reports false.
 */
package com.vmware.beacon.ui.filter;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.vmware.beacon.R;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.test.TestActivity;

public class FilterListActivity extends OnePaneActivity implements
        FilterListFragment.Callback {
    private static Logger _Logger = Logger.getLogger(FilterListActivity.class);

    private FilterListFragment _FilterListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    @Override
    protected void onNewIntent(Intent intent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;
        switch (item.getItemId()) {
            case R.id.menuAdvanced:
                // Opens TestActivity as a separate screen; this list stays on the back stack.
                Intent intent = new Intent(this, TestActivity.class);
                startActivity(intent);
                break;
            default:
                processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }


    @Override
    public void hardRefresh() {
    }

    @Override
    public boolean isRefreshInProgress() {
        boolean result = false;
        return result;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    protected void onSearchSubmit(String queryTerm) {
        // A search submitted while no list fragment is installed is dropped.
        if (isFilterListInstalled()) {
            _FilterListFragment.setTextPattern(queryTerm);
            _FilterListFragment.refresh();
        }
    }

    @Override
    public void onInstallFragment(Fragment fragment) {
        // Unlike FilterEditActivity, this activity does not throw on other fragment types; it
        // passes them to the base class without keeping a reference.
        if (fragment instanceof FilterListFragment) {
            _FilterListFragment = (FilterListFragment) fragment;
            _FilterListFragment.setCallback(this);
        }
        super.onInstallFragment(fragment);
    }

    @Override
    public void onUninstallFragment(Fragment fragment) {
        // Matches by identity, so other fragments reach the base class without touching the stored
        // reference.
        if (fragment == _FilterListFragment) {
            _FilterListFragment.setCallback(null);
            _FilterListFragment = null;
        }
        super.onUninstallFragment(fragment);
    }

    protected final boolean isFilterListInstalled() {
        return _FilterListFragment != null;
    }

    private FilterListFragment getFilterListFragment() {
        return _FilterListFragment;
    }

    @Override
    protected boolean shouldRemoveInstalled(Fragment installed) {
        return false;
    }

    @Override
    protected boolean shouldPopFromBackStack(boolean isSystemBackKey) {
        // The back key never pops the fragment back stack here.
        return false;
    }

    @Override
    protected Fragment getInstalledFragment() {
        return isFilterListInstalled() ? getFilterListFragment() : null;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
        if (savedInstanceState == null) {
            // Built only when there is no saved state.
            FilterListFragment frag = FilterListFragment.newInstance(-1, -1, false);
            showFragment(frag);
        }
    }

    @Override
    public String getHeaderTitle() {
        // Returns null rather than an empty string while no list fragment is installed.
        return isFilterListInstalled() ? getFilterListFragment().getTitle() : null;
    }

    @Override
    public void onAccountSelected(long accountId) {

    }

    @Override
    public void onFilterSelected(long accountId, long filterId,
                                 boolean nestedNavigation) {

    }

    @Override
    public void onDeleted(long accountId) {

    }
}
