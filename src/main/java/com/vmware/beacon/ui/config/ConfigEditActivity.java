/*
 * Hosts one ConfigEditFragment in a one-pane screen and serves as its EditFragment callback.
 * initFragment creates the fragment from the "_id" intent extra, and the install and uninstall
 * hooks keep the _ConfigEditFragment reference and its callback registration in step. While the
 * fragment is installed, the header title and errors are passed to it. A save start shows the
 * refreshing icon, a finished save closes the activity, and a finished load refreshes the action
 * bar.
 */
package com.vmware.beacon.ui.config;

import android.app.Fragment;
import android.os.Bundle;

import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.mobile.ui.EditFragment;

public class ConfigEditActivity extends OnePaneActivity implements EditFragment.Callback
{
	
	/**
	 * Set in onInstallFragment and cleared in onUninstallFragment; null means no editor is
	 * installed, and every getter below checks for that.
	 */
	private ConfigEditFragment _ConfigEditFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the options menu each time the activity returns to the foreground, so the menu
		// is evaluated again.
		invalidateOptionsMenu();
	}
	
	@Override
	protected boolean isShowHomeUp() {
		return true;
	}
	
	@Override
	public boolean isRefreshInProgress() {
		if (!isRefreshEnabled()) return false;
		return false;
	}
	
	@Override
	public boolean isRefreshEnabled() {
		return false;
	}
	
	protected final boolean isConfigEditInstalled() {
		return (_ConfigEditFragment != null);
	}

	protected final ConfigEditFragment getConfigEditFragment() {
		return _ConfigEditFragment;
	}


	
	@Override
	protected boolean shouldRemoveInstalled(Fragment item) {
		return false;
	}

	@Override
	protected boolean shouldPopFromBackStack(boolean isSystemBackKey) {
		boolean bPop = false;
		return bPop;
	}

	@Override
	protected Fragment getInstalledFragment() {
		return (isConfigEditInstalled()) ? getConfigEditFragment() : null;
	}

	@Override
	public void onInstallFragment(Fragment fragment) {
		if (fragment instanceof ConfigEditFragment) {
			_ConfigEditFragment = (ConfigEditFragment) fragment;
			_ConfigEditFragment.setCallback(this);
		}

		super.onInstallFragment(fragment);
	}
	
	@Override
	public void onUninstallFragment(Fragment fragment) {
		// The reference comparison makes sure only the tracked editor is released, and its
		// callback is detached before the field is cleared.
		if (fragment == _ConfigEditFragment) {
			_ConfigEditFragment.setCallback(null);
			_ConfigEditFragment = null;
		}

		super.onUninstallFragment(fragment);
	}
	
	@Override
	protected void initData() {
	}
	
	@Override
	public void hardRefresh() {
	}
	
	@Override
	protected void initFragment(Bundle icicle) {
		super.initFragment(icicle);
		// A null icicle means a first launch, so the editor is created only then; -1 is the id
		// used when the intent has no "_id" extra.
		if (icicle == null) {
			long id = getIntent().getLongExtra("_id", -1);
			showFragment(ConfigEditFragment.newInstance(id));
		}
	}
	
	@Override
	public String getHeaderTitle() {
		return isConfigEditInstalled() ? getConfigEditFragment().getTitle() : new String();
	}
	
	@Override
	protected boolean handleError(Exception ex, long accountId, long datacenterId, long clusterId, int progress) {
		// The fragment resets its save start time before the base class handles the error.
		if (isConfigEditInstalled()) getConfigEditFragment().handleError(ex, clusterId);
		return super.handleError(ex, accountId, datacenterId, clusterId, progress);
	}

	@Override
	public void onSaveStart() {
		startRefreshingIcon();
	}

	/**
	 * A completed save ends the editing screen.
	 */
	@Override
	public void onSaveDone() {
		finish();
	}
	
	@Override
	public void onLoadItemFinished()
	{
		refreshActionBar();
	}
}
