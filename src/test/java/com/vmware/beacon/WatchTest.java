package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.support.wearable.view.DelayedConfirmationView;
import android.support.wearable.view.GridViewPager;
import android.widget.TextView;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.wear.ui.AlertListActivity;
import com.vmware.beacon.wear.ui.MainListActivity;
import com.vmware.beacon.wear.ui.TaskListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * W1-W4 the watch app (wear.ui.MainListActivity), which asks the phone end of the app through the data layer
 * stand-in; the phone end is logged in to the vCenter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();

	@Test
	public void theMainListOpensTheAlertAndTheTaskList() {
		AppHost host = new AppHost();
		host.start(MainListActivity.class);
		host.click("Alerts");
		assertTrue(host.top() instanceof AlertListActivity);
		host.back();
		host.click("Tasks");
		assertTrue(host.top() instanceof TaskListActivity);
	}

	@Test
	public void theAlertListShowsThePhonesAlertsPageByPage() throws Exception {
		List<String[]> alarms = new InventoryFile().vmAlarms();
		AppHost host = phoneLoggedIn();
		host.click("Add VMs");
		host.click("Select all");
		host.back();
		host.start(MainListActivity.class);
		host.click("Alerts");
		host.until(() -> host.view(GridViewPager.class) != null && !text(host, R.id.alertName).isEmpty());

		// a row for each alert (name, entity); its second page adds the alarm's description
		List<String> expected = new ArrayList<String>();
		List<String> shown = new ArrayList<String>();
		for (String[] alarm : alarms) {
			expected.add(alarm[0] + " / " + alarm[1] + " / " + alarm[2]);
			String row = text(host, R.id.alertName) + " / " + text(host, R.id.entityName);
			host.swipe(host.view(GridViewPager.class), -200, 0);
			shown.add(row + " / " + text(host, R.id.info));
			assertEquals(String.valueOf(shown.size()), text(host, R.id.alertCount));
			host.swipe(host.view(GridViewPager.class), 0, -200);
		}
		assertEquals(String.valueOf(alarms.size()), text(host, R.id.alertCount));
		assertEquals(new HashSet<String>(expected), new HashSet<String>(shown));
	}

	@Test
	public void withThePhoneOutOfReachTheListTimesOutAndATapAsksAgain() throws Exception {
		AppHost host = phoneLoggedIn();
		host.phoneInReach(false);
		host.start(MainListActivity.class);
		host.click("Alerts");
		String failed = host.top().getString(R.string.wear_failed_message);
		host.passTime(Duration.ofSeconds(6));
		assertTrue(host.visibleText(), host.visibleText().contains(failed));

		host.phoneInReach(true);
		host.passTime(Duration.ofSeconds(6));
		assertTrue(host.visibleText().contains(failed));
		host.view(DelayedConfirmationView.class).performClick();
		// the phone, with no VM watched, answers with no alerts: the list shows its placeholder page
		String intro = host.top().getString(R.string.intro);
		host.until(() -> host.view(GridViewPager.class) != null && text(host, R.id.title).equals(intro));
		assertFalse(host.visibleText().contains(failed));
	}

	@Test
	public void theTaskListShowsThePhonesTasksAndFollowsARunningOne() throws Exception {
		InventoryFile inventory = new InventoryFile();
		List<String> expected = new ArrayList<String>();
		for (String[] manager : new String[][] { { "TaskManager", "recentTask", "descriptionId" },
				{ "ScheduledTaskManager", "scheduledTask", "name" } }) {
			NodeList tasks = InventoryFile.prop(inventory.objects(manager[0]).get(0), manager[1]).getElementsByTagName("ManagedObjectReference");
			for (int i = 0; i < tasks.getLength(); i++) {
				expected.add(InventoryFile.text(InventoryFile.prop(inventory.object(tasks.item(i).getTextContent()), "info"), manager[2]));
			}
		}
		Element running = InventoryFile.prop(inventory.task("running"), "info");
		AppHost host = phoneLoggedIn();
		Set<Thread> timers = refreshTimers();
		host.start(MainListActivity.class);
		host.click("Tasks");
		host.until(() -> host.view(GridViewPager.class) != null && !text(host, R.id.taskName).isEmpty());

		List<String> shown = new ArrayList<String>();
		for (int row = 1; row <= expected.size(); row++) {
			assertEquals(String.valueOf(row), text(host, R.id.taskCount));
			shown.add(text(host, R.id.taskName));
			if (row < expected.size()) {
				host.swipe(host.view(GridViewPager.class), 0, -200);
			}
		}
		assertEquals(new HashSet<String>(expected), new HashSet<String>(shown));

		// on the running task's page the watch keeps asking: cancelled on the server, it shows the task's error
		for (int row = shown.size(); !shown.get(row - 1).equals(InventoryFile.text(running, "descriptionId")); row--) {
			host.swipe(host.view(GridViewPager.class), 0, 200);
		}
		host.swipe(host.view(GridViewPager.class), -200, 0);
		assertEquals(InventoryFile.text(running, "progress") + "%", text(host, R.id.info));
		String error = _Server.cancelTask(InventoryFile.text(running, "key"));
		host.until(() -> text(host, R.id.info).equals(error));

		// the list's refresh timer ends with it
		assertFalse(timers.containsAll(refreshTimers()));
		host.back();
		host.until(() -> timers.containsAll(refreshTimers()));
	}

	private static Set<Thread> refreshTimers() {
		Set<Thread> timers = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("refresh-timer-")) {
				timers.add(thread);
			}
		}
		return timers;
	}

	@Test
	public void aNewAlertAndATaskStateReachTheWatchAsNotifications() throws Exception {
		Element vm = TaskTest.objects("VirtualMachine").get(0);
		String name = TaskTest.prop(vm, "name");
		String alarm = TaskTest.info(TaskTest.objects("Alarm").stream()
				.filter(a -> "runtime.powerState".equals(TaskTest.text(a, "statePath"))).findFirst().get(), "name");
		// the phone has seen the tasks and the watched VM's alerts before the change, with watch notifications on
		AppHost host = TaskTest.openTasks(_Server);
		NotificationTest.settings(host, "Watch notifications");
		host.menu(android.R.id.home);
		host.click("Watch List");
		host.click("Add VMs");
		host.click(name);
		host.back();
		host.menu(android.R.id.home);
		host.click("Alerts");
		host.until(() -> host.visibleText().contains(name + "\n"));

		// another client powers the VM off: its task, and the stand-in triggers the state alarm on it
		_Server.call("PowerOffVM_Task", "VirtualMachine", TaskTest.id(vm), "");
		host.menu(R.id.menuRefreshItemList);
		host.until(() -> NotificationTest.notifications().size() == 1);
		host.menu(android.R.id.home);
		host.click("Tasks");
		host.until(() -> NotificationTest.notifications().size() == 2);
		Notification alert = NotificationTest.notifications().get(0);
		Notification task = NotificationTest.notifications().get(1);
		assertEquals(alarm, alert.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(name, alert.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(TaskTest.message("task.vmsg", "VirtualMachine.powerOff.label"), task.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(name, task.extras.getString(Notification.EXTRA_TEXT));

		// a tap opens the watch's list; the /alerts item that answers the list notifies nothing
		alert.contentIntent.send();
		host.until(() -> host.top() instanceof AlertListActivity && !text(host, R.id.alertName).isEmpty());
		assertEquals(2, NotificationTest.notifications().size());
		task.contentIntent.send();
		host.until(() -> host.top() instanceof TaskListActivity);
	}

	/** The phone end logged in to the stand-in, once it is connected (it answers the watch from its cache until then). */
	private AppHost phoneLoggedIn() {
		AppHost host = LoginTest.logIn(_Server);
		host.until(() -> CacheManager.getInstance().isConnected());
		return host;
	}

	/** The text of a view of the shown page ("" when the page has none). */
	private static String text(AppHost host, int id) {
		TextView view = (TextView) host.top().findViewById(id);
		return view == null ? "" : view.getText().toString();
	}
}
