package com.vmware.mobile.ui;

import android.view.View;

/**
 * Significant size fragments, requiring after pause refresh
 */
public interface HardRefreshable
{
    /**
     * Call when this is workspace status changed
     * 
     * @param oldValueOrMinus1
     * @param newValue
     */
    public void onStatusChanged(
        long oldValueOrMinus1, 
        long newValue);
    
    
    /**
     * Call when we need to hard-refresh the current fragment
     * 
     */
    public void requestRefresh(
        View viewInPage);
}
