/*
 * Tests the phone's watch list and categories on a tall screen, so every row fits and shows()
 * never needs to scroll. Each test starts from refreshed (logged in, inventory loaded, empty list)
 * or from watching (the named VMs picked). It then drives the pickers, the list editor, the
 * category editor and the entity editor through AppHost, and checks whole visible lines. Names
 * come from InventoryTest.names, so at least two VMs and two hosts are needed.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.vmware.beacon.model.MOType;
import com.vmware.beacon.ui.VIMClientDrawerActivity;
import com.vmware.beacon.ui.control.AppListContext;
import com.vmware.beacon.ui.entity.ZEntityEditActivity;
import com.vmware.beacon.ui.entity.ZEntityListEditActivity;
import com.vmware.beacon.ui.entity.ZEntityPickerActivity;
import com.vmware.beacon.ui.filter.CategoryEditActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Add to the watch list, edit a watch list, categories, edit an entity: from the main screen after
 * logging in to the vCenter stand-in and a refresh, with the stand-in's VMs and hosts.
 */
@RunWith(RobolectricTestRunner.class)
// a tall phone: the whole watch list shows without scrolling
@Config(qualifiers = "h1000dp")
public class WatchListTest {
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();

	@Test
	public void pickedVMsAndHostsJoinTheWatchList() throws Exception {
		AppHost host = refreshed();
		List<String> vms = InventoryTest.names("VirtualMachine", false);
		List<String> hosts = InventoryTest.names("HostSystem", false);
		host.click("Add hosts");
		assertTrue(host.top() instanceof ZEntityPickerActivity);
		host.click("Select all");
		host.back();
		// Picking hosts must add only hosts: no VM shows yet.
		assertTrue(shows(host, hosts.get(0)) && shows(host, hosts.get(1)));
		assertFalse(shows(host, vms.get(0)));

		// The Add menu opens the picker again; its type options switch it to VMs by the type's
		// plural display name.
		host.menu(R.id.menuAddItem);
		host.menu(R.id.menuTypeOptions);
		host.click(MOType.VM.getDisplayName(RuntimeEnvironment.getApplication(), true));
		// Each click on a row selects that single VM.
		host.click(vms.get(0));
		host.click(vms.get(1));
		host.back();
		assertTrue(host.top() instanceof VIMClientDrawerActivity);
		for (String name : hosts) {
			assertTrue(name + " in\n" + host.visibleText(), shows(host, name));
		}
		assertTrue(shows(host, vms.get(0)) && shows(host, vms.get(1)));
		// Only the two picked VMs may join; every other VM stays off the list.
		for (String name : vms.subList(2, vms.size())) {
			assertFalse(shows(host, name));
		}
	}

	@Test
	public void unselectAllAsksFirstAndCancelKeepsTheList() throws Exception {
		AppHost host = refreshed();
		List<String> vms = InventoryTest.names("VirtualMachine", false);
		host.click("Add VMs");
		host.click("Select all");
		host.click("Unselect All");
		// Cancel on the Unselect All prompt keeps every selection, so all VMs remain watched.
		host.click("Cancel");
		host.back();
		for (String name : vms) {
			assertTrue(name + " in\n" + host.visibleText(), shows(host, name));
		}
		host.menu(R.id.menuAddItem);
		host.click("Unselect All");
		// OK confirms and empties the list, after which the empty list's Add VMs entry returns.
		host.click("OK");
		host.back();
		assertFalse(shows(host, vms.get(0)));
		assertTrue(host.visibleText().contains("Add VMs"));
	}

	@Test
	public void editAddsToACategoryAndRemovesFromIt() throws Exception {
		List<String> vms = InventoryTest.names("VirtualMachine", false);
		AppHost host = watching(vms.get(0), vms.get(1));
		host.menu(R.id.menuEditFilter);
		assertTrue(host.top() instanceof ZEntityListEditActivity);
		// In the editor a click selects a row, and Add Category then applies to the selection.
		host.click(vms.get(0));
		host.click("Add Category");
		// the category list opens with its editor first: a new category there
		host.click("Edit Categories");
		addCategory(host, "Web");
		host.back();
		host.click("Add Category");
		host.click("Web");
		host.back();

		// Choosing Web shows only that category's members: the first VM, not the second.
		host.choose("Web");
		assertTrue(shows(host, vms.get(0)));
		assertFalse(shows(host, vms.get(1)));

		host.menu(R.id.menuEditFilter);
		host.click(vms.get(0));
		host.click("Remove");
		// The prompt counts the selected rows; with one selected it reads "Remove 1 items from
		// Web?".
		assertTrue(host.visibleText(), host.visibleText().contains("Remove 1 items from Web?"));
		host.click("Remove");
		host.back();
		// Removing affects only Web; Watch List still holds both VMs.
		assertFalse(shows(host, vms.get(0)));
		host.choose("Watch List");
		assertTrue(shows(host, vms.get(0)) && shows(host, vms.get(1)));
	}

	@Test
	public void aPickersTargetCategoryOutlivesItsSavedState() {
		// a picker's list context is kept as saved state, which a device parcels when it ends the app
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(AppListContext.forList(1, 2, true, false, 5), 0);
		// Rewinds so the read starts at the parcelable just written; only the target filter id is
		// checked after the round trip.
		parcel.setDataPosition(0);
		assertEquals(5, parcel.<AppListContext>readParcelable(AppListContext.class.getClassLoader()).getTargetFilterId());
	}

