/*
 * Holds the intent action and extra keys that callers and the quick window activity share to pass
 * their parameters.
 */
package com.vmware.mobile.ui.common;

public class QuickWindowConstants {
	public static final String _ACTION_QUICK_WINDOW = "com.vmware.mobile.action.QUICK_WINDOW";
	
	// QW PARAM
	public static final String _KEY_TITLE = "qw.title";
	public static final String _KEY_SHOW_CANCEL = "qw.show.cancel";
	public static final String _KEY_ITEM_LIST = "qw.item.list";
	public static final String _KEY_CONTENT_LAYOUT_ID = "qw.content.layout";
}
