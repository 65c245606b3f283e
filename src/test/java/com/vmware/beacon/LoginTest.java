/*
 * Drives the app's login screens through AppHost against the server that the VCenterProcess rule
 * starts for each test, then checks the screen shown and the default account that CacheManager
 * keeps. loginForm walks from VStartActivity through the EULA's Accept, optionally through
 * Settings to turn on accept-all, to a filled form. logIn then presses Log In, confirms the
 * certificate dialog and waits for the main screen; other test classes reuse it to begin logged
 * in. Each test follows one outcome: a trusted certificate, empty fields, a wrong password, a
 * refused or unknown certificate, a logout, and the idle timeout.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.ui.VIMClientActivity;
import com.vmware.beacon.ui.VIMClientDrawerActivity;
import com.vmware.beacon.ui.VStartActivity;
import com.vmware.beacon.ui.data.DataSettingsActivity;
import com.vmware.beacon.ui.login.LoginActivity;
import com.vmware.beacon.ui.login.LoginFragmentController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Log in, trust a certificate on first use, server settings, log out and in again (and the login shown
 * for an entry that needs it once logged out): against the vCenter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * A fresh server for each test, so no test sees another test's logins or changes.
	 */
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();

	/** From the app's start to the filled login form; Settings switches on accept-all when asked. */
	static AppHost loginForm(boolean acceptAll, VCenterProcess server, String password) {
		AppHost host = new AppHost();
		host.start(VStartActivity.class);
		// The EULA has to be accepted first; until then VStartActivity shows it instead of the
		// login.
		host.click("Accept");
		if (acceptAll) {
			// Accept all certificates is what makes the certificate dialog appear for the server's
			// unknown certificate; without it the login fails with a trust-anchor error.
			host.click("Settings");
			assertTrue(host.top() instanceof DataSettingsActivity);
			host.click("Accept all certificates");
			host.click("Save");
		}
		// Both paths must end on the login form; Save returns from the settings to it.
		assertTrue(host.top() instanceof LoginActivity);
		host.type(R.id.serverAddress, server.address());
		host.type(R.id.username, server.user);
		// The password is a parameter so that tests can type an empty or a wrong one in the same
		// form.
		host.type(R.id.password, password);
		return host;
	}

	/** Logs in from the app's start, trusting the stand-in's certificate, and ends on the main screen (a tablet's two-pane one). */
	static AppHost logIn(VCenterProcess server) {
		AppHost host = loginForm(true, server, server.password);
		host.click("Log In");
		// OK confirms the certificate warning that follows Log In while the server's certificate
		// is not yet trusted.
		host.click("OK");
		// A phone lands on VIMClientDrawerActivity and a two-pane tablet on VIMClientActivity, so
		// either one ends the wait.
		host.until(() -> host.top() instanceof VIMClientDrawerActivity || host.top() instanceof VIMClientActivity);
		return host;
	}

	@Test
	public void logsInOnceTheCertificateIsTrusted() {
		AppHost host = loginForm(true, _Server, _Server.password);
		host.click("Log In");
		// The warning comes after a network connection, so the test waits for its text instead of
		// checking at once.
		host.until(() -> host.visibleText().contains("could not be verified"));
		// The dialog names the certificate's subject, which for this server is CN=localhost.
		assertTrue(host.visibleText(), host.visibleText().contains("CN=localhost"));
		host.click("OK");
		host.until(() -> host.top() instanceof VIMClientDrawerActivity);
		// A successful login stores the typed server address in the default account.
		assertEquals(_Server.address(), CacheManager.getInstance().getDefaultAccount(RuntimeEnvironment.getApplication()).getServerAddress());
	}

	@Test
	public void refusesEmptyFieldsAndAWrongPassword() {
		AppHost host = loginForm(true, _Server, _Server.password);
		// Empty fields are caught before any connection is made, which is why no certificate
		// warning appears for them.
		host.type(R.id.serverAddress, "");
		host.click("Log In");
		assertTrue(host.top() instanceof LoginActivity);
		assertTrue(host.visibleText(), host.visibleText().contains("Enter a server address."));
		host.click("OK");

		host.type(R.id.serverAddress, _Server.address());
		host.type(R.id.password, "");
		host.click("Log In");
		assertTrue(host.visibleText(), host.visibleText().contains("Enter a password."));
		assertFalse(host.visibleText().contains("could not be verified"));
		host.click("OK");

		host.type(R.id.password, "wrong");
		host.click("Log In");
		// OK accepts the certificate; only after that does the server see the wrong password and
		// answer with the error.
		host.click("OK");
		host.until(() -> host.visibleText().contains("Invalid user name or password."));
		assertTrue(host.top() instanceof LoginActivity);
		// A failed login leaves the default account marked invalid.
		assertTrue(CacheManager.getInstance().getDefaultAccount(RuntimeEnvironment.getApplication()).isInvalid());
	}

	@Test
	public void aRefusedCertificateStopsTheLogin() {
		AppHost host = loginForm(true, _Server, _Server.password);
		host.click("Log In");
		// Cancel refuses the certificate; the fixed two-second settle gives a login that kept
		// running time to leave the form, so still being on it shows the login stopped.
		host.click("Cancel");
		host.settle(2000);
		assertTrue(host.top() instanceof LoginActivity);
		assertTrue(CacheManager.getInstance().getDefaultAccount(RuntimeEnvironment.getApplication()).isInvalid());
	}

	@Test
	public void withoutAcceptAllAnUnknownCertificateIsRefused() {
		AppHost host = loginForm(false, _Server, _Server.password);
		host.click("Log In");
		host.until(() -> host.visibleText().contains("Trust anchor for certification path not found"));
		assertTrue(host.top() instanceof LoginActivity);
		assertTrue(CacheManager.getInstance().getDefaultAccount(RuntimeEnvironment.getApplication()).isInvalid());
	}

	@Test
	public void logsOutAndInAgain() {
		AppHost host = logIn(_Server);
		// The home button opens the drawer, where Log Out is listed.
		host.menu(android.R.id.home);
		host.click("Log Out");
		assertTrue(host.top() instanceof LoginActivity);
		// After logging out the form keeps the server address, so only the user name and password
		// are typed again.
		assertTrue(host.visibleText(), host.visibleText().contains(_Server.address()));
		host.type(R.id.username, _Server.user);
		host.type(R.id.password, _Server.password);
		host.click("Log In");
		host.until(() -> host.top() instanceof VIMClientDrawerActivity);
	}

	@Test
	public void afterTheIdleTimeoutAnEntryThatNeedsLoginShowsTheLogin() {
		AppHost host = logIn(_Server);
		// The refresh sends a request, which starts the ten-minute idle count from this point.
		host.menu(R.id.menuRefreshItemList);
		// ten minutes after the last request the idle-timeout alarm logs the user out
		host.passTime(Duration.ofMinutes(11));
		assertTrue(CacheManager.getInstance().getDefaultAccount(RuntimeEnvironment.getApplication()).isInvalid());
		// An entry that needs a session now shows the login inside the drawer activity, through
		// LoginFragmentController rather than LoginActivity, with the server address filled in.
		host.menu(android.R.id.home);
		host.click("Alerts");
		assertTrue(host.top() instanceof VIMClientDrawerActivity);
		assertTrue(((VIMClientDrawerActivity) host.top()).getFragmentController() instanceof LoginFragmentController);
		assertTrue(host.visibleText(), host.visibleText().contains(_Server.address()));
	}
}
