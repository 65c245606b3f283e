/*
 * Hosts a single ZAlertEditFragment in a one-pane activity and reacts to its save and load
 * callbacks. initFragment creates the fragment from the "_id" intent extra on a fresh start;
 * onInstallFragment and onUninstallFragment then hold or drop it and register this activity as its
 * callback. Refresh state, hard refresh, the header title and error handling are passed on to that
 * fragment while it is installed, and a finished save closes the activity.
 */
package com.vmware.beacon.ui.alert;

import android.app.Fragment;
import android.os.Bundle;

import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.EditFragment;

/** 
 * Alert editor
 */
public class ZAlertEditActivity extends OnePaneActivity
	implements EditFragment.Callback {
	private static Logger _Logger = Logger.getLogger(ZAlertEditActivity.class);
	
	private ZAlertEditFragment _EntityEditFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
	
	/** 
	 * {@inheritDoc} 
	 */
	@Override
	protected void onResume() {		
		super.onResume();
		
		// Rebuilds the options menu each time the activity returns to the foreground.
		invalidateOptionsMenu();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isShowHomeUp() {
		return true;
	}

	@Override
	public boolean isRefreshInProgress() {
		// Reports a refresh only while the editor is installed, asking the refresh manager about
		// the alert definition with that fragment's item id.
		return (!isRefreshEnabled() || !isZAlertEditInstalled()
			? false 
			: getRefreshManager().isZAlertDefRefreshing(getZAlertEditFragment().getItemId()));
	}

	@Override
	public boolean isRefreshEnabled() {
		return true;
	}

	protected final boolean isZAlertEditInstalled() {
		return (_EntityEditFragment != null);
	}

	/** 
	 * {@inheritDoc} 
	 */
	@Override
	protected boolean shouldRemoveInstalled(final Fragment installed) {
		// Returning false keeps the installed editor in place.
		return false;
	}

	/** 
	 * {@inheritDoc} 
	 */
	@Override
	protected boolean shouldPopFromBackStack(boolean isSystemBackKey) {
		return false;
	}

	protected final ZAlertEditFragment getZAlertEditFragment() {
		return _EntityEditFragment;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Fragment getInstalledFragment() {
		return (isZAlertEditInstalled() ? getZAlertEditFragment() : null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onInstallFragment(Fragment fragment) {
		// Only the editor fragment is tracked here; any other fragment goes straight to the base
		// class.
		if (fragment instanceof ZAlertEditFragment) {
            _EntityEditFragment = (ZAlertEditFragment) fragment;
            _EntityEditFragment.setCallback(this);
        }

		super.onInstallFragment(fragment);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUninstallFragment(Fragment fragment) {
		// The callback is cleared before the reference is dropped, so the detached fragment no
		// longer reports back into this activity.
		if (fragment == _EntityEditFragment) {
			_EntityEditFragment.setCallback(null);
            _EntityEditFragment = null;
        }
		
        super.onUninstallFragment(fragment);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void hardRefresh() {
		try {
			// Marks the editor as not needing saving before requesting a fresh copy of the
			// definition; any exception, including one from a missing editor, is caught and
			// logged.
			getZAlertEditFragment().setNeedSaving(false);
			RefreshManager.getInstance(this)
				.refreshZAlertDef(-1, getZAlertEditFragment().getItemId());
		} catch (Exception ex) {
			_Logger.error("Unexpected error", ex);
		}
	}
	
	/** 
	 * {@inheritDoc} 
	 */
	@Override
	protected void initData() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initFragment(Bundle savedInstanceState) {
		super.initFragment(savedInstanceState);
		
		// On recreation the framework restores the fragment, so a new one is created only on a
		// fresh start; a missing extra gives item id -1.
		if (savedInstanceState == null) {
			long itemId = getIntent().getLongExtra("_id", -1);
			showFragment(ZAlertEditFragment.newInstance(itemId));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getHeaderTitle() {
		// Empty title while no editor is installed.
		return (isZAlertEditInstalled() ? getZAlertEditFragment().getTitle() : new String());
	}	
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected boolean handleError(Exception ex, long accountId, long filterId, long itemId, int progress) {
		// Lets the editor reset its pending save before the base class handles the error.
		if (isZAlertEditInstalled()) {
			getZAlertEditFragment().handleError(ex, itemId);
		}
		
		return super.handleError(ex, accountId, filterId, itemId, progress);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveStart() {
		startRefreshingIcon();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveDone() {
		// Called by the fragment once a sync newer than the save start arrives; finishing the
		// activity ends editing.
		finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoadItemFinished() {
		refreshActionBar();
	}
}
