/*
 * Tests the task list and an entity's Tasks & Events page against the VCenterProcess server, and
 * derives every expected string from stubs/vcenter/inventory.xml and the message files under
 * src/main/assets. The static helpers parse inventory.xml again on every call to inventory or
 * objects, look up elements by tag name or by prop path, and turn a task's descriptionId into its
 * label through task.vmsg. TabletTest and WatchTest reuse openTasks, objects, prop, info, text, id
 * and message. Each test starts with openTasks, which logs in, opens Tasks from the drawer and
 * waits for a scheduled task to show, so the list is loaded before any check.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.SearchView;

import com.vmware.beacon.ui.VIMClientDrawerActivity;
import com.vmware.beacon.ui.entity.KeyMetricContainer;
import com.vmware.beacon.ui.entity.ZEntityViewActivity;
import com.vmware.mobile.ui.common.QuickWindowActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileReader;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/** Task list (cancel a task, open its entity) and the tasks and events of an entity, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TaskTest {
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();

	@Test
	public void listsRecentAndScheduledTasksCancelsARunningOneAndOpensAnEntity() throws Exception {
		AppHost host = openTasks(_Server);
		String list = listText(host);
		// The list text is passed as the assertion message so a failure shows what was on screen.
		for (Element task : objects("Task")) {
			assertTrue(list, list.contains(message("task.vmsg", info(task, "descriptionId") + ".label") + "\n"));
		}
		for (Element task : objects("ScheduledTask")) {
			assertTrue(list, list.contains(info(task, "name") + "\n"));
		}
		Element failed = task("error");
		// A failed task's row must show its entity name and its localized error on consecutive
		// lines.
		assertTrue(list, list.contains(info(failed, "entityName") + "\n" + info(failed, "localizedMessage") + "\n"));
		Element running = task("running");

		// listText leaves the list at its bottom, so it is scrolled back up; the first Cancel
		// button found is expected to belong to the running task named in the dialog.
		host.scrollToTop();
		host.click("Cancel");
		assertTrue(host.top() instanceof QuickWindowActivity);
		assertTrue(host.visibleText().contains(message("task.vmsg", info(running, "descriptionId") + ".label")));
		host.click("Cancel task");
		// "\nCancel\n" matches only a whole line, so neither "Cancel task" nor "canceled" counts.
		host.until(() -> !listText(host).contains("\nCancel\n"));
		assertTrue(listText(host).contains("canceled"));

		host.scrollToTop();
		// Clicking the failed task's entity name opens that entity's own detail screen.
		host.click(info(failed, "entityName"));
		assertTrue(host.top() instanceof ZEntityViewActivity);
		assertTrue(host.visibleText(), host.visibleText().contains(info(failed, "entityName") + "\n"));
	}

	@Test
	public void aTaskThatFinishedMeanwhileIsNotCancelled() throws Exception {
		AppHost host = openTasks(_Server);
		Element running = task("running");
		host.scrollToTop();
		host.click("Cancel");
		// another client cancels it while the confirmation shows
		assertTrue(_Server.call("CancelTask", "Task", info(running, "key"), "").contains("CancelTaskResponse"));
		host.click("Cancel task");
		// the server refuses a second cancel: the list shows the task as the other client left it, still logged in
		host.until(() -> !listText(host).contains("\nCancel\n") && listText(host).contains("canceled"));
		// Gives any late reaction to the refused call two seconds to appear before the top
		// activity is checked.
		host.settle(2000);
		assertTrue(host.visibleText(), host.top() instanceof VIMClientDrawerActivity);
	}

	@Test
	public void showsAnEntitysTasksAndEventsWithViewOptionsSearchAndOneOfThem() throws Exception {
		AppHost host = openTasks(_Server);
		Element vm = objects("VirtualMachine").get(0);
		String name = prop(vm, "name");
		// Scrolls until the VM's name is a whole line or the list cannot scroll further; if the
		// name is never found, the click below fails.
		while (!host.visibleText().contains("\n" + name + "\n") && host.scrollDown()) {
		}
		host.click(name);
		assertTrue(host.top() instanceof ZEntityViewActivity);
		// The entity detail is paged; swipeTo brings up the page that holds the task and event
		// list, and the refresh then loads it.
		swipeTo(host, R.id.taskEventList);
		host.menu(R.id.menuRefreshItem);

		// the stand-in's tasks and events of the VM in the week the collectors ask for
		List<String> tasks = new ArrayList<String>();
		for (Element task : objects("Task")) {
			// Only tasks on this VM that started within the last seven days are counted, matching
			// the week that is requested.
			if (id(vm).equals(info(task, "entity")) && recent(info(task, "startTime"))) {
				tasks.add(message("task.vmsg", info(task, "descriptionId") + ".label"));
			}
		}
		List<String> events = new ArrayList<String>();
		List<String> types = new ArrayList<String>();
		NodeList all = inventory().getElementsByTagName("Event");
		for (int i = 0; i < all.getLength(); i++) {
			Element event = (Element) all.item(i);
			// A VM event has an outer vm element wrapping an inner vm that holds the id;
			// getElementsByTagName returns descendants in document order, so item(0) is the outer
			// one. Events without one are skipped.
			Element vmArg = (Element) event.getElementsByTagName("vm").item(0);
			if (vmArg != null && id(vm).equals(vmArg.getElementsByTagName("vm").item(0).getTextContent())
					&& recent(text(event, "createdTime"))) {
				events.add(text(event, "fullFormattedMessage"));
				// The xsi:type is kept to look up the event's type name for the detail check at
				// the end.
				types.add(event.getAttribute("xsi:type"));
			}
		}
		// For example, 2 tasks and 3 events give "Tasks & Events (5)".
		String header = "Tasks & Events (" + (tasks.size() + events.size()) + ")";
		host.until(() -> host.visibleText().contains(header));
		String shown = host.visibleText();
		for (String text : tasks) {
			assertTrue(text + " in\n" + shown, shown.contains("\n" + text + "\n"));
		}
		for (String text : events) {
			assertTrue(text + " in\n" + shown, shown.contains(text + "\n"));
		}

		host.click("Events");
		host.until(() -> host.visibleText().contains("Events (" + events.size() + ")"));
		// With the Events filter on, no task row may show; this needs at least one task, or get(0)
		// throws.
		assertFalse(host.visibleText().contains("\n" + tasks.get(0) + "\n"));

		String event = events.get(events.size() - 1);
		host.menu(R.id.menuSearchItemSubList);
		// Searching for the first 12 characters of the last event must leave exactly one event, so
		// that prefix must be unique and the message at least 12 characters long.
		host.view(SearchView.class).setQuery(event.substring(0, 12), true);
		host.until(() -> host.visibleText().contains("Events (1)"));
		assertTrue(host.visibleText().contains(event + "\n"));

		host.click(event);
		// The detail's Name is the event type's formatOnVm entry in event.vmsg.
		String type = message("event.vmsg", types.get(types.size() - 1) + ".formatOnVm");
		host.until(() -> host.visibleText().contains("Name:\n" + type + "\nDescription:\n" + event + "\n"));
	}

	static AppHost openTasks(VCenterProcess server) throws Exception {
		AppHost host = LoginTest.logIn(server);
		// The home item opens the drawer, which holds the Tasks entry.
		host.menu(android.R.id.home);
		host.click("Tasks");
		// The first scheduled task's name is used as the sign that the list has loaded.
		String scheduled = info(objects("ScheduledTask").get(0), "name");
		host.until(() -> listText(host).contains(scheduled + "\n"));
		return host;
	}

	/** The text of every row of the list on the screen, scrolled through from its top. */
	static String listText(AppHost host) {
		// Each screen's text is appended after every scroll, so rows seen on two screens repeat;
		// callers only use contains, so the repeats do no harm. The list is left scrolled to its
		// bottom.
		host.scrollToTop();
		StringBuilder sb = new StringBuilder(host.visibleText());
		while (host.scrollDown()) {
			sb.append(host.visibleText());
		}
		return sb.toString();
	}

	/** Swipes through the detail's pages to the one that holds a view. */
	static void swipeTo(AppHost host, int viewId) {
		ViewPager pager = host.view(ViewPager.class);
		// Moves forward one page at a time until the view exists; ViewPager also keeps
		// neighbouring pages, so the view can exist while its page is off screen, which is why the
		// owning page is then looked up.
		while (host.top().findViewById(viewId) == null) {
			pager.setCurrentItem(pager.getCurrentItem() + 1);
			host.settle(1000);
		}
		android.view.View page = host.top().findViewById(viewId);
		// Climbs the parents to the KeyMetricContainer holding the view and moves the pager to
		// that container's position.
		while (!(page instanceof KeyMetricContainer)) {
			page = (android.view.View) page.getParent();
		}
		pager.setCurrentItem(((KeyMetricContainer) page).getPosition());
		host.settle(1000);
	}

	/** The first recent task of the stand-in in a state. */
	private static Element task(String state) throws Exception {
		// objects returns elements in document order, so this is the first task in the file with
		// that state; if none has it, an AssertionError fails the test.
		for (Element task : objects("Task")) {
			if (state.equals(info(task, "state"))) {
				return task;
			}
		}
		throw new AssertionError("No " + state + " task");
	}

	static Element inventory() throws Exception {
		// The path is relative, so the tests must run from the module root; the file is parsed
		// again on every call.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/vcenter/inventory.xml"))
				.getDocumentElement();
	}

	static List<Element> objects(String type) throws Exception {
		List<Element> list = new ArrayList<Element>();
		NodeList objects = inventory().getElementsByTagName("object");
		for (int i = 0; i < objects.getLength(); i++) {
			// Managed objects are object elements whose type attribute holds the vim25 type name.
			if (type.equals(((Element) objects.item(i)).getAttribute("type"))) {
				list.add((Element) objects.item(i));
			}
		}
		return list;
	}

	static String id(Element object) {
		return object.getAttribute("id");
	}

	static String prop(Element object, String path) {
		// Searches all prop descendants, nested ones included; the first with an equal path
		// attribute wins, and null means none matched.
		NodeList props = object.getElementsByTagName("prop");
		for (int i = 0; i < props.getLength(); i++) {
			if (path.equals(((Element) props.item(i)).getAttribute("path"))) {
				return props.item(i).getTextContent();
			}
		}
		return null;
	}

	/** A field of an object's info (TaskInfo, ScheduledTaskInfo, AlarmInfo). */
	static String info(Element object, String field) {
		// Takes the first descendant element with that tag in document order, so a field name that
		// also occurs deeper resolves to whichever comes first.
		return text(object, field);
	}

	static String text(Element element, String tag) {
		NodeList nodes = element.getElementsByTagName(tag);
		// Returns null when the tag is absent; callers compare with equals on a known string, so a
		// missing field just does not match.
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	/** A message from a message file of the assets (task.vmsg, event.vmsg). */
	static String message(String file, String key) throws Exception {
		Properties messages = new Properties();
		// The file is loaded fresh each call, and all double quotes are removed from the value; a
		// missing key makes getProperty return null, and the replace then throws.
		try (FileReader in = new FileReader("src/main/assets/" + file)) {
			messages.load(in);
		}
		return messages.getProperty(key).replace("\"", "");
	}

	/** Whether an inventory time (@now-2h) lies within the last week. */
	private static boolean recent(String time) {
		// A time is either "@now", "@now-<n><unit>", or an ISO-8601 instant for Instant.parse; for
		// example, "@now-2h" gives 2 hours, which is under 7 days, so it is recent, while
		// "@now-7d" is exactly 7 days and is not.
		Matcher m = Pattern.compile("@now(?:-(\\d+)([smhd]))?").matcher(time);
		if (!m.matches()) {
			return Instant.parse(time).isAfter(Instant.now().minus(Duration.ofDays(7)));
		}
		// Plain "@now" has no count, so n is 0 and the time is always recent.
		long n = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
		Duration ago = "d".equals(m.group(2)) ? Duration.ofDays(n) : "h".equals(m.group(2)) ? Duration.ofHours(n)
				: Duration.ofMinutes(n);
		return ago.compareTo(Duration.ofDays(7)) < 0;
	}
}
