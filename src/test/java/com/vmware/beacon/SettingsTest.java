/*
 * Tests the drawer's Settings screen, About and Feedback, and the watch list's JSON export, and
 * holds helpers that other test classes share. MarkedApp creates a marker file on external storage
 * before VMApp.onCreate runs, so the app sees it at start; BetaApp is the variant chosen through
 * @Config. watch and unwatch drive the list's picker, vms reads VM names from the server's
 * inventory through TaskTest, and read opens a shared URI through the ContentResolver as the
 * receiving app would.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.providers.DataFileProvider;
import com.vmware.beacon.ui.VIMClientDrawerActivity;
import com.vmware.beacon.ui.data.AboutInfoActivity;
import com.vmware.mobile.VMApp;
import com.vmware.mobile.ui.InfoDlgActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Drawer Settings (a kept setting read back by its user), About, Feedback and the watch list's export. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();

	/** The app on a device with a marker file on its external storage (GlobalHelper.init reads it at start). */
	static class MarkedApp extends VMApp {
		/**
		 * The file name created under external storage when the app is created.
		 */
		private final String _Marker;

		MarkedApp(String marker) {
			_Marker = marker;
		}

		@Override
		public void onCreate() {
			// The file has to exist before super.onCreate, because that is where the app's start
			// reads the marker.
			try {
				new File(Environment.getExternalStorageDirectory(), _Marker).createNewFile();
			} catch (Exception ex) {
				// If the file can't be created, the app's start fails instead of running without
				// the marker.
				throw new IllegalStateException(ex);
			}
			super.onCreate();
		}
	}

	/** A beta tester's device: the beta marker is on. */
	public static class BetaApp extends MarkedApp {
		public BetaApp() {
			super("vsmw-beta.mk");
		}
	}

	@Test
	public void alwaysSyncKeepsTheSessionAndAboutShowsTheVersionAndTheTexts() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		host.menu(android.R.id.home);
		host.click("Settings");
		// Always sync is saved before the idle wait, and the refresh then starts the idle count.
		host.click("Always sync");
		host.click("Save");
		assertTrue(host.top() instanceof VIMClientDrawerActivity);
		host.menu(R.id.menuRefreshItemList);
		// the idle timeout that logs the user out ten minutes after the last request is off while always syncing
		host.passTime(Duration.ofMinutes(11));
		// Eleven minutes is past the ten-minute timeout, so an account that is still valid shows
		// the timeout is off.
		assertFalse(CacheManager.getInstance().getDefaultAccount(RuntimeEnvironment.getApplication()).isInvalid());

		host.menu(android.R.id.home);
		host.click("Settings");
		host.scrollTo("About");
		host.click("About");
		assertTrue(host.top() instanceof AboutInfoActivity);
		// The expected version is read from the package manager, so the check holds for any
		// version name.
		String version = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName;
		assertTrue(host.visibleText(), host.visibleText().contains("Version\n" + version + "\n"));
		// Each pair is a link's label on About and the name of the asset file whose text that link
		// shows.
		String[][] texts = { { "License Agreement", "eula" }, { "Privacy Policy", "privacy" }, { "Copyright", "copyright" },
				{ "Open Source Licenses", "osl" } };
		for (String[] text : texts) {
			host.click(text[0]);
			assertTrue(host.top() instanceof InfoDlgActivity);
			// The third line of each asset file is used as a sample of its body; a file with fewer
			// lines throws, and the dialog fills in its text later, hence the wait.
			String body = Files.readAllLines(Paths.get("src/main/assets", text[1] + ".txt")).get(2);
			host.until(() -> host.visibleText().contains(body));
			host.click("OK");
			assertTrue(host.top() instanceof AboutInfoActivity);
		}
	}

	@Test
	@Config(application = BetaApp.class)
	public void feedbackMailsTheLogAndExportSharesTheWatchList() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		Map<String, String> vms = vms();
		List<String> watched = watch(host, vms, 2);
		host.menu(android.R.id.home);
		host.click("Settings");
		host.scrollTo("Feedback");
		host.click("Feedback");
		// otherApps records the intents sent to other apps; the last one is the Feedback mail.
		Intent mail = host.otherApps.get(host.otherApps.size() - 1);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The log goes out as a content URI of the app's DataFileProvider and is read back through
		// the resolver.
		assertEquals(DataFileProvider._AUTHORITY, files.get(0).getAuthority());
		assertTrue(read(files.get(0)).contains("VIMClientDrawerActivity starting"));

		host.scrollTo("Export watch list");
		host.click("Export watch list");
		Intent share = host.otherApps.get(host.otherApps.size() - 1);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("application/json", share.getType());
		JSONObject json = new JSONObject(read((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)));
		// The export keeps its items under the key that its own name field gives.
		JSONArray items = json.getJSONArray(json.getString("name"));
		Map<String, String> exported = new LinkedHashMap<String, String>();
		for (int i = 0; i < items.length(); i++) {
			exported.put(items.getJSONObject(i).getString("syncId"), items.getJSONObject(i).getString("name"));
		}
		Map<String, String> expected = new LinkedHashMap<String, String>(vms);
		// Map equality ignores order, so only the same id-to-name pairs for the watched VMs are
		// required.
		expected.keySet().retainAll(watched);
		assertEquals(expected, exported);
	}

	/** Adds the first VMs to the watch list through the list's picker, as a person would; returns their ids. */
	static List<String> watch(AppHost host, Map<String, String> vms, int count) {
		// The first count ids in inventory order; a count larger than the number of VMs throws.
		List<String> ids = new ArrayList<String>(vms.keySet()).subList(0, count);
		host.menu(R.id.menuRefreshItemList);
		host.click("Add VMs");
		// The picker fills in later, so the test waits for the first name before clicking.
		host.until(() -> host.visibleText().contains(vms.get(ids.get(0)) + "\n"));
		for (String id : ids) {
			host.click(vms.get(id));
		}
		host.back();
		// Waiting for the last picked name on the list confirms that every pick was saved.
		host.until(() -> host.visibleText().contains(vms.get(ids.get(ids.size() - 1)) + "\n"));
		return ids;
	}

	/** Takes the VMs off the watch list through the picker. */
	static void unwatch(AppHost host, Map<String, String> vms, List<String> ids) {
		// Clicking each VM again in the picker takes it off the list.
		host.menu(R.id.menuAddItem);
		host.until(() -> host.visibleText().contains(vms.get(ids.get(0)) + "\n"));
		for (String id : ids) {
			host.click(vms.get(id));
		}
		host.back();
		// The count line reads 0 items only when nothing is left, so ids must cover the whole
		// watch list.
		host.until(() -> host.visibleText().contains("0 items\n"));
	}

	/** The stand-in's VMs (templates apart), id to name, from its inventory file. */
	static Map<String, String> vms() throws Exception {
		Map<String, String> vms = new LinkedHashMap<String, String>();
		for (Element vm : TaskTest.objects("VirtualMachine")) {
			// Templates are skipped; any value other than true, including null, parses as false,
			// so that VM is kept.
			if (!Boolean.parseBoolean(TaskTest.prop(vm, "config.template"))) {
				vms.put(TaskTest.id(vm), TaskTest.prop(vm, "name"));
			}
		}
		return vms;
	}

	/** Reads a file the app shares, as the app that gets it would. */
	static String read(Uri uri) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
			// The whole stream is read and decoded as UTF-8.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
