/*
 * Hosts a single ZTaskListFragment in a one-pane activity and serves as that fragment's callback.
 * initFragment shows a new list only on a fresh start. onInstallFragment and onUninstallFragment
 * keep _ZTaskListFragment and the callback registration in step, and throw for any other fragment.
 * Search text, refresh requests and refresh status go to the list, or to the activity's refresh
 * manager with the list's filter id. Opening an entity starts ZEntityViewActivity. Methods that
 * need the list do nothing, return null or return false while none is installed.
 */
package com.vmware.beacon.ui.task;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.ui.MainMenu;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.beacon.ui.entity.ZEntityViewActivity;
import com.vmware.beacon.ui.menu.FragmentController;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

public class ZTaskFragmentController extends FragmentController implements ZTaskListFragment.Callback {
    private static Logger _Logger = Logger.getLogger(ZTaskFragmentController.class);

    private ZTaskListFragment _ZTaskListFragment;
    
    protected final boolean isZTaskListInstalled() {
        return _ZTaskListFragment != null;
    }    
    
    private ZTaskListFragment getZTaskListFragment() {
        return _ZTaskListFragment;
    }
    
    public ZTaskFragmentController(OnePaneActivity act) {
        super(act);
    }

    @Override
    public boolean shouldRemoveInstalled(Fragment fragment) {
        // The installed list is never removed by the base controller, and the back key never pops
        // it.
        return false;
    }

    @Override
    public boolean shouldPopFromBackStack(boolean fromBackKey) {
        return false;
    }

    @Override
    public Fragment getInstalledFragment() {
        return _ZTaskListFragment != null ? _ZTaskListFragment : null;
    }

    @Override
    public void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
        // With saved state no new list is shown here, so an existing fragment must arrive through
        // onInstallFragment.
        if (savedInstanceState == null) {
            showFragment(ZTaskListFragment.newInstance());
        }
    }    
    
    public void onInstallFragment(Fragment fragment) {
        if (fragment instanceof ZTaskListFragment) {
            _ZTaskListFragment = ((ZTaskListFragment)fragment);
            _ZTaskListFragment.setCallback(this);
            // A non-empty pattern already held by the fragment puts the action bar into search
            // mode with that text, so the search box matches the filtered list.
            String pattern = _ZTaskListFragment.getTextPattern();
            if (!StringUtil.isNull(pattern)) {
                getActivity().getActionBarController().enterSearchMode(pattern);
            }
        } else {
            throw new IllegalArgumentException("Tried to install unknown fragment");
        }
    }

    public void onUninstallFragment(Fragment fragment) {
        // The fragment is dropped from _RemovedFragments before the identity check, so this
        // happens even when the exception is then thrown.
        _RemovedFragments.remove(fragment);
        if (fragment == _ZTaskListFragment) {
            // The callback is detached before the reference is dropped, so a fragment that has
            // left no longer calls this controller.
            _ZTaskListFragment.setCallback(null);
            _ZTaskListFragment = null;
        } else {
            throw new IllegalArgumentException("Tried to uninstall unknown fragment=" + fragment);
        }
    }
    
    @Override
    public String getHeaderTitle() {
        if (isZTaskListInstalled()) {
            return getZTaskListFragment().getTitle();
        } else {
            return null;
        }
    }

    @Override
    public boolean canShowHomeMenu() {
        return _ZTaskListFragment != null;
    }

    @Override
    public boolean onMainMenu(MainMenu menu) {
        return menu == MainMenu.Task;
    }

    @Override
    public void onSearchSubmit(String pattern) {
        if (isZTaskListInstalled()) {
            _ZTaskListFragment.startSearch(pattern);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu, boolean isSearchVisible) {
        super.onPrepareOptionsMenu(menu, isSearchVisible);
    }

    @Override
    public void onLoadListFinished() {
    }

    @Override
    public void onZTaskOpen(long taskId) {
    }    
    
    @Override
    public void onZEntityOpen(long entityId) {
        Intent intent = new Intent(getActivity(), ZEntityViewActivity.class);
        // The entity id goes in the "_id" extra, and the activity is started for a result with
        // request code 199.
        intent.putExtra("_id", entityId);        
        getActivity().startActivityForResult(intent, 199);        
    }

    public void hardRefresh() {
        try {
            if (isZTaskListInstalled()) {
                long filterId = getZTaskListFragment().getFilterId();
                // Uses -1 with the list's filter id and a full load. Any exception is logged at
                // info level and not rethrown.
                getActivity().getRefreshManager().refreshZEntityList(-1, filterId, true, LoadType.Full);
            }
        } catch (Exception ex) {
            _Logger.infoCat("Uanble to refresh", ex);
        }
    }    

    public boolean isRefreshInProgress() {
        boolean isRefreshing = false;
        if (isZTaskListInstalled()) {
            long filterId = getZTaskListFragment().getFilterId();
            // Stays false when no list is installed.
            isRefreshing = getActivity().getRefreshManager().isZEntityListRefreshing(filterId);
        }
        return isRefreshing;
    }        
    
}
