package com.vmware.beacon.ui.kb;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.ZAlertArticleItem;
import com.vmware.beacon.model.ZAlertItem;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.BaseActivity;
import com.vmware.mobile.ui.BaseFragment;
import com.vmware.mobile.ui.UiUtilities;

/**
 * Shows external web content for an alert article. The current page URL is tracked apart from the
 * base URI given in the arguments.
 */
public class ZKBExtViewFragment extends ZKBViewFragment {

	private static Logger _Logger = Logger.getLogger(ZKBExtViewFragment.class);

	public static final String _MARK_TO_ALERT_ID = "markToAlertId";

    private long mImmutableMarkToAlertId;
	private String mImmutableBaseUri;

    private String _ExtWebContentUri;
    private String _ExtWebContentTitle;
    private boolean _UserAction;
    private ZAlertItem _MarkToAlert;

    public static ZKBExtViewFragment newInstance(long parentId, long id, String uri, long markToAlertId)
    {
    	ZKBExtViewFragment f = new ZKBExtViewFragment();
        Bundle args = new Bundle();
        args.putLong("parentId_", parentId);
        args.putLong("_id", id);
        args.putString("_uri", uri);
    	args.putLong(_MARK_TO_ALERT_ID, markToAlertId);
        f.setArguments(args);
        return f;
    }
    
	@Override
    protected void initializeArgCache() {
		// A null mImmutableBaseUri means the arguments are not cached yet. The default value makes
		// it non-null afterwards, so the arguments are read only once.
		if (mImmutableBaseUri == null) {
	        super.initializeArgCache();

	        mImmutableBaseUri = getArguments().getString("_uri", new String());
	    	// -1 means there is no alert to mark into.
	    	mImmutableMarkToAlertId = getArguments().getLong(_MARK_TO_ALERT_ID, -1);
		}
    }
	
	public String getBaseUri() {
		initializeArgCache();
		return mImmutableBaseUri;
	}

	public long getMarkToAlertId() {
		initializeArgCache();
		return mImmutableMarkToAlertId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
        	super.onCreate(savedInstanceState);

        	// uri
    		String uri = null;
            // The saved URI is the page shown when state was saved. A fresh start counts as a user
            // action, so the first body update loads the URL.
            if (savedInstanceState != null) {
                uri = savedInstanceState.getString("_uri");
            } else {
            	// initial one
            	setUserAction(true);
            }
    		// Falls back to the base URI when nothing was saved or the saved value is empty.
    		if (StringUtil.isNull(uri)) {
            	uri = getBaseUri();
            }
    		setExtWebContentUri(uri);
    		
    	} catch (Exception ex) {
    		// ignore
    	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View view = super.onCreateView(inflater, container, savedInstanceState);

    	// Restores the WebView history that onSaveInstanceState stored.
    	if (savedInstanceState != null) {
    		WebView vWeb = (WebView)UiUtilities.getView(view, R.id.body);
    		vWeb.restoreState(savedInstanceState);
    	}

    	return view;
    }
    
    @Override
    public void onPause() {
		super.onPause();
    }
    
    @Override
    public void onResume() {
		super.onResume();
    }

	@Override
    public void onDestroy() {
    	super.onDestroy();
    }
	
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Saves the page actually shown, not the base URI, so onCreate reopens the same page.
        state.putString("_uri", getCurrentContentUri());
    	WebView vWeb = (WebView)UiUtilities.getView(getItemView(), R.id.body);
    	vWeb.saveState(state);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // While loading, Stop is shown, Mark and Share are hidden, and Reload shows a spinner.
        boolean isLoading = isExtWebLoading();
        ViewHelper.show(menu, R.id.menuStop, isLoading);
        ViewHelper.show(menu, R.id.menuMarkItem, !isLoading);
        ViewHelper.show(menu, R.id.menuShareItem, !isLoading);
        
