package com.vmware.beacon.ui.kb;

import android.app.Fragment;
import android.os.Bundle;

import com.vmware.beacon.ui.ItemViewFragment;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.BaseFragment;

/**
 * Hosts one ZKBExtViewFragment. The keys "parentId_", "_id", "_uri" and _MARK_TO_ALERT_ID match
 * the fragment's argument keys.
 */
public class ZKBExtViewActivity extends OnePaneActivity implements ItemViewFragment.Callback {

	private static Logger _Logger = Logger.getLogger(ZKBExtViewActivity.class);

	public static final String _MARK_TO_ALERT_ID = "markToAlertId";

	private long _AlertId;
	private long _AlertArticleId;
	private String _Uri;
	private long _MarkToAlertId = -1;
	private ZKBExtViewFragment _KBExtViewFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the options menu on resume so the stop and reload items match the page's
        // current loading state.
        invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones initFragment reads back. A mismatch restores -1 or null
        // without any error.
        outState.putLong("parentId_", _AlertId);
        outState.putLong("_id", _AlertArticleId);
        outState.putString("_uri", _Uri);
        outState.putLong(_MARK_TO_ALERT_ID, _MarkToAlertId);
    }

	@Override
	protected boolean shouldFinishOnError() {
		return false;
	}

	@Override
	protected boolean isShowHomeUp() {
		return true;
	}

	@Override
	public void hardRefresh() {
		try {
			if (isZKBExtViewInstalled()) {
			}
		} catch (Exception ex) {
			_Logger.infoCat("Uanble to refresh", ex);
		}
	}

	@Override
	public boolean isRefreshInProgress() {
		boolean isRefreshInProgress = false;
		if (isRefreshEnabled() && isZKBExtViewInstalled()) {
		}
		return isRefreshInProgress;
	}

	@Override
	public boolean isRefreshEnabled() {
		return true;
	}

	@Override
	protected void onSearchSubmit(String queryTerm) {
    	if (isZKBExtViewInstalled()) {
    	}
    }

	@Override
	protected boolean shouldRemoveInstalled(Fragment installF) {
		return false;
	}

	@Override
	protected boolean shouldPopFromBackStack(boolean isSystemBackKey) {
		boolean popFargments = false;
		// Pops only when a previous fragment exists and the web view fragment is installed.
		if (_PreviousFragment != null) {
			Fragment installedF = getInstalledFragment();
			if (installedF != null) {
				if (_PreviousFragment instanceof ZKBExtViewFragment) {
				}
				popFargments = true;
			}
		}
		return popFargments;
	}

	@Override
	protected Fragment getInstalledFragment() {
    	Fragment installedFragment = null;
        if (isZKBExtViewInstalled()) {
        	installedFragment = getZKBExtViewFragment();
        }
        return installedFragment;
    }

	@Override
	public void onInstallFragment(Fragment f) {
		_Logger.infoCat("----Installing frag="+f.getClass().getName());
		// Only a ZKBExtViewFragment is tracked. This reference alone decides
		// isZKBExtViewInstalled.
		if (f instanceof ZKBExtViewFragment) {
			_KBExtViewFragment = (ZKBExtViewFragment) f;
			_KBExtViewFragment.setCallback(this);
        }
		super.onInstallFragment(f);
	}

	@Override
	public void onUninstallFragment(Fragment f) {
		// Compared by identity, so removing any other fragment keeps the reference. The callback
		// is cleared so a detached fragment stops calling back here.
		if (f == _KBExtViewFragment) {
			_KBExtViewFragment.setCallback(null);
			_KBExtViewFragment = null;
        }
		super.onUninstallFragment(f);
	}

	@Override
	protected void initData() {
	}

	@Override
	public boolean showDefaultFragment(Fragment detailFragment, boolean isSystemBackKey) {
		// The external view fragment is kept rather than replaced by the default fragment.
		boolean showDefaultFragment = !(detailFragment instanceof ZKBExtViewFragment);
		return showDefaultFragment;
	}

	@Override
	protected void initFragment(Bundle savedInstanceState) {
		super.initFragment(savedInstanceState);

		Fragment fragmentToShow = null;
		// Only a fresh start builds and shows a fragment. On restore, just the fields are read
		// back, and -1 or null stands for a missing value.
		if (savedInstanceState != null) {
			_AlertId = savedInstanceState.getLong("parentId_", -1);
			_AlertArticleId = savedInstanceState.getLong("_id", -1);
	        _Uri = savedInstanceState.getString("_uri");
	        _MarkToAlertId = savedInstanceState.getLong(_MARK_TO_ALERT_ID, -1);
		} else {
			_AlertId = getIntent().getLongExtra("parentId_", -1);
			_AlertArticleId = getIntent().getLongExtra("_id", -1);
	        _Uri = getIntent().getStringExtra("_uri");
	        _MarkToAlertId = getIntent().getLongExtra(_MARK_TO_ALERT_ID, -1);
			fragmentToShow = ZKBExtViewFragment.newInstance(_AlertId, _AlertArticleId, _Uri, _MarkToAlertId);
			showFragment(fragmentToShow);
		}
	}

	protected final boolean isZKBExtViewInstalled() {
		return (_KBExtViewFragment != null);
	}
	
	private ZKBExtViewFragment getZKBExtViewFragment() {
        return _KBExtViewFragment;
    }

	@Override
	public String getHeaderTitle() {
        BaseFragment f = (BaseFragment)getInstalledFragment();
        // Gives an empty title while no fragment is installed.
        return (f != null) ? f.getTitle() : new String();
	}

	@Override
	public void onItemClicked(long id) {
	}

	@Override
	public void onItemNotExists() {
		// The item no longer exists, so leave as if back were pressed.
		performBackPressed();
	}

	@Override
	public void onLoadItemStarted() {
	}

	@Override
	public void onLoadItemFinished() {
		// The title and menu depend on the loaded item, so the action bar is refreshed.
		refreshActionBar();
	}

	@Override
	public void onLoadItemError(String errorMessage) {
	}

	@Override
	public void onSetCurrentItem(Item item) {
	}

	@Override
	public void onEditItem(long itemId, Class activityClass) {
	}

}
