/*
 * Keeps one fragment at a time in the R.id.fragment_placeholder slot of a OnePaneActivity, for
 * subclasses that decide what is shown. showFragment swaps in a new fragment and may keep the old
 * one detached as a single back level, which popFromBackStack reattaches. _RemovedFragments
 * records fragments whose removal was already queued, so later calls skip them until a subclass
 * clears them via onUninstallFragment. Every transaction goes through commitFragmentTransaction,
 * so the change has run before the calling method returns.
 */
package com.vmware.beacon.ui.menu;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;

import com.vmware.beacon.R;
import com.vmware.beacon.ui.MainMenu;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.BaseFragment;

import java.util.LinkedList;
import java.util.List;

public abstract class FragmentController {

  /**
   * Fragments already passed to ft.remove, held so removeFragment does not queue a second removal;
   * entries leave only through onUninstallFragment.
   */
  protected final List<Fragment> _RemovedFragments = new LinkedList<Fragment>();
  private static Logger _Logger = Logger.getLogger(FragmentController.class);

  private OnePaneActivity _Activity;
  protected FragmentManager _FragmentManager;
  protected Fragment _PreviousFragment;

  public FragmentController(OnePaneActivity act) {
    _Activity = act;
    _FragmentManager = act.getFragmentManager();
  }

  public void onSaveInstanceState(Bundle outState) {
  }

  // show the fragment
  public void showFragment(Fragment fragment) {
    FragmentTransaction ft = _FragmentManager.beginTransaction();

    Fragment topFrag = getInstalledFragment();
    // Only one previous fragment is kept, so an older detached one is removed first. Example: A is
    // kept while B shows; showing C removes A, and B is then removed or becomes the new previous
    // one.
    if (_PreviousFragment != null) {
      removeFragment(ft, _PreviousFragment);
      _PreviousFragment = null;
    }

    // the installed fragment is either removed or kept detached as the previous one
    if (topFrag != null) {
      // The subclass decides: true drops the fragment, false detaches it so popFromBackStack can
      // bring it back.
      if (shouldRemoveInstalled(topFrag)) {
        ft.remove(topFrag);
      } else {
        _PreviousFragment = topFrag;
        ft.detach(_PreviousFragment);
      }
    }

    _Logger.infoCat("----ShowFragment: replacing with " + fragment);
    ft.replace(R.id.fragment_placeholder, fragment);
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    commitFragmentTransaction(ft);
  }

  // return true if we showed default fragment
  public boolean showDefaultFragment(Fragment currentFragment, boolean isSysBackKey) {
    return false;
  }

  public void popFromBackStack() {
    // Does nothing when no fragment was kept; otherwise the current fragment is removed and the
    // kept one reattached in the same transaction.
    if (_PreviousFragment != null) {
      FragmentTransaction ft = _FragmentManager.beginTransaction();
      Fragment topFrag = getInstalledFragment();
      removeFragment(ft, topFrag);
      ft.attach(_PreviousFragment);
      ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
      _PreviousFragment = null;
      commitFragmentTransaction(ft);
    }
  }

  public final void removeFragment(FragmentTransaction ft, Fragment topFrag) {
    // Null fragments and fragments already recorded are skipped.
    if (topFrag != null && !_RemovedFragments.contains(topFrag)) {
      try {
        // An IllegalStateException here is ignored and the fragment is still recorded as removed.
        ft.remove(topFrag);
      } catch (IllegalStateException ex) {
      }
      addFragmentToRemovalList(topFrag);
    }
  }

  public void addFragmentToRemovalList(Fragment fragment) {
    if (fragment != null) {
      _RemovedFragments.add(fragment);
    }
  }

  public void commitFragmentTransaction(FragmentTransaction ft) {
    // Empty transactions are not committed. executePendingTransactions runs the commit at once, so
    // getInstalledFragment already sees the change.
    if (!ft.isEmpty()) {
      ft.commitAllowingStateLoss();
      _FragmentManager.executePendingTransactions();
    }
  }

  public abstract void onInstallFragment(Fragment fragment);

  public void onUninstallFragment(Fragment fragment) {
    // Lets a fragment that left the container be removed again later by removeFragment.
    _RemovedFragments.remove(fragment);
  }

  public void initData() {
  }

  public void initFragment(Bundle savedInst) {
    _PreviousFragment = null;
  }

  public void close() {
    FragmentTransaction ft = _FragmentManager.beginTransaction();
    removeFragment(ft, getInstalledFragment());
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
    commitFragmentTransaction(ft);
  }

  public abstract boolean shouldPopFromBackStack(boolean sysBackKey);

  public abstract Fragment getInstalledFragment();

  public abstract String getHeaderTitle();

  public abstract void hardRefresh();

  public abstract boolean onMainMenu(MainMenu menu);

  public abstract boolean isRefreshInProgress();

  public abstract boolean shouldRemoveInstalled(Fragment topFrag);

  public abstract void onSearchSubmit(String query);

  public boolean canShowHomeMenu() {
    return true;
  }

  public void onSearchChange(String newQuery) {
    // By default each text change acts as a full submit.
    onSearchSubmit(newQuery);
  }

  public void onPrepareOptionsMenu(Menu menu, boolean drawerOpen) {
    // While searching, the refresh items stay visible only during a refresh; an open drawer hides
    // refresh and search in every case.
    boolean hideRefresh = drawerOpen || (getActivity().isInSearchMode() && !isRefreshInProgress());
    boolean hideSearch = drawerOpen || getActivity().isInSearchMode();

    if (hideRefresh) {
      ViewHelper.hide(menu, R.id.menuRefreshItem);
      ViewHelper.hide(menu, R.id.menuRefreshItemList);
    }

    if (hideSearch) {
      ViewHelper.hide(menu, R.id.menuSearchItemList);
    }
  }

  public boolean handleError(Exception ex) {
    return false;
  }

  public void reportCloudSync(long filterId, int percent) {
  }

  public void onFilterSelected(long accountId, long filterId) {
  }

  public int getTitleMode() {
    return 3;
  }

  public long getFilterId() {
    return -1;
  }

  public void onRefreshStatusChanged(boolean fromCurrentRefresh) {
    // Only a BaseFragment receives the notice; other fragment types get nothing.
    Fragment fragment = getInstalledFragment();
    if (fragment instanceof BaseFragment) {
      ((BaseFragment) fragment).onRefreshStatusChanged(fromCurrentRefresh);
    }
  }

  public OnePaneActivity getActivity() {
    return _Activity;
  }
}
