package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.beacon.ui.VStartActivity;
import com.vmware.beacon.ui.login.LoginActivity;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.ui.InfoDlgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P1: the app's start shows the EULA; accepting it opens the login, cancelling closes the app. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void acceptingTheEulaOpensTheLoginAndIsRemembered() {
		AppHost host = new AppHost();
		host.start(VStartActivity.class);
		assertTrue(host.top() instanceof InfoDlgActivity);
		String eula = host.visibleText();
		assertTrue(eula, eula.contains("End User License Agreement"));
		assertTrue(eula, eula.contains("Cancel"));
		assertTrue(!GlobalHelper.hasEULAMarker());

		host.click("Accept");
		assertTrue(host.top() instanceof LoginActivity);
		assertTrue(GlobalHelper.hasEULAMarker());
		assertNotNull(host.top().findViewById(R.id.serverAddress));
		assertNotNull(host.top().findViewById(R.id.username));
		assertNotNull(host.top().findViewById(R.id.password));
		assertNotNull(host.top().findViewById(R.id.buttonLogin));
		assertNotNull(host.top().findViewById(R.id.buttonSettings));

		AppHost again = new AppHost();
		again.start(VStartActivity.class);
		assertTrue(again.top() instanceof LoginActivity);
	}

	@Test
	public void cancellingTheEulaClosesTheApp() {
		AppHost host = new AppHost();
		host.start(VStartActivity.class);
		host.click("Cancel");
		assertNull(host.top());
		assertTrue(!GlobalHelper.hasEULAMarker());
	}
}
