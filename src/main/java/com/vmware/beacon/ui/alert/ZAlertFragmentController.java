/*
 * Drives the alert list screen inside a OnePaneActivity: it installs a single ZAlertListFragment,
 * answers that fragment's callbacks and routes activity requests to it. The fragment is created on
 * a fresh start, registered in onInstallFragment with this controller as its callback, and
 * released in onUninstallFragment; installing or uninstalling any other fragment throws. Refresh
 * requests and refresh status both use the VIP alert filter id from CacheManager, and opening an
 * alert or entity starts ZAlertViewActivity.
 */
package com.vmware.beacon.ui.alert;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.ui.MainMenu;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.beacon.ui.menu.FragmentController;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

public class ZAlertFragmentController extends FragmentController implements ZAlertListFragment.Callback {
	private static Logger _Logger = Logger.getLogger(ZAlertFragmentController.class);
	
	private ZAlertListFragment _ZAlertListFragment;
	
	public ZAlertFragmentController(final OnePaneActivity act) {
		super(act);
	}
	
	protected final boolean isZAlertListInstalled() {
		return (_ZAlertListFragment != null);
	}
	
	private ZAlertListFragment getZAlertListFragment() {
		return _ZAlertListFragment;
	}
	
	@Override
	public boolean shouldRemoveInstalled(Fragment installed) {
		return false;
	}

	/** 
	 * @see com.vmware.beacon.ui.menu.FragmentController#shouldPopFromBackStack(boolean)
	 */
	@Override
	public boolean shouldPopFromBackStack(boolean isSystemBackKey) {
		return false;
	}
	
	@Override
	public Fragment getInstalledFragment() {
		return (_ZAlertListFragment != null ? _ZAlertListFragment : null);
	}
	
	@Override
	public void initFragment(Bundle savedInstanceState) {
		super.initFragment(savedInstanceState);

		if (savedInstanceState == null) {
			showFragment(ZAlertListFragment.newInstance());
		}
	}

	@Override
	public void onInstallFragment(Fragment fragment) {
		// Only the alert list is accepted; any other fragment is rejected with an exception.
		if (!(fragment instanceof ZAlertListFragment)) {
			throw new IllegalArgumentException("Tried to install unknown fragment");
		}

		_ZAlertListFragment = (ZAlertListFragment) fragment;
		_ZAlertListFragment.setCallback(this);
		
		// If the list already holds a non-empty text pattern, the action bar enters search mode
		// with it so the search box matches the shown list.
		String textPattern = _ZAlertListFragment.getTextPattern();
		if (!StringUtil.isNull(textPattern)){
			getActivity().getActionBarController().enterSearchMode(textPattern);
		}
	}

	@Override
	public void onUninstallFragment(Fragment fragment) {
		// The fragment is dropped from the inherited removed-fragments collection before the check
		// that may throw.
		_RemovedFragments.remove(fragment);
		if (fragment != _ZAlertListFragment) {
			throw new IllegalArgumentException("Tried to uninstall unknown fragment=" + fragment);
		}
		
		_ZAlertListFragment.setCallback(null);
		_ZAlertListFragment = null;		
	}
	
	/**
	 * @see com.vmware.beacon.ui.menu.FragmentController#getHeaderTitle()
	 */
	@Override
	public String getHeaderTitle() {
		// Null while no list is installed.
		return (isZAlertListInstalled() ? getZAlertListFragment().getTitle() : null);
	}
	
	/**
	 * @see com.vmware.beacon.ui.menu.FragmentController#canShowHomeMenu()
	 */
	@Override
	public boolean canShowHomeMenu() {
		return (_ZAlertListFragment != null);
	}

	@Override
	public boolean onMainMenu(MainMenu menu) {
		// Claims only the Alert main menu entry.
		return (menu == MainMenu.Alert);
	}

	@Override
	public void onSearchSubmit(String queryTerm) {
		if (isZAlertListInstalled()) {
			_ZAlertListFragment.startSearch(queryTerm);
		}
	}

	/**
	 * @see com.vmware.beacon.ui.menu.FragmentController#onPrepareOptionsMenu(Menu, boolean)
	 */
	@Override
	public void onPrepareOptionsMenu(final Menu menu, final boolean drawerOpen) {
		super.onPrepareOptionsMenu(menu, drawerOpen);
	}
	
	/**
	 * @see com.vmware.beacon.ui.menu.FragmentController#hardRefresh()
	 */
	@Override
	public void hardRefresh() {
		try {
			// The filter id is read first; the refresh runs only while the list is installed, and
			// failures are logged rather than rethrown.
			long filterId = CacheManager.getInstance().getVIPAlertFilterId();
			if (isZAlertListInstalled()) {
				getActivity().getRefreshManager().refreshZAlertList(-1, filterId, true);
			}
		} catch (Exception ex) {
			_Logger.infoCat("Uanble to refresh", ex);
		}
	}
	
	@Override
	public boolean isRefreshInProgress() {
		// Without an installed list no refresh is reported, even if one is running for the filter.
		if (!isZAlertListInstalled()) return false;

		long filterId = CacheManager.getInstance().getVIPAlertFilterId();
		return getActivity().getRefreshManager().isZAlertListRefreshing(filterId);
	}
	
	/**
	 * {@inheritDoc}	
	 */
	@Override
	public void onLoadListFinished() {
	}

	/**
	 * {@inheritDoc}	
	 */
	@Override
	public void onZAlertOpen(long alertId) {
		Intent intent = new Intent(getActivity(), ZAlertViewActivity.class);
		intent.putExtra("_id", alertId);
		getActivity().startActivity(intent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onZEntityOpen(long entityId, long alertId) {
		// Passes both the entity and the alert it was reached from.
		ZAlertViewActivity.openMO(getActivity(), entityId, alertId);
	}
}
