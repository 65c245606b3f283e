/*
 * Hosts the category list inside a one-pane activity and receives its callbacks. initFragment
 * installs a new non-edit CategoryListFragment when it gets no Bundle. onInstallFragment keeps the
 * fragment and registers this controller as its callback, and onUninstallFragment undoes both. Any
 * other fragment type makes either method throw IllegalArgumentException. Opening a category is
 * passed to the drawer activity's showFilter; edit requests, search and refresh do nothing here.
 */
package com.vmware.beacon.ui.filter;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;

import com.vmware.beacon.ui.MainMenu;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.beacon.ui.VIMClientDrawerActivity;
import com.vmware.beacon.ui.menu.FragmentController;
import com.vmware.mobile.share.Logger;

public class CategoryFragmentController extends FragmentController
    implements CategoryListFragment.Callback
{
    //*
    //* Fields.
    //*

    private static Logger _Logger = Logger.getLogger(CategoryFragmentController.class);

    /**
     * The single installed list, null when none is installed; the header title and home menu both
     * depend on it.
     */
    private CategoryListFragment _CategoryListFragment;

    //*
    //* Constructors.
    //*

    public CategoryFragmentController(OnePaneActivity act) {
        super(act);
    }

    //*
    //* Properties.
    //*

    // Check if installed.
    protected final boolean isCategoryListInstalled() {
        return (_CategoryListFragment != null);
    }

    // Getters.
    private CategoryListFragment getCategoryListFragment() {
        return _CategoryListFragment;
    }

    //*
    //* Menu.
    //*

    @Override
    public boolean shouldRemoveInstalled(Fragment installed) {
        // Never.
        return false;
    }

    @Override
    public boolean shouldPopFromBackStack(boolean isSystemBackKey) {
        // Never.
        return false;
    }

    @Override
    public Fragment getInstalledFragment() {
        // Hands out the installed list or null; nothing else can be installed.
        return (_CategoryListFragment != null ? _CategoryListFragment : null);
    }

    //*
    //* Lifecycle.
    //*

    @Override
    public void initFragment(Bundle args) {
        super.initFragment(args);

        // With a non-null Bundle no new list is created here.
        if (args == null) {
            // No saved state, no arguments passed. Create "virgin"-state instance and install it.
            showFragment(CategoryListFragment.newInstance(false));
        }
    }

    //*
    //* Lifecycle.
    //*

    @Override
    public void onInstallFragment(Fragment fragment) {
        if (fragment instanceof CategoryListFragment) {
            // Registering this controller as the callback is what routes category taps to
            // onCategoryOpen.
            _CategoryListFragment = (CategoryListFragment)fragment;

            // Set callback.
            _CategoryListFragment.setCallback(this);
        }
        else {
            throw new IllegalArgumentException("Tried to install unknown fragment");
        }
    }

    @Override
    public void onUninstallFragment(Fragment fragment) {
        // Remove from removed, if it is there.
        _RemovedFragments.remove(fragment);

        // Matched by identity; clearing the callback makes the fragment fall back to its empty
        // callback.
        if (fragment == _CategoryListFragment) {
            // Remove callback.
            _CategoryListFragment.setCallback(null);
            _CategoryListFragment = null;
        }
        else {
            throw new IllegalArgumentException("Tried to uninstall unknown fragment=" + fragment);
        }
    }

    @Override
    public String getHeaderTitle() {
        // The header shows the list's title, or null when no list is installed.
        return (isCategoryListInstalled() ? getCategoryListFragment().getTitle() : null);
    }

    @Override
    public boolean canShowHomeMenu() {
        return (_CategoryListFragment != null);
    }

    @Override
    public boolean onMainMenu(MainMenu menu) {
        // Not handled.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu, boolean drawerOpen) {
        super.onPrepareOptionsMenu(menu, drawerOpen);
    }

    //*
    //* Actions.
    //*

    @Override
    public void hardRefresh() {
    }

    @Override
    public boolean isRefreshInProgress() {
        return false;
    }

    @Override
    public void onSearchSubmit(String queryTerm) {
        // No search.
    }

    //*
    //* Callback.
    //*

    @Override
    public void onCategoryOpen(long filterId) {
        ((VIMClientDrawerActivity) getActivity()).showFilter(filterId);
    }

    @Override
    public void onLoadListFinished() {
    }

    /**
     * Edit and add requests (-1) from the list are ignored in this host.
     */
    @Override
    public void onEditCategory(long id) {
        // No edit support here.
    }
}
