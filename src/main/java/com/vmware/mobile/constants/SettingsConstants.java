/*
 * Names of stored settings, grouped by dotted prefixes such as login., server., notification.,
 * cloud. and data. Some boolean settings also get a _DEFAULT_ value, placed near the key it pairs
 * with by name.
 */
package com.vmware.mobile.constants;

public class SettingsConstants {

	/**
	 * config
	 */
	public static final String _KEY_USERNAME = "login.username";
	public static final String _KEY_SALT = "login.salt";
	public static final String _KEY_PASSWORD = "login.password";
	public static final String _KEY_SERVER_SSL = "server.SSL";
	public static final String _KEY_SERVER_SSL_ACCEPT_ALL = "server.SSL.acceptAll";
	

	public static final boolean _DEFAULT_SERVER_SSL = true; 
	public static final boolean _DEFAULT_SERVER_SSL_ACCEPT_ALL = false; 
	
	/**
	 * Keys without a matching _DEFAULT_ constant, such as this one, server.address and the
	 * notification keys, get no default from this class.
	 */
	public static final String _KEY_SERVER_LOGIN_AUTO = "server.login.auto";
	public static final String _KEY_SERVER_SYNC_CELL = "server.sync.cell";
	public static final boolean _DEFAULT_SERVER_SYNC_CELL = true; 
	public static final String _KEY_SERVER_SYNC_ALWAYS = "server.sync.always";
	public static final String _KEY_SERVER_ADDRESS = "server.address";
	public static final String _KEY_SERVER_OFFLINE_SUPPORT = "server.offline.support"; 
	public static final boolean _DEFAULT_SERVER_OFFLINE_SUPPORT = false; 

	public static final String _KEY_NOTIFICATION_MOBILE = "notification.mobile";
	public static final String _KEY_NOTIFICATION_WEAR = "notification.wear";
	
	public static final String _KEY_NGC_SERVER_ADDRESS = "ngc.server.address";

	public static final String _KEY_CLOUD_SYNC = "cloud.sync.on";
	public static final boolean _DEFAULT_CLOUD_SYNC = false; 

	
	public static final String _KEY_DATA_EMAIL_HTML = "data.email.html";
	public static final boolean _DEFAULT_DATA_EMAIL_HTML = false; 
	
	/**
	 * Unlike the other keys, this one's string has no dotted prefix.
	 */
	public static final String _KEY_FORCE_CREDENTIALS_CLEAR = "credentialsUpdateRequired";

}
