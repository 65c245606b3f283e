/*
 * Logs in to a fresh server and checks that the drawer entries open the expected screens, and that
 * the Add VMs and Add hosts pickers list what the inventory file holds. names builds the expected
 * lists through TaskTest's objects and prop lookups.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.vmware.beacon.ui.OnePaneDrawerActivity;
import com.vmware.beacon.ui.alert.ZAlertFragmentController;
import com.vmware.beacon.ui.data.DataSettingsActivity;
import com.vmware.beacon.ui.entity.ZEntityFragmentController;
import com.vmware.beacon.ui.entity.ZEntityPickerActivity;
import com.vmware.beacon.ui.kb.ZKBFragmentController;
import com.vmware.beacon.ui.menu.FragmentController;
import com.vmware.beacon.ui.task.ZTaskFragmentController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/** Drawer menu and inventory: the main screen after logging in to the vCenter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();

	@Test
	public void drawerEntriesOpenTheirScreens() {
		AppHost host = LoginTest.logIn(_Server);
		// Right after login the entity controller is shown; each entry below is opened from the
		// drawer through the home button.
		assertTrue(controller(host) instanceof ZEntityFragmentController);
		open(host, "Alerts");
		assertTrue(controller(host) instanceof ZAlertFragmentController);
		open(host, "Tasks");
		assertTrue(controller(host) instanceof ZTaskFragmentController);
		open(host, "Knowledge Base");
		assertTrue(controller(host) instanceof ZKBFragmentController);
		open(host, "Watch List");
		assertTrue(controller(host) instanceof ZEntityFragmentController);
		open(host, "Settings");
		// Settings opens its own activity instead of swapping the controller.
		assertTrue(host.top() instanceof DataSettingsActivity);
	}

	@Test
	public void refreshBringsInTheServersVMsAndHosts() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		// The refresh loads the inventory before the picker opens.
		host.menu(R.id.menuRefreshItemList);
		host.click("Add VMs");
		assertTrue(host.top() instanceof ZEntityPickerActivity);
		String first = names("VirtualMachine", false).get(0);
		// Waits for the first name, then takes one snapshot that must hold every non-template VM
		// and no template or host, each checked with a line break after it.
		host.until(() -> host.visibleText().contains(first + "\n"));
		String vms = host.visibleText();
		for (String name : names("VirtualMachine", false)) {
			assertTrue(name + " in\n" + vms, vms.contains(name + "\n"));
		}
		for (String template : names("VirtualMachine", true)) {
			assertFalse(vms.contains(template + "\n"));
		}
		for (String hostName : names("HostSystem", false)) {
			assertFalse(vms.contains(hostName + "\n"));
		}

		// View options switches the list to a grid, which shows the same VMs.
		host.menu(R.id.menuViewOptions);
		assertNotNull(host.view(GridView.class));
		assertTrue(host.visibleText().contains(names("VirtualMachine", false).get(0) + "\n"));

		// Back to the watch list, then the host picker, which lists every host and no VM.
		host.back();
		host.click("Add hosts");
		String firstHost = names("HostSystem", false).get(0);
		host.until(() -> host.visibleText().contains(firstHost + "\n"));
		String hosts = host.visibleText();
		for (String hostName : names("HostSystem", false)) {
			assertTrue(hostName + " in\n" + hosts, hosts.contains(hostName + "\n"));
		}
		assertFalse(hosts.contains(names("VirtualMachine", false).get(0) + "\n"));
	}

	private static void open(AppHost host, String entry) {
		host.menu(android.R.id.home);
		host.click(entry);
	}

	private static FragmentController controller(AppHost host) {
		return ((OnePaneDrawerActivity) host.top()).getFragmentController();
	}

	/** Names of the stand-in's objects of a type, from its inventory file (templates apart). */
	static List<String> names(String type, boolean templates) throws Exception {
		List<String> names = new ArrayList<String>();
		for (Element object : TaskTest.objects(type)) {
			// Boolean.parseBoolean is false for anything but "true" in any case, null included, so
			// an object whose config.template is missing counts as a non-template.
			if (Boolean.parseBoolean(TaskTest.prop(object, "config.template")) == templates) {
				names.add(TaskTest.prop(object, "name"));
			}
		}
		return names;
	}
}
