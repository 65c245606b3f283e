/*
 * Shows a live VM console in a WebView whose page and scripts come from the app's assets rather
 * than the network. postUIUpdate configures the WebView (JavaScript, zoom, clients, a JavaScript
 * bridge) and loads the console URI held in the fragment arguments; shouldInterceptRequest then
 * swaps the console page and matching .js, .css and .png requests for files under the console2
 * asset folder. Toolbar buttons, an optional on-screen KeyboardView and quick-list popups turn
 * taps into Keycode sequences sent through a KeyboardHelper bound to that same WebView. The static
 * view scale is shared by zoom setup, the scale-change callback and the bridge, and a certificate
 * receiver is registered in onStart and removed in onStop.
 */
package com.vmware.beacon.ui.console;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListPopupWindow;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.ItemInfo;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.beacon.ui.ItemViewFragment;
import com.vmware.beacon.ui.console.KeyboardHelper.Keycode;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.beacon.ui.viewer.QuickListAdapter;
import com.vmware.beacon.ui.viewer.QuickListPopup;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ZEntityLiveConsoleViewFragment extends ItemViewFragment {

    /**
     * Asset folder prefix for intercepted requests: the URL tail after a known marker is appended
     * here, so ".../console/js/wmks.js" becomes "console2/js/wmks.js".
     */
    private static final String _LOCAL_ROOT = "console2/";

    private static Logger _Logger = Logger.getLogger(ZEntityLiveConsoleViewFragment.class);

    /**
     * Console URI read from the arguments; it stays null until initializeArgCache runs, and that
     * null is also what makes the argument cache load only once.
     */
    private Uri mImmutableConsoleUri;

    /**
     * Starts shown; flipped by toggleToolbar and read by the context menu to pick the show or hide
     * title.
     */
    private boolean _ToolbarVisible = true;

    /**
     * Tracks whether the keyboard is shown, so the back key can close it before normal back
     * handling.
     */
    private boolean _KeyboardEnabled = false;

    /**
     * Created only when the layout contains a keyboardview; while null, toggleKeyboard asks
     * KeyboardHelper to enable the keyboard instead.
     */
    private KeyboardController _KeyboardController;

    /**
     * Static, so every instance of this fragment shares one value; written by setupZoomControl and
     * onScaleChanged, read from JavaScript through getScale.
     */
    private static double _ViewScale = 1.0;

    private BroadcastReceiver _CertificateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Sets the result code to OK, then passes the whole intent on to the certificate
            // warning dialog.
            setResultCode(Activity.RESULT_OK);
            startCertificateWarningDlg(intent);
        }
    };

    private WebChromeClient _ConsoleChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int progress) {
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The alert text is only logged; returning true stops the WebView from showing its own
            // alert dialog.
            _Logger.warn("received js-alert!");
            return true;
        }
    };

    private WebViewClient _ConsoleWebClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            _Logger.error("Unable to open page, error=" + errorCode + "," + description + ", on url=" + failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load, so the page never proceeds past a certificate
            // problem.
            _Logger.warn("Unable to open page, ssl error=" + error.toString() + ", url=" + error.getUrl());
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // False lets the WebView follow navigations itself instead of handing them to another
            // app.
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            // NOTE: intercept resource requests to serve them from local assets

            String path = null;
            String type = null;
            // Any URL containing "vmId" is treated as the console page and always answered with
            // the bundled webconsole.html, whatever the rest of the URL is.
            if (url.contains("vmId")) {
                path = _LOCAL_ROOT + "webconsole.html";
                type = "text/html";
            }
            else if (url.endsWith(".js") || url.endsWith(".css") || url.endsWith(".png")) {
                // Markers are tried in array order and the first match wins; its length is kept so
                // the asset path starts just after it, e.g. "console/" has length 8.
                String[] searchItems = new String[] { "console/", "vsphere-client/", "ajax/libs/" };
                int pos = -1, length = 0;
                for (String item : searchItems) {
                    if ((pos = url.indexOf(item)) >= 0) {
                        length = item.length();
                        break;
                    }
                }

                // With no marker found, path stays null, and the null return lets the WebView
                // fetch the resource from the network.
                if (pos >= 0) {
                    path = _LOCAL_ROOT + url.substring(pos + length);

                    if (url.endsWith(".js")) {
                        type = "application/javascript";
                    }
                    else if (url.endsWith(".css")) {
                        type = "text/css";
                    }
                    else if (url.endsWith("png")) {
                        type = "image/png";
                    }
                    else {
                        type = "text/plain";
                    }
                }
            }

            if (path != null) {
                try {
                    InputStream is = getActivity().getResources().getAssets().open(path);
                    // UTF-8 is declared as the encoding for every type served here, images
                    // included.
                    return new WebResourceResponse(type, "UTF-8", is);
                }
                catch (Exception ex) {
                    // A missing or unreadable asset is logged and the request falls through to the
                    // null return, so the WebView loads it normally.
                    _Logger.error("Unable to load wmks.js", ex);
                }
            }

            return null;
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // Records the user's zoom so the page's next getScale call sees it.
            _ViewScale = newScale;
            WMKSHelper.fixScale(view);
        }
    };

    /**
     * Stores the item id and the parsed console URI in the arguments bundle, which the framework
     * keeps when the fragment is recreated.
     */
    public static ZEntityLiveConsoleViewFragment newInstance(long itemId, String consoleUri) {
        ZEntityLiveConsoleViewFragment instance = new ZEntityLiveConsoleViewFragment();
        Bundle args = new Bundle();
        args.putLong("_id", itemId);
        args.putParcelable("_uri", Uri.parse(consoleUri));
        instance.setArguments(args);
        return instance;
    }

    @Override
    protected void initializeArgCache() {
        // Runs the base cache setup and reads "_uri" only on the first call; later calls return at
        // once.
        if (mImmutableConsoleUri == null) {
            super.initializeArgCache();
            mImmutableConsoleUri = getArguments().getParcelable("_uri");
        }
    }

    /**
     * Loads the argument cache lazily, so this works before or after other lifecycle steps have
     * touched it.
     */
    protected Uri getConsoleUri() {
        initializeArgCache();
        return mImmutableConsoleUri;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Two controls both flip the toolbar, and toggleToolbar updates both of their icons to
        // stay in step.
        ViewHelper.setOnClickListener(view, R.id.toolbarControl, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolbar();
            }
        });

        ViewHelper.setOnClickListener(view, R.id.toolbarControl2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolbar();
            }
        });

        ViewHelper.setOnClickListener(view, R.id.buttonKeyboard, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleKeyboard();
            }
        });

        ViewHelper.setOnClickListener(view, R.id.buttonBS, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click builds a fresh KeyboardHelper for the current WebView and sends one
                // backspace.
                getKeyboardHelper().sendKeycode(new Keycode[] { Keycode.BACKSPACE });
            }
        });

        ViewHelper.setOnClickListener(view, R.id.buttonCAD, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three codes go in one sendKeycode call so they are sent together as one
                // combination.
                getKeyboardHelper().sendKeycode(new Keycode[] { Keycode.CONTROL, Keycode.ALT, Keycode.DELETE });
            }
        });

        ViewHelper.setOnClickListener(view, R.id.buttonNavKeys, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This toolbar popup includes ENTER, while the popup opened from the on-screen
                // keyboard (-901) lists the same keys without ENTER.
                showKeyPopup(v,
                        Keycode.UP, Keycode.DOWN, Keycode.LEFT, Keycode.RIGHT,
                        Keycode.ESCAPE, Keycode.TAB, Keycode.ENTER);
            }
        });

        ViewHelper.setOnClickListener(view, R.id.buttonFuncKeys, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyPopup(v, Keycode.getArray(Keycode.F1, Keycode.F12));
            }
        });

        ViewHelper.setOnClickListener(view, R.id.buttonCtrlKeys, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every letter chosen from this popup is sent with CONTROL in front of it.
                showKeyPopup(Keycode.CONTROL, v, Keycode.getArray(Keycode.A, Keycode.Z));
            }
        });

        int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.console_toolbar_height);

        View vToolbar = UiUtilities.getView(view, R.id.toolbar);

        KeyboardView vkeyboard = (KeyboardView)UiUtilities.getView(view, R.id.keyboardview);
        // The on-screen keyboard controller exists only if the layout has a keyboardview; its key
        // events go to handleKeyCode.
        if (vkeyboard != null) {
            _KeyboardController = new KeyboardController(getActivity(), vkeyboard, new KeyboardController.KeyEventListener() {
                @Override
                public void onKeyEvent(int keyCode) {
                    handleKeyCode(keyCode);
                }
            });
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
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The receiver only gets USER_ACTION broadcasts from senders holding the app's broadcast
        // permission; onStop removes it.
        getActivity().registerReceiver(_CertificateReceiver, new IntentFilter(
                "com.vmware.beacon.USER_ACTION"), "com.vmware.beacon.permission.APP_BROADCAST", null);
    }

    @Override
    public void onStop() {

        // Unregistering an absent receiver throws, so the exception is swallowed to let onStop
        // finish and reach super.onStop.
        try {
            getActivity().unregisterReceiver(_CertificateReceiver);
        }
        catch (Exception ex) {

        }

        super.onStop();
    }

    // >> Options-Menu on action-bar

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean bComplete = isItemComplete();

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * No cases are handled, so this always reports the item as not consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        switch (item.getItemId()) {
        }
        return bRet;
    }

    /**
     * Maps codes from the on-screen keyboard: fixed negative codes become special keys or popups
     * anchored to R.id.anchor, and any positive code is negated and sent raw, e.g. 65 is sent as
     * -65. Zero and unlisted negative codes are ignored.
     */
    private void handleKeyCode(int keyCode) {
        View vanchor = UiUtilities.getView(getContentView(), R.id.anchor);
        switch (keyCode) {
        case -100:
            getKeyboardHelper().sendKeycode(new Keycode[] { Keycode.BACKSPACE });
            break;
        case -101:
            getKeyboardHelper().sendKeycode(new Keycode[] { Keycode.ENTER });
            break;
        case -900:
            getKeyboardHelper().sendKeycode(new Keycode[] { Keycode.CONTROL, Keycode.ALT, Keycode.DELETE });
            break;
        case -901:
            showKeyPopup(vanchor, Keycode.UP, Keycode.DOWN, Keycode.LEFT, Keycode.RIGHT,
                    Keycode.ESCAPE, Keycode.TAB);
            break;
        case -903:
            showKeyPopup(Keycode.CONTROL, vanchor, Keycode.getArray(Keycode.A, Keycode.Z));
            break;
        case -902:
            showKeyPopup(vanchor, Keycode.getArray(Keycode.F1, Keycode.F12));
            break;
        default:
            if (keyCode > 0) {
                getKeyboardHelper().sendKeycode(new int[] { -keyCode });
            }
        }
    }

    @Override
    public boolean onBackKey(boolean inMenuMode) {
        boolean bRet = false;
        // When the keyboard is showing, back hides it and consumes the event; otherwise the base
        // class decides.
        if ((_KeyboardController != null) && _KeyboardEnabled) {
            toggleKeyboard();
            bRet = true;
        }
        else {
            bRet = super.onBackKey(inMenuMode);
        }
        return bRet;
    }

    // <<<<<<<<<<<<<<<<<<<<<<<<<<<

    private void toggleToolbar() {
        _ToolbarVisible = !_ToolbarVisible;

        // The toolbar is set to gone, not just hidden, when _ToolbarVisible turns false.
        ViewHelper.gone(getContentView(), R.id.toolbar, !_ToolbarVisible);

        // The close icon shows while the toolbar is visible and the open icon while it is hidden.
        int resIcon = _ToolbarVisible ? R.drawable.expander_close_holo_dark : R.drawable.expander_open_holo_dark;
        ViewHelper.setIconToImageView(getContentView(), R.id.toolbarControl, resIcon);
        ViewHelper.setIconToImageView(getContentView(), R.id.toolbarControl2, resIcon);
    }

    // key
    private void showKeyPopup(View vanchor, Keycode... codes) {
        // A null modifier means each chosen key is sent alone.
        showKeyPopup(null, vanchor, codes);
    }

    /**
     * Builds one quick-list item per key, keeping the Keycode as the item's data; a click sends
     * either modifier plus key or the key alone, in one sendKeycode call.
     */
    private void showKeyPopup(Keycode modifier, View vanchor, Keycode... codes) {
        List<AnyItem> items = new ArrayList<AnyItem>();
        for (Keycode code : codes) {
            QuickListAdapter.QuickListItem item = new QuickListAdapter.QuickListItem(0, code.getTitle(), null, -1, false, code);
            items.add(item);
        }
        ListPopupWindow popup = QuickListPopup.createQuickListPopup(getActivity(), vanchor,
                R.layout.quick_list_item, items, new QuickListPopup.QuickListItemClickedListener() {
                    @Override
                    public void onQuickListItemClicked(View view, AnyItem item) {
                        Object data = ((QuickListAdapter.QuickListItem)item).getData();
                        if (modifier != null) {
                            getKeyboardHelper().sendKeycode(new Keycode[] { modifier, (Keycode)data });
                        }
                        else {
                            getKeyboardHelper().sendKeycode(new Keycode[] { (Keycode)data });
                        }
                    }
                });
        popup.show();
    }

    private void toggleKeyboard() {
        // The button label always shows the action the next tap will perform.
        _KeyboardEnabled = !_KeyboardEnabled;

        ViewHelper.setTextToView(getContentView(), R.id.buttonKeyboard,
                getString(_KeyboardEnabled ? R.string.hideKeyboard : R.string.showKeyboard));

        if (_KeyboardController != null) {
            _KeyboardController.showKeyboard(_KeyboardEnabled);
        }
        else {
            getKeyboardHelper().enableKeyBoard(_KeyboardEnabled);
        }
    }

    private KeyboardHelper getKeyboardHelper() {
        // A new helper is built on each call, bound to the R.id.body WebView in the current
        // content view, so it needs that view to exist.
        WebView webView = (WebView)UiUtilities.getView(getContentView(), R.id.body);
        return new KeyboardHelper(getActivity(), webView);
    }

    public void handleError(Exception ex) {
    }

    private void startShare() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.entity_console_live_view;
    }

    @Override
    protected int getMenuId() {
        return 0;
    }

    public ItemInfo getItemInfo() {
        // Only the id is filled in.
        ItemInfo ei = new ItemInfo();
        ei.setId(getItemId());
        return ei;
    }

    @Override
    public String getTitle() {
        VIMClientContract.ZItem entity = getEntityItem();
        // Falls back to the generic VM title while no entity is loaded.
        return (entity != null) ? entity.getDisplayName() : getString(R.string.vmTitle);
    }

    public ZEntityItem getEntityItem() {
        return (ZEntityItem) getItem();
    }

    @Override
    protected void postUIUpdate() {
        super.postUIUpdate();

        ZEntityItem entity = getEntityItem();
        // With no item nothing is loaded; otherwise every call reconfigures the WebView and
        // reloads the console URI.
        if (entity == null) {
            _Logger.warn("No item to display");
        }
        else {
            View vcontainer = UiUtilities.getView(getContentView(), R.id.liveConsoleContainer);

            WebView vweb = setupBodyViewer(vcontainer, true);
            vweb.loadUrl(getConsoleUri().toString());
        }
    }

    public void hardRefresh() throws Exception {
        RefreshManager.getInstance(getActivity()).refreshZEntity(-1L, getItemId());
    }

    @Override
    protected DBHelper.RefreshType checkRefresh() {
        return CacheManager.getInstance().needRefresh(getActivity(), -1L, -1L, getItemId());
    }

    @Override
    protected void postRefresh(Object dataset) {
        super.postRefresh(dataset);
    }

    @Override
    protected Object backgroundRefresh(DBHelper.RefreshType refreshType) throws Exception {
        // The base result is discarded and this always returns null.
        super.backgroundRefresh(refreshType);
        return null;
    }

    /**
     * @return whether the item is complete
     */
    public boolean isItemComplete() {
        ZEntityItem item = (ZEntityItem) getItem();
        // A missing item counts as incomplete.
        return (item != null) && item.isComplete();
    }

    protected void setupZoomControl(WebView webView) {
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Initial zoom is density minus 0.5, never below 1.0: density 3.0 gives 2.5 and an initial
        // scale of 250, while density 1.0 gives 0.5, raised to 1.0, so 100.
        _ViewScale = GlobalHelper.getDisplayMetrics().density - 0.5;
        _ViewScale = Math.max(_ViewScale, 1.0d);
        _Logger.infoCat(">>>>>>Initial scale=" + _ViewScale);
        webView.setInitialScale((int)(_ViewScale * 100));
    }

    protected WebView setupBodyViewer(View vcontainer, boolean showImage) {
        WebView vWeb = getWebView(vcontainer);

        // With showImage false, network images are blocked and no images load automatically.
        vWeb.getSettings().setBlockNetworkImage(!showImage);
        vWeb.getSettings().setLoadsImagesAutomatically(showImage);
        vWeb.getSettings().setJavaScriptEnabled(true);
        vWeb.setWebChromeClient(_ConsoleChromeClient);
        vWeb.setWebViewClient(_ConsoleWebClient);

        // Zoom setup also resets the shared scale, so each call overwrites any earlier user zoom.
        setupZoomControl(vWeb);

        JavaScriptInterface jsInterface = new JavaScriptInterface();
        // Exposes the bridge to page scripts under the name JSInterface; only its
        // @JavascriptInterface methods are callable.
        vWeb.addJavascriptInterface(jsInterface, "JSInterface");

        return vWeb;
    }

    private WebView getWebView(View bodyContainer) {
        return (WebView)UiUtilities.getView(bodyContainer, R.id.body);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        int menuId = R.menu.entity_live_console_context_menu;
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(menuId, menu);

        MenuItem item = menu.findItem(R.id.menuShowToolbar);
        // The title follows the current toolbar state, so the item always offers the opposite
        // action.
        item.setTitle(_ToolbarVisible ? R.string.menuHideToolbar : R.string.menuShowToolbar);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

        case R.id.menuShowToolbar:
            toggleToolbar();
            break;

        default:
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void setCallback(ItemViewFragment.Callback callback) {
        // Any callback that is not this fragment's Callback, null included, is replaced by the
        // no-op EmptyCallback, so the base class always gets a usable callback.
        super.setCallback((callback != null) && (callback instanceof Callback) ? callback : EmptyCallback.INSTANCE);
    }

    /**
     * Extends the base callback with onDone.
     */
    public interface Callback extends ItemViewFragment.Callback {

        void onDone();
    }

    public static class EmptyCallback implements Callback {

        /**
         * One shared instance is enough since every method ignores its arguments and keeps no
         * state.
         */
        public static final Callback INSTANCE = new EmptyCallback();

        @Override
        public void onItemClicked(long itemId) { }

        @Override
        public void onItemNotExists() { }

        @Override
        public void onLoadItemStarted() { }

        @Override
        public void onLoadItemFinished() { }

        @Override
        public void onLoadItemError(String errorMessage) { }

        @Override
        public void onSetCurrentItem(Item arg) { }

        @Override
        public void onEditItem(long itemId, Class editor) { }

        @Override
        public void onDone() { }

    }

    /**
     * Methods the console page calls from JavaScript to read the display size and zoom, and to
     * report a disconnect.
     */
    public class JavaScriptInterface {

        /**
         * @return the display width
         */
        @JavascriptInterface
        public int getDisplayWidth() {
            return GlobalHelper.getDisplayWidth();
        }

        /**
         * @return the display height
         */
        @JavascriptInterface
        public int getDisplayHeight() {
            return GlobalHelper.getDisplayHeight();
        }

        @JavascriptInterface
        public double getScale() {
            // Returns the shared static scale, as last set by zoom setup or a scale change.
            return _ViewScale;
        }

        @JavascriptInterface
        public void onConsoleDisconnected() {
            // Shows the console error alert; confirming it logs the disconnect and closes this
            // view.
            ViewHelper.showAlertDialog(getActivity(), getString(R.string.consoleError),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            _Logger.warn("Live console disconnected");
                            close();
                        }
                    });
        }
    }
}
