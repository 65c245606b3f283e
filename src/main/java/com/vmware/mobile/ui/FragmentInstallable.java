package com.vmware.mobile.ui;

import android.app.Fragment;

/**
 * Inherit by parent activity
 * To be called during fragment switch 
 */
public interface FragmentInstallable
{
    /**
     * Receives the fragment being switched in; onUninstallFragment gets the one switched out.
     */
    public void onInstallFragment(Fragment newFragment);


    public void onUninstallFragment(Fragment oldFragment);
}
