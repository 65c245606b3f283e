/*
 * Hosts an alert view and lets the user move between it and a KB article view, keeping a reference
 * to each fragment while it is installed. onInstallFragment and onUninstallFragment set and clear
 * these references and the fragments' callbacks, and most other methods branch on which one is
 * present to route refresh, search, menu and title requests. The alert id comes from the launching
 * intent or the saved state under "_id", and the first alert view is shown from initFragment.
 * Callbacks from the alert view start other activities for articles, web searches, editing and
 * related entities, each with request code 199.
 */
package com.vmware.beacon.ui.alert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.ZAlertArticleItem;
import com.vmware.beacon.model.ZAlertItem;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.beacon.ui.entity.ZEntityViewActivity;
import com.vmware.beacon.ui.kb.KBUtil;
import com.vmware.beacon.ui.kb.ZKBExtViewActivity;
import com.vmware.beacon.ui.kb.ZKBViewFragment;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.BaseFragment;

public class ZAlertViewActivity extends OnePaneActivity implements ZAlertViewFragment.Callback {	
    private static Logger _Logger = Logger.getLogger(ZAlertViewActivity.class);

	/**
	 * Alert shown by this activity; -1 when neither the intent nor the saved state carried one.
	 */
	private long _AlertId;
	/**
	 * Non-null only between onInstallFragment and onUninstallFragment for that fragment; the
	 * isZAlertViewInstalled and isZKBViewInstalled checks rely on this.
	 */
	private ZAlertViewFragment _AlertViewFragment;
	private ZKBViewFragment _KBViewFragment;
	/**
	 * Read from the "fromId_" extra and -1 when that extra is absent.
	 */
	private long _FromEntityId = -1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_Logger.infoCat("Create ZAlertViewActivity, savedInstanceState="+savedInstanceState);
		//entityId will be used to check if user returns to the same VM, if yes, simple finish the activity
		this._FromEntityId = getIntent().getLongExtra("fromId_", -1);
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// Rebuilds the menu on return so onPrepareOptionsMenu sees the current search and refresh
		// state.
		invalidateOptionsMenu();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//save alert id
		outState.putLong("_id", _AlertId);
		_Logger.infoCat("onSaveInstanceState, alertId="+_AlertId);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Example: in search mode with no refresh running, the refresh, search and action items
        // are all hidden; in search mode during a refresh, the refresh items stay visible; outside
        // search mode nothing is hidden here.
        boolean disableRefresh = false;
        boolean disableSearch = isInSearchMode();
        boolean disableAction = isInSearchMode();
        if (isInSearchMode() && !isRefreshInProgress()) {
            disableRefresh = true;
        }
        if (disableRefresh) {
            ViewHelper.hide(menu, R.id.menuRefreshItem);
            ViewHelper.hide(menu, R.id.menuRefreshItemList);
        }
        if (disableSearch) {
            ViewHelper.hide(menu, R.id.menuSearchItemList);
        }
        if (disableAction) {
            ViewHelper.hide(menu, R.id.menuAckAlert);
            ViewHelper.hide(menu, R.id.menuGreenAlert);
            ViewHelper.hide(menu, R.id.menuShareItem);
        }
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    protected String getInitialSearchTerm() {
        String term = null;
        // Null when no alert view is installed, as when a KB view is showing.
        if (isZAlertViewInstalled()) {
            term = getZAlertViewFragment().getInitialSeachTerm();
        } 
        return term;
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
		// Any failure is logged and swallowed, so a refresh request never passes an exception to
		// its caller.
		try {
	        if (isZAlertViewInstalled()) {
	        	long alertId = getZAlertViewFragment().getItemId();
	        	//Refresh alert article
	            getRefreshManager().refreshZAlertArticleList(-1, alertId);
	            
	            //refresh entity
	            ZAlertItem alertItem = (ZAlertItem)CacheManager.getInstance().getFullAlert(this, alertId);
	            // The full alert is looked up in the cache; when it is found, its item id drives a
	            // hard refresh under LoadType.Alerts, and when it is missing that step is skipped.
	            if(alertItem != null) {
	            	CacheManager.getInstance().hardRefresh(this,-1,-1,alertItem.getItemId(),LoadType.Alerts);
	            }
	        } else if (isZKBViewInstalled()) {
	            // In the KB view only the current article is reloaded.
	            long itemId = getZKBViewFragment().getCurrentItemId();
	            getRefreshManager().refreshZAlertArticle(-1, itemId);
	        }
        }catch(Exception e) {
        	_Logger.infoCat("Uanble to refresh",e);
        }
	}
	
