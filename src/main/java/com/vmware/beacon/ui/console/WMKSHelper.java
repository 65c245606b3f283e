package com.vmware.beacon.ui.console;

import android.webkit.WebView;

/**@file
 * @brief helper class to invoke WMKS js functions
 */
public class WMKSHelper {

    /**
     * expand or fit to console screen size
     *
     * @param view  HTML5 web view object
     */
    public static void fixScale(WebView view) {
        view.loadUrl("javascript:fixScale();");
    }

    /**
     * toggle toolbar in console window
     *
     * @param view      HTML5 web view object
     * @param show      true to show toolbar, false to hide toolbar
     */
    public static void showToolbar(WebView view, boolean show) {
        // String.valueOf yields true or false, so the script reads showToolbar(true) or
        // showToolbar(false).
        String js = String.format("javascript:showToolbar(%s);", String.valueOf(show));
        view.loadUrl(js);
    }
}
