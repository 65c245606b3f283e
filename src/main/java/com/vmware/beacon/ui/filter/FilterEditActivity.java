/*
 * Hosts a single FilterEdit1Fragment and owns the FilterItem that the fragment edits. initData
 * takes the item from the "_item" intent extra, or creates a new one of filter type 5, and the
 * fragment reads that same object through getFilterItem. The activity registers itself as the
 * fragment's callback on install and clears it on uninstall. When onSaved is called, it returns
 * the item's row id with RESULT_OK and finishes. The header title is taken from the fragment.
 */
package com.vmware.beacon.ui.filter;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.vmware.beacon.model.FilterItem;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.mobile.share.Logger;

public class FilterEditActivity extends OnePaneActivity
        implements FilterEdit1Fragment.Callback {
    private static Logger _Logger = Logger.getLogger(FilterEditActivity.class);

    private FilterEdit1Fragment _FilterEdit1Fragment;
    private FilterItem _FilterItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the options menu on every resume.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean shouldRemoveInstalled(Fragment installed) {
        return false;
    }

    @Override
    protected boolean shouldPopFromBackStack(boolean isSystemBackKey) {
        // Pops only when the base class has a previous fragment and the edit fragment is currently
        // installed.
        boolean result = false;
        if (_PreviousFragment != null) {
            Fragment installed = getInstalledFragment();
            if (installed != null) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected Fragment getInstalledFragment() {
        return isFilterEdit1Installed() ? getFilterEdit1Fragment() : null;
    }

    protected final boolean isFilterEdit1Installed() {
        return _FilterEdit1Fragment != null;
    }

    protected final FilterEdit1Fragment getFilterEdit1Fragment() {
        return _FilterEdit1Fragment;
    }

    @Override
    public void onInstallFragment(Fragment fragment) {
        // Only a FilterEdit1Fragment is accepted; any other fragment throws before the base class
        // is told about it.
        if (fragment instanceof FilterEdit1Fragment) {
            _FilterEdit1Fragment = (FilterEdit1Fragment) fragment;
            _FilterEdit1Fragment.setCallback(this);
        } else
            throw new IllegalArgumentException("Tried to install unknown fragment");
        super.onInstallFragment(fragment);
    }

    @Override
    public void onUninstallFragment(Fragment fragment) {
        _Logger.infoCat("UnIntall fragment=" + fragment);
        // Matches by identity, so uninstalling any other fragment throws.
        if (fragment == _FilterEdit1Fragment) {
            _FilterEdit1Fragment.setCallback(null);
            _FilterEdit1Fragment = null;
        } else
            throw new IllegalArgumentException("Tried to uninstall unknown fragment=" + fragment);
        super.onUninstallFragment(fragment);
    }

    @Override
    public void onSaved() {
        Intent resultIntent = new Intent();
        // Reads the row id from the same item object the fragment saved and returns it under
        // "_id".
        resultIntent.putExtra("_id", _FilterItem.getRowId());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Does nothing here, even though isRefreshEnabled reports true.
     */
    @Override
    public void hardRefresh() {

    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    protected boolean listenForController() {
        return false;
    }

    @Override
    protected void initData() {
        // When the extra is absent, a fresh item of filter type 5 is created, so getFilterItem
        // never returns null after this.
        _FilterItem = getIntent().getParcelableExtra("_item");
        if (_FilterItem == null) {
            _FilterItem = new FilterItem();
            _FilterItem.setFilterType(5);
        }
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
        // A fragment is shown only on first creation; with saved state, none is added here.
        if (savedInstanceState == null) {
            // Install the fragment now
            showFragment(FilterEdit1Fragment.newInstance());
        }
    }

    public FilterItem getFilterItem() {
        return _FilterItem;
    }

    public void setFilterItem(FilterItem _FilterItem) {
        this._FilterItem = _FilterItem;
    }

    @Override
    public String getHeaderTitle() {
        FilterEdit1Fragment frag = getFilterEdit1Fragment();
        // Falls back to an empty string while no fragment is installed.
        return frag != null ? frag.getTitle() : new String();
    }
}