        MenuItem reloadItem = menu.findItem(R.id.menuReload);
        if (reloadItem != null) {
	        if (isLoading) {
	        	reloadItem.setActionView(R.layout.action_bar_indeterminate_progress);
	        } else {
	        	reloadItem.setActionView(null);
	        }
        }
        super.onPrepareOptionsMenu(menu);
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean value;
        switch (item.getItemId())
        {
        case R.id.menuStop:
        	stopLoading();
            value = true;
            break;
            
        case R.id.menuReload:
        	// Reload is ignored while a page loads. Setting the user action makes postUIUpdateBody
        	// reload.
        	if (!isExtWebLoading()) {
        		setUserAction(true);
	            startRefresh(DBHelper.RefreshType.SMART);
        	}
            value = true;
            break;

        default:
            value = super.onOptionsItemSelected(item);
        }

        return value;
    }

	@Override
	protected void setupZoomControl(WebView webView) {
        super.setupZoomControl(webView);
        
        setupViewPort(webView, getExtWebContentUri());

        // In offline mode, cached copies are served before the network.
        if (GlobalHelper.isOfflineEnabled()) {
        	webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }
    
    private void setupViewPort(WebView webView, String uri) {
        // A wide viewport and overview mode are enabled only for web articles.
        boolean fitToPage = shouldFitToPage(uri);
        _Logger.infoCat("####fitToPage=" + fitToPage);
        webView.getSettings().setUseWideViewPort(fitToPage);
        webView.getSettings().setLoadWithOverviewMode(fitToPage);
    }

    private boolean shouldFitToPage(String uri) {
    	return isWebArticle(uri);
    }
    
    private boolean isWebArticle(String uri) {
    	return VIMClientContract.ZKBArticle.isWebArticle(uri);
    }
    
    @Override
    protected void gotoPrev() {
    	WebView vWeb = (WebView)UiUtilities.getView(getItemView(), R.id.body);
    	if (vWeb != null) {
    	    // Walks back through page history. On the first page it falls back to home-as-back.
    	    if (vWeb.canGoBack()) {
    	    	setUserAction(true);
    	        vWeb.goBack();
    	    } else {
	        	((BaseActivity)getActivity()).handleHomeAsBack();
    	    }
    	}
    }

    @Override
    protected void gotoNext() {
    	WebView vWeb = (WebView)UiUtilities.getView(getItemView(), R.id.body);
    	if (vWeb != null) {
    		if (vWeb.canGoForward()) {
    	    	setUserAction(true);
    			vWeb.goForward();
    		}
    	}
    }

    @Override
    protected void prepareUrlChange(final WebView view, final String newUrl) {
    	if (isAttached()) {
		    // Reacts only to a URL that differs from the tracked one. The title and item belonged
		    // to the previous page, so they are cleared and the item is looked up again in the
		    // background.
		    if (!StringUtil.equal(newUrl, getExtWebContentUri())) {
		    	_Logger.infoCat("---Prepare loading new page, url="+newUrl);
		
		    	setExtWebContentUri(newUrl);
		    	setExtWebContentTitle(null);
		    	setItem(null);
		
		       	// set view port again
		       	setupViewPort(view, newUrl);
		
		       	// get current item in background
		    	runAsyncTask(new BaseFragment.RunnableTask() {
		    		@Override
		    		public void run() throws Exception {
		    			checkGetItem(false);
		    			asyncUpateHeader(null);
		    		}
		    	});
		    }
        }
     }
    
    @Override
    protected String getCurrentContentUri() {
    	WebView vWeb = (WebView)UiUtilities.getView(getItemView(), R.id.body);
		String uri = vWeb.getUrl();
		// Before the first load, getUrl is null or empty, so the base URI is used.
		if (StringUtil.isNull(uri)) {
        	uri = getBaseUri();
        }
		return uri;
    }

    protected String getCurrentContentTitle() {
    	WebView vWeb = (WebView)UiUtilities.getView(getItemView(), R.id.body);
		return vWeb.getTitle();
    }

    @Override
    public boolean onBackKey(boolean isSystemBackKey) {
    	boolean value = false;
    	// Only the system back key walks page history. The method returns true when it consumed
    	// the key.
    	if (isSystemBackKey) {
	    	WebView vWeb = (WebView)UiUtilities.getView(getItemView(), R.id.body);
	    	if (vWeb != null && vWeb.canGoBack()) {
	    		gotoPrev();
		        value = true;
	    	}
    	}
    	return value;
    }

    @Override
    protected boolean shouldCreateNewWebView() {
    	return false;
    }
    
	@Override
	protected void postUIUpdate() {
    	if (isAttached()) {
			postUIUpdateAlert();
	        ViewGroup vItem = getItemView();
			Item item = getItem();
			postUIUpdateHeader(vItem, item);
			postUIUpdateBody(vItem, getExtWebContentUri());
		}
	}

	private void postUIUpdateBody(ViewGroup vItem, String newUri) {
		WebView vWeb = setupBodyViewer(vItem, isShowImage(vItem));
		
		String currentUri = vWeb.getUrl();
		_Logger.infoCat("====Loading article uri, new="+newUri + ", current=" +currentUri);
    	// Loads only after a user action. The same URL reloads and a new URL loads. Otherwise the
    	// WebView keeps what it shows, such as restored state.
    	if (isUserAction()) {
        	if (StringUtil.equal(newUri, currentUri)) {
        		vWeb.reload();
        	} else {
        		vWeb.loadUrl(newUri);
        	}
    	}
	}

	@Override
    protected boolean useExternalViewer() {
		return false;
	}

	@Override
	protected void showPageProgress(int progress) {
    	if (isAttached()) {
	    	if (isUserAction()) {
	        	super.showPageProgress(progress);
	    	}

    		// Progress of 100 or a negative value ends loading, so the arrows are updated then.
    		if (progress==100 || progress<0) {
	    		updateNavigationArrows();
    		}
    	}
	}

    private void updateNavigationArrows() {
    	WebView vweb = (WebView)UiUtilities.getView(getItemView(), R.id.body);
        if (vweb != null) {
            boolean hasForward  = vweb.canGoForward();
            boolean hasBack  = vweb.canGoBack();
            // update navigation arrows
            View bar = getContentView().findViewById(R.id.footerBar);
            ViewHelper.show(bar, R.id.buttonNext, hasForward);
            ViewHelper.show(bar, R.id.buttonPrev, hasBack);
            //hide the whole bar if there are no arrows
            bar.setVisibility(hasForward || hasBack ? View.VISIBLE : View.GONE);
        }
	}

	@Override
	protected int getLayoutId() {
		return R.layout.kb_ext_view;
	}

	@Override
	protected int getMenuId() {
		return R.menu.kb_ext_view_menu;
	}

	@Override
	protected void goTo(long itemId) {
	}
	
	@Override
	protected void startShare() {
		// The user may have navigated away from the base page, so the current URL and title are
		// captured before sharing.
		setExtWebContentUri(getCurrentContentUri());
		setExtWebContentTitle(getCurrentContentTitle());
		super.startShare();
	}
	
	@Override
	protected void startToggleMarked() {
		setExtWebContentUri(getCurrentContentUri());
		setExtWebContentTitle(getCurrentContentTitle());
		super.startToggleMarked();
	}

	@Override
	protected void toggleItem(final Context ctx, final ZAlertArticleItem item) throws Exception {
		super.toggleItem(ctx, item);
		
	    long markToAlertId = getMarkToAlertId();
	    // The article is cloned into the mark-to alert only when one was given and it is not the
	    // article's own parent alert.
	    if (markToAlertId != -1 && markToAlertId!=getParentId()) {
	        CacheManager.getInstance().cloneAlertArticle(ctx, item, markToAlertId);
	    }
	}

	@Override
	protected void startSaveQuote(String quote) {
		setExtWebContentUri(getCurrentContentUri());
		setExtWebContentTitle(getCurrentContentTitle());
		super.startSaveQuote(quote);
	}

	@Override
	protected void saveQuote(final Context ctx, final ZAlertArticleItem item, final String quote) throws Exception {
		super.saveQuote(ctx, item, quote);

	    long markToAlertId = getMarkToAlertId();
	    if (markToAlertId != -1 && markToAlertId!=getParentId()) {
	    	CacheManager.getInstance().cloneAlertArticle(ctx, item, markToAlertId);
	    }
	}
	
	@Override
	protected Object backgroundRefresh(DBHelper.RefreshType refreshType) throws Exception {
		Context ctx = getActivity();
		reloadAlert(ctx);
		checkGetItem(false);
		return null;
	}

	@Override
	protected void reloadAlert(Context ctx) throws Exception {
		super.reloadAlert(ctx);

        // Reset before the lookup, so a missing id or a failed load leaves no stale alert.
        _MarkToAlert = null;
	    long markAlertId = getMarkToAlertId();
	    if (markAlertId != -1) {
	    	_MarkToAlert = (ZAlertItem)CacheManager.getInstance().getFullAlert(ctx, markAlertId);
	    }
	}

	@Override
	protected ZAlertItem getDisplayAlert() {
		// The header shows the mark-to alert once it is loaded.
		return (_MarkToAlert != null) ? _MarkToAlert : super.getDisplayAlert();
	}

	@Override
	protected void asyncUpateHeader(String toastMsg) {
    	if (isAttached()) {
			// reload ZAlertItem again
    		try {
				// The alert is reloaded before the header update, so the header shows fresh alert
				// data.
				reloadAlert(getActivity());
			} catch (Exception ex) {
				_Logger.error("Unable to reload alert", ex);
			}
	        super.asyncUpateHeader(toastMsg);
	    }
	}

	@Override
	protected Item checkGetItem(boolean forceCreate) {
		Item item = null;
		if (isAttached()) {
			try {
	        	Context ctx = getActivity();
				item = getItem();
				if (item == null) {
					// With no parent (-1), the article is reused when its KB sync id matches the
					// current URL. Otherwise its alert definition finds or creates the article for
					// the new URL. With a parent, the parent alert's definition is used.
					long parentId = getParentId();
					String alertDefSyncId = null;
					if (parentId == -1) {
						long thisAartId = getItemId();
						if (thisAartId != -1) {
			    			ZAlertArticleItem art = (ZAlertArticleItem)CacheManager.getInstance().getFullAlertArticle(ctx, thisAartId);
							String currentUrlKbId = CacheManager.getInstance().getKBSyncId(getExtWebContentUri());
				    		if (StringUtil.equal(currentUrlKbId, art.getKBSyncId())) {
				    			setItem(art);
				    		} else {
	    						alertDefSyncId = art.getAlertDefSyncId();
				    		}
						}
					} else {
						VIMClientContract.ZAlert alert = VIMClientContract.ZAlert.restoreZAlertWithId(ctx, parentId);
						alertDefSyncId = alert.getAlertDefSyncId();
					}
					
					if (alertDefSyncId != null) {
			    		long artId = CacheManager.getInstance().checkArticleAndCreate(ctx, alertDefSyncId, 
			    				getExtWebContentUri(), getExtWebContentTitle(), forceCreate);
			    		// An id of -1 means no article, so the item stays null.
			    		if (artId != -1) {
			    			item = getFullItem(artId, isShowImage(getItemView()));
			    			setItem(item);
						}
					}
				}
			} catch (Exception ex) {
				_Logger.error("Unable to load AlertArticle item", ex);
				// Any failure returns null instead of a partly set item.
				item = null;
			}
		}
		return item;
	}

	@Override
	public String getTitle() {
		// The title string depends on whether the current URL is a web article.
		boolean showKBNum = isWebArticle(getExtWebContentUri());
		return getString(showKBNum? R.string.kbExtSearch : R.string.kbSearch);
	}

	public String getExtWebContentUri() {
		return _ExtWebContentUri;
	}

	public void setExtWebContentUri(String _ExtWebContentUri) {
		this._ExtWebContentUri = _ExtWebContentUri;
	}

	public String getExtWebContentTitle() {
		// Falls back to the URI when no title is set or the title is empty.
		return StringUtil.isNull(_ExtWebContentTitle) ? getExtWebContentUri() : _ExtWebContentTitle;
	}

	public void setExtWebContentTitle(String _ExtWebTitle) {
		this._ExtWebContentTitle = _ExtWebTitle;
	}

	public boolean isUserAction() {
		return _UserAction;
	}

	public void setUserAction(boolean _UserAction) {
		this._UserAction = _UserAction;
	}

}
