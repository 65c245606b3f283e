/*
 * Returns the system time through one shared instance; the protected constructor leaves other
 * clocks to subclasses and to this package.
 */
package com.vmware.beacon.ui.control;

/**
 * Source of the current time for refresh bookkeeping. RefreshManager takes one, so a test can
 * hand in a subclass that returns a time of its choosing.
 */
public class Clock {
    public static final Clock INSTANCE = new Clock();

    protected Clock() {
    }

    /**
     * Milliseconds since the epoch, as System.currentTimeMillis gives them.
     */
    public long getTime() {
        return System.currentTimeMillis();
    }
}
