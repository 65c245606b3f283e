/*
 * Checks how the app takes data handed in by other apps: an exported watch list shared back as a
 * file, the watch list pushed over NFC, a JSON file that is not a watch list, and vsphere links to
 * a VM, an alert, the task list and an object on another server. The watch-list tests add two VMs
 * through SettingsTest, capture the export, remove the VMs, then deliver the data and wait for
 * both names to return.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.ui.VIMClientDrawerActivity;
import com.vmware.beacon.ui.alert.ZAlertViewActivity;
import com.vmware.beacon.ui.entity.ZEntityViewActivity;
import com.vmware.beacon.ui.login.LoginActivity;
import com.vmware.beacon.ui.task.ZTaskFragmentController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** A watch-list file or NFC push handed to the app imports it; vsphere links open their object. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();
	/**
	 * A second server, so a link can name an address other than the one logged in to.
	 */
	@Rule
	public final VCenterProcess _Other = new VCenterProcess();
	@Rule
	public final KBServer _KB = new KBServer();

	@Test
	public void anExportedWatchListSentToTheAppIsImported() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		Map<String, String> vms = SettingsTest.vms();
		// watched holds the ids of the two VMs added; vms maps every VM id to its name.
		List<String> watched = SettingsTest.watch(host, vms, 2);
		host.menu(android.R.id.home);
		host.click("Settings");
		host.scrollTo("Export watch list");
		host.click("Export watch list");
		// The export hands its file to another app; the last intent the host recorded as sent out
		// carries the file's URI in EXTRA_STREAM.
		Uri file = host.otherApps.get(host.otherApps.size() - 1).getParcelableExtra(Intent.EXTRA_STREAM);
		host.back();
		// Removing the watched VMs first means their return can only come from the import.
		SettingsTest.unwatch(host, vms, watched);

		host.receive(new Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, file));
		for (String id : watched) {
			host.until(() -> host.visibleText().contains(vms.get(id) + "\n"));
		}
	}

	@Test
	public void nfcHandsTheWatchListAndAFileThatIsNoWatchListChangesNothing() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		Map<String, String> vms = SettingsTest.vms();
		List<String> watched = SettingsTest.watch(host, vms, 2);
		// the phone's NFC asks the app on the screen what to push to the other phone
		NdefMessage pushed = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()))
				.getNdefPushMessageCallback().createNdefMessage(null);
		SettingsTest.unwatch(host, vms, watched);

		host.receive(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/json")
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { pushed }));
		for (String id : watched) {
			host.until(() -> host.visibleText().contains(vms.get(id) + "\n"));
		}

		File notes = File.createTempFile("notes", ".json");
		Files.write(notes.toPath(), "Shopping: milk, eggs".getBytes("UTF-8"));
		// A file typed as JSON whose content is no watch list.
		host.receive(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(notes), "application/json"));
		host.settle(2000);
		// Afterwards the list still shows the same item count and the logged-in account is still
		// valid.
		assertTrue(host.visibleText(), host.visibleText().contains(watched.size() + " items\n"));
		assertFalse(CacheManager.getInstance().getDefaultAccount(RuntimeEnvironment.getApplication()).isInvalid());
	}

	@Test
	public void linksOpenTheirObjectAndALinkToAnotherServerAsksToSwitch() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		host.menu(R.id.menuRefreshItemList);
		Map<String, String> vms = SettingsTest.vms();
		// The first VM id of the map; the detail must start with its name.
		String vm = vms.keySet().iterator().next();
		host.receive(new Intent(Intent.ACTION_VIEW, Uri.parse("vsphere:///vm?vm=" + vm)));
		assertTrue(host.top() instanceof ZEntityViewActivity);
		assertTrue(host.visibleText(), host.visibleText().startsWith(vms.get(vm) + "\n"));
		host.back();

		// an alert link (as an alert's share carries it) opens the alert the VM's detail brought in
		InventoryFile inventory = new InventoryFile();
		// The alert link names the alarm id and the VM id joined by a dot.
		String alarm = InventoryFile.text(inventory.object(vm), "alarm");
		host.receive(new Intent(Intent.ACTION_VIEW, Uri.parse("vsphere://alert/?alert=" + alarm + "." + vm)));
		assertTrue(host.top() instanceof ZAlertViewActivity);
		String name = InventoryFile.text(InventoryFile.prop(inventory.object(alarm), "info"), "name");
		host.until(() -> host.visibleText().contains(name + "\n"));
		host.back();

		host.receive(new Intent(Intent.ACTION_VIEW, Uri.parse("vsphere:///task?task=any")));
		assertTrue(((VIMClientDrawerActivity) host.top()).getFragmentController() instanceof ZTaskFragmentController);

		// A vsphere parameter with another server's address asks before logging out.
		host.receive(new Intent(Intent.ACTION_VIEW, Uri.parse("vsphere:///vm?vm=" + vm + "&vsphere=" + _Other.address())));
		assertTrue(host.visibleText(), host.visibleText().contains("Log out and connect to " + _Other.address() + "?"));
		host.click("OK");
		assertTrue(host.top() instanceof LoginActivity);
		host.type(R.id.username, _Other.user);
		host.type(R.id.password, _Other.password);
		host.click("Log In");
		// After logging in to the other server, a further OK leads to the VM's detail, and the
		// default account now points at that server.
		host.click("OK");
		host.until(() -> host.top() instanceof ZEntityViewActivity);
		assertEquals(_Other.address(), CacheManager.getInstance().getDefaultAccount(RuntimeEnvironment.getApplication()).getServerAddress());
	}
}
