/*
 * Shows one knowledge-base article in a WebView, with the alert it belongs to above it and a
 * footer bar below it; subclasses supply goTo. backgroundRefresh reloads the alert and fetches the
 * full article through CacheManager, and postUIUpdate then fills the alert block, the header icon
 * and the body. Links clicked in the body are routed by _WebClient: PDFs reopen through the Google
 * Docs viewer, and other links go to ZKBExtViewActivity. Between onResume and onPause, text copied
 * to the clipboard is saved as the article's quote. Both quoting and bookmark toggling save
 * through CacheManager in an async task and then post a header refresh to the UI.
 */
package com.vmware.beacon.ui.kb;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.ZAlertArticleItem;
import com.vmware.beacon.model.ZAlertItem;
import com.vmware.beacon.providers.DataFileProvider;
import com.vmware.beacon.ui.ItemViewFragment;
import com.vmware.beacon.ui.OnFinishListener;
import com.vmware.beacon.ui.alert.ZAlertViewFragment;
import com.vmware.beacon.ui.control.FooterController;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.beacon.ui.helper.IconHelper;
import com.vmware.beacon.ui.helper.ShareHelper;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.AssetsHelper;
import com.vmware.mobile.helper.HtmlHelper;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.ui.BaseFragment;
import com.vmware.mobile.ui.UiUtilities;

