/*
 * Runs Robolectric tests with DebugApp, which passes a marker file name to SettingsTest.MarkedApp,
 * and drives each screen through an AppHost against a VCenterProcess rule. One test watches two
 * VMs, narrows a new filter's query to the second one, checks that the exported answer names only
 * that VM, and then renames the filter. Another waits for the local JSON backup to hold both
 * watched ids, unwatches them, and restores them from the cloud menu. The third logs in through a
 * configured Web Client address and checks that quick search shows just the names containing a
 * three-character term.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.vmware.beacon.ui.VIMClientDrawerActivity;
import com.vmware.beacon.ui.VStartActivity;
import com.vmware.beacon.ui.filter.FilterListActivity;
import com.vmware.mobile.ui.test.TestActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** With the debug marker on: the filter tools, the cloud backup kept locally, the Web Client's quick search. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTest.DebugApp.class)
public class DebugTest {
	/**
	 * JUnit makes a new test instance for each test method, so each test gets a fresh
	 * VCenterProcess rule.
	 */
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();

	/** A developer's device: the debug marker is on. */
	public static class DebugApp extends SettingsTest.MarkedApp {
		public DebugApp() {
			super("vsmw-debug.mk");
		}
	}

	@Test
	public void filtersAreListedCreatedTestedAndEdited() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		Map<String, String> vms = SettingsTest.vms();
		List<String> watched = SettingsTest.watch(host, vms, 2);
		host.menu(android.R.id.home);
		host.click("Debug");
		assertTrue(host.top() instanceof FilterListActivity);
		host.menu(R.id.menuAdvanced);
		assertTrue(host.top() instanceof TestActivity);
		// The trailing newline keeps a count of 2 from matching a line such as "Watch List: 20".
		host.until(() -> host.visibleText().contains("Watch List: " + watched.size() + "\n"));
		host.back();

		// a new filter: its query asks the server for one VM, the test shows the server's answer
		host.menu(R.id.menuNewFilter);
		host.type(R.id.filterName, "One VM");
		String query = ((TextView) host.top().findViewById(R.id.xquery)).getText().toString();
		// The $moSet placeholder becomes an objectSet holding only the second watched VM's id, so
		// the filter's answer should cover that VM alone.
		host.type(R.id.xquery, query.replace("$moSet",
				"<vim25:objectSet><vim25:obj type=\"VirtualMachine\">" + watched.get(1) + "</vim25:obj></vim25:objectSet>"));
		// away to another app and back before saving: the typed name and query stay
		String typed = ((TextView) host.top().findViewById(R.id.xquery)).getText().toString();
		// Leaving and returning before Done checks that the unsaved name and query survive.
		host.leave();
		host.comeBack();
		assertEquals("One VM", ((TextView) host.top().findViewById(R.id.filterName)).getText().toString());
		assertEquals(typed, ((TextView) host.top().findViewById(R.id.xquery)).getText().toString());
		host.menu(R.id.menuTestFilter);
		// Testing the filter hands its answer to another app, so the answer is read from the
		// captured intent's stream Uri.
		host.until(() -> !host.otherApps.isEmpty());
		String answer = SettingsTest.read((Uri) host.otherApps.get(0).getParcelableExtra(Intent.EXTRA_STREAM));
		// The '>' and '<' around the name make it match whole element text, not part of a longer
		// name.
		assertTrue(answer, answer.contains(">" + vms.get(watched.get(1)) + "<"));
		assertFalse(answer, answer.contains(">" + vms.get(watched.get(0)) + "<"));
		host.menu(R.id.menuDone);
		assertTrue(host.top() instanceof FilterListActivity);
		assertTrue(host.visibleText(), host.visibleText().contains("One VM\n"));

		host.longClick("One VM");
		host.click("Edit");
		host.type(R.id.filterName, "Just one VM");
		host.menu(R.id.menuDone);
		assertTrue(host.visibleText(), host.visibleText().contains("Just one VM\n"));
		// contains is case-sensitive, so "Just one VM\n" does not match "One VM\n", and this
		// checks that the old name is gone.
		assertFalse(host.visibleText(), host.visibleText().contains("One VM\n"));
	}

	@Test
	public void theWatchListBackedUpWithoutASignInIsRestoredFromTheLocalCopy() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		Map<String, String> vms = SettingsTest.vms();
		List<String> watched = SettingsTest.watch(host, vms, 2);
		// a minute after the last change the backup runs; the sign-in gives no token, so only the local copy is written
		host.until(() -> backup().contains("\"" + watched.get(1) + "\"") && backup().contains("\"" + watched.get(0) + "\""),
				Duration.ofSeconds(90));
		// With both VMs unwatched, their names can only come back from the restore.
		SettingsTest.unwatch(host, vms, watched);

		host.menu(R.id.menuSyncFromCloud);
		for (String id : watched) {
			host.until(() -> host.visibleText().contains(vms.get(id) + "\n"));
		}
	}

	@Test
	public void theWebClientsQuickSearchListsTheMatchingVMs() throws Exception {
		AppHost host = new AppHost();
		host.start(VStartActivity.class);
		host.click("Accept");
		host.click("Settings");
		host.click("Accept all certificates");
		host.click("Web Client address");
		host.view(EditText.class).setText(_Server.address());
		host.click("OK");
		host.click("Save");
		host.type(R.id.serverAddress, _Server.address());
		host.type(R.id.username, _Server.user);
		host.type(R.id.password, _Server.password);
		host.click("Log In");
		host.click("OK");
		host.until(() -> host.top() instanceof VIMClientDrawerActivity);

		host.click("Add VMs");
		Map<String, String> vms = SettingsTest.vms();
		// Takes the first name's first three characters, so "web01" gives "web". A name shorter
		// than three characters throws here.
		String term = vms.values().iterator().next().substring(0, 3);
		host.menu(R.id.menuSearchItemList);
		host.view(SearchView.class).setQuery(term, true);
		host.until(() -> host.visibleText().contains(vms.values().iterator().next() + "\n"));
		for (String name : vms.values()) {
			// The equality checks both directions: every matching name is shown and every other
			// name is absent.
			assertTrue(name + " in\n" + host.visibleText(), host.visibleText().contains(name + "\n") == name.contains(term));
		}
	}

	/** The local copy of the watch list's backup, as the app keeps it in its files. */
	private static String backup() {
		// listFiles returns null when the directory can't be listed. With several .json files, the
		// one taken first depends on the listing order.
		File[] files = RuntimeEnvironment.getApplication().getFilesDir().listFiles((dir, name) -> name.endsWith(".json"));
		try {
			return files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		} catch (Exception ex) {
			// A read failure yields "", so the polling caller simply tries again.
			return "";
		}
	}
}