	@Test
	public void theSwipePaneRemovesFromTheWatchListOnceConfirmed() throws Exception {
		List<String> vms = InventoryTest.names("VirtualMachine", false);
		AppHost host = watching(vms.get(0), vms.get(1));
		// The swipe reveals the row's command pane, whose cmdContainer holds one child per
		// command.
		host.swipe(vms.get(1));
		ViewGroup commands = host.row(vms.get(1)).findViewById(R.id.cmdContainer);
		// the pane's last command is Remove from the watch list
		host.click(commands.getChildAt(commands.getChildCount() - 1).findViewById(R.id.cmdIcon));
		host.click("Cancel");
		assertTrue(shows(host, vms.get(1)));

		// The second try confirms; the row may leave after a delay, hence until.
		host.click(commands.getChildAt(commands.getChildCount() - 1).findViewById(R.id.cmdIcon));
		host.click("Remove");
		host.until(() -> !shows(host, vms.get(1)));
		assertTrue(shows(host, vms.get(0)));
	}

	@Test
	public void categoriesAreAddedRenamedChosenAndDeleted() throws Exception {
		List<String> vms = InventoryTest.names("VirtualMachine", false);
		AppHost host = watching(vms.get(0));
		host.choose("Edit Categories");
		assertTrue(host.top() instanceof CategoryEditActivity);
		// a category needs a name that no other category has
		host.menu(R.id.menuAdd);
		// Saving with an empty name shows an error dialog, which OK closes.
		host.click("Save");
		assertTrue(host.visibleText(), host.visibleText().contains("Enter a category name."));
		host.click("OK");
		// "Watch List" is already a category name, so it counts as a duplicate.
		host.type(R.id.categoryName, "Watch List");
		assertTrue(host.visibleText().contains("A category with this name already exists."));
		// While the name is a duplicate, the Button found by view(Button.class) is expected to be
		// disabled.
		assertFalse(host.view(Button.class).isEnabled());
		host.type(R.id.categoryName, "Web");
		assertFalse(host.visibleText().contains("A category with this name already exists."));
		host.click("Save");
		assertTrue(shows(host, "Web"));

		// A long click reopens the name dialog for renaming, using the same categoryName field.
		host.longClick("Web");
		host.type(R.id.categoryName, "Apps");
		host.click("Save");
		assertTrue(shows(host, "Apps"));
		assertFalse(shows(host, "Web"));

		// Clicking a category in the editor returns to the main list showing that category, which
		// is empty because no VM was put in it.
		host.click("Apps");
		assertTrue(host.top() instanceof VIMClientDrawerActivity);
		assertTrue(shows(host, "Apps"));
		assertFalse(shows(host, vms.get(0)));

		host.choose("Edit Categories");
		// Deleting asks inside the row itself, so both the delete and the OK buttons are found
		// through the row.
		host.click(host.row("Apps").findViewById(R.id.buttonDelete));
		assertTrue(host.visibleText().contains("Remove the category \"Apps\"?"));
		host.click(host.row("Apps").findViewById(R.id.buttonOK));
		host.until(() -> !shows(host, "Apps"));
	}

	@Test
	public void anEntityKeepsItsNicknameAndJoinsTheChosenCategory() throws Exception {
		List<String> vms = InventoryTest.names("VirtualMachine", false);
		AppHost host = watching(vms.get(0));
		host.choose("Edit Categories");
		addCategory(host, "Web");
		host.back();

		host.click(vms.get(0));
		host.menu(R.id.menuEdit);
		assertTrue(host.top() instanceof ZEntityEditActivity);
		// Waits for the editor to load the entity's current category, which is Uncategorized for
		// an entity never assigned.
		host.until(() -> host.visibleText().contains("Uncategorized"));
		host.type(R.id.nickname, "frontend");
		host.click("Uncategorized");
		host.click("Web");
		// Done saves both the nickname and the category; reopening the editor at the end checks
		// that the nickname was stored.
		host.menu(R.id.menuDone);
		host.back();
		assertTrue(host.top() instanceof VIMClientDrawerActivity);
		host.choose("Web");
		assertTrue(shows(host, vms.get(0)));

		host.click(vms.get(0));
		host.menu(R.id.menuEdit);
		// getText returns a CharSequence, and contentEquals compares it without conversion.
		host.until(() -> "frontend".contentEquals(((TextView) host.top().findViewById(R.id.nickname)).getText()));
	}

	/** Logged in, with the stand-in's inventory brought in by a refresh and an empty watch list. */
	private AppHost refreshed() {
		AppHost host = LoginTest.logIn(_Server);
		// The refresh loads the inventory, so the pickers have entities to offer.
		host.menu(R.id.menuRefreshItemList);
		return host;
	}

	/** A watch list of the given VMs, picked through the empty list's Add VMs. */
	private AppHost watching(String... names) {
		AppHost host = refreshed();
		host.click("Add VMs");
		// Each click selects one named VM in the picker, and back then returns to the list with
		// them.
		for (String name : names) {
			host.click(name);
		}
		host.back();
		return host;
	}

	/** Adds a category on the category screen through its Add menu and dialog. */
	private static void addCategory(AppHost host, String name) {
		host.menu(R.id.menuAdd);
		host.type(R.id.categoryName, name);
		host.click("Save");
		// Saving closes the dialog and returns to the category screen, whose list must now show
		// the name.
		assertTrue(host.top() instanceof CategoryEditActivity);
		assertTrue(shows(host, name));
	}

	private static boolean shows(AppHost host, String text) {
		// Adding "\n" means a match only where a line ends with the text, so text that is merely
		// the start of a longer line does not count.
		return host.visibleText().contains(text + "\n");
	}
}
