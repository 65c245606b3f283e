/*
 * Holds app-wide state in static fields and offers helpers for folders, markers, device info and
 * build checks. init(Context) must run first, because it stores the Context that the folder,
 * marker, version and display helpers read. init checks the debug and beta marker files, turns on
 * file logging when isBeta() holds, and parses the OS release into the double that the isOS*
 * checks compare against. Folder getters build paths under the files directory, create them
 * through FileUtil and fall back to the cache directory if any step throws. Beta and debug state
 * comes from marker files, parseSettingsCommand and patterns in the version name.
 */
package com.vmware.mobile.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import com.vmware.beacon.R;
import com.vmware.mobile.share.FileAppender;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.FileUtil;
import com.vmware.mobile.share.base.StringUtil;

import java.io.File;

public class GlobalHelper {
	static final boolean LOGV = true;
	private static final String TAG = "***vsma";
	
	private static final String _MVP_BOARD = "mvp";
	/**
	 * Set only by init; helpers that dereference it throw a NullPointerException until init has
	 * run.
	 */
	private static Context _Context;
	/**
	 * Set from the debug marker file in init and changeable later by parseSettingsCommand; it
	 * feeds isBeta, isDebugEnabled and isOfflineEnabled.
	 */
	private static boolean _DebugMarked;

	private static Logger _Logger = Logger.getLogger(GlobalHelper.class);
	/**
	 * Filled by getDeviceId on its first call and returned unchanged after that.
	 */
	private static String _DeviceId;
	
	public static void init(Context ctx) throws Exception {
		Log.i(TAG, "global init");
		
		// The context must be stored before getWorkingFolder, which reads it through getContext.
		_Context = ctx;
		String folder = getWorkingFolder();
		Log.i(TAG, "Working dir=" + folder);
		try {
			// Markers are read before isBeta() below so that file logging reflects them; if a
			// check throws, the flags keep their previous values.
			_DebugMarked = hasDebugMarker();
			_BetaMarked = hasBetaMarker();
		}catch(Exception ex) {
			_Logger.error("Unable to check markers: ", ex);
		}

		// isBeta is also true when the version name contains "999", so internal builds log to a
		// file even without a marker.
		if(isBeta()) {
			String logPath = getLogPath();
			Logger.LogAppender appender = new FileAppender(logPath, false);
			Logger.setLogCatEnabled(true);
			Logger.setAppender(appender);
		}
		
	 	try {
			String buildStr = fixVersion(Build.VERSION.RELEASE);
			_Logger.infoCat("OS Version string=" + buildStr + ", board=" + Build.BOARD);
			
			// build the string and parse 4.0.4 as 4.04
			int index = buildStr.indexOf('.');
			// A release with no dot, such as "10", skips this step and parses as 10.0.
			if(index != -1) {
				buildStr = buildStr.substring(0, index) + "." + buildStr.substring(index + 1).replace(".", "");
			}
			// isOS* compare against this value, so "4.4.2" becomes 4.42 and passes isOS44.
			_OSBuild = Double.parseDouble(buildStr);
		}catch(Exception ex) {
			_Logger.error("Unable to parse", ex);
			// The 2.1 default makes isOS21 true and every other isOS* check false.
			_OSBuild = _DEFAULT_OSBUILD;
		}
	 	_Logger.info("OS Version number=" + _OSBuild);
		DisplayMetrics dmetrix = getDisplayMetrics();
		_Logger.infoCat("Screen Density=" + dmetrix.density + ", width=" + dmetrix.widthPixels + ", height=" + dmetrix.heightPixels);
		 
		_Logger.info("Init done");
	}
	
	private static String fixVersion(String buildStr) {
		// The "L" release string maps to 5.0. The regex then keeps only digits and dots, so "4.4W"
		// becomes "4.4". A release with no digits becomes empty, parseDouble throws, and init
		// falls back to the default.
		if("L".equals(buildStr)) {
			buildStr = "5.0";
		}
		return buildStr.replaceAll("[^\\.\\d]", new String());
	}
	
	public static String getWorkingFolder() throws Exception {
		// The trailing separator lets callers append a name directly, as getLogPath and the marker
		// methods do.
		String folder = getContext().getFilesDir().getAbsolutePath() + File.separatorChar;
		return folder;
	}
	
