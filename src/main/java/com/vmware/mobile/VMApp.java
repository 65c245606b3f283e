/*
 * Runs once when the application process starts: it can turn on StrictMode leak logging, then
 * passes the application context to GlobalHelper, writes default settings and initialises the
 * CacheManager singleton.
 */
package com.vmware.mobile;

import android.app.Application;
import android.os.StrictMode;
import android.util.Log;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.SettingsHelper;

public class VMApp
    extends Application {

	@Override
	public void onCreate() {
		// switch on to log leaked SQLite and closable objects
		boolean enableStrict = false;
		if (enableStrict) {
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
					.detectLeakedClosableObjects().penaltyLog().build());
		}

		super.onCreate();

		Log.i("***", "=================VMApp starting================");

		// One try block covers all three init calls, so a failure is logged, the later steps are
		// skipped, and startup goes on without crashing.
		try {
			GlobalHelper.init(this /* context */);
			SettingsHelper.setDefaults(this, false);
			CacheManager.getInstance().init(this);
           } catch(Exception ex) {
			Log.e(getString(R.string.app_name), "Unable to init", ex);
		}
	}

}