public abstract  class ZKBViewFragment
    extends ItemViewFragment
    implements OnFinishListener
    , ZKBItemViewOwner
    , ClipboardManager.OnPrimaryClipChangedListener {
  private static final Logger _Logger = Logger.getLogger(ZKBViewFragment.class);

  private boolean _FullScreen;
  private FooterController _FooterController;
  private boolean _ReadOnly;

  /**
   * Alert that owns the shown article, filled by reloadAlert during a refresh or by setAlertItem;
   * getDisplayAlert reads it for the alert block and for sharing.
   */
  private ZAlertItem _AlertItem;

  private String _FromActivity;
  private boolean _ShowImage = true;

  /**
   * Set by postExit before close is queued, so isExiting already reports true while the close is
   * still pending on the handler.
   */
  private boolean _Exiting;
  private Menu _Menu;

  /**
   * True while the WebView reports progress strictly between 0 and 100; showPageProgress updates
   * it just before invalidating the options menu.
   */
  private boolean _ExtWebLoading;

  private View.OnClickListener _OnPrevClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      gotoPrev();
    }
  };
  private View.OnClickListener _OnNextClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      gotoNext();
    }
  };

  /**
   * Checks isAttached first because a posted task can run after the fragment has lost its views.
   */
  final Runnable _ScrollViewTask = new Runnable() {
    @Override
    public void run() {
      if (isAttached()) {
        ScrollView vScroll = getScrollView(getItemView());
        if (vScroll != null) {
          vScroll.scrollTo(0, 0);
        }
      }
    }
  };
  /**
   * Posted by postExit, so close runs on a later handler pass rather than inside the caller's
   * stack.
   */
  final Runnable _ExitTask = new Runnable() {
    @Override
    public void run() {
      close();
    }
  };

  final Runnable _PostDeleteTask = new Runnable() {

    @Override
    public void run() {
      postDelete();
    }
  };

  final Runnable _MeasureTask = new Runnable() {
    @Override
    public void run() {
    }
  };

  /**
   * Forwards load progress to showPageProgress, which drives the loading bar; a JS alert is only
   * logged, and returning true tells the WebView it was handled, so no dialog appears.
   */
  protected WebChromeClient _ChromeClient = new WebChromeClient() {
    @Override
    public void onProgressChanged(WebView view, int progress) {
      showPageProgress(progress);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message,
                             JsResult result) {
      _Logger.infoCat("received js-alert!");
      return true;
    }
  };
  protected WebViewClient _WebClient = new WebViewClient() {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // Each new page load gives subclasses a hook through prepareUrlChange, which is empty here.
      prepareUrlChange(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
                                String failingUrl) {
      _Logger.error(
          "Unable to open page, error=" + errorCode + "," + description
          + ", on url=" + failingUrl);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
      _Logger.error(
          "Unable to open page, ssl error=" + error.toString() + ", url="
          + error.getUrl());
      // cancel() aborts the load instead of going on past the certificate problem.
      handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Returning true means this client handled the URL and the WebView must not load it;
      // returning false lets the WebView load it in place.
      try {
        // When inferMimeType reports application/pdf, the same WebView loads the viewer URL with
        // the original URL appended, and JavaScript is turned on because the viewer page runs
        // scripts.
        if (shouldUseGoogleDoc(url)) {
          final String googleDocs
              = "https://docs.google.com/viewer?url=";
          view.getSettings().setJavaScriptEnabled(true);
          view.loadUrl(googleDocs + url);
          return true;
        } else if (useExternalViewer()) {
          boolean useSystem = false;
          if (useSystem) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
          } else {
            // The alert id and the target URL travel as extras under the keys "parentId_" and
            // "_uri".
            Intent intent = new Intent(getActivity(),
                                       ZKBExtViewActivity.class);
            intent.putExtra("parentId_", getAlertId());
            intent.putExtra("_uri", url);
            startActivity(intent);
          }
          return true;
        }

        // Reached only when a subclass makes useExternalViewer return false; JavaScript is
        // switched off again so an earlier PDF viewer load doesn't leave it on for this page.
        view.getSettings().setJavaScriptEnabled(false);
        return false;
      } catch (Exception ex) {
        // A failure while routing is logged and falls through to return true, so the WebView does
        // not load the URL.
        _Logger.error("Unexpected error", ex);
      }
      return true;
    }
  };

  /**
   * Passes null as the second argument to inferMimeType and compares the result ignoring case.
   */
  private boolean shouldUseGoogleDoc(String url) {
    return DataFileProvider.inferMimeType(url, null)
        .equalsIgnoreCase("application/pdf");
  }

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(final Bundle icicle) {
    super.onCreate(icicle);
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater,
                           final ViewGroup container,
                           final Bundle savedInstanceState) {
    // Wires prev/next, creates the FooterController only when the layout has a footerBar, then
    // calls goTo(-1) so the subclass loads its first item; any exception is logged and the view is
    // still returned.
    View view = super.onCreateView(inflater, container, savedInstanceState);

    try {
      ViewHelper.setOnClickListener(view, R.id.buttonPrev, _OnPrevClick);
      ViewHelper.setOnClickListener(view, R.id.buttonNext, _OnNextClick);

      setupStyle();

      View footer = view.findViewById(R.id.footerBar);
      if (footer != null) {
        int footerHeight = getResources()
            .getDimensionPixelSize(R.dimen.footer_height);
        _FooterController = new FooterController(getActivity(),
                                                 footer,
                                                 footerHeight,
                                                 false);
      }

      // -1 is the same value toPrev and toNext return for "no target"; what goTo does with it is
      // up to the subclass.
      goTo(-1);
    } catch (Exception ex) {
      _Logger.error("Unexpected error", ex);
    }
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public void onPause() {
    // Removes the listener that onResume added, so text copied while this screen is paused is not
    // saved as a quote.
    ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    clipboard.removePrimaryClipChangedListener(this);
    super.onPause();
  }


  @Override
  public void onResume() {
    super.onResume();

    updateHeaderBar();
    ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    // From here until onPause, every primary clip change reaches onPrimaryClipChanged.
    clipboard.addPrimaryClipChangedListener(this);

    delayHideSoftKeyboard();
  }

  /*****
   * ClipboardManager.OnPrimaryClipChangedListener implementation begins
   *****/
  public void onPrimaryClipChanged()
  {
    _Logger.infoCat("-----clipboard changed");

    // Only the first clip item's text is used; a clip with no text, or empty text, saves nothing.
    ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

    // we only expect plain text
    if (clipboard.hasPrimaryClip())
    {
      ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);

      String data = null;
      if (StringUtil.isNull(data))
      {
        CharSequence txtData = item.getText();
        if (txtData != null)
        {
          data = txtData.toString();
        }
      }

      if (!StringUtil.isNull(data))
      {
    	  _Logger.infoCat( "---Save Quote=" + data);
        // Non-empty copied text becomes the current article's quote and marks it, through
        // startSaveQuote.
        startSaveQuote(data);
      }
    }
  }
  /*****
   * ClipboardManager.OnPrimaryClipChangedListener implementation ends
   *****/

  @Override
  public void onOk() {
    super.onOk();
  }

  @Override
  public void onFailed(final Exception ex) {
    // Re-enables the footer that preUIUpdate grayed out, so a failed load doesn't leave the
    // navigation buttons disabled.
    ViewHelper.enable(getContentView(), R.id.footerBar, true);
    super.onFailed(ex);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onFinish(boolean ok) {
  }

  public void preDelete() {
  }

  public void postDelete() {
    // Closes the fragment once a delete is done; _PostDeleteTask runs this from a handler.
    close();
  }

  abstract protected void goTo(long itemId);

  protected void gotoPrev() {
    // toPrev returns -1 here, so the button moves only in subclasses that override toPrev.
    long internalId = toPrev(true);
    if (internalId != -1) {
      goTo(internalId);
    }
  }

  protected void gotoNext() {
    long internalId = toNext(true);
    if (internalId != -1) {
      goTo(internalId);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onPrepareOptionsMenu(final Menu menu) {
    // Swaps the bookmark icon: a marked article shows the remove icon and an unmarked one the add
    // icon; the cast expects the current item to be a ZAlertArticleItem.
    Item item = getCurrentItem();
    if (item != null) {
      ViewHelper.setIcon(menu,
                         R.id.menuMarkItem,
                         ((ZAlertArticleItem) item).isMarked()
                         ? R.drawable.ic_menu_bookmark_remove : R.drawable.
                         ic_menu_bookmark_add);
    }

    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    final int id = item.getItemId();

    // Share and mark are consumed here by returning true; any other id goes to the superclass.
    if (id == R.id.menuShareItem) {
      startShare();
    } else if (id == R.id.menuMarkItem) {
      startToggleMarked();
    } else {

      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  protected int getLayoutId() {
    return R.layout.kb_item_view;
  }

  protected int getMenuId() {
    // Read-only mode returns 0, meaning no menu resource; otherwise the article menu is used.
    int menuId = 0;
    if (isReadOnly()) {
      if (_FullScreen) {
      }
    } else {
      menuId = R.menu.kb_view_menu;
    }
    return menuId;
  }

  /**
   * forceCreate is ignored; the result is just the current item, which may be null.
   */
  protected Item checkGetItem(boolean forceCreate) {
    return getCurrentItem();
  }

  public Item getCurrentItem() {
    return getItem();
  }

  public long getCurrentItemId() {
    // Dereferences the item without a null check, so call it only after an item has loaded.
    return getCurrentItem().getInternalId();
  }

  /**
   * vItem is ignored; one flag covers the whole fragment.
   */
  public boolean isShowImage(View vItem) {
    return _ShowImage;
  }

  public void setShowImage(View vItem, boolean showImage) {
    _ShowImage = showImage;
  }

  protected ViewGroup getItemView() {
    return (ViewGroup) getContentView().findViewById(R.id.scrollView);
  }

  private void setupStyle() {
  }

  public String getTitle() {
    return new String();
  }

  @Override
  protected void postUIUpdate() {
    // Fills the alert block first, then the header and body of the current item.
    postUIUpdateAlert();

    ViewGroup vItem = getItemView();

    postUIUpdateItem(vItem, getCurrentItem());
  }

  public void postUIUpdateItem(ViewGroup vItem, Item anyItem) {
    // A null item leaves the views as they are, so the footer stays disabled from preUIUpdate.
    if (anyItem != null) {
      postUIUpdateHeader(vItem, anyItem);
      ViewHelper.enable(getContentView(), R.id.footerBar, true);
      postUIUpdateBody(vItem, anyItem);
    }
  }

  protected void postUIUpdateHeader(ViewGroup vItem, Item anyItem) {
    View vContent = getContentView();
    if (anyItem == null) {
      ViewHelper.gone(vContent, R.id.kbHeaderContainer, true);
    } else {
      ZAlertArticleItem art = (ZAlertArticleItem) anyItem;
      int kbIconId = IconHelper.getKBIcon(art.getFlags());
      // The header container shows only when IconHelper maps the article flags to a non-negative
      // icon id; otherwise it is hidden.
      if (kbIconId >= 0) {
        ViewHelper.setIconToImageView(vContent, R.id.markedIcon, kbIconId);
        ViewHelper.gone(vContent, R.id.kbHeaderContainer, false);
      } else {
        ViewHelper.gone(vContent, R.id.kbHeaderContainer, true);
      }
    }
  }

  protected void postUIUpdateAlert() {
    final ZAlertItem alert = getDisplayAlert();
    // A missing alert, or a custom one (item id -1, see isCustomAlert), hides the container;
    // otherwise the alert is drawn through a callback that returns this fixed alert and does
    // nothing on open.
    if (alert != null && !isCustomAlert(alert)) {
      View valert = UiUtilities.getViewSafe(getContentView(), R.id.alertContainer);
      if (valert != null) {
        valert.setVisibility(View.VISIBLE);
        ZAlertViewFragment.updateAlertUI(getActivity(),
                                         valert,
                                         new ZKBArticleCursorAdapter.AlertCallback() {
          @Override
          public ZAlertItem getAlert() {
            return alert;
          }

          @Override
          public void onEntityOpen() {}
        });
      }
    } else {
      ViewHelper.gone(getContentView(), R.id.alertContainer, true);
    }
  }

  protected boolean useExternalViewer() {
    return true;
  }

  protected void setupZoomControl(WebView webView) {
    boolean useBuiltin = true;
    if (useBuiltin) {
      webView.getSettings().setSupportZoom(true);
      webView.getSettings().setBuiltInZoomControls(true);
    }
  }

  protected WebView setupBodyViewer(ViewGroup vItem, boolean showImage) {
    ViewGroup bodyContainer = (ViewGroup) vItem.findViewById(R.id.bodyContainer);
    WebView vWeb = getWebView(bodyContainer);

    // With showImage false, network images are blocked and images don't load automatically.
    vWeb.getSettings().setBlockNetworkImage(!showImage);
    vWeb.getSettings().setLoadsImagesAutomatically(showImage);

    // JavaScript starts off for every body load; only the PDF path in _WebClient turns it on.
    vWeb.getSettings().setJavaScriptEnabled(false);
    vWeb.setWebChromeClient(_ChromeClient);
    vWeb.setWebViewClient(_WebClient);

    setupZoomControl(vWeb);
    return vWeb;
  }

  /**
   * While shouldCreateNewWebView is true, each call adds a fresh WebView with id body, and
   * preUIUpdate clears the container first so just one stays; otherwise the existing R.id.body
   * view is reused.
   */
  protected WebView getWebView(ViewGroup bodyContainer) {
    WebView view;
    if (shouldCreateNewWebView()) {
      view = new WebView(getActivity());
      view.setId(R.id.body);
      bodyContainer.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                LinearLayout.LayoutParams.WRAP_CONTENT));
    } else {
      view = (WebView) UiUtilities.getView(bodyContainer, R.id.body);
    }
    return view;
  }

  private Linkify.MatchFilter _TelNumFilter = new Linkify.MatchFilter() {
    @Override
    public final boolean acceptMatch(CharSequence s, int start, int end) {
      return true;
    }
  };

  protected void linkifyText(ViewGroup vItem, int id, String text) {
    TextView view = (TextView) vItem.findViewById(id);
    if (view != null) {
      view.setText(text);

      // Web URLs are linked first; text matching HtmlHelper._TEL_PATTERN is then linked with the
      // "vtel:" scheme put before the matched number.
      Linkify.addLinks(view, Linkify.WEB_URLS);
      Linkify.addLinks(view, HtmlHelper._TEL_PATTERN, "vtel:");
    }
  }

  /**
   * Sets the text only; this variant adds no links.
   */
  protected void linkifyContacts(ViewGroup vItem, int id, String text) {
    TextView view = (TextView) vItem.findViewById(id);
    if (view != null) {
      view.setText(text);
    }
  }

  protected void linkifyContacts(TextView vText) {
  }

  protected void updateHeaderBar() {
  }

  protected void updateFooterBar() {
    if (isReadOnly()) {
    }
  }

  protected void asyncUpateHeader(final String toastMsg) {
    // Callers run in async tasks, so the update is posted to the UI and skipped if the fragment
    // has detached; invalidating the menu redraws the bookmark icon, and failures are only logged.
    postTask(new Runnable() {
      @Override
      public void run() {
        if (isAttached()) {
          try {
            postUIUpdateHeader(getItemView(), getItem());
            postUIUpdateAlert();

            getCallback().onLoadItemFinished();
            if (toastMsg != null) {
              ViewHelper.toastMessage(getActivity(), toastMsg);
            }
            getActivity().invalidateOptionsMenu();
          } catch (Exception ex) {
            _Logger.error("Unable to update header", ex);
          }
        }
      }
    });
  }

  protected void postExit() {
    // Sets the flag before posting, so isExiting is true before close runs.
    setExiting(true);
    getHandler().post(_ExitTask);
  }

  protected void deleteItem(String response) {
  }

  protected boolean isShowDeleteAlert() {
    return true;
  }

  protected void deleteAlert() {
  }

  protected void preUIUpdate(ViewGroup vItem) {
    // The footer stays grayed out until postUIUpdateItem or onFailed enables it again.
    updateFooterBar();

    // gray-out the footer until contents are ready
    ViewHelper.enable(getContentView(), R.id.footerBar, false);

    // cleanup old state
    ViewGroup bodyContainer = (ViewGroup) vItem.findViewById(R.id.bodyContainer);
    if (bodyContainer != null) {
      if (shouldCreateNewWebView()) {
        // Old WebViews are removed only when getWebView will build a new one; otherwise the
        // existing view is kept for reuse.
        bodyContainer.removeAllViews();
      }
    }
  }

  protected boolean shouldCreateNewWebView() {
    return true;
  }

  private void postUIUpdateBody(ViewGroup vItem, Item anyItem) {
    WebView vWeb = setupBodyViewer(vItem, isShowImage(vItem));
    ZAlertArticleItem kb = (ZAlertArticleItem) anyItem;
    String body = kb.getFullContent();

    // The loading container is hidden once the body text is non-empty and stays visible while the
    // body is still empty.
    ViewHelper.gone(getContentView(), R.id.loadingContainer, !StringUtil.isNull(body));

    ZAlertArticleItem kbItem = (ZAlertArticleItem) anyItem;
    // The article's content URI is passed along with the body text.
    ViewHelper.setTextToWebView(vWeb, kbItem.getContentUri(), body);
  }

  protected void prepareUrlChange(WebView view, String newUrl) {
  }

  protected String getCurrentContentUri() {
    ZAlertArticleItem item = (ZAlertArticleItem) getCurrentItem();
    // Casts the current item to ZAlertArticleItem without a null check.
    return item.getContentUri();
  }

  protected long getAlertId() {
    // The fragment's parent id is the alert id; reloadAlert treats -1 as "no alert".
    return getParentId();
  }

  private void showFullScreen() {
  }

  @Override
  protected long toNext(boolean allowReset) {
    // -1 means "no next item"; gotoNext then stays put.
    return -1;
  }

  @Override
  protected long toPrev(boolean allowReset) {
    return -1;
  }

  protected void startToggleMarked() {
    // Runs in an async task: it flips the mark, saves it and posts a header refresh with no toast.
    runAsyncTask(new BaseFragment.RunnableTask() {

      @Override
      public void run() throws Exception {
        Context ctx = getActivity();
        ZAlertArticleItem item = (ZAlertArticleItem) checkGetItem(true);
        toggleItem(ctx, item);

        asyncUpateHeader(null);
      }
    });
  }


  protected void startSaveQuote(final  String quote) {
    // Like startToggleMarked, but it saves the copied text and shows the "quoted" toast
    // afterwards.
    runAsyncTask(new BaseFragment.RunnableTask() {

      @Override
      public void run() throws Exception {
        Context ctx = getActivity();
        ZAlertArticleItem item = (ZAlertArticleItem) checkGetItem(true);
        saveQuote(ctx, item,  quote);

        asyncUpateHeader(getString(R.string.quoted));
      }
    });
  }

  protected void toggleItem(Context ctx, ZAlertArticleItem item)
      throws Exception {
    // Unmarking also clears the quote, so only marked articles keep one: marked with a quote
    // becomes unmarked with a null quote, and unmarked becomes marked with its quote unchanged.
    boolean marked = !item.isMarked();

    item.setMarked(marked);
    if (!marked) {
      item.setQuote(null);
    }

    CacheManager.getInstance().saveItem(ctx, item);
  }

  protected void saveQuote(Context ctx, ZAlertArticleItem item,    String quote)
      throws Exception {
        // A null quote changes nothing; otherwise the text is trimmed, so "  note\n" is saved as
        // "note", and the article is also marked.
        if (quote != null) {
          String s = quote.trim();

          item.setMarked(true);
          item.setQuote(s);

          CacheManager.getInstance().saveItem(ctx, item);
        }
  }

  @Override
  protected void refreshCurrent() {
    refresh();
  }

  protected boolean isRefreshable() {
    // Refresh makes sense only once an item is present.
    return getItem() != null;
  }

  protected void preRefresh() {
  }

  @Override
  protected void postRefresh(Object dataSet) {
    super.postRefresh(dataSet);
  }

  public void setExiting(boolean v) {
    _Exiting = v;
  }

  public boolean isCustomAlert(VIMClientContract.ZAlert alert) {
    // An item id of -1 marks an alert built locally, like the one startShare makes from an alert
    // definition.
    return alert != null && alert.getItemId() == -1;
  }

  protected ZAlertItem getDisplayAlert() {
    return getAlertItem();
  }

  public void showFooter(boolean show) {
    if (_FooterController != null) {
      _FooterController.show(show);
    }
  }

  @Override
  protected Object backgroundRefresh(DBHelper.RefreshType rtype) throws Exception {
    // Reloads the alert, then returns null for item id -1. Otherwise a HARD refresh first asks
    // RefreshManager to refresh this article (alert id -1), then the full article is read from the
    // cache, stored with setItem and passed to setItemRead.
    Context ctx = getActivity();
    reloadAlert(ctx);
    Item fullItem = null;

    long itemId = getItemId();
    _Logger.infoCat("----Loading article, id=" + itemId);
    if (itemId != -1) {
      if (rtype == DBHelper.RefreshType.HARD) {
        RefreshManager.getInstance(this.getActivity()).refreshZAlertArticle(-1, itemId);
      }
      fullItem = getFullItem(itemId, isShowImage(getItemView()));
      setItem(fullItem);

      setItemRead(fullItem);
    }
    return fullItem;
  }

  protected void reloadAlert(Context ctx) throws Exception {
    long alertId = getAlertId();
    // With alert id -1 the previous _AlertItem is kept unchanged.
    if (alertId != -1) {
      _AlertItem = (ZAlertItem) CacheManager.getInstance().getFullAlert(ctx, alertId);
    }
  }

  protected void setItemRead(Item anyItem) {
  }

  protected Item getFullItem(long itemId, boolean showImage) throws Exception {
    // showImage is not used here; the article comes from CacheManager by its item id.
    Item fullItem = CacheManager.getInstance().getFullAlertArticle(getActivity(), itemId);
    return fullItem;
  }

  protected void startShare() {
    fireLongToast(getString(R.string.working));

    Context ctx = getActivity();
    ZAlertArticleItem art = (ZAlertArticleItem) checkGetItem(true);
    ZAlertItem alert = getDisplayAlert();
    SettingsHelper.isEmailHtml();
    // With no alert at hand, one is built from the article's alert definition unless that
    // definition is custom; its item id of -1 makes isCustomAlert treat it as custom.
    if (alert == null) {
      VIMClientContract.ZAlertDef def = VIMClientContract.ZAlertDef.restoreZAlertDefWithId(ctx, art.getAlertDefId());
      if (def != null && !CacheManager.getInstance().isCustomAlertDef(ctx, def)) {
        alert = new ZAlertItem();
        alert.setItemId(-1);
        alert.setName(def.getName());
        alert.setInfo(def.getInfo());
      }
    }

    _Logger.infoCat( "startShare article");
    try {
      // The link template is filled by ShareHelper and then put in place of $articleLink in the
      // single-article template; the subject uses the alert name when there is an alert, otherwise
      // the article name.
      String artLink = AssetsHelper.getTextFromAssets(ctx, "article-link-fancy-quote.txt");
      artLink = ShareHelper.createShareArticle(ctx,artLink, art);

      String article = AssetsHelper.getTextFromAssets(ctx, "article-single.txt").replace("$articleLink", artLink);
      Intent msg = ShareHelper.createShareIntent(ctx, alert, article, alert != null ? alert.getName(): art.getName() );

      startActivity(msg);
    } catch (Exception ex) {
      _Logger.error("Unexpected error", ex);
    }
  }

  protected VIMClientContract.ZFilter getFolder() {
    return null;
  }

  /**
   * For example, 45 shows the container and a determinate bar at 45; 100 hides it and resets
   * scroll; -1 from stopLoading is handled like a finish. 0 counts as not loading but sets the bar
   * indeterminate.
   */
  protected void showPageProgress(int percent) {
    if (isAttached()) {
      boolean loading = percent < 100 && percent > 0;

      ViewHelper.gone(getContentView(), R.id.loadingContainer, !loading);

      showLoadingProgress(percent);

      setExtWebLoading(loading);
      getActivity().invalidateOptionsMenu();
      if (percent == 100 || percent < 0) {
        resetScroll();
      }

    }
  }

  protected void resetScroll() {
    // Posted rather than run inline, and skipped if the fragment has detached by then.
    postTask(new Runnable() {
      @Override
      public void run() {
        if (isAttached()) {
          ScrollView vScroll = getScrollView(getItemView());
          if (vScroll != null) {
            vScroll.scrollTo(0, 0);
          }

        }
      }
    });
  }

  protected ScrollView getScrollView(ViewGroup vItem) {
    ScrollView vScroll;
    // getItemView returns the R.id.scrollView view itself, so the instanceof branch covers it;
    // other containers are searched for that id.
    if (vItem instanceof ScrollView) {
      vScroll = (ScrollView) vItem;
    } else {
      vScroll = (ScrollView) vItem.findViewById(R.id.scrollView);
    }
    return vScroll;
  }

  protected void stopLoading() {
    _Logger.infoCat("---Stop web loading");
    WebView vweb = (WebView) UiUtilities.getView(getItemView(), R.id.body);
    // Stops the body WebView, then reports -1 so the progress UI hides and the scroll resets.
    vweb.stopLoading();

    showPageProgress(-1);
  }

  protected void showLoadingProgress(int percent) {
    ProgressBar vProgress = (ProgressBar) UiUtilities.getViewSafe(getItemView(), R.id.loadingBar);
    if (vProgress != null) {
      // 0 switches the bar to indeterminate, and the first positive value switches it back to
      // determinate before setting the value.
      if (percent == 0) {
        vProgress.setIndeterminate(true);
      } else if (percent > 0 && vProgress.isIndeterminate()) {
        vProgress.setIndeterminate(false);
      }
      vProgress.setProgress(percent);
    }
  }

  public boolean isExtWebLoading() {
    return _ExtWebLoading;
  }

  public void setExtWebLoading(boolean _ExtWebLoading) {
    this._ExtWebLoading = _ExtWebLoading;
  }

  public String getFromActivity() {
    return _FromActivity;
  }

  public Menu getMenu() {
    return _Menu;
  }

  public boolean isReadOnly() {
    return _ReadOnly;
  }

  /**
   * List filter kept for callers through its getter and setter.
   */
  private VIMClientContract.ZFilter _ListFolder;

  public VIMClientContract.ZFilter getListFolder() {
    return _ListFolder;
  }

  public void setListFolder(VIMClientContract.ZFilter listFolder) {
    this._ListFolder = listFolder;
  }

  public boolean isExiting() {
    return _Exiting;
  }

  public ZAlertItem getAlertItem() {
    return _AlertItem;
  }

  public void setAlertItem(ZAlertItem alertItem) {
    this._AlertItem = alertItem;
  }

}
