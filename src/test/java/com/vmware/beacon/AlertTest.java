/*
 * Robolectric tests that drive the app against a server rule and a KB search rule. The expected
 * alerts are not written into the tests. triggered reads the server's inventory objects through
 * TaskTest's helpers and yields one Triggered for each alarm state on a VM that is not a template,
 * and each test picks its entries from that list. alerts logs in through LoginTest, adds every VM
 * to the watch list and opens the alert list; editor and reloadEditor build on it for the e-mail
 * test. Expected text is written as lines ending in "\n" and matched as substrings of visibleText.
 * Checks that depend on loading go through host.until.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.vmware.beacon.ui.VIMClientDrawerActivity;
import com.vmware.beacon.ui.alert.ZAlertEditActivity;
import com.vmware.beacon.ui.alert.ZAlertViewActivity;
import com.vmware.beacon.ui.entity.ZEntityViewActivity;
import com.vmware.mobile.VMApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Alert list, alert detail (acknowledge, reset to green), an alarm's e-mail action: the alerts of the
 * watched VMs, as the vCenter stand-in triggered them, with the KB articles of the KB search replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	/**
	 * JUnit builds a new test object for every test, so each test gets its own instance of both
	 * rules.
	 */
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();
	@Rule
	public final KBServer _KB = new KBServer();

	/** The app with the beta marker put on the device before it starts (the e-mail action editor is beta). */
	public static class BetaApp extends VMApp {
		@Override
		public void onCreate() {
			try {
				File storage = Environment.getExternalStorageDirectory();
				storage.mkdirs();
				// The marker is created before super.onCreate, so the app sees it from the start.
				// An existing file is fine, because createNewFile then just returns false. An
				// IOException fails the run instead of letting it go on without the marker.
				new File(storage, "vsmw-beta.mk").createNewFile();
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
			super.onCreate();
		}
	}

	@Test
	public void theListShowsTheTriggeredAlarmsAndItsCardsAct() throws Exception {
		List<Triggered> all = triggered();
		AppHost host = alerts(_Server);
		// Waits until every triggered alarm's card, with alarm name, description and VM each on
		// its own line, is on screen.
		host.until(() -> all.stream().allMatch(t -> host.visibleText().contains(card(t))));
		for (Triggered t : all) {
			// For an acknowledged alert the VM line must be followed directly by "Acknowledged by
			// "; for the others this only checks the VM name and a line break.
			assertTrue(host.visibleText(), host.visibleText().contains(t.vm + "\n" + (t.acked ? "Acknowledged by " : "")));
		}
		// Picks an unacknowledged alert whose VM has no other alert, so clicking the VM name and
		// searching for it each leave exactly one card. get fails the test if the inventory has no
		// such alert.
		Triggered t = all.stream().filter(a -> !a.acked && all.stream().filter(b -> b.vm.equals(a.vm)).count() == 1).findFirst().get();

		// Clicking the VM name on the card opens the VM's entity page, not the alert.
		host.click(t.vm);
		assertTrue(host.top() instanceof ZEntityViewActivity);
		host.until(() -> host.visibleText().contains(t.vm + "\n"));
		host.back();

		host.search(t.vm);
		// The search has taken effect once no other VM's name line is visible.
		host.until(() -> all.stream().noneMatch(o -> !o.vm.equals(t.vm) && host.visibleText().contains(o.vm + "\n")));
		assertTrue(host.visibleText().contains(card(t)));

		host.click("Acknowledge");
		host.click("Acknowledge");
		// The acknowledgement shows the server's user right after the VM line, so it came back
		// from the server.
		host.until(() -> host.visibleText().contains(t.vm + "\nAcknowledged by " + _Server.user + "\n"));
		host.click("Reset to Green");
		host.click("Reset to Green");
		// Once the alarm is reset to green, its name line is gone from the list.
		host.until(() -> !host.visibleText().contains(t.alarm + "\n"));
	}

	@Test
	public void theDetailShowsTheArticlesAcknowledgesAndResetsToGreen() throws Exception {
		List<Triggered> all = triggered();
		// Picks an unacknowledged alert whose alarm name is unique, so clicking the name opens
		// exactly that alert's detail.
		Triggered t = all.stream().filter(a -> !a.acked && all.stream().filter(b -> b.alarm.equals(a.alarm)).count() == 1).findFirst().get();
		List<String> articles = _KB.stub.titles(t.alarm);
		// Makes sure the article check below tests something: an empty title list would pass it
		// without any article on screen.
		assertFalse(articles.isEmpty());
		AppHost host = alerts(_Server);
		host.click(t.alarm);
		assertTrue(host.top() instanceof ZAlertViewActivity);
		host.until(() -> articles.stream().allMatch(a -> host.visibleText().contains(a + "\n")));
		assertTrue(host.visibleText().contains(card(t)));

		host.menu(R.id.menuAckAlert);
		host.click("Acknowledge");
		host.until(() -> host.visibleText().contains("Acknowledged by " + _Server.user + "\n"));
		host.menu(R.id.menuGreenAlert);
		host.click("Reset to Green");
		// the alarm is gone on the server: the detail closes and the list has it no more
		host.until(() -> host.top() instanceof VIMClientDrawerActivity && !host.visibleText().contains(t.alarm + "\n"));
	}

	@Test
	@Config(application = BetaApp.class)
	public void theEmailActionIsChangedOnTheServerAndAnEmptyAddressRemovesIt() throws Exception {
		// Runs under BetaApp so that editor finds the edit menu item it asserts on.
		Triggered t = mailed();
		AppHost host = editor(_Server, t);
		assertTrue(host.visibleText().contains(t.body + "\n"));
		// Prefixing "new." gives a list that differs from the loaded one but is derived from it,
		// e.g. "x" becomes "new.x".
		String to = "new." + t.toList;
		host.type(R.id.toList, to);
		host.menu(R.id.menuDone);
		host.until(() -> host.top() instanceof ZAlertViewActivity);
		// Reopening after a refresh makes the check read what the server stored, not what the
		// editor still held.
		reloadEditor(host, t);
		host.until(() -> host.visibleText().contains(to + "\n"));

		host.type(R.id.toList, "");
		host.menu(R.id.menuDone);
		host.until(() -> host.top() instanceof ZAlertViewActivity);
		// the server's alarm has no e-mail action left: no address, the editor's template instead of the old body
		reloadEditor(host, t);
		host.until(() -> !host.visibleText().contains(t.body + "\n") && host.visibleText().contains("Target: {targetName}\n"));
		// Checked once, after until has already waited for the reloaded editor.
		assertFalse(host.visibleText().contains(to));
	}

	/** Logs in, puts all the stand-in's VMs on the watch list and opens the alert list. */
	static AppHost alerts(VCenterProcess server) throws Exception {
		// The first triggered VM's name shows when the VM picker has finished loading.
		String vm = triggered().get(0).vm;
		AppHost host = LoginTest.logIn(server);
		host.menu(R.id.menuRefreshItemList);
		host.click("Add VMs");
		host.until(() -> host.visibleText().contains(vm + "\n"));
		// Selecting all means every alert that triggered lists is on a watched VM, which the list
		// checks rely on.
		host.click("Select all");
		host.back();
		host.menu(android.R.id.home);
		host.click("Alerts");
		return host;
	}

	/** The alert's detail, then its alarm's e-mail action in the editor (offered with the beta marker). */
	private static AppHost editor(VCenterProcess server, Triggered t) throws Exception {
		AppHost host = alerts(server);
		host.click(t.alarm);
		host.until(() -> host.visibleText().contains(card(t)));
		// Asserts that the edit item is offered before pressing it, so a missing marker fails here
		// instead of at a later wait.
		assertTrue(shadowOf(host.top()).getOptionsMenu().findItem(R.id.menuEdit).isVisible());
		host.menu(R.id.menuEdit);
		assertTrue(host.top() instanceof ZAlertEditActivity);
		// Waits for the stored recipient list to load into the editor.
		host.until(() -> host.visibleText().contains(t.toList + "\n"));
		return host;
	}

	/** From the alert's detail: the list refreshed from the server, the alert and its editor again. */
	private static void reloadEditor(AppHost host, Triggered t) {
		// Called from the alert detail: back returns to the list, which is refreshed so the detail
		// and editor open on the server's current alarm.
		host.back();
		host.menu(R.id.menuRefreshItemList);
		host.click(t.alarm);
		host.menu(R.id.menuEdit);
	}

	/** An alert whose alarm mails its state. */
	private static Triggered mailed() throws Exception {
		// The first alert with a non-empty recipient list; get fails the test if no alarm mails.
		return triggered().stream().filter(t -> t.toList != null && !t.toList.isEmpty()).findFirst().get();
	}

	private static String card(Triggered t) {
		// The three lines a card shows, in order; matched as a substring anywhere in the visible
		// text.
		return t.alarm + "\n" + t.description + "\n" + t.vm + "\n";
	}

	/** An alarm triggered on a VM (no template) of the stand-in, from its inventory file. */
	static class Triggered {
		String vm;
		String alarm;
		String description;
		String toList;
		String body;
		boolean acked;
	}

	static List<Triggered> triggered() throws Exception {
		// Alarms are keyed by inventory id, so each AlarmState's alarm reference can be resolved.
		Map<String, Element> alarms = new HashMap<String, Element>();
		for (Element alarm : TaskTest.objects("Alarm")) {
			alarms.put(TaskTest.id(alarm), alarm);
		}
		List<Triggered> triggered = new ArrayList<Triggered>();
		for (Element vm : TaskTest.objects("VirtualMachine")) {
			// Template VMs are skipped and add no entries.
			if ("true".equals(TaskTest.prop(vm, "config.template"))) {
				continue;
			}
			// getElementsByTagName searches every descendant, so an AlarmState anywhere under the
			// VM counts; a VM with two states gives two entries.
			NodeList states = vm.getElementsByTagName("AlarmState");
			for (int i = 0; i < states.getLength(); i++) {
				Element state = (Element) states.item(i);
				Element alarm = alarms.get(TaskTest.text(state, "alarm"));
				Triggered t = new Triggered();
				t.vm = TaskTest.prop(vm, "name");
				t.alarm = TaskTest.text(alarm, "name");
				t.description = TaskTest.text(alarm, "description");
				// toList can be null or empty; mailed skips those alerts.
				t.toList = TaskTest.text(alarm, "toList");
				t.body = TaskTest.text(alarm, "body");
				// Anything other than the exact text "true" counts as not acknowledged.
				t.acked = "true".equals(TaskTest.text(state, "acknowledged"));
				triggered.add(t);
			}
		}
		return triggered;
	}
}