	/**
	 * External marker files are looked up directly under this root.
	 */
	public static String getExternalWorkingFolder() throws Exception {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar;
	}
	
	
	/**
	 * The log file is named after the app_name resource; if the logs directory cannot be created
	 * or any step throws, the same file name is placed in the cache directory.
	 */
	public static String getLogPath() {
		String filePath;
		try {
			String dir = getWorkingFolder() + "logs";
			if(FileUtil.getCreateDirectory(dir) == null) {
				throw new Exception("Unable to create logs directyory");
			}
			filePath = dir + File.separatorChar + getAppName() + ".log";
		}catch(Exception ex) {
			File dir = _Context.getCacheDir();
			filePath = dir.getAbsolutePath() + File.separatorChar + getAppName() + ".log";
		}
		return filePath;
	}

	/**
	 * Returns files/doc/ with a trailing separator, or a doc subfolder of the cache directory when
	 * creation fails.
	 */
	public static String getDocumentFolder() {
		String dir;
		try {
			dir = getWorkingFolder() + "doc";
			if(FileUtil.getCreateDirectory(dir) == null) {
				throw new Exception("Unable to create doc directory=" + dir);
			}
			dir += File.separatorChar;
		}catch(Exception ex) {
			dir = getInternalTempFileFolder("doc");
		}
		
		return dir;
	}
	
	/**
	 * Same pattern as getDocumentFolder, but for a cert subfolder.
	 */
	public static String getCertFolder() {
		String dir;
		try {
			dir = getWorkingFolder() + "cert";
			if(FileUtil.getCreateDirectory(dir) == null) {
				throw new Exception("Unable to create doc directory=" + dir);
			}
			dir += File.separatorChar;
		}catch(Exception ex) {
			dir = getInternalTempFileFolder("cert");
		}
		
		return dir;
	}	
	
	public static String getTempFileFolder() {
		return getTempFileFolder(null);
	}
	
	/**
	 * With a null subdir this returns files/temp/; on failure it falls back to the cache root, not
	 * a subfolder of it.
	 */
	public static String getTempFileFolder(String subdir) {
		String dir;
		try {
			 dir = getWorkingFolder() + "temp";
			 if(subdir != null) {
				 dir += File.separatorChar + subdir;
			 }
			if(FileUtil.getCreateDirectory(dir) == null) {
				throw new Exception("Unable to create temp directory=" + dir);
			}
			dir += File.separatorChar;
		}catch(Exception ex) {
			dir = getInternalTempFileFolder(null);
		}
		return dir;
	}
	
	/**
	 * File.createTempFile inserts a generated unique part between prefix and suffix, so repeated
	 * calls do not collide.
	 */
	public static File createTempFile(String pref, String suf) throws Exception {
			return createTempFile(getTempFileFolder(), pref, suf);
	}
	
	public static File createTempFile(String folder, String pref, String suf) throws Exception {
		File parent = new File(folder);
		return File.createTempFile(pref, suf, parent);
	}
	
	public static File createInternalTempFile(String prefix, String suffix) throws Exception {
		File dir = getContext().getCacheDir();
		return File.createTempFile(prefix, suffix, dir);
	}
		
	/**
	 * Even when the subfolder cannot be created, the fallback still returns a usable path: the
	 * cache root with a trailing separator.
	 */
	public static String getInternalTempFileFolder(String subdir) {
		String dir;
		try {
			dir = _Context.getCacheDir().getAbsolutePath();
			if(subdir != null) {
				dir += File.separatorChar + subdir;
			}
			if(FileUtil.getCreateDirectory(dir) == null) {
				throw new Exception("Unable to create internal temp directyory=" + dir);
			}
			dir += File.separatorChar;
		}catch(Exception ex) {
			File d = _Context.getCacheDir();
			dir = d.getAbsolutePath() + File.separatorChar;
		}
		
		return dir;
	}

	
	public static String getAppName() {
		return _Context.getString(R.string.app_name);
	}
	
	public static Context getContext() {
		return _Context;
	}

