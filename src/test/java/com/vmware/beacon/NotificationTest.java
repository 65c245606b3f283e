/*
 * Checks the notifications the app posts, read back through Robolectric's shadow of
 * NotificationManager instead of the screen. The server process is started with the --task-delay
 * option so that power tasks are seen while they are running. The tests reuse TaskTest's inventory
 * readers and task screen, ShareTest.watch and LoginTest.logIn. settings switches Phone
 * notifications on from the drawer and has to run before the event it should report.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.vmware.beacon.ui.entity.ZEntityViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.w3c.dom.Element;

import java.time.Duration;
import java.util.List;

/** Background refresh and notifications: a task's state change and a new triggered alarm at the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	@Rule
	public final VCenterProcess _Server = new VCenterProcess("--task-delay", "2000");

	@Test
	public void aPowerOffNotifiesItsTaskAndATapOpensTheVM() throws Exception {
		Element vm = TaskTest.objects("VirtualMachine").get(0);
		String name = TaskTest.prop(vm, "name");
		AppHost host = TaskTest.openTasks(_Server);
		settings(host, "Phone notifications");
		host.menu(android.R.id.home);
		host.click("Watch List");
		// The VM is watched so that a change to it raises a notification.
		ShareTest.watch(host, vm);
		TaskTest.swipeTo(host, R.id.commandList);
		// The first Power Off is the command and the second confirms it.
		host.click("Power Off");
		host.click("Power Off");
		// The task finishes in the background, so the test waits for the first notification.
		host.until(() -> !notifications().isEmpty());
		Notification task = notifications().get(0);
		assertEquals(TaskTest.message("task.vmsg", "VirtualMachine.powerOff.label"), task.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(name, task.extras.getString(Notification.EXTRA_TEXT));

		// Going back first shows that the notification's intent opens the VM on its own, not just
		// the screen that is already on top.
		host.back();
		// Sending the content intent acts as a tap on the notification.
		task.contentIntent.send();
		// The VM's detail starts with its name on the first line.
		host.until(() -> host.top() instanceof ZEntityViewActivity && host.visibleText().startsWith(name + "\n"));
	}

	@Test
	public void theBackgroundRefreshNotifiesAnAlarmTriggeredAtTheServer() throws Exception {
		Element vm = TaskTest.objects("VirtualMachine").get(0);
		String name = TaskTest.prop(vm, "name");
		// The network is set to Wi-Fi before logging in.
		AppHost.onWifi();
		AppHost host = LoginTest.logIn(_Server);
		settings(host, "Phone notifications");
		ShareTest.watch(host, vm);
		host.back();
		host.menu(R.id.menuRefreshItemList);
		// A refresh and a settle before the server event show that watching alone posts nothing.
		host.settle(2000);
		assertTrue(notifications().isEmpty());

		// another client powers the VM off: the stand-in triggers the state alarm on it
		assertTrue(_Server.call("PowerOffVM_Task", "VirtualMachine", TaskTest.id(vm), "").contains("PowerOffVM_TaskResponse"));
		// the service sleeps between refreshes: no wake lock held, an alarm set to wake it
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// ScheduledAlarm.operation is null for alarms set with a listener instead of a
		// PendingIntent, so those are skipped before the saved intent's data is read.
		host.until(() -> !ShadowPowerManager.getLatestWakeLock().isHeld() && shadowOf(alarms).getScheduledAlarms().stream()
				.anyMatch(a -> a.operation != null && "OP-1".equals(String.valueOf(shadowOf(a.operation).getSavedIntent().getData()))));
		String alarm = stateAlarmName();
		// The two-minute bound lets the wait reach the scheduled wake-up and the refresh that
		// follows it.
		host.until(() -> !notifications().isEmpty(), Duration.ofMinutes(2));
		Notification alert = notifications().get(0);
		// The notification's title is the alarm's name and its text is the VM's name.
		assertEquals(alarm, alert.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(name, alert.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void notificationsOffInTheSettingsStopThem() throws Exception {
		Element vm = TaskTest.objects("VirtualMachine").get(0);
		AppHost host = TaskTest.openTasks(_Server);
		String powerOff = TaskTest.message("task.vmsg", "VirtualMachine.powerOff.label");
		// The power-off is made through the server, not the app; with notifications still off,
		// nothing may be posted.
		_Server.call("PowerOffVM_Task", "VirtualMachine", TaskTest.id(vm), "");
		// listed on top of the recent tasks, then finished: only the long running task still offers a cancel
		host.until(() -> {
			host.scrollToTop();
			String top = host.visibleText();
			return top.contains(powerOff + "\n" + TaskTest.prop(vm, "name") + "\n") && count(top, "\nCancel\n") == 1;
		});
		host.settle(2000);
		assertTrue(notifications().isEmpty());

		// Once notifications are switched on, the next task, a power-on, has to post one titled
		// with the power-on label.
		settings(host, "Phone notifications");
		_Server.call("PowerOnVM_Task", "VirtualMachine", TaskTest.id(vm), "");
		String powerOn = TaskTest.message("task.vmsg", "VirtualMachine.powerOn.label");
		host.until(() -> !notifications().isEmpty()
				&& powerOn.equals(notifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
	}

	private static int count(String text, String part) {
		// split takes part as a regular expression and, with limit -1, keeps trailing empty
		// pieces, so pieces minus one is the match count: "a\nCancel\nb\nCancel\n" gives ["a",
		// "b", ""], which is 2.
		return text.split(part, -1).length - 1;
	}

	/** The name of the stand-in's alarm made of a state expression on the power state. */
	private static String stateAlarmName() throws Exception {
		for (Element alarm : TaskTest.objects("Alarm")) {
			// The alarm is chosen by the path of its state expression, not by name; the result is
			// null when no alarm matches.
			if ("runtime.powerState".equals(TaskTest.text(alarm, "statePath"))) {
				return TaskTest.info(alarm, "name");
			}
		}
		return null;
	}

	static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads what the app posted through the shadow, without any screen involved.
		return shadowOf(manager).getAllNotifications();
	}

	/** Switches settings on in the drawer's Settings. */
	static void settings(AppHost host, String... titles) {
		// Opening the drawer first lets this run from any screen with a home button; back then
		// leaves Settings with the toggles switched.
		host.menu(android.R.id.home);
		host.click("Settings");
		for (String title : titles) {
			host.click(title);
		}
		host.back();
	}
}
