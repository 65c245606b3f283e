/*
 * Hosts one snapshot edit fragment in a single-pane screen, creating it on a fresh start from the
 * launching intent's "_id" extra. onInstallFragment and onUninstallFragment keep the fragment
 * reference and register this activity as its callback. Through that callback, a save start turns
 * on the refresh icon, a finished save closes the screen, and a finished load refreshes the action
 * bar. Errors go to the fragment first and then to the base class, which decides whether they are
 * consumed. Refreshing is disabled.
 */
package com.vmware.beacon.ui.snapshot;

import android.app.Fragment;
import android.os.Bundle;

import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.mobile.ui.EditFragment;

public class SnapshotEditActivity extends OnePaneActivity implements EditFragment.Callback
{
    /**
     * Set only in onInstallFragment and cleared in onUninstallFragment, so it is null whenever no
     * edit fragment is installed.
     */
    private SnapshotEditFragment _SnapshotEditFragment;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilds the options menu on every resume so its items match the fragment's current
        // state.
        invalidateOptionsMenu();
    }

    @Override
    protected boolean isShowHomeUp()
    {
        return true;
    }
    
    @Override
    public boolean isRefreshInProgress()
    {
        if (!isRefreshEnabled())
        {
            return false;
        }
        
        return false;
    }

    @Override
    public boolean isRefreshEnabled()
    {
        return false;
    }
    
    protected final boolean isSnapshotEditInstalled()
    {
        boolean ret = (_SnapshotEditFragment != null);
        return ret;
    }
    
    protected final SnapshotEditFragment getSnapshotEditFragment()
    {
        return _SnapshotEditFragment;
    }

    @Override
    protected boolean shouldRemoveInstalled(Fragment f)
    {
        return false;
    }

    @Override
    protected boolean shouldPopFromBackStack(boolean actionBarHomeUp)
    {
        return false;
    }

    @Override
    protected Fragment getInstalledFragment()
    {
        Fragment ret = isSnapshotEditInstalled() ? getSnapshotEditFragment() : null;
        return ret;
    }
    
    @Override
    public void onInstallFragment(Fragment fragment)
    {
        if (fragment instanceof SnapshotEditFragment)
        {
            _SnapshotEditFragment = (SnapshotEditFragment) fragment;
            _SnapshotEditFragment.setCallback(this);
        }
        super.onInstallFragment(fragment);
    }

    @Override
    public void onUninstallFragment(Fragment fragment)
    {
        // Compared by identity, so only the fragment that was registered is detached; its callback
        // is cleared before the reference is dropped.
        if (fragment == _SnapshotEditFragment)
        {
            _SnapshotEditFragment.setCallback(null);
            _SnapshotEditFragment = null;
        }
        super.onUninstallFragment(fragment);
    }
    
    @Override
    public void hardRefresh()
    {
    }
    
    @Override
    protected void initData()
    {
    }
    
    @Override
    protected void initFragment(Bundle savedInstanceState)
    {
        super.initFragment(savedInstanceState);
        // On recreation savedInstanceState is non-null and no second fragment is created here.
        if (savedInstanceState == null)
        {
            // A missing extra gives -1, which then becomes the fragment's item id.
            long id = getIntent().getLongExtra("_id", -1);
            showFragment(SnapshotEditFragment.newInstance(id));
        }
    }
    
    @Override
    public String getHeaderTitle()
    {
        // Falls back to an empty title while no edit fragment is installed.
        String ret = isSnapshotEditInstalled() ? getSnapshotEditFragment().getTitle() : new String();
        return ret;
    }
    
    @Override
    protected boolean handleError(Exception ex, long accId, long itemId, long entityId, int opCode)
    {
        // The fragment resets its save timer before the base class decides whether the error is
        // consumed.
        if (isSnapshotEditInstalled())
        {
            getSnapshotEditFragment().handleError(ex, entityId);
        }
        boolean consumed = super.handleError(ex, accId, itemId, entityId, opCode);
        return consumed;
    }

    @Override
    public void onSaveStart()
    {
        startRefreshingIcon();
    }

    @Override
    public void onSaveDone()
    {
        // A completed save ends the activity and returns to the previous screen.
        finish();
    }

    @Override
    public void onLoadItemFinished()
    {
        refreshActionBar();
    }
}
