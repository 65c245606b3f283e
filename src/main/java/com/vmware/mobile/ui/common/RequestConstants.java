/*
 * Holds one shared integer request code for quick window actions.
 */
package com.vmware.mobile.ui.common;

public class RequestConstants {

	public static final int _QUICKWINDOW_ACTION_CODE = 2929;
}
