/*
 * Tests an entity's detail pages by checking what the app shows against the server's inventory
 * file, which is parsed with DOM. openDetail logs in, adds an object through the picker and opens
 * its detail, and page swipes the ViewPager to the wanted page. The row helpers find ListView rows
 * by their name text and read each row's left margin and icon resource id, which give its tree
 * depth and state. sampleEnd matches the chart's last 30 points against the inventory's sample
 * series, and screen fetches the server's picture over HTTPS for a pixel comparison. The parsed
 * inventory is cached in a static field shared by all tests.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.ui.console.ZEntityConsoleActivity;
import com.vmware.beacon.ui.entity.ZEntityViewActivity;
import com.vmware.beacon.ui.snapshot.SnapshotEditActivity;
import com.vmware.beacon.ui.viewer.ZoomImageContainer;
import com.vmware.beacon.ui.viewer.ZoomImageView;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYSeries;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Snapshots, host sensors, performance charts, console screenshot: pages of an entity's detail, reached
 * after the VM or host is put into the watch list through the picker. A tall screen keeps whole trees on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class DetailPagesTest {
	/**
	 * Each test method gets its own server, so snapshots taken or deleted here do not reach the
	 * other tests.
	 */
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();

	@Test
	public void snapshotTreeShowsOneAndTakesRevertsDeletes() throws Exception {
		AppHost host = openDetail(_Server, "Add VMs", "web-01");
		Element vm = object("web-01");
		page(host, 2);
		host.click("Snapshots");
		host.until(() -> host.visibleText().contains("You are here"));
		// every snapshot one level deeper than its parent, the present state under the current snapshot
		List<Element> nodes = elements(vm, "rootSnapshotList", "childSnapshotList");
		for (Element node : nodes) {
			// A root snapshot has level 0 and margin 0; a child of a root has level 1 and is
			// indented by one step.
			assertEquals(level(node) * indent(host), margin(host, text(node, "name")));
		}
		String current = text(vm, "currentSnapshot");
		// The VM's currentSnapshot text equals the snapshot field of exactly the node it names;
		// get() throws if no node matches.
		Element currentNode = nodes.stream().filter(n -> current.equals(text(n, "snapshot"))).findFirst().get();
		assertEquals((level(currentNode) + 1) * indent(host), margin(host, "You are here"));
		// a snapshot with the VM's memory (the current one) looks unlike one without
		int withMemory = icon(host, text(currentNode, "name"), R.id.itemIcon);
		assertEquals("poweredOn", text(currentNode, "state"));

		// one snapshot alone: name, description, time, size (from the VM's file layout)
		host.touch(row(host, text(currentNode, "name")).findViewById(R.id.buttonInfo), 5, 5);
		host.until(() -> host.visibleText().contains(text(currentNode, "description")));
		String shown = host.visibleText();
		assertTrue(shown, shown.contains(text(currentNode, "name")));
		// Every non-digit is stripped from createTime and the remaining digits are read as days
		// before now; digits "3" give a time three days back.
		int days = Integer.parseInt(text(currentNode, "createTime").replaceAll("\\D", ""));
		long created = System.currentTimeMillis() - days * 86400000L;
		// The date one minute earlier is also accepted, in case a day boundary falls between the
		// app's reading of the clock and this one.
		assertTrue(shown, shown.contains(day(created)) || shown.contains(day(created - 60000)));
		Matcher size = Pattern.compile("([\\d.]+) (KB|MB|GB|TB)").matcher(shown);
		assertTrue(shown, size.find());
		// The unit's letter picks the power of 1024: "1.5 MB" gives indexOf('M') = 1, plus 1 is 2,
		// so 1.5 × 1024² = 1572864 bytes.
		double bytes = Double.parseDouble(size.group(1)) * Math.pow(1024, "KMGT".indexOf(size.group(2).charAt(0)) + 1);
		// The shown size is rounded, so only the ratio to the layout's byte total is checked, to
		// within 1%.
		assertEquals(1, bytes / snapshotSize(vm, currentNode), 0.01);
		host.back();

		// take one with the memory: it is placed under the current one
		host.back();
		host.click("Take Snapshot");
		host.type(R.id.snapshotName, "before the test");
		host.type(R.id.snapshotInfo, "taken by the test");
		host.click("Include the VM's memory");
		host.menu(R.id.menuDone);
		host.until(() -> host.top() instanceof ZEntityViewActivity);
		host.click("Snapshots");
		host.until(() -> names(host).contains("before the test"));
		assertTrue(host.visibleText().contains("taken by the test\n"));
		// The new snapshot becomes a child of the old current one, and the present state moves one
		// level below it.
		assertEquals((level(currentNode) + 1) * indent(host), margin(host, "before the test"));
		assertEquals((level(currentNode) + 2) * indent(host), margin(host, "You are here"));
		// Taken with memory, the new snapshot must show the same icon as the current one, which
		// has memory.
		assertEquals(withMemory, icon(host, "before the test", R.id.itemIcon));

		// revert to another snapshot: the present state moves under it
		Element other = nodes.stream().filter(n -> level(n) == level(currentNode) && n != currentNode).findFirst().get();
		assertNotEquals(withMemory, icon(host, text(other, "name"), R.id.itemIcon));
		host.click(text(other, "name"));
		host.click("Revert to this snapshot");
		host.click("OK");
		// The revert is done once the "You are here" row directly follows the row of the snapshot
		// reverted to.
		host.until(() -> names(host).indexOf("You are here") == names(host).indexOf(text(other, "name")) + 1);
		assertEquals((level(other) + 1) * indent(host), margin(host, "You are here"));

		// delete the one taken
		host.click("before the test");
		host.click("Delete this snapshot");
		host.click("OK");
		host.until(() -> !names(host).contains("before the test"));
		// Deleting the new snapshot must leave its parent, the old current snapshot, in place.
		assertTrue(names(host).contains(text(currentNode, "name")));
	}

	@Test
	public void hostSensorsAreGroupedAndColouredByState() throws Exception {
		AppHost host = openDetail(_Server, "Add hosts", "esx-01.lab.local");
		page(host, 1);
		host.click("Hardware Status");
		ListView list = host.view(ListView.class);
		// The list fills asynchronously, so the test waits for rows before it walks them.
		host.until(() -> list.getChildCount() > 0);
		// open every group of the tree, as a finger on each row's expander does
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.buttonExpander).getVisibility() == View.VISIBLE) {
				host.touch(list.getChildAt(i), 5, list.getChildAt(i).getHeight() / 2f);
			}
		}
		Element hs = object("esx-01.lab.local");
		for (Element sensor : elements(hs, "numericSensorInfo", "memoryStatusInfo", "cpuStatusInfo")) {
			// Only the part of the sensor name before " - " is the text its row shows.
			String name = text(sensor, "name").split(" - ")[0];
			// A positive margin means each sensor is nested under a group row rather than shown at
			// the top level.
			assertTrue(name, margin(host, name) > 0);
		}
		List<Element> sensors = elements(hs, "numericSensorInfo");
		// One numeric sensor that is not green, and a green one of a different sensorType, so the
		// two sit in different groups.
		Element notGreen = sensors.stream().filter(s -> !text(s, "healthState").contains("green")).findFirst().get();
		Element green = sensors.stream().filter(s -> text(s, "healthState").contains("green")
				&& !text(s, "sensorType").equals(text(notGreen, "sensorType"))).findFirst().get();
		String yellow = text(notGreen, "name").split(" - ")[0];
		String fine = text(green, "name").split(" - ")[0];
		// a sensor that is not green, and its group, look unlike a green one
		assertNotEquals(icon(host, fine, R.id.stateIcon), icon(host, yellow, R.id.stateIcon));
		// A group row carries the same state icon as the sensor under it that was picked.
		assertEquals(icon(host, yellow, R.id.stateIcon), icon(host, group(host, yellow), R.id.stateIcon));
		assertEquals(icon(host, fine, R.id.stateIcon), icon(host, group(host, fine), R.id.stateIcon));

		// one sensor alone, with its readings
		host.click(yellow);
		host.until(() -> host.visibleText().contains(text(notGreen, "currentReading")));
		assertTrue(host.visibleText().contains(text(notGreen, "baseUnits")));
	}

	@Test
	public void perfChartsPlotTheServersSamplesAndAutoRefreshBringsNewOnes() throws Exception {
		// The start time is taken before login, so every sample the chart can show comes after it.
		long start = System.currentTimeMillis();
		AppHost host = openDetail(_Server, "Add VMs", "web-01");
		String vm = object("web-01").getAttribute("id");
		host.click("Performance");
		String cpu = counter("cpu", "percent", "usage");
		// CPU usage is compared after dividing the server's values by 100.
		host.until(() -> sampleEnd(host, vm, cpu, 100, start) > 0);

		host.menu(R.id.menuNetPerf);
		String rx = counter("net", "number", "packetsRx");
		host.until(() -> sampleEnd(host, vm, rx, 1, start) > 0);
		// The newest matched sample time; the test then waits for the chart to show one later than
		// this.
		long end = sampleEnd(host, vm, rx, 1, start);

		// the server has a newer sample once its 20 s interval has passed; then the service's auto-refresh timer comes
		// due (every 5 s here: a round is skipped while a list refresh runs)
		host.until(() -> System.currentTimeMillis() >= end + 20000);
		// A one-element array, because the lambda cannot assign a local variable; 0 makes the
		// first poll trigger a refresh at once.
		long[] due = { 0 };
		host.until(() -> {
			if (System.currentTimeMillis() > due[0]) {
				due[0] = System.currentTimeMillis() + 5000;
				// autoRefresh runs at most once every 5 seconds, however often until polls the
				// condition.
				CacheManager.getInstance().autoRefresh(RuntimeEnvironment.getApplication(), 0);
			}
			// The test passes once the newest matching sample is later than the one recorded
			// before.
			return sampleEnd(host, vm, rx, 1, start) > end;
		});
	}

	@Test
	public void consoleShowsTheServersScreenAndZooms() throws Exception {
		AppHost host = openDetail(_Server, "Add VMs", "web-01");
		page(host, 1);
		host.menu(R.id.menuFullScreen);
		assertTrue(host.top() instanceof ZEntityConsoleActivity);
		ZoomImageView image = host.view(ZoomImageView.class);
		host.until(() -> image.getDrawable() != null);
		// the picture the server draws for this VM (its clock at the bottom apart)
		assertSameScreen(screen(object("web-01").getAttribute("id")), ((BitmapDrawable) image.getDrawable()).getBitmap(), 40);
		// The console opens unscaled, and a pinch with a factor of 2 must double the scale.
		assertEquals(1f, image.getScale(), 0.001);
		host.pinch(host.view(ZoomImageContainer.class), 2f);
		assertEquals(2f, image.getScale(), 0.01);
	}

	@Test
	public void aVMThatIsOffShowsItsOffScreenAndSnapshotsWithoutMemory() throws Exception {
		String name = null;
		for (Element vm : TaskTest.objects("VirtualMachine")) {
			// Picks the first powered-off VM that is not a template and has no snapshot; the name
			// == null guard keeps the first match.
			if (name == null && "poweredOff".equals(TaskTest.prop(vm, "runtime.powerState")) && "false".equals(TaskTest.prop(vm, "config.template"))
					&& TaskTest.prop(vm, "snapshot") == null) {
				name = TaskTest.prop(vm, "name");
			}
		}
		AppHost host = openDetail(_Server, "Add VMs", name);
		page(host, 1);
		ImageView thumb = (ImageView) host.top().findViewById(R.id.screenshotIcon);
		host.until(() -> thumb.getDrawable() != null);
		// With bottomApart 0 the whole thumbnail is compared, down to its last row.
		assertSameScreen(screen(object(name).getAttribute("id")), ((BitmapDrawable) thumb.getDrawable()).getBitmap(), 0);
		// A VM that is off offers no full-screen console.
		assertFalse(shadowOf(host.top()).getOptionsMenu().findItem(R.id.menuFullScreen).isVisible());

		// a snapshot of a VM that is off keeps no memory and cannot quiesce; no name, no save
		page(host, 2);
		host.click("Take Snapshot");
		assertTrue(host.top() instanceof SnapshotEditActivity);
		assertFalse(host.top().findViewById(R.id.buttonSaveMemory).isEnabled());
		assertFalse(host.top().findViewById(R.id.buttonQuiesceFile).isEnabled());
		assertFalse(shadowOf(host.top()).getOptionsMenu().findItem(R.id.menuDone).isEnabled());
		host.type(R.id.snapshotName, "first");
		assertTrue(shadowOf(host.top()).getOptionsMenu().findItem(R.id.menuDone).isEnabled());
		host.menu(R.id.menuDone);
		host.until(() -> host.top() instanceof ZEntityViewActivity);
		host.click("Snapshots");
		host.until(() -> host.visibleText().contains("first\n"));
		// The first snapshot of this VM is a root with margin 0, and the present state sits one
		// indent under it.
		assertEquals(0, margin(host, "first"));
		assertEquals(indent(host), margin(host, "You are here"));
	}

	/** Logs in, puts the object into the watch list through the picker and opens its detail. */
	static AppHost openDetail(VCenterProcess server, String add, String name) {
		AppHost host = LoginTest.logIn(server);
		// The item list is refreshed before the picker is opened.
		host.menu(R.id.menuRefreshItemList);
		host.click(add);
		host.click(name);
		// After picking, back returns to the list, where the object now appears and can be clicked
		// to open its detail.
		host.back();
		host.click(name);
		host.until(() -> host.top() instanceof ZEntityViewActivity);
		return host;
	}

	/** Swipes the detail to one of its pages. */
	private static void page(AppHost host, int n) {
		host.view(ViewPager.class).setCurrentItem(n);
		// settle runs after the page change so that the next view lookup sees the new page.
		host.settle(1000);
	}

	// ---- the rows of a tree (snapshots, sensors)

	private static View row(AppHost host, String name) {
		ListView list = host.view(ListView.class);
		// Only the children currently laid out are searched; the tall-screen qualifier keeps whole
		// trees on screen so no row is missed.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (text != null && name.contentEquals(text.getText())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("No row " + name + " in\n" + host.visibleText());
	}

	private static int margin(AppHost host, String name) {
		// Tree depth is read from the left margin of the row's expander container.
		return ((ViewGroup.MarginLayoutParams) row(host, name).findViewById(R.id.expanderContainer).getLayoutParams()).leftMargin;
	}

	/** The indentation of one level of a tree. */
	private static int indent(AppHost host) {
		return host.top().getResources().getDimensionPixelSize(R.dimen.snapshot_tree_indent);
	}

	/** The names of the rows, top down. */
	private static List<String> names(AppHost host) {
		List<String> names = new ArrayList<String>();
		ListView list = host.view(ListView.class);
		// A missing list gives an empty result instead of a NullPointerException.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	/** The nearest row above with a smaller margin. */
	private static String group(AppHost host, String name) {
		List<String> names = names(host);
		// Walks upward from the row just above name and returns the first row with a smaller
		// margin, which is the enclosing group.
		for (int i = names.indexOf(name) - 1; i >= 0; i--) {
			if (margin(host, names.get(i)) < margin(host, name)) {
				return names.get(i);
			}
		}
		throw new AssertionError("No group above " + name);
	}

	private static int icon(AppHost host, String name, int id) {
		// The Robolectric shadow reports which drawable resource the icon was inflated from.
		return shadowOf(((ImageView) row(host, name).findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String day(long time) {
		// Full month name and day in the default locale, e.g. "March 05".
		return new SimpleDateFormat("MMMM dd", Locale.getDefault()).format(new Date(time));
	}

	// ---- charts

	/**
	 * The time of the newest sample in the first chart when its last 30 points are the server's samples of the
	 * counter (scaled down) ending then, after start; else 0.
	 */
	private static long sampleEnd(AppHost host, String entity, String counter, int scale, long start) {
		GraphicalView view = host.view(GraphicalView.class);
		if (view == null) {
			return 0;
		}
		XYSeries series = view.getChart().getDataset().getSeriesAt(0);
		String[] values = series(entity, counter);
		int n = series.getItemCount();
		// Candidate sample times lie on the server's 20-second grid, from the current slot back to
		// one slot before start.
		for (long t = System.currentTimeMillis() / 20000 * 20000; t >= start - 20000; t -= 20000) {
			boolean match = n >= 30;
			for (int j = 0; match && j < 30; j++) {
				// floorMod cycles the series. With 4 values and t / 20000 = 10, j = 0..3 read
				// indexes 2, 1, 0 and 3, against chart points n-1 down to n-4.
				long index = Math.floorMod(t / 20000 - j, (long) values.length);
				// A point matches when it differs by less than 1e-6 from the server's value
				// divided by scale.
				match = Math.abs(series.getY(n - 1 - j) - Double.parseDouble(values[(int) index]) / scale) < 1e-6;
			}
			if (match) {
				return t;
			}
		}
		return 0;
	}

	// ---- screens

	/** The /screen picture the server draws for a VM now. */
	private BufferedImage screen(String vm) throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		// The trust manager checks nothing, and the hostname verifier below accepts every name, so
		// the connection goes through whatever certificate the server presents.
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String type) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String type) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		HttpsURLConnection get = (HttpsURLConnection) new URL("https://" + _Server.address() + "/screen?id=" + vm).openConnection();
		get.setSSLSocketFactory(ssl.getSocketFactory());
		get.setHostnameVerifier((host, session) -> true);
		// Basic authentication: "user:password" encoded in UTF-8, then Base64.
		get.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((_Server.user + ":" + _Server.password).getBytes(StandardCharsets.UTF_8)));
		return ImageIO.read(get.getInputStream());
	}

	private static void assertSameScreen(BufferedImage expected, Bitmap shown, int bottomApart) {
		// The sizes must match exactly before any pixels are compared.
		assertEquals(expected.getWidth(), shown.getWidth());
		assertEquals(expected.getHeight(), shown.getHeight());
		// Every seventh pixel on both axes is compared, skipping the bottomApart rows at the
		// bottom.
		for (int y = 0; y < expected.getHeight() - bottomApart; y += 7) {
			for (int x = 0; x < expected.getWidth(); x += 7) {
				// Alpha is masked off, so only the RGB values must be equal.
				assertEquals("pixel " + x + "," + y, expected.getRGB(x, y) & 0xffffff, shown.getPixel(x, y) & 0xffffff);
			}
		}
	}

	// ---- the stand-in's inventory file

	private static Document _Inventory;

	private static Document inventory() throws Exception {
		if (_Inventory == null) {
			// Parsed once and then reused by every test; the path is resolved against the working
			// directory.
			_Inventory = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/vcenter/inventory.xml"));
		}
		return _Inventory;
	}

	private static Element object(String name) throws Exception {
		for (Element object : elements(inventory().getDocumentElement(), "object")) {
			// Objects are matched by their name property, and the first match is returned.
			if (name.equals(TaskTest.prop(object, "name"))) {
				return object;
			}
		}
		throw new AssertionError("No " + name);
	}

	private static List<Element> elements(Element parent, String... tags) {
		List<Element> list = new ArrayList<Element>();
		// getElementsByTagName("*") returns every descendant in document order; parent itself is
		// not included.
		NodeList all = parent.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			if (List.of(tags).contains(((Element) all.item(i)).getTagName())) {
				list.add((Element) all.item(i));
			}
		}
		return list;
	}

	/** The text of the first element of a tag under parent (its own, for a tree node). */
	private static String text(Element parent, String tag) {
		// Direct children are checked first, so a tree node's own name wins over the names of
		// snapshots nested under it.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && ((Element) child).getTagName().equals(tag)) {
				return child.getTextContent().trim();
			}
		}
		// Falls back to the first matching descendant; get(0) throws if there is none.
		return elements(parent, tag).get(0).getTextContent().trim();
	}

	private static int level(Element node) {
		int level = 0;
		// Counts childSnapshotList ancestors. A node under rootSnapshotList → childSnapshotList
		// has one such ancestor.
		for (Node p = node.getParentNode(); p instanceof Element; p = p.getParentNode()) {
			level += ((Element) p).getTagName().equals("childSnapshotList") ? 1 : 0;
		}
		// A childSnapshotList node also counts itself: rootSnapshotList → childSnapshotList →
		// childSnapshotList gives level 2, and a root node gives 0.
		return node.getTagName().equals("childSnapshotList") ? level + 1 : level;
	}

	/** A snapshot's own files: its memory file and the disk files its parent's chain does not hold. */
	private static double snapshotSize(Element vm, Element node) {
		List<String> own = chain(vm, text(node, "snapshot"));
		if (node.getParentNode() instanceof Element && ((Element) node.getParentNode()).getTagName().endsWith("SnapshotList")) {
			// Under a snapshot list, the parent's data and disk keys are removed. Own keys [d2,
			// f1, f2] minus parent keys [d1, f1] leave [d2, f2].
			own.removeAll(chain(vm, text((Element) node.getParentNode(), "snapshot")));
		}
		double size = 0;
		for (Element file : elements(vm, "VirtualMachineFileLayoutExFileInfo")) {
			// Sums the sizes of the file infos whose key is among the snapshot's own keys.
			if (own.contains(text(file, "key"))) {
				size += Double.parseDouble(text(file, "size"));
			}
		}
		return size;
	}

	/** The data file key (first) and the disk file keys of a snapshot's layout. */
	private static List<String> chain(Element vm, String snapshot) {
		List<String> keys = new ArrayList<String>();
		for (Element layout : elements(vm, "VirtualMachineFileLayoutExSnapshotLayout")) {
			if (snapshot.equals(text(layout, "key"))) {
				// The data key is added first, followed by every fileKey of the matching layout.
				keys.add(text(layout, "dataKey"));
				for (Element key : elements(layout, "fileKey")) {
					keys.add(key.getTextContent().trim());
				}
			}
		}
		return keys;
	}

	/** The key of the server's performance counter of a group, unit and name. */
	private static String counter(String group, String unit, String name) throws Exception {
		for (Element info : elements(inventory().getDocumentElement(), "PerfCounterInfo")) {
			// The group, unit and name each sit under their own info element, and each is matched
			// by its key text.
			if (text(child(info, "groupInfo"), "key").equals(group) && text(child(info, "unitInfo"), "key").equals(unit)
					&& text(child(info, "nameInfo"), "key").equals(name)) {
				return text(info, "key");
			}
		}
		throw new AssertionError("No counter " + group + "." + name);
	}

	private static Element child(Element parent, String tag) {
		return elements(parent, tag).get(0);
	}

	/** The server's realtime samples of an entity's counter, cycled over the sample times. */
	private static String[] series(String entity, String counter) {
		try {
			for (Element series : elements(inventory().getDocumentElement(), "series")) {
				if (entity.equals(series.getAttribute("entity")) && counter.equals(series.getAttribute("counter"))
						&& series.getAttribute("instance").isEmpty()) {
					// The sample values are separated by whitespace.
					return series.getTextContent().trim().split("\\s+");
				}
			}
		} catch (Exception ex) {
			// Checked exceptions are wrapped, since series is called from sampleEnd inside polling
			// lambdas that cannot throw them.
			throw new IllegalStateException(ex);
		}
		throw new AssertionError("No samples of " + counter);
	}
}
