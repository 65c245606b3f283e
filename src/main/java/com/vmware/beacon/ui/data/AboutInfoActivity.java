/*
 * Shows the About preference screen by reusing the settings activity with the about layout, then
 * fills the build version preference's summary with the app version once the fragment is
 * installed.
 */
package com.vmware.beacon.ui.data;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.vmware.beacon.R;
import com.vmware.mobile.helper.GlobalHelper;

/**
 * Activity for the About info.
 */
public class AboutInfoActivity extends DataSettingsActivity {

    private static final String _KEY_BUILD_VERSION = "build_version";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getPrefLayout() {
        return R.xml.data_about;
    }

    @Override
    protected int getPrefMenuId() {
        // Zero is passed to SettingsFragment.newInstance in place of a menu resource id.
        return 0;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.aboutTitle);
    }

    @Override
    public void onInstallFragment(Fragment fragment) {
        super.onInstallFragment(fragment);
        // Runs after the base install, so the fragment is already tracked; setStringSummary falls
        // back to the defaultVersion string if setting the summary throws.
        setStringSummary((PreferenceFragment) fragment, _KEY_BUILD_VERSION, GlobalHelper.getVersion(this));
    }
}
