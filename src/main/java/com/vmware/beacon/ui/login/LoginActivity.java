/*
 * Hosts the login screen and the server-settings screen in one pane. onInstallFragment and
 * onUninstallFragment keep at most one reference per fragment type and set or clear each
 * fragment's callback. The data URI of the incoming intent is saved in onCreate or onNewIntent and
 * is passed to LoginFragment and, after a successful login, to the main activity. An exception
 * passed in the "exception_" extra is held until the next onResume shows it once as a banner. If a
 * login fails with an unverified SSL peer on an account that does not accept all certificates, a
 * dialog offers to open the settings instead.
 */
package com.vmware.beacon.ui.login;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.beacon.ui.VIMClientActivity;
import com.vmware.beacon.ui.VIMClientDrawerActivity;
import com.vmware.beacon.ui.data.DataSettingsActivity;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UiUtilities;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * take the resposibility for login user in or new Server config.
 * 
 */
public class LoginActivity extends OnePaneActivity implements LoginFragment.Callback, SettingsFragment.Callback {
    /** log tag. */
    private static Logger _Logger = Logger.getLogger(LoginActivity.class);

    /** login fragment. */
    private LoginFragment _LoginFragment;

    /** setting fragment. */
    private SettingsFragment _SettingsFragment;

    /** save pending error. */
    private Exception _PendingError;

    /** save intent URI. */
    private Uri _UriSaved;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The URI is saved before super.onCreate, so it is already set for any base-class work
        // done inside that call; the exception extra is read afterwards and waits for onResume.
        Intent intent = getIntent();

        // save the uri.
        _UriSaved = getIntent().getData();

        super.onCreate(savedInstanceState);
        _Logger.infoCat("****Login Created, save received uri=" + _UriSaved);

