/*
 * Wraps the default SharedPreferences as the app's settings store, with typed get and set
 * overloads, bulk map read and write, and seeding from a factory settings.xml in the working
 * folder. setDefaults acts only when the store is empty or a reset is asked for: it fills in
 * factory values for keys not yet present, then writes three boolean options. exportSettings
 * writes the current store as XML to that same path, so a later reset reloads the exported values.
 * The is... properties read single keys through the getters that accept a null context.
 */
package com.vmware.mobile.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.FileUtil;
import com.vmware.mobile.share.base.Util;
import com.vmware.mobile.util.XmlUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class SettingsHelper
{
	private static final Logger _Logger = Logger.getLogger(SettingsHelper.class);
	/**
	 * Held only in memory and never persisted; isWearableSyncEnabled ORs it with the stored
	 * always-sync flag.
	 */
	private static boolean _WearableSyncEnabled;
	/**
	 * Joined to the working folder by plain concatenation, so any path separator must come from
	 * the folder string.
	 */
	private static final String _SETTINGS_FILE = "settings.xml";

	/**
	 * Always returns true; its only effect is to load the store once.
	 */
	public static boolean checkSettings(Context ctx)
	{
		getSettings(ctx);
		return true;
	}

	/**
	 * Returns prefs.getAll(), so each value keeps the type it was stored with (Boolean, String,
	 * Long and so on); a null ctx falls back to GlobalHelper's context.
	 */
	@SuppressWarnings("rawtypes")
	public static Map getSettings(Context ctx)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx==null?GlobalHelper.getContext():ctx);
		Map map = prefs.getAll();
		return map;
	}
	
	@SuppressWarnings("rawtypes")
	public static void saveSettings(Context ctx, Map settings)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx==null?GlobalHelper.getContext():ctx);
		Editor editor = prefs.edit();
		// Every key and value is cast to String, so a map holding other value types throws
		// ClassCastException before commit, and nothing from this call is saved.
		Iterator iter = settings.keySet().iterator();
		while(iter.hasNext())
		{
			String key = (String)iter.next();
			String value = (String)settings.get(key);
			editor.putString(key, value);
		}
		// commit writes synchronously, so the values are on disk when this method returns.
		editor.commit();
	}
	
	public static void set(Context ctx, String key, String value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx==null?GlobalHelper.getContext():ctx);
		Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * Unlike the String overload, ctx is passed straight through, so this and the long and int
	 * overloads need a non-null context.
	 */
	public static void set(Context ctx, String key, boolean value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static void set(Context ctx, String key, long value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static void set(Context ctx, String key, int value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/**
	 * The default is returned only when the key is absent; a key stored under another type makes
	 * SharedPreferences throw ClassCastException.
	 */
	public static long get(Context ctx, String key, long def)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx==null?GlobalHelper.getContext():ctx);
		return prefs.getLong(key, def);
	}
	
	public static int get(Context ctx, String key, int def)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx==null?GlobalHelper.getContext():ctx);
		return prefs.getInt(key, def);
	}
	
	public static boolean get(Context ctx, String key, boolean def)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx==null?GlobalHelper.getContext():ctx);
		return prefs.getBoolean(key, def);
	}
	
	public static String get(Context ctx, String key, String def)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx==null?GlobalHelper.getContext():ctx);
		return prefs.getString(key, def);
	}
	
	/**
	 * overwrite forces the reset path even when settings already exist; with overwrite false, a
	 * store holding any key is left untouched.
	 */
	public static void setDefaults(Context ctx, boolean overwrite)
	{
		// Check if 1st run (or reset)
        if(getSettings(ctx).size()<=0 || overwrite)
        {
        	// Read factory settings
        	Map<String,String> defaultSettings = new HashMap<String,String>();
        	try
        	{
    			String settingsPath = GlobalHelper.getWorkingFolder()+_SETTINGS_FILE;
    			if(FileUtil.exists(settingsPath))
    			{
    				_Logger.info("Loading Factory Settings, path="+settingsPath);
    				String xmlStr = FileUtil.readTextFile(settingsPath);
    				// Only reached when the file exists; if it is missing, the map stays empty and
    				// only the three boolean options below are written.
    				defaultSettings = XmlUtil.xmlToProperties(xmlStr, false);
    				_Logger.info("Factory Settings=\n"+defaultSettings.toString());
    			}
        	}
        	catch(Exception ex)
        	{
        		_Logger.error("Unable to factory settings file", ex);
        		// The map is replaced by an empty one, so a failed read writes no factory values.
        		defaultSettings = new HashMap<String,String>();
        	}
        	
        	// Persist the factory settings to system 
        	if(defaultSettings.size()>0)
        	{
        		_Logger.infoCat("======Restore settings file");
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        		Editor editor = prefs.edit();
        		Iterator<Entry<String,String>> iter = defaultSettings.entrySet().iterator();
        		while(iter.hasNext())
        		{
        			Entry<String,String> entry = iter.next();
        			String key = entry.getKey();
        			// Existing keys are never replaced here, even on reset: a stored
        			// server.SSL=false stays false at this step, and only the overwrite branch
        			// below sets it back to true.
        			if(!prefs.contains(key))
        			{
        				String value = entry.getValue();
        				// Exact matches of "false" or "true" become booleans, so isEmailHtml and
        				// similar getters can read them; "TRUE" or "yes" stays a string.
        				if(value.equals(Boolean.FALSE.toString()))
        					editor.putBoolean(key, false);
        				else if(value.equals(Boolean.TRUE.toString()))
        					editor.putBoolean(key, true);
        				else 	
        				 	editor.putString(key, value);
        			}
        		}
        		editor.commit();
        	}
        	
			// Explicitly store the boolean options that are still missing (or all on reset)
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	        Editor editor = prefs.edit();
	
			boolean on;
	        // With overwrite, these three always take the fixed values (SSL on, accept-all off,
	        // HTML email off), replacing both user and factory values; otherwise each is written
	        // only when missing.
	        if(overwrite || !prefs.contains("server.SSL"))
	        {
	        	on = true;
				editor.putBoolean("server.SSL", on);
	        }
            if(overwrite || !prefs.contains("server.SSL.acceptAll"))
	        {
	        	on = false;  
	        	editor.putBoolean("server.SSL.acceptAll", on);
	        }
	        if(overwrite || !prefs.contains("data.email.html"))
	        {
	        	on = false;  
	        	editor.putBoolean("data.email.html", on);
	        }
	        editor.commit();
       }
	}
	
	////////////////////////////
	// Convenience methods
	
	public static String exportSettings(Context ctx) throws Exception
	{
		// Values from getAll are written through XmlUtil, and the returned path is the file
		// setDefaults reads as factory settings.
		@SuppressWarnings("rawtypes")
		Map settings = SettingsHelper.getSettings(ctx);
		String settingsPath = GlobalHelper.getWorkingFolder()+_SETTINGS_FILE;
		String xmlStr = XmlUtil.propertiesToXml(settings);
		FileUtil.writeTextFile(settingsPath, xmlStr);
		return settingsPath;
	}
	
	////////////////////////////
	// Settings helper properties
	
	public static boolean isCloudSyncOn() {
		// Always false on an emulator; elsewhere the value goes through Util.getBooleanProperty on
		// the full settings map, not prefs.getBoolean.
		boolean b = GlobalHelper.isEmulator()?false:Util.getBooleanProperty(getSettings(null), "cloud.sync.on", false);
		return b;
	}
	public static boolean isSyncCellOn() {
		// Defaults to true when unset, unlike the other flags here.
		return get(null, "server.sync.cell", true);
	}
	public static boolean isNotificationMobileOn() {
		return get(null, "notification.mobile", false);
	}
	public static boolean isNotificationWearOn() {
		return get(null, "notification.wear", false);
	}
	public static boolean isSyncAlwaysOn() {
		return get(null, "server.sync.always", false);
	}
	public static boolean isIdleTimeoutDisabled() {
		// Idle timeout and task auto-sync carry no key of their own; both follow the always-sync
		// setting.
		return isSyncAlwaysOn();
	}
	public static boolean isAutoSyncTasksEnabled() {
		return isSyncAlwaysOn();
	}
	public static boolean isWearableSyncEnabled() {
		return isSyncAlwaysOn() || _WearableSyncEnabled;
	}
	public static void setWearableSyncEnabled(boolean alwaysSync) {
		_WearableSyncEnabled = alwaysSync;
	}
	
	public static boolean isOfflineSuport() {
		return get(null, "server.offline.support", false);
	}
	public static boolean isEmailHtml() {
		return get(null, "data.email.html", false);
	}
	public static boolean isLoginAuto(Context ctx) {
		// Reads the preferences directly from ctx with no fallback, so ctx must not be null.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("server.login.auto", false);
	}
	public static String getNGCServerAddress()
	{  
		// Returns null when no address has been stored.
		return get(null, "ngc.server.address", null);
	}
	
}