	@Override
	public boolean isRefreshInProgress() {
        boolean result = false;
        if (isRefreshEnabled()) {
            long itemId;
            if (isZAlertViewInstalled()) {
            	// The alert branch checks the article-list refresh keyed by the fragment's refresh
            	// item id, while the KB branch checks the single current article.
            	long alertId = getZAlertViewFragment().getRefreshItemId();
            	result = getRefreshManager().isZKBArticleListRefreshing(alertId);
            } else if (isZKBViewInstalled()) {
                itemId = getZKBViewFragment().getCurrentItemId();
                result = getRefreshManager().isZKBArticleRefreshing(itemId);
            }
        }
        return result;
	}

	@Override
	public boolean isRefreshEnabled() {
		return true;
	}

	@Override
	protected void onSearchSubmit(String queryTerm) {
        if (isZAlertViewInstalled()) {
            getZAlertViewFragment().startSearch(queryTerm);
        }
	}

	@Override
	protected void onSearchChange(String queryTerm) {
	}
	
	@Override
	protected boolean shouldRemoveInstalled(android.app.Fragment installed) {
		// Answers true only for a KB view; an installed alert view is kept.
		return installed instanceof ZKBViewFragment;
	}

	@Override
	protected boolean shouldPopFromBackStack(boolean hardwareKey) {
		 boolean popFromBackStack = false;
		 // Pops only when there is a previous fragment and something is installed; a KB view found
		 // as the previous fragment throws instead.
		 if (_PreviousFragment != null) {
			if (_PreviousFragment instanceof ZKBViewFragment) {
				throw new IllegalStateException("view should never be in backstack");
			}
            if (getInstalledFragment() != null) {
                // Because we immediately replace any existing ZKBViewFragment,
                // ZKBViewFragment can never be previous
                if (!(_PreviousFragment instanceof ZAlertViewFragment)) {
                }
               popFromBackStack = true;
            }
	        
		 }
		return popFromBackStack;
	}
	
	@Override
	protected android.app.Fragment getInstalledFragment() {
		android.app.Fragment fragment;
		// The alert view wins when both references are set; the result is null when neither is
		// installed.
		if(isZAlertViewInstalled()) {
			fragment = getZAlertViewFragment();
		}
		else {
			fragment = null;
			if(isZKBViewInstalled()) {
				fragment = getZKBViewFragment();
			}
		}
		return fragment;
	}
	
	@Override
	public void onInstallFragment(android.app.Fragment fragment) {
		if (fragment instanceof ZAlertViewFragment) {
			_AlertViewFragment = (ZAlertViewFragment)fragment;
			_AlertViewFragment.setCallback(this);
			String pattern = _AlertViewFragment.getTextPattern();
			// Reopens search mode with the pattern the alert view already holds, so a restored
			// search stays visible.
			if(!StringUtil.isNull(pattern)) {
				this.getActionBarController().enterSearchMode(pattern);
			}
        } else if (fragment instanceof ZKBViewFragment) {
            _KBViewFragment = (ZKBViewFragment)fragment;
            _KBViewFragment.setCallback(this);
            // The KB view has no search, so the action bar leaves search mode.
            this.getActionBarController().exitSearchMode();
        }
        super.onInstallFragment(fragment);
	}
	
	@Override
	public void onUninstallFragment(android.app.Fragment fragment) {
		// Matches by identity and clears the fragment's callback before dropping the reference, so
		// that fragment no longer calls back into this activity.
		if (fragment == _AlertViewFragment) {
			_AlertViewFragment.setCallback(null);
			_AlertViewFragment = null;
        } else if (fragment == _KBViewFragment){
        	_KBViewFragment.setCallback(null);
            _KBViewFragment = null;
        }
		super.onUninstallFragment(fragment);
	}	

	@Override
	protected void initData() {
	}
	
	@Override
	public boolean showDefaultFragment(android.app.Fragment current, boolean hardwareBack) {
		boolean shown;
		// An alert view already showing needs no default; anything else is replaced by a new alert
		// view for _AlertId, and true is returned.
		if(current instanceof ZAlertViewFragment) {
			shown = false;
		}
		else {
			shown = true;
			ZAlertViewFragment frag = ZAlertViewFragment.newInstance(_AlertId);
			this.showFragment(frag);
		}
		return shown;
	}
	
	@Override
	protected void initFragment(Bundle savedInstanceState) {
		super.initFragment(savedInstanceState);
		// On restore only the id is read back and no fragment is shown here; on a fresh start the
		// id comes from the intent and the first alert view is shown.
		if(savedInstanceState != null) {
			_AlertId = savedInstanceState.getLong("_id", -1);
			_Logger.infoCat("---Restore AlertView, alertId="+_AlertId);
		}
		else {
			Intent intent = getIntent();
			_AlertId = intent.getLongExtra("_id", -1);
	        ZAlertViewFragment frag = ZAlertViewFragment.newInstance(_AlertId);
	        this.showFragment(frag);
		}
	}
	