        // get the exception to display.
        _PendingError = (Exception) intent.getSerializableExtra("exception_");
    }

    @Override
    protected void onDestroy() {
        _Logger.infoCat("****Login Destroyed");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        // The error is shown once and then cleared, so later resumes don't repeat the banner.
        if (_PendingError != null) {
            String msg = constructErrorMessage(this, null, _PendingError);
            showErrorBanner(msg);
            _PendingError = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this intent; the saved URI and pending
        // error are replaced, and the error shows on the following onResume.
        setIntent(intent);
        // save the uri.
        _UriSaved = intent.getData();

        _Logger.infoCat("****New Login intent, save received uri=" + _UriSaved);

        // get the exception to display.
        _PendingError = (Exception) intent.getSerializableExtra("exception_");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackKey(boolean isSystemBackKey) {
        return super.onBackKey(isSystemBackKey);
    }

    @Override
    protected boolean shouldRemoveInstalled(Fragment installed) {
        // Returns true only for SettingsFragment.
        return installed instanceof SettingsFragment;
    }

    /**
     * should pop the new fragment ? 1, check if we should go to setting from login screen. 2, check
     * if we go back from setting screen to login.
     */
    @Override
    protected boolean shouldPopFromBackStack(boolean isSystemBackKey) {
        // Returns true whenever a previous fragment exists and something is installed; a
        // SettingsFragment as the previous fragment breaks an invariant and throws.
        boolean res = false;
        if (_PreviousFragment != null) {
            if (_PreviousFragment instanceof SettingsFragment) {
                throw new IllegalStateException("view should never be in backstack");
            } else {
                Fragment installed = getInstalledFragment();
                if (installed == null) {
                    res = false; // so will go into default.
                } else if (_PreviousFragment instanceof LoginFragment) {
                    // we are going back to login screen.
                    res = true;
                } else {
                    res = true;
                }
            }
        }
        return res;
    }

    @Override
    protected boolean showDefaultFragment(Fragment installed, boolean isSystemBackKey) {
        // If login is already showing, returns false and does nothing; otherwise it shows a new
        // LoginFragment with true as its first argument, unlike the false used in initFragment.
        boolean res = true;
        if (installed instanceof LoginFragment) {
            res = false; // do nothing.
        } else {
            showFragment(LoginFragment.newInstance(true, _UriSaved));
        }
        return res;
    }

    @Override
    protected Fragment getInstalledFragment() {
        // Login takes precedence if both fragments are set; returns null when neither is.
        return isLoginInstalled() ? getLoginFragment() : (isSettingsInstalled() ? getSettingsFragment() : null);
    }

    protected final boolean isLoginInstalled() {
        return _LoginFragment != null;
    }

    protected final boolean isSettingsInstalled() {
        return _SettingsFragment != null;
    }

    protected final LoginFragment getLoginFragment() {
        return _LoginFragment;
    }

    protected final SettingsFragment getSettingsFragment() {
        return _SettingsFragment;
    }

    /**
     * default case is login fragment.
     */
    @Override
    public void onInstallFragment(Fragment fragment) {
        // Only LoginFragment and SettingsFragment are accepted, with this activity as their
        // callback; any other type throws before super is called.
        if (fragment instanceof LoginFragment) {
            _LoginFragment = (LoginFragment) fragment;
            _LoginFragment.setCallback(this);
        } else if (fragment instanceof SettingsFragment) {
            _SettingsFragment = (SettingsFragment) fragment;
            _SettingsFragment.setCallback(this);
        } else {
            throw new IllegalArgumentException("Tried to install unknown fragment");
        }
        super.onInstallFragment(fragment);
    }

    @Override
    public void onUninstallFragment(Fragment fragment) {
        _Logger.infoCat("UnIntall fragment=" + fragment);
        // Matched by identity; the callback is cleared so the removed fragment no longer calls
        // into this activity, and an unknown fragment throws.
        if (fragment == _LoginFragment) {
            _LoginFragment.setCallback(null);
            _LoginFragment = null;
        } else if (fragment == _SettingsFragment) {
            _SettingsFragment.setCallback(null);
            _SettingsFragment = null;
        } else {
            throw new IllegalArgumentException("Tried to uninstall unknown fragment=" + fragment);
        }
        super.onUninstallFragment(fragment);
    }

    /**
     * open the setting.
     */
    @Override
    public void onOpenSettings() {
        Intent intent = new Intent(this, DataSettingsActivity.class);
        // The "layout_id" extra picks the debug server-settings layout when debug is enabled.
        intent.putExtra("layout_id", GlobalHelper.isDebugEnabled() ? R.xml.server_settings_debug : R.xml.server_settings);
        startActivity(intent);
    }

    @Override
    public void onFinishLogin() {
        // Two-pane devices get a fresh explicit intent for VIMClientActivity, and the ACTION_VIEW
        // intent is not used; single-pane devices keep ACTION_VIEW with VIMClientDrawerActivity.
        // Either way the saved URI is forwarded and this activity finishes.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // check if 2 pane or 1 pane
        if (UiUtilities.useTwoPane(this)) {
            intent = new Intent(this, VIMClientActivity.class);
        } else {
            intent.setClass(this, VIMClientDrawerActivity.class);	
        }

        intent.setData(_UriSaved);
        startActivity(intent);
        finish();
    }

    @Override
    public void onError(Exception ex, VIMClientContract.ZAccount account) {
        // login succ?
        if (ex == null) {
            // A null exception means success, and account is not read in that case. A failure gets
            // a banner unless it is an SSLPeerUnverifiedException on an account that does not
            // accept all certificates, which gets the settings dialog instead.
            dismissErrorMessage();
        } else if (account.isAcceptAll() || !(ex instanceof SSLPeerUnverifiedException)) { // error?
            // construct error message and show it.
            String msg = constructErrorMessage(this, null, ex);
            showErrorBanner(msg);
        } else {
            // show warning message
            ViewHelper.showDialog(this, -1, null, getString(R.string.certificateError), R.string.gotoSettings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // "Go to settings" opens the settings activity; the cancel listener is empty,
                    // so that button only closes the dialog.
                    onOpenSettings();
                }
            }, R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
    }

    @Override
    public void onFinishSettings() {
        // Leaves the settings screen through the same back handling as a non-system back key.
        onBackKey(false);
    }

    @Override
    protected boolean isShowActionBar() {
        return false;
    }

    @Override
    protected boolean isHouseKeepingAllowed() {
        return false;
    }

    @Override
    protected void checkAccount() {
        // do nothing.
    }

    @Override
    public void hardRefresh() {
        // nothing.
    }

    @Override
    protected void initData() {
    }

    /**
     * initialize login fragment.
     */
    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);
        // Adds a LoginFragment only on first creation; when the state is restored, no second one
        // is added.
        if (savedInstanceState == null) {
            showFragment(LoginFragment.newInstance(false, _UriSaved));
        }
    }

    @Override
    public String getHeaderTitle() {
        // Here settings takes precedence over login, the reverse of getInstalledFragment; returns
        // an empty string when neither is installed.
        return isSettingsInstalled() ? getSettingsFragment().getTitle() : (isLoginInstalled() ? getLoginFragment().getTitle() : new String());
    }

    @Override
    protected boolean shouldFinishOnError() {
        // Errors are reported on this screen without finishing the activity.
        return false;
    }

    @Override
    protected boolean isShowHomeUp() {
        // The home-up affordance is shown only while the settings fragment is installed.
        return isSettingsInstalled();
    }
}
