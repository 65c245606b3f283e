/*
 * Hosts one ZEntityEditFragment for the entity whose id arrives in the launching intent, and acts
 * as its EditFragment callback. On a fresh start, initFragment creates the fragment. Install and
 * uninstall track the fragment and attach or detach this activity as its callback. A finished load
 * refreshes the action bar, a completed save closes the activity, and refresh is always reported
 * as disabled.
 */
package com.vmware.beacon.ui.entity;

import android.app.Fragment;
import android.os.Bundle;

import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.EditFragment;

/**
 * Activity for editing an entity.
 */
public class ZEntityEditActivity extends OnePaneActivity implements EditFragment.Callback {

  private static Logger _Logger = Logger.getLogger(ZEntityEditActivity.class);

  /**
   * Non-null only between the edit fragment's install and uninstall; getInstalledFragment and
   * getHeaderTitle read it.
   */
  private ZEntityEditFragment _EntityEditFragment;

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
  protected boolean isShowHomeUp() {
    return true;
  }

  @Override
  public boolean isRefreshInProgress() {
    if (!isRefreshEnabled()) {
    }
    return false;
  }

  @Override
  public boolean isRefreshEnabled() {
    return false;
  }

  protected final boolean isZEntityEditInstalled() {
    return _EntityEditFragment != null;
  }

  protected final ZEntityEditFragment getZEntityEditFragment() {
    return _EntityEditFragment;
  }

  @Override
  protected boolean shouldRemoveInstalled(Fragment installed) {
    return false;
  }

  @Override
  protected boolean shouldPopFromBackStack(boolean isSystemBackKey) {
    return false;
  }

  @Override
  protected Fragment getInstalledFragment() {
    return isZEntityEditInstalled() ? getZEntityEditFragment() : null;
  }

  @Override
  public void onInstallFragment(Fragment fragment) {
	if (fragment instanceof ZEntityEditFragment) {
		_EntityEditFragment = (ZEntityEditFragment) fragment;
	    _EntityEditFragment.setCallback(this);
	}
    super.onInstallFragment(fragment);
  }

  @Override
  public void onUninstallFragment(Fragment fragment) {
	if (fragment == _EntityEditFragment) {
		_EntityEditFragment.setCallback(null);
		_EntityEditFragment = null;
	}
    super.onUninstallFragment(fragment);
  }

  @Override
  public void hardRefresh() {
  }

  @Override
  protected void initData() {
  }

  @Override
  protected void initFragment(Bundle savedInstanceState) {
    super.initFragment(savedInstanceState);

    if (savedInstanceState == null) {
      // A missing _id extra gives -1, which is passed to the fragment unchanged.
      long itemId = getIntent().getLongExtra("_id", -1L);
      showFragment(ZEntityEditFragment.newInstance(itemId));
    }
  }

  @Override
  public String getHeaderTitle() {
    // Empty until the edit fragment is installed.
    return isZEntityEditInstalled() ? getZEntityEditFragment().getTitle() : new String();
  }

  @Override
  public void onSaveStart() {
  }

  @Override
  public void onSaveDone() {
    // Closes once the fragment reports its save is done; the save start is ignored.
    finish();
  }

  @Override
  public void onLoadItemFinished() {
    // Called by the fragment when its item has finished loading.
    refreshActionBar();
  }
}
