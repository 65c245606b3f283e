/*
 * Holds one static log tag string that any caller can read or replace.
 */
package com.vmware.mobile.ui.kk;

public class LogTag {
    private static String sLogTag = "BeaconKK";

    public static String getLogTag() {
        return sLogTag;
    }

    /**
     * Each later getLogTag call returns the new tag.
     */
    public static void setLogTag(String logTag) {
        sLogTag = logTag;
    }
}
