/*
 * Hosts one console fragment, either the plain console view or the live console view, in a single
 * pane without an action bar. initFragment picks which one to show from the launching intent. The
 * install and uninstall hooks keep a typed reference to the shown fragment and register this
 * activity as its callback. Refresh state, hard refresh and the header title are delegated to the
 * plain console fragment only, and the activity finishes when that fragment reports a missing item
 * or completion.
 */
package com.vmware.beacon.ui.console;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;

/**
 *
 * @brief console acitivty 
 * hosts either a console view fragment or a live console view fragment
 *
 */
public class ZEntityConsoleActivity extends OnePaneActivity implements ZEntityConsoleViewFragment.Callback,ZEntityLiveConsoleViewFragment.Callback {
    private final static Logger _Logger = Logger.getLogger(ZEntityConsoleActivity.class);

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the options menu each time the activity returns to the foreground, so menu
        // state reflects the fragment's current data.
        invalidateOptionsMenu();
    }

    @Override
    protected boolean isShowActionBar() {
        return false;
    }

    @Override
    protected boolean isShowHomeUp() {
        return false;
    }

    @Override
    public boolean isRefreshInProgress() {
        // True only when the plain console fragment is installed and the refresh manager reports
        // its item as refreshing; with the live console installed this is always false.
        return isRefreshEnabled() && isZEntityConsoleViewInstalled() ?
                getRefreshManager().isItemRefreshing(getZEntityConsoleViewFragment().getItemId()) : false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    // vm-console
    //
    private ZEntityConsoleViewFragment _EntityConsoleViewFragment;
    protected final boolean isZEntityConsoleViewInstalled() {
        return _EntityConsoleViewFragment != null;
    }
    protected final ZEntityConsoleViewFragment getZEntityConsoleViewFragment() {
        return _EntityConsoleViewFragment;
    }
    //
    // live vm-console
    private ZEntityLiveConsoleViewFragment _EntityLiveConsoleViewFragment;
    protected final boolean isZEntityLiveConsoleViewInstalled() {
        return _EntityLiveConsoleViewFragment != null;
    }
    protected final ZEntityLiveConsoleViewFragment getZEntityLiveConsoleViewFragment() {
        return _EntityLiveConsoleViewFragment;
    }

    // override methods for OnePaneActivity
    @Override protected boolean shouldRemoveInstalled(Fragment installed) { return false; }
    @Override protected boolean shouldPopFromBackStack(boolean isSystemBackKey) { return false; }
    /**
     * Checks the plain console fragment first; normally only one of the two references is set,
     * because initFragment shows a single fragment.
     */
    @Override protected Fragment getInstalledFragment() {
        Fragment fragment = null;
        if(isZEntityConsoleViewInstalled()) {
            fragment = getZEntityConsoleViewFragment();
        } else if(isZEntityLiveConsoleViewInstalled()) {
            fragment = getZEntityLiveConsoleViewFragment();
        }
        return fragment;
    }

    @Override
    public void onInstallFragment(Fragment fragment) {
        // Matches by type so that the right typed field is set; other fragment types are still
        // passed to the superclass without being tracked.
        if(fragment instanceof ZEntityConsoleViewFragment) {
            // If ZEntityConsoleViewFragment
            _EntityConsoleViewFragment = (ZEntityConsoleViewFragment)fragment;
            _EntityConsoleViewFragment.setCallback(this);
        } else if(fragment instanceof ZEntityLiveConsoleViewFragment) {
            // If ZEntityLiveConsoleViewFragment
            _EntityLiveConsoleViewFragment = (ZEntityLiveConsoleViewFragment)fragment;
            _EntityLiveConsoleViewFragment.setCallback(this);
        }

        // Local bookkeeping runs before the superclass hook, so the typed reference and callback
        // are already in place when the base class handles the fragment.
        super.onInstallFragment(fragment);
    }

    @Override
    public void onUninstallFragment(Fragment fragment) {
        // Matches by identity, and clears the callback before dropping the reference so the
        // removed fragment cannot call back into this activity.
        if(fragment == _EntityConsoleViewFragment) {
            // If ZEntityConsoleViewFragment
            _EntityConsoleViewFragment.setCallback(null);
            _EntityConsoleViewFragment = null;
        } else if(fragment == _EntityLiveConsoleViewFragment) {
            // If ZEntityLiveConsoleViewFragment
            _EntityLiveConsoleViewFragment.setCallback(null);
            _EntityLiveConsoleViewFragment = null;
        }
        super.onUninstallFragment(fragment);
    }

    // implementation of ZEntityConsoleViewFragment.Callback
    //

    @Override
    public void hardRefresh() {
        // Any exception from the fragment's refresh is logged and swallowed so that it does not
        // escape to the caller.
        try {
            if (isZEntityConsoleViewInstalled()) {
                getZEntityConsoleViewFragment().hardRefresh();
            }
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
        // Runs only on a fresh start; after a restore the fragment manager brings back the earlier
        // fragment, and adding another one would duplicate it.
        if (savedInstanceState == null) {
            // Access an Intent created with Intent#putExtra:
            Intent intent = getIntent();
            // Defaults to -1 when the intent has no _id extra; that value is passed on to either
            // fragment unchanged.
            long itemId = intent.getLongExtra("_id", -1);
            String uriStr = intent.getStringExtra("_uri");
            Fragment frag = null;
            // The presence of a _uri extra is what selects the live console; without it the plain
            // console view is shown for the item id.
            if(uriStr != null) {
                frag = ZEntityLiveConsoleViewFragment.newInstance(itemId, uriStr);
            }
            else {
                frag = ZEntityConsoleViewFragment.newInstance(itemId);
            }
            showFragment(frag);
        }
    }

    @Override
    protected void initData() {
    }

    @Override
    public String getHeaderTitle() {
        // Returns an empty title when only the live console, or no fragment, is installed.
        return isZEntityConsoleViewInstalled() ? getZEntityConsoleViewFragment().getTitle() : new String();
    }

    // implements ZEntityConsoleViewFragment.Callback/ZEntityLiveConsoleViewFragment.Callback interfaces
    //

    @Override
    public void onItemClicked(long itemId) {
    }

    @Override
    public void onItemNotExists() {
        // Closes the console when its item cannot be found, because there is nothing to show.
        finish();
    }

    @Override
    public void onLoadItemStarted() {
    }

    @Override
    public void onLoadItemFinished() {
        // Refreshes the action bar once the item has loaded, so that it reflects the loaded item.
        refreshActionBar();
    }

    @Override
    public void onLoadItemError(String errorMessage) {
    }

    @Override
    public void onSetCurrentItem(Item arg) {
    }

    @Override
    public void onEditItem(long itemId, Class editor) {
    }

    @Override
    public void onDone() {
        finish();
    }
}
