/*
 * Checks the app's first start: the EULA in InfoDlgActivity, the login it leads to, and the marker
 * that GlobalHelper keeps once the EULA is accepted. LoggingApp turns on logcat output before
 * VMApp.onCreate, so ShadowLog captures everything the start logs.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.beacon.ui.VStartActivity;
import com.vmware.beacon.ui.login.LoginActivity;
import com.vmware.mobile.VMApp;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.InfoDlgActivity;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The app's start shows the EULA; accepting it opens the login, cancelling closes the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The app with its log on (it is on only in beta builds), so that what VMApp.onCreate logs can be read. */
	public static class LoggingApp extends VMApp {
		@Override
		public void onCreate() {
			// This has to come before super.onCreate, or the start's messages would not reach
			// ShadowLog.
			Logger.setLogCatEnabled(true);
			super.onCreate();
		}
	}

	@Test
	@Config(application = LoggingApp.class)
	public void theApplicationStartsWithoutAnError() {
		// VMApp.onCreate ran before the test: settings, filters, categories and mapped articles
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Any entry at ERROR level or above fails the test, with its tag, message and
			// throwable in the failure text.
			assertTrue(item.tag + ": " + item.msg + " " + item.throwable, item.type < Log.ERROR);
		}
	}

	@Test
	public void acceptingTheEulaOpensTheLoginAndIsRemembered() {
		AppHost host = new AppHost();
		host.start(VStartActivity.class);
		assertTrue(host.top() instanceof InfoDlgActivity);
		String eula = host.visibleText();
		assertTrue(eula, eula.contains("End User License Agreement"));
		assertTrue(eula, eula.contains("Cancel"));
		// Each test starts without the EULA marker.
		assertTrue(!GlobalHelper.hasEULAMarker());

		host.click("Accept");
		assertTrue(host.top() instanceof LoginActivity);
		assertTrue(GlobalHelper.hasEULAMarker());
		assertNotNull(host.top().findViewById(R.id.serverAddress));
		assertNotNull(host.top().findViewById(R.id.username));
		assertNotNull(host.top().findViewById(R.id.password));
		assertNotNull(host.top().findViewById(R.id.buttonLogin));
		assertNotNull(host.top().findViewById(R.id.buttonSettings));

		// A second AppHost in the same test sees the marker and skips the EULA.
		AppHost again = new AppHost();
		again.start(VStartActivity.class);
		assertTrue(again.top() instanceof LoginActivity);
	}

	@Test
	public void cancellingTheEulaClosesTheApp() {
		AppHost host = new AppHost();
		host.start(VStartActivity.class);
		host.click("Cancel");
		// Cancel finishes the only activity, so nothing is left on top and no marker is written.
		assertNull(host.top());
		assertTrue(!GlobalHelper.hasEULAMarker());
	}
}
