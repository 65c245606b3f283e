/*
 * Drives the app from login through the watch list into a VM's or host's detail screens, and
 * checks what it shows against the server's inventory file. Each test adds one VM with watch,
 * opens it with open and moves between detail pages with page. Every check polls through shows or
 * host.until, because the server's tasks finish only after a delay. Expected values come from
 * element, props and prop, which read the file parsed once into the shared _Inventory.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.NumberPicker;

import com.vmware.beacon.model.GuestOSDescriptor;
import com.vmware.beacon.ui.config.ConfigEditActivity;
import com.vmware.beacon.ui.entity.ZEntityViewActivity;
import com.vmware.beacon.ui.entity.ZEntityViewHostFragment;
import com.vmware.beacon.ui.entity.ZEntityViewRelatedFragment2;
import com.vmware.beacon.ui.entity.ZEntityViewRelatedOneFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Entity detail, VM commands, host commands, CPU and memory: against the vCenter stand-in, whose
 * tasks take a while as a server's do.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityTest {
	/**
	 * JUnit applies the rule around each test method, so every test gets its own server instance
	 * with these arguments.
	 */
	@Rule
	public final VCenterProcess _Server = new VCenterProcess("--task-delay", "3000");

	/**
	 * Filled lazily by inventory and kept static, so the file is parsed once for all tests of the
	 * class and only read afterwards.
	 */
	private static Document _Inventory;

	@Test
	public void detailShowsTheVMsPagesAndRelatedObjects() throws Exception {
		// hostId is the id that the VM's runtime.host property refers to; names are then looked up
		// by that id.
		String vm = "vm-31", hostId = prop(vm, "runtime.host");
		AppHost host = watch("Add VMs", name(vm));
		open(host, name(vm));
		shows(host, prop(vm, "summary.config.guestFullName"));
		// The first alarm id under the VM's triggered alarm states; its display name is read from
		// that alarm object's info property below.
		String alarm = element(vm, "triggeredAlarmState").getElementsByTagName("alarm").item(0).getTextContent();
		// Each value must appear as a whole line of the detail: power state, guest address and
		// host name, annotation, the names of the VM's host, network and datastore, and the
		// triggered alarm's name.
		for (String value : new String[] {text(R.string.poweredOn), prop(vm, "guest.ipAddress"), prop(vm, "guest.hostName"),
				prop(vm, "summary.config.annotation"), name(hostId), name(prop(vm, "network")), name(prop(vm, "datastore")),
				element(alarm, "info").getElementsByTagName("name").item(0).getTextContent()}) {
			shows(host, value);
		}
		// Every VM on the same host, this one included, is listed among the related objects.
		for (String sibling : props(hostId, "vm")) {
			shows(host, name(sibling));
		}

		// an event of the tasks & events page opens on its own
		page(host, 3);
		// Tapping the newest non-task event about the VM opens a single-item fragment, which must
		// show the same message.
		host.click(lastEvent(vm));
		host.until(() -> fragment(host) instanceof ZEntityViewRelatedOneFragment);
		shows(host, lastEvent(vm));
		host.back();

		// the related host, then its VMs
		page(host, 0);
		// On page 0 the host's name opens the host's own detail fragment.
		host.click(name(hostId));
		host.until(() -> fragment(host) instanceof ZEntityViewHostFragment);
		shows(host, prop(hostId, "config.product.fullName"));
		// Unlike shows, this is a plain substring check, so the model may sit inside a longer
		// line.
		assertTrue(host.visibleText().contains(prop(hostId, "summary.hardware.model")));
		// The entry is found by its label, vmFmt filled with the number of VMs the host's vm
		// property lists; it opens the related-VMs fragment.
		host.click(text(R.string.vmFmt, props(hostId, "vm").size()));
		host.until(() -> fragment(host) instanceof ZEntityViewRelatedFragment2);
		for (String hostVM : props(hostId, "vm")) {
			shows(host, name(hostVM));
		}
	}

	@Test
	public void vmCommandsRunFromTheDetailAndTheSwipePane() throws Exception {
		String vm = "vm-31";
		AppHost host = watch("Add VMs", name(vm));
		open(host, name(vm));
		// Page 2 of the VM detail holds the commands; confirm taps the command and then the
		// matching button of its confirmation.
		page(host, 2);
		confirm(host, text(R.string.powerOff));
		shows(host, text(R.string.poweredOff));

		host.back();
		// In the watch list, swiping the VM's row exposes the command icons, so power-on runs
		// without opening the detail.
		host.swipe(name(vm), true);
		host.clickIcon(R.drawable.ic_cmd_power_on);
		host.click(text(R.string.powerOn));
		// the guest's address shows again once the stand-in runs the VM
		shows(host, prop(vm, "guest.ipAddress"));
		open(host, name(vm));
		shows(host, text(R.string.poweredOn));
	}

	@Test
	public void aGuestShutdownStaysPendingThroughATaskRefreshUntilTheVMIsOff() throws Exception {
		// ip is read before the shutdown so the test can wait for exactly that line to disappear.
		String vm = "vm-33", ip = prop(vm, "guest.ipAddress");
		AppHost host = watch("Add VMs", name(vm));
		host.swipe(name(vm), true);
		host.clickIcon(R.drawable.ic_cmd_shutdown);
		host.click(text(R.string.shutdownGuest));
		// the task ends at once, the guest powers off later; a refresh meanwhile syncs the recent tasks
		host.menu(R.id.menuRefreshItemList);
		// Newlines on both sides make only a whole line count; the wait ends once the guest is off
		// and its address is gone.
		host.until(() -> !host.visibleText().contains("\n" + ip + "\n"));
	}

	@Test
	public void hostCommandsChangeTheHostsStateWhichMayRefuseAVMCommand() throws Exception {
		String vm = "vm-35", fault = "The operation is not allowed in the current state of the host.";
		AppHost host = watch("Add VMs", name(vm));
		open(host, name(vm));
		// The VM's host name opens the host detail, whose page 1 holds the host commands.
		host.click(name(prop(vm, "runtime.host")));
		host.until(() -> fragment(host) instanceof ZEntityViewHostFragment);
		page(host, 1);
		// The commands run in this order, each waiting for its state; after reconnecting, the host
		// is back in maintenance mode.
		confirm(host, text(R.string.hostEnterMaintenance));
		shows(host, text(R.string.maintenanceMode));
		confirm(host, text(R.string.hostDisconnect));
		shows(host, text(R.string.disconnected));
		confirm(host, text(R.string.hostConnect));
		shows(host, text(R.string.maintenanceMode));
		// Back returns to the VM's detail, where page 2 holds the VM commands.
		host.back();

		// a VM on a host in maintenance mode may not power on: the detail shows the stand-in's fault
		page(host, 2);
		confirm(host, text(R.string.powerOn));
		shows(host, fault);
	}

	@Test
	public void changesCpuAndMemoryWithinTheLimits() throws Exception {
		String vm = "vm-34";
		AppHost host = configure(vm);
		shows(host, current(R.plurals.cpuFmt, Integer.parseInt(prop(vm, "config.hardware.numCPU"))));
		shows(host, current(R.plurals.memoryFmt, Integer.parseInt(prop(vm, "config.hardware.memoryMB"))));
		// Both pickers share the valuePicker id, so each is looked up inside its own container.
		NumberPicker cpu = picker(host, R.id.cpuContainer), memory = picker(host, R.id.memoryContainer);
		// Turning one step past each maximum shows where each picker stops.
		host.turn(cpu, cpu.getMaxValue() + 1);
		host.turn(memory, memory.getMaxValue() + 1);
		// the app does not know this guest OS: the limits of "other" hold, though the stand-in's target offers more
		int cpus = GuestOSDescriptor.other.getMaxCPUs();
		assertEquals(String.valueOf(cpus), shown(cpu));
		// the memory the VM has stays selectable above the guest's limit
		assertEquals(prop(vm, "config.hardware.memoryMB"), shown(memory));
		// Two steps down from the VM's current memory; the displayed value is read back so the
		// wait below compares the exact megabytes chosen.
		host.turn(memory, -2);
		int megabytes = Integer.parseInt(shown(memory));
		// Done, then OK on the confirmation, starts the reconfigure task on the server.
		host.menu(R.id.menuDone);
		host.click(text(R.string.ok));

		// once the stand-in's task is done, Configure shows its values as the current ones
		host.until(() -> {
			host.click(text(R.string.configVM));
			boolean done = host.visibleText().contains(current(R.plurals.cpuFmt, cpus))
					&& host.visibleText().contains(current(R.plurals.memoryFmt, megabytes));
			host.back();
			return done;
		});
	}

	@Test
	public void theMemoryPickerStartsAtAMemoryBeyondItsFirstSteps() throws Exception {
		// 68 GB lies past the 128 steps of 512 MB that the picker lists, below the host's 96 GB
		String vm = "vm-36";
		AppHost host = configure(vm);
		// The picker's first shown value must be the VM's own memory.
		assertEquals(prop(vm, "config.hardware.memoryMB"), shown(picker(host, R.id.memoryContainer)));
	}

	/** From the app's start to the watch list holding the named VM or host, added through the picker. */
	private AppHost watch(String add, String name) {
		// Each call logs in anew; the refresh loads the inventory so the picker can list it, and
		// the final back leaves the picker with the tapped item added.
		AppHost host = LoginTest.logIn(_Server);
		host.menu(R.id.menuRefreshItemList);
		host.click(add);
		host.until(() -> host.visibleText().contains(name + "\n"));
		host.click(name);
		host.back();
		return host;
	}

	/** From the app's start to the CPU and memory of a powered-off VM. */
	private AppHost configure(String vm) throws Exception {
		AppHost host = watch("Add VMs", name(vm));
		open(host, name(vm));
		page(host, 2);
		// Configure sits on the detail's command page 2; the wait ends when the config edit
		// activity is on top.
		host.click(text(R.string.configVM));
		host.until(() -> host.top() instanceof ConfigEditActivity);
		return host;
	}

	private static void open(AppHost host, String name) {
		host.click(name);
		host.until(() -> host.top() instanceof ZEntityViewActivity);
	}

	/** Swipes the detail to one of its pages. */
	private static void page(AppHost host, int index) {
		// Sets the pager's item directly instead of swiping, then lets the screen settle before
		// the next lookup.
		host.view(ViewPager.class).setCurrentItem(index);
		host.settle(1000);
	}

	/** Taps a command, then the button of the same name in the confirmation. */
	private static void confirm(AppHost host, String command) {
		host.click(command);
		host.click(command);
	}

	/** Waits for a line of the screen. */
	private static void shows(AppHost host, String line) {
		// The leading newline lets the first line match too; only full lines count, so "vm-3" does
		// not match a line "vm-31".
		host.until(() -> ("\n" + host.visibleText()).contains("\n" + line + "\n"));
	}

	private static Fragment fragment(AppHost host) {
		List<Fragment> fragments = host.top().getFragmentManager().getFragments();
		// The most recently added fragment of the top activity, or null when there is none; an
		// instanceof test on null stays false, so a wait keeps polling.
		return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
	}

	private static NumberPicker picker(AppHost host, int containerId) {
		return host.top().findViewById(containerId).findViewById(R.id.valuePicker);
	}

	/** The value a number picker shows. */
	private static String shown(NumberPicker picker) {
		// Indexes the displayed values by the value itself, which is the entry on screen while the
		// picker's minimum is 0.
		return picker.getDisplayedValues()[picker.getValue()];
	}

	private static String text(int id, Object... args) {
		// args are format arguments, so text(R.string.vmFmt, 3) fills the count 3 into the string.
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	private static String current(int pluralsId, int count) {
		// The count both picks the plural form and is filled into it; the result is wrapped in
		// currentFmt as Configure shows a current value.
		return text(R.string.currentFmt, RuntimeEnvironment.getApplication().getResources().getQuantityString(pluralsId, count, count));
	}

	private static Document inventory() throws Exception {
		if (_Inventory == null) {
			// The path is resolved against the working directory the tests run in.
			_Inventory = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/vcenter/inventory.xml"));
		}
		return _Inventory;
	}

	/** The element of an object's property in the stand-in's inventory file. */
	private static Element element(String id, String path) throws Exception {
		NodeList objects = inventory().getElementsByTagName("object");
		for (int i = 0; i < objects.getLength(); i++) {
			Element object = (Element) objects.item(i);
			NodeList props = object.getElementsByTagName("prop");
			// The inner loop runs only for the object whose id matches and scans every prop inside
			// it, nested ones too; the first matching path wins, and null means nothing matched.
			for (int j = 0; id.equals(object.getAttribute("id")) && j < props.getLength(); j++) {
				if (path.equals(((Element) props.item(j)).getAttribute("path"))) {
					return (Element) props.item(j);
				}
			}
		}
		return null;
	}

	/** The values of an object's property: its text, or the ids it refers to. */
	private static List<String> props(String id, String path) throws Exception {
		Element prop = element(id, path);
		// A property referring to other objects holds ManagedObjectReference elements; their ids
		// come back in file order, such as all VMs on a host.
		NodeList refs = prop.getElementsByTagName("ManagedObjectReference");
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < refs.getLength(); i++) {
			values.add(refs.item(i).getTextContent().trim());
		}
		// Without references, the property's own trimmed text is the single value, such as a name
		// or an address.
		if (values.isEmpty()) {
			values.add(prop.getTextContent().trim());
		}
		return values;
	}

	private static String prop(String id, String path) throws Exception {
		return props(id, path).get(0);
	}

	private static String name(String id) throws Exception {
		return prop(id, "name");
	}

	/** The message of the newest event the stand-in logged about a VM, a task's apart. */
	private static String lastEvent(String vm) throws Exception {
		NodeList events = inventory().getElementsByTagName("Event");
		String message = null;
		for (int i = 0; i < events.getLength(); i++) {
			Element event = (Element) events.item(i);
			NodeList vms = event.getElementsByTagName("vm");
			// Events are scanned in file order and each match overwrites message, so the last
			// matching event wins; task events are skipped by the loop condition, and null comes
			// back when no event names the VM.
			for (int j = 0; !"TaskEvent".equals(event.getAttribute("xsi:type")) && j < vms.getLength(); j++) {
				if (vm.equals(vms.item(j).getTextContent())) {
					message = event.getElementsByTagName("fullFormattedMessage").item(0).getTextContent();
				}
			}
		}
		return message;
	}
}
