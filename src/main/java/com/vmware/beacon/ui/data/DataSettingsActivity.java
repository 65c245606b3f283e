/*
 * Hosts one SettingsFragment that shows a preference screen, and acts as its callback while it is
 * installed. onCreate records the two sync settings. On a fresh start, initFragment builds the
 * fragment from the intent's layout id or the subclass's default layout. When the fragment reports
 * it is finished, onFinishSettings reschedules housekeeping if either sync setting changed, then
 * closes. Subclasses override getPrefLayout and getPrefMenuId to show other screens.
 */
package com.vmware.beacon.ui.data;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.ui.OnePaneActivity;
import com.vmware.beacon.ui.login.SettingsFragment;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.helper.ViewHelper;
import com.vmware.mobile.share.Logger;

/**
 * Activity for app settings.
 */
public class DataSettingsActivity extends OnePaneActivity implements SettingsFragment.Callback {

    private static Logger _Logger = Logger.getLogger(DataSettingsActivity.class);

    /**
     * Intent extra that overrides getPrefLayout; read only in initFragment when there is no saved
     * state.
     */
    public static final String _ARG_LAYOUT_ID = "layout_id";

    private SettingsFragment _SettingsFragment;

    /**
     * Sync settings as they stood in onCreate, compared in onFinishSettings.
     */
    private boolean _SyncCellSaved;
    private boolean _SyncAlwaysSaved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _SyncCellSaved = SettingsHelper.isSyncCellOn();
        _SyncAlwaysSaved = SettingsHelper.isSyncAlwaysOn();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        postTask(new Runnable() {
            @Override
            public void run() {
                ViewHelper.hideSoftKeyboard(DataSettingsActivity.this);
            }
        });
    }

    @Override
    protected void checkAccount() {
    }

    protected int getPrefLayout() {
        // Debug takes priority over beta: with debug enabled, the debug layout is used even if
        // beta is also set; otherwise beta, then the plain layout.
        return GlobalHelper.isDebugEnabled() ? R.xml.data_settings_debug : (GlobalHelper.isBeta() ? R.xml.data_settings_beta : R.xml.data_settings);
    }

    protected int getPrefMenuId() {
        return R.menu.settings_menu;
    }

    /**
     * A RuntimeException while looking up the preference or setting its summary makes it set the
     * defaultVersion string instead.
     */
    protected void setStringSummary(PreferenceFragment fragment, String preference, String value) {
        try {
            fragment.findPreference(preference).setSummary(value);
        } catch (RuntimeException e) {
            fragment.findPreference(preference).setSummary(getString(R.string.defaultVersion));
        }
    }

    @Override
    protected boolean isShowHomeUp() {
        return true;
    }

    @Override
    public boolean isRefreshInProgress() {
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return false;
    }

    protected final boolean isSettingsInstalled() {
        return _SettingsFragment != null;
    }

    protected final SettingsFragment getSettingsFragment() {
        return _SettingsFragment;
    }

    @Override
    protected boolean shouldRemoveInstalled(Fragment installed) {
        return false;
    }

    @Override
    protected boolean shouldPopFromBackStack(boolean isSystemBackKey) {
        return false;
    }

    @Override
    protected Fragment getInstalledFragment() {
        return isSettingsInstalled() ? getSettingsFragment() : null;
    }

    @Override
    public void onInstallFragment(Fragment fragment) {
        // Only a SettingsFragment is tracked and given this activity as callback; any fragment
        // still goes on to the base class.
        if (fragment instanceof SettingsFragment) {
            _SettingsFragment = (SettingsFragment) fragment;
            _SettingsFragment.setCallback(this);
        }
        super.onInstallFragment(fragment);
    }

    @Override
    public void onUninstallFragment(Fragment fragment) {
        // The identity check clears only the tracked fragment, and its callback is detached before
        // the reference is dropped.
        if (fragment == _SettingsFragment) {
            _SettingsFragment.setCallback(null);
            _SettingsFragment = null;
        }
        super.onUninstallFragment(fragment);
    }

    @Override
    public void hardRefresh() {
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        super.initFragment(savedInstanceState);

        // A new fragment is created only on first start; on recreation the framework restores the
        // existing one.
        if (savedInstanceState == null) {
            // Example: with no layout_id extra, a beta build without debug gets
            // R.xml.data_settings_beta.
            int layoutId = getIntent().getIntExtra(_ARG_LAYOUT_ID, getPrefLayout());
            showFragment(SettingsFragment.newInstance(layoutId, getPrefMenuId()));
        }
    }

    @Override
    public String getHeaderTitle() {
        // Empty until the settings fragment is installed.
        return isSettingsInstalled() ? getSettingsFragment().getTitle() : new String();
    }

    @Override
    public void onFinishSettings() {
        boolean syncCell = SettingsHelper.isSyncCellOn();
        boolean syncAlways = SettingsHelper.isSyncAlwaysOn();
        // Example: turning cellular sync on and back off before finishing leaves both values equal
        // to those recorded, so nothing is rescheduled.
        if (syncCell != _SyncCellSaved || syncAlways != _SyncAlwaysSaved) {
            // Sync settings changed, reschedule house keeping
            CacheManager.getInstance().scheduleHouseKeeping(this);
        }
        // Closes whether or not anything changed.
        finish();
    }
}
