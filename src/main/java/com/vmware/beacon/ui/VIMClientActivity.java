/*
 * Hosts the two-pane screen: it creates a UIControllerTwoPane, takes the layout from it, wires an
 * error banner that a tap dismisses, and then forwards lifecycle steps, saved state, results,
 * keys, menus, fragments, refreshes and drawer choices to that controller. Startup work goes
 * through static helpers on VIMClientDrawerActivity: the account check, intent processing and the
 * housekeeping receiver. The controller must exist before setContentView, because the layout id
 * comes from it. onActivityViewReady is called only after the content view and the banner are set
 * up.
 */
package com.vmware.beacon.ui;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.vmware.beacon.R;
import com.vmware.beacon.ui.control.ActionBarController;
import com.vmware.beacon.ui.control.AppListContext;
import com.vmware.beacon.ui.control.HeaderController;
import com.vmware.beacon.ui.control.UIControllerTwoPane;
import com.vmware.beacon.ui.menu.DrawerMenuHandler;
import com.vmware.beacon.vim.exception.Soap404Exception;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.BaseActivity;
import com.vmware.mobile.ui.FragmentInstallable;
import com.vmware.mobile.ui.HardRefreshable;
import com.vmware.mobile.ui.UiUtilities;

/**
 * Main screen on large screens: menu, list and detail panes side by side. The panes are run by
 * a UIControllerTwoPane; this activity hands it the lifecycle, fragment, menu and key events.
 */
public class VIMClientActivity extends BaseActivity
        implements FragmentInstallable, ActionBarInterface, HardRefreshable, DrawerMenuHandler {
    private static Logger _Logger = Logger.getLogger(VIMClientActivity.class);

    /**
     * Request code for launching the SSO app. A successful result without an exception extra
     * reaches the controller's onActivityResult with this code.
     */
    private static final int _REQUEST_CODE_SSO = 99;

    private UIControllerTwoPane _UIController;
    private HeaderController _ErrorBanner;
    private BroadcastReceiver _RegisteredReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _Logger.infoCat("======VIMClientActivity starting");

        // Created before setContentView because it supplies the layout id.
        _UIController = new UIControllerTwoPane(this);
        setContentView(_UIController.getLayoutId());

        // The whole error container is the tap target that dismisses the banner.
        View errorMessage = UiUtilities.getView(this, R.id.errorContainer);
        errorMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissErrorMessage();
            }
        });
        // The banner controller gets the container view and its height, converted to pixels from
        // the dimension resource.
        _ErrorBanner = new HeaderController(this, errorMessage,
                getResources().getDimensionPixelSize(R.dimen.error_message_height));

        // Called after the views exist and before the account check, so the controller is set up
        // even when onCreate returns early below.
        _UIController.onActivityViewReady();

        // When checkAccount returns true, onCreate stops here: no list is opened and no receiver
        // is registered, so _RegisteredReceiver stays null and onDestroy hands null to
        // unregisterHouseKeeping.
        if (VIMClientDrawerActivity.checkAccount(this)) {
            return;
        }

        // On a fresh start the list chosen by the launch intent is opened with -1 as item id, and
        // then the intent is processed. After recreation the controller restores its own panes
        // instead, and the intent is not processed a second time.
        if (savedInstanceState == null) {
            _UIController.open(AppListContext.forIntent(this, getIntent()), -1L);
            VIMClientDrawerActivity.processIntent(this, getIntent(), getHandler());
        } else {
            _UIController.onRestoreInstanceState(savedInstanceState);
        }

        // Registered last; onDestroy unregisters it and drops the reference.
        _RegisteredReceiver = VIMClientDrawerActivity.registerHouseKeeping(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        _UIController.onActivityStart();
    }

    @Override
    protected void onStop() {
        // The controller stops before the base class does, the reverse of onStart, where it starts
        // after.
        _UIController.onActivityStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        VIMClientDrawerActivity.unregisterHouseKeeping(this, _RegisteredReceiver);
        _RegisteredReceiver = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it rather than the launch
        // intent.
        setIntent(intent);
        VIMClientDrawerActivity.processIntent(this, intent, getHandler());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _UIController.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are dropped entirely; the controller does not
        // see them either.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // A screen started from here that ends with a critical error passes it back.
        Exception error = (Exception) data.getSerializableExtra("exception_");
        // Three outcomes: a Soap404Exception only shows its message in the banner, any other
        // exception logs the user out, and no exception passes the result to the controller.
        if (error instanceof Soap404Exception) {
            showErrorBanner(error.getMessage());
        } else if (error != null) {
            _Logger.warn("Critical error result, logging out");
            VIMClientDrawerActivity.startLogout(this, error);
        } else {
            _UIController.onActivityResult(requestCode, data);
        }
    }

    @Override
    public boolean onBackKey(boolean isSystemBackKey) {
        return _UIController.onBackPressed(isSystemBackKey);
    }

    @Override
    public boolean onSearchRequested() {
        // super is not called and true is returned, so the framework's own search is not started;
        // the controller handles it.
        _UIController.onSearchRequested();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The controller adjusts the menu before the base class prepares it.
        _UIController.onPrepareOptionsMenu(getMenuInflater(), menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class sees only the items the controller does not consume.
        return _UIController.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void showErrorBanner(String msg) {
        // Null or blank messages are ignored.
        if (msg != null && msg.trim().length() > 0) {
            _ErrorBanner.show(msg.trim());
        }
    }

    private void dismissErrorMessage() {
        _ErrorBanner.dismiss();
    }

    public void acquireSSO() {
        // Null when no app with that package is installed, in which case only a warning is logged.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.vmware.ssoclient");
        if (launchIntent != null) {
            startActivityForResult(launchIntent, _REQUEST_CODE_SSO);
        } else {
            _Logger.warn("No SSO client installed");
        }
    }

    // FragmentInstallable

    @Override
    public void onInstallFragment(Fragment fragment) {
        _UIController.onInstallFragment(fragment);
    }

    @Override
    public void onUninstallFragment(Fragment fragment) {
        _UIController.onUninstallFragment(fragment);
    }

    // ActionBarInterface

    @Override
    public ActionBarController getActionBarController() {
        return _UIController.getActionBarController();
    }

    // HardRefreshable

    @Override
    public void onStatusChanged(long filterId, long itemId) {
        _UIController.onStatusChanged(filterId, itemId);
    }

    @Override
    public void requestRefresh(View viewInPage) {
        _UIController.requestRefresh(viewInPage);
    }

    // DrawerMenuHandler: the menu index is the MainMenu ordinal.

    @Override
    public void selectMenu(int menuIdx) {
        // The index is used directly as an ordinal; an index outside MainMenu.values() throws
        // ArrayIndexOutOfBoundsException.
        _UIController.onMenuClicked(MainMenu.values()[menuIdx]);
    }
}
