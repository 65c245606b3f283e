/*
 * Holds only the RefreshType enum, with seven refresh kinds from NONE to SUITE.
 */
package com.vmware.mobile.db;

public class DBHelper {

	public static enum RefreshType {
        NONE,
		SOFT,
		HARD,
		SMART,
		RESORT,
		DELTA,
		SUITE
	}
	
}