    protected final boolean isZAlertViewInstalled() {
        return _AlertViewFragment != null;
    }

    private ZAlertViewFragment getZAlertViewFragment() {
        return _AlertViewFragment;
    }

    protected final boolean isZKBViewInstalled() {
        return _KBViewFragment != null;
    }

    private ZKBViewFragment getZKBViewFragment() {
        return _KBViewFragment;
    }

	@Override
	public void onItemClicked(long alertArticleId) {
		
	}
	
	@Override
	public String getHeaderTitle() {
		BaseFragment frag = (BaseFragment)this.getInstalledFragment();
		// Empty title when nothing is installed; the cast expects installed fragments to extend
		// BaseFragment.
		return frag != null? frag.getTitle():new String();
	}

	@Override
	public void onZKBOpen(long alertId, long alertArticleId,int zListFlags,String searchTerm,long syncAfterNotUsed,long markToAlertId) {
        // The article row supplies the content URI, and the article always opens in
        // ZKBExtViewActivity with the alert as parent and markToAlertId passed on.
        VIMClientContract.ZAlertArticle art = VIMClientContract.ZAlertArticle.restoreZAlertArticleWithId(this, alertArticleId);
        boolean useWebkit = true;
        if (useWebkit) {
            Intent kbIntent = new Intent(this, ZKBExtViewActivity.class);
            kbIntent.putExtra("parentId_", alertId);
            kbIntent.putExtra("_id", alertArticleId);
            kbIntent.putExtra("_uri", art.getContentUri());
            kbIntent.putExtra("markToAlertId", markToAlertId);
            _Logger.infoCat("----Open article, id="+ alertArticleId + ", alertId="+alertId+", uri=" + art.getContentUri());
            this.startActivityForResult(kbIntent, 199);
        } 
    }
	
	@Override
	public void onWebSearch(long alertId, String textPattern,long markToAlertId) {
		Intent kbIntent = new Intent(this, ZKBExtViewActivity.class);
		kbIntent.putExtra("parentId_", alertId);
        // Same viewer as onZKBOpen, but with no article id and with a web-search URI built from
        // the pattern.
        kbIntent.putExtra("_uri", KBUtil.getWebSearchUri(textPattern));
        kbIntent.putExtra("markToAlertId", markToAlertId);
        this.startActivityForResult(kbIntent, 199);
	}

	@Override
	public void onItemNotExists() {
		// A missing item sends the user back as if Back were pressed.
		this.performBackPressed();
	}

	@Override
	public void onLoadItemStarted() {
		
	}

	@Override
	public void onLoadItemFinished() {
		
	}

	@Override
	public void onLoadItemError(String strErrInfo) {
		
	}

	@Override
	public void onSetCurrentItem(Item item) {
		try {
			// A failed cast or refresh is only logged, and the action bar is refreshed in every
			// case.
			ZAlertArticleItem viewItem = (ZAlertArticleItem)item;
			// An article with no loaded data triggers a refresh of that article by its internal
			// id.
			if(viewItem.getData() == null) {
				getRefreshManager().refreshZAlertArticle(-1, viewItem.getInternalId());
			}
		}catch(Exception e) {
			_Logger.infoCat("Unexpected error",e);
		}
		refreshActionBar();
	}

	@Override
	public void onEditItem(long alertDefId, Class handler) {
		Intent intent = new Intent(this,ZAlertEditActivity.class);
		intent.putExtra("_id",alertDefId);
		this.startActivityForResult(intent, 199);
	}
	
	@Override
	public void onZEntityOpen(long entityId,long alertId) {
		// Example: launched with fromId_ 42 and asked to open entity 42, the activity finishes;
		// asked to open entity 43, it starts ZEntityViewActivity with this alert id as fromId_.
		if(_FromEntityId == entityId) {
			_Logger.infoCat("---Back to From vm="+entityId);
			this.finish();
		}
		else {
			Intent intent = new Intent(this, ZEntityViewActivity.class);
			intent.putExtra("_id", entityId);
			intent.putExtra("fromId_",alertId);
			startActivityForResult(intent,199);
		}
	}
	
	/**
	 * Static form of the entity launch in onZEntityOpen, without the from-entity check, for use
	 * from any activity.
	 */
	public static void openMO(Activity act, long entityId, long alertId) {
		Intent intent = new Intent(act,ZEntityViewActivity.class);
		intent.putExtra("_id",entityId);
		intent.putExtra("fromId_",alertId);
		act.startActivityForResult(intent,199);
	}

}