	/**
	 * Kills the current process outright instead of finishing activities.
	 */
	public static void exit() {
		final int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);		
	}
	
	public static int getPID() {
		return android.os.Process.myPid();
	}
	
	/**
	 * A null ctx falls back to the global context. A null or empty exception message is replaced
	 * by defaultErrorMessage. For example, prefix "Login" with no message gives "Login: " followed
	 * by that default text.
	 */
	public static String constructErrorMessage(Context ctx, String prefix, Throwable err) {
		if(ctx == null) {
			ctx = GlobalHelper.getContext();
		}
		String msg = err.getMessage();
		if(StringUtil.isNull(msg)) {
			msg = ctx.getString(R.string.defaultErrorMessage);
		}
		if(!StringUtil.isNull(prefix)) {
			msg = prefix + ": " + msg;
		}
		return msg;
	}
	
	/**
	 * Get Device ID
	 */
	public static synchronized String getDeviceId() {
		// ANDROID_ID is looked up once; the method is synchronized so concurrent first calls
		// cannot both assign the cache. When the setting is null, a fixed fallback id is cached
		// instead.
		if(_DeviceId == null) {
			Context ctx = GlobalHelper.getContext();
			String secureAndroidId = Settings.Secure.getString(GlobalHelper.getContext().getContentResolver(),
	                Settings.Secure.ANDROID_ID); 
			if(secureAndroidId == null) {
				_Logger.error("Unable to get ANDROID_ID");
				_Logger.warn("Use default value");
				_DeviceId = "2929";
			}else {
				Log.d(TAG, "secureAndroidId " + secureAndroidId);
				_DeviceId = secureAndroidId;
			}
		}
		return _DeviceId;
	}
	
	// a persistent salt
	public static String getSalt() {
		return SettingsHelper.get(null, "login.salt", "SALT_PLACEHOLDER");
	}
	
	/**
	 * Returns the temp path passed to FileUtil.copyFile together with the database path, or null
	 * if any step throws.
	 */
	public static String copyDB(Context ctx) {
		String bckPath;
		
		try {
			String dbFileName = "beacon.db";
			bckPath = getTempFileFolder() + File.separatorChar + dbFileName;
			String dbPath = ctx.getDatabasePath(dbFileName).getAbsolutePath();
			FileUtil.copyFile(bckPath,  dbPath);
		}catch(Exception ex) {
			_Logger.error("Unable to copy DB file", ex);
			bckPath = null;
		}
		return bckPath;
	}
	
	
	/**
	 * Returns an empty string when the package lookup fails, which makes isInternalBuild and
	 * isDebugBuild false.
	 */
	public static String getVersion(Context ctx) {
		String version = new String();
		try {
			PackageManager manager = ctx.getPackageManager();
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			version = info.versionName;
		}catch(Exception ex) {
			_Logger.error("Unable to get version", ex);
		}
		return version;
	}
	
	public static boolean hasDebugMarker() {
		return hasExternalMarker("vsmw-debug.mk");
	}
	public static boolean hasBetaMarker() {
		return hasExternalMarker("vsmw-beta.mk");
	}
	
	/**
	 * Any exception, for example unavailable external storage, is logged and reported as not
	 * marked.
	 */
	public static boolean hasExternalMarker(String name) {
		boolean marked;
		try {
			String debugMarker = getExternalWorkingFolder() + name;
			marked = FileUtil.exists(debugMarker);
		}catch(Exception ex) {
			_Logger.error("Failed to check external marker=" + name, ex);
			marked = false;
		}
		return marked;
	}
	
	public static void saveEULAMarker() {
		saveInternalMarker(_EULA_MARKER);
	}
	
	/**
	 * The marker's content is the current version name; hasInternalMarker only checks that the
	 * file exists.
	 */
	public static void saveInternalMarker(String name) {
		try {
			String debugMarker = getWorkingFolder() + name;
			FileUtil.writeTextFile(debugMarker, GlobalHelper.getVersion(_Context));
		}catch(Exception ex) {
			_Logger.error("Unable to save marker=" + name, ex);
		}
	}
	
	public static void removeInternalMarker(String name) {
		try {
			String debugMarker = getWorkingFolder() + name;
			FileUtil.delete(debugMarker);
		}catch(Exception ex) {
			_Logger.error("Unable to delete marker=" + name, ex);
		}
	}
	
	public static boolean hasEULAMarker() {
		return hasInternalMarker(_EULA_MARKER);
	}
	
	public static boolean hasInternalMarker(String name) {
		boolean marked;
		try {
			String debugMarker = getWorkingFolder() + name;
			marked = FileUtil.exists(debugMarker);
		}catch(Exception ex) {
			_Logger.error("Failed to check internal marker=" + name, ex);
			marked = false;
		}
		return marked;
	}
	
	public static boolean isMVPBoard() {
		// Case-insensitive substring match, so any board name containing "MVP" qualifies.
		return Build.BOARD.toLowerCase().contains(_MVP_BOARD);
	}

	public static boolean isEmulator() {
		return Build.BOARD.equals("unknown");
	}
	
	public static boolean isOS21() {
		// The only "below" check: it is true for releases before 2.2, including the parse-failure
		// default.
		return _OSBuild < 2.2;
	}

	public static boolean isOS23() {
		return _OSBuild >= 2.3;
	}
	
	public static boolean isOS3() {
		return _OSBuild >= 3.0;
	}
	public static boolean isOS4() {
		return _OSBuild >= 4.0;
	}
	public static boolean isOS41() {
		return _OSBuild >= 4.1;
	}
	
	public static boolean isOS42() {
		return _OSBuild >= 4.2;
	}

	public static boolean isOS44() {
		return _OSBuild >= 4.4;
	}
	
	public static boolean isOS50() {
		return _OSBuild >= 5.0;
	}

	/**
	 * Screen density scale (DIP)
	 */
	public static float getDIPScale() {
		return getContext().getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Display metrix
	 */
	public static DisplayMetrics getDisplayMetrics() {
		return getContext().getResources().getDisplayMetrics();
	}
	
	/**
	 * Screen Width
	 */
	public static int getDisplayWidth() {
		return getContext().getResources().getDisplayMetrics().widthPixels;
	}
	
	/**
	 * Screen Height
	 */
	public static int getDisplayHeight() {
		return getContext().getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Expects "key=value", where only "on" (any case) means true: "beta=on" sets the beta flag and
	 * "debug29=off" clears the debug flag. Other keys change no flag, and any exception is
	 * swallowed.
	 */
	public static void parseSettingsCommand(String value) {
		try {
			if(StringUtil.isNull(value)) {
				return;
			}
			String[] parts = value.split("=");
			if(parts.length > 1) {
				String key = parts[0];
				boolean val = "on".equalsIgnoreCase(parts[1]);
				if("beta".equalsIgnoreCase(key)) {
					_BetaMarked = val;
				}else if("debug29".equalsIgnoreCase(key)) {
					_DebugMarked = val;
				}
				
				// This path only turns file logging on, never off, and is skipped when logcat
				// logging is already enabled, for example by init.
				if(!Logger.isLogCatEnabled() && isBeta()) {
					String logPath = getLogPath();
					Logger.LogAppender appender = new FileAppender(logPath, false);
					Logger.setLogCatEnabled(true);
					Logger.setAppender(appender);
					_Logger.warn("****Enable logging, cmd=" + value);
				}
			}
		}catch(Exception ex) {
			
		}
	}

	private static boolean isDebugMarked() {
		return _DebugMarked;
	}

	private static boolean isBetaMarked() {
		return _BetaMarked;
	}
	
	public static boolean isOfflineEnabled() {
		// Offline mode is on when the debug marker is set or SettingsHelper reports offline
		// support.
		return _DebugMarked || SettingsHelper.isOfflineSuport();
	}
	
	public static boolean isSendLogs() {
		return isBeta();
	}

	public static boolean isDebugEnabled() {
		return isDebugMarked() || isDebugBuild();
	}
	
	public static boolean isBeta() {
		return isDebugMarked() || isBetaMarked()  || isInternalBuild();
	}
	
	public static boolean isInternalBuild() {
		// Substring test, so any version containing "9999" also counts here; isDebugBuild
		// therefore implies isInternalBuild and isBeta.
		return getVersion(_Context).contains("999");
	}

	public static boolean isDebugBuild() {
		return getVersion(_Context).contains("9999");
	}
	
	public static boolean hasPackage(Context ctx, String pkg) {
		return ctx.getPackageManager().getLaunchIntentForPackage(pkg) != null;
	}
	
	/**
	 * Used by init when the release string cannot be parsed.
	 */
	private static final double _DEFAULT_OSBUILD = 2.1;
	// os version
	private static double _OSBuild; 
	
	// vsmw markers
	private static boolean _BetaMarked;
	private static final String _EULA_MARKER = "vsmw-eula.mk";
}
