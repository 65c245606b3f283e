/*
 * Drives one full session on a tablet in landscape: it logs in to the VCenterProcess server, then
 * uses the left menu pane to open Watch List, Alerts, Tasks, Knowledge Base and Settings. After
 * each choice it checks which fragment fills the middle or right pane and which text appears.
 * Expected text comes from InventoryFile, the KB rule's stub and the app's message files, so the
 * checks follow the inventory instead of fixed strings. The order of steps matters: VMs are
 * watched before the alert list can show anything, alerts are checked before the power-off adds
 * one more, and Log Out comes last because it invalidates the cached account.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.TextView;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.ui.VIMClientActivity;
import com.vmware.beacon.ui.alert.ZAlertListFragment;
import com.vmware.beacon.ui.alert.ZAlertViewFragment;
import com.vmware.beacon.ui.control.ThreePaneLayout;
import com.vmware.beacon.ui.data.DataSettingsActivity;
import com.vmware.beacon.ui.entity.ZEntityListFragment;
import com.vmware.beacon.ui.entity.ZEntityViewFragment;
import com.vmware.beacon.ui.kb.ZKBListFragment;
import com.vmware.beacon.ui.login.LoginActivity;
import com.vmware.beacon.ui.menu.VIMMenuFragment;
import com.vmware.beacon.ui.task.ZTaskListFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

/** T1 the two-pane UI of a 10-inch tablet in landscape, logged in to the vCenter stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class TabletTest {
	/**
	 * Each test gets its own server process, started before the test and ended after it, as
	 * VCenterProcess.before and after do.
	 */
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();
	/**
	 * Its stub supplies the article titles that are expected under the chosen alert.
	 */
	@Rule
	public final KBServer _KB = new KBServer();

	@Test
	public void menuEntriesOpenTheirListsAndARowItsDetail() throws Exception {
		InventoryFile inventory = new InventoryFile();
		AppHost host = LoginTest.logIn(_Server);
		assertTrue(host.top() instanceof VIMClientActivity);
		// Kept so pane visibility can be checked later; the same layout object must still be on
		// screen after the clicks below.
		ThreePaneLayout panes = host.view(ThreePaneLayout.class);
		assertTrue(pane(host, R.id.left_pane) instanceof VIMMenuFragment);
		assertTrue(pane(host, R.id.middle_pane) instanceof ZEntityListFragment);

		// the watch list (middle pane) filled through the picker
		host.click("Add VMs");
		// Select all in the picker, then back, puts every VM on the watch list, which is what the
		// alert list draws its alarms from.
		host.click("Select all");
		host.back();
		// the alert list shows the alarms triggered on the watched VMs (before the power-off below triggers one more,
		// whose card would push one of them off the screen)
		host.click("Alerts");
		assertTrue(pane(host, R.id.middle_pane) instanceof ZAlertListFragment);
		// Each alarm's card is expected to hold field 0, then field 2, then field 1, each on its
		// own line; until keeps polling because the list loads after the click.
		for (String[] alarm : inventory.vmAlarms()) {
			host.until(() -> host.visibleText().contains(alarm[0] + "\n" + alarm[2] + "\n" + alarm[1] + "\n"));
		}
		// a card opens its alert in the detail pane, with the KB replacement's articles of its alarm
		String[] alarm = inventory.vmAlarms().stream().filter(a -> inventory.vmAlarms().stream().filter(b -> b[0].equals(a[0])).count() == 1
				&& !_KB.stub.titles(a[0]).isEmpty()).findFirst().get();
		// The alarm used is the first whose name occurs only once among the VM alarms, so clicking
		// its name hits exactly one card, and which has KB titles, so the wait below checks
		// something; if none qualifies, get() throws NoSuchElementException.
		host.click(alarm[0]);
		assertTrue(pane(host, R.id.right_pane) instanceof ZAlertViewFragment);
		assertEquals(alarm[0], ((TextView) pane(host, R.id.right_pane).getView().findViewById(R.id.alertName)).getText().toString());
		// Every KB title for the alarm must appear as a whole line in the detail pane.
		host.until(() -> _KB.stub.titles(alarm[0]).stream().allMatch(a -> host.visibleText().contains(a + "\n")));
		host.back();

		// a row of the watch list opens its VM in the detail pane
		host.click("Watch List");
		// The first VirtualMachine in the inventory is the one opened here and powered off below.
		Element vmObject = inventory.objects("VirtualMachine").get(0);
		String vm = InventoryFile.prop(vmObject, "name").getTextContent();
		host.click(vm);
		assertTrue(pane(host, R.id.right_pane) instanceof ZEntityViewFragment);
		// Opening a detail shifts the three panes so the right pane shows and the left menu hides;
		// the back press after the refresh reverses this.
		assertTrue(panes.isRightPaneVisible() && !panes.isLeftPaneVisible());
		String guestOS = InventoryFile.prop(vmObject, "summary.config.guestFullName").getTextContent();
		host.until(() -> host.visibleText().contains(guestOS + "\n"));
		// powered off by another client, the VM shows so once refreshed through the controller
		_Server.call("PowerOffVM_Task", "VirtualMachine", vmObject.getAttribute("id"), "");
		host.menu(R.id.menuRefreshItem);
		// Read from the running activity so the expected text matches the app's resources.
		String poweredOff = host.top().getString(R.string.poweredOff);
		host.until(() -> host.visibleText().contains(poweredOff + "\n"));
		host.back();
		assertTrue(panes.isLeftPaneVisible() && !panes.isRightPaneVisible());

		// the task list shows the stand-in's running task
		host.click("Tasks");
		assertTrue(pane(host, R.id.middle_pane) instanceof ZTaskListFragment);
		// The label is built the same way as in TaskTest: the running task's descriptionId plus
		// ".label", looked up in task.vmsg.
		String task = TaskTest.message("task.vmsg", InventoryFile.text(InventoryFile.prop(inventory.task("running"), "info"), "descriptionId") + ".label");
		host.until(() -> host.visibleText().contains(task + "\n"));
		host.click("Knowledge Base");
		assertTrue(pane(host, R.id.middle_pane) instanceof ZKBListFragment);
		host.click("Watch List");
		assertTrue(pane(host, R.id.middle_pane) instanceof ZEntityListFragment);
		// Coming back to the Watch List must still show the VM watched earlier.
		host.until(() -> host.visibleText().contains(vm + "\n"));
		host.click("Settings");
		assertTrue(host.top() instanceof DataSettingsActivity);
		host.back();

		host.click("Log Out");
		assertTrue(host.top() instanceof LoginActivity);
		// Log Out must leave the default account in the CacheManager singleton marked invalid.
		assertTrue(CacheManager.getInstance().getDefaultAccount(RuntimeEnvironment.getApplication()).isInvalid());
		// The login screen must show nothing from the watch list.
		assertFalse(host.visibleText().contains(vm + "\n"));
	}

	/** The fragment shown in a pane of the three. */
	private static Fragment pane(AppHost host, int id) {
		// Looks up the fragment by container id in the top activity's FragmentManager; it returns
		// null when the pane is empty, so the instanceof checks then fail.
		return host.top().getFragmentManager().findFragmentById(id);
	}
}
