/*
 * Checks what the app's Share actions send: each share ends as an ACTION_SEND intent in
 * AppHost.otherApps, which sent waits for and removes. One test goes from a watched VM's detail to
 * its alert and then to a KB article served by the KBServer rule, comparing the sent text with
 * values from the server's inventory. The other turns on HTML e-mail and reads the attached file
 * back through the resolver. watch is also used by NotificationTest to put a VM on the list.
 */
package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.vmware.beacon.providers.DataFileProvider;
import com.vmware.beacon.ui.entity.ZEntityViewActivity;
import com.vmware.beacon.ui.kb.ZKBExtViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Share: an entity, an alert and a KB article go to another app as ACTION_SEND made from the asset templates. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();
	/**
	 * KBServer serves the article pages, and its stub's port is part of the expected links.
	 */
	@Rule
	public final KBServer _KB = new KBServer();

	@Test
	public void sharesAnEntityAnAlertAndItsArticle() throws Exception {
		Element vm = TaskTest.objects("VirtualMachine").get(0);
		AppHost host = watch(_Server, vm);
		host.menu(R.id.menuShareItem);
		Intent send = sent(host);
		assertEquals("text/html", send.getType());
		// Without HTML e-mail no file is attached, and the text travels only in EXTRA_TEXT.
		assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		for (String value : new String[] { TaskTest.prop(vm, "name"), TaskTest.prop(vm, "guest.ipAddress"),
				TaskTest.prop(vm, "summary.config.guestFullName"), hostName(vm), ":" + TaskTest.id(vm) + ")" }) {
			assertTrue(value + " in\n" + text, text.contains(value));
		}
		Element alarm = alarm(vm);
		// The VM's triggered alarm is listed by name on a line of its own.
		assertTrue(text, text.contains(TaskTest.info(alarm, "name") + "\n"));
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains(TaskTest.prop(vm, "name")));

		host.back();
		host.menu(android.R.id.home);
		host.click("Alerts");
		host.menu(R.id.menuRefreshItemList);
		host.click("Share");
		text = sent(host).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		for (String value : new String[] { TaskTest.info(alarm, "name"), TaskTest.info(alarm, "description"),
				TaskTest.prop(vm, "name"), hostName(vm), "alert=" + TaskTest.id(alarm) + "." + TaskTest.id(vm) }) {
			assertTrue(value + " in\n" + text, text.contains(value));
		}

		// an article of the alert, opened from its detail, goes with its title linked to the KB replacement's page
		String title = _KB.stub.titles(TaskTest.info(alarm, "name")).get(0);
		// Opening the alert's detail lists its articles; the first title that the KB stub gives
		// for the alert is opened.
		host.click(TaskTest.info(alarm, "name"));
		host.click(title);
		assertTrue(host.top() instanceof ZKBExtViewActivity);
		host.menu(R.id.menuShareItem);
		// The article text is a Spanned, so its links can be read back as URLSpans.
		Spanned article = (Spanned) sent(host).getCharSequenceExtra(Intent.EXTRA_TEXT);
		String page = "http://127.0.0.1:" + _KB.stub.getPort() + "/kb?externalId=";
		// A link has to point at the KB page and also cover exactly the title's characters.
		assertTrue(article.toString(), Arrays.stream(article.getSpans(0, article.length(), URLSpan.class)).anyMatch(link -> link.getURL().startsWith(page)
				&& article.subSequence(article.getSpanStart(link), article.getSpanEnd(link)).toString().equals(title)));
	}

	@Test
	public void anHtmlMailAttachesTheTextThroughTheDataFileProvider() throws Exception {
		Element vm = TaskTest.objects("VirtualMachine").get(0);
		AppHost host = LoginTest.logIn(_Server);
		host.menu(android.R.id.home);
		host.click("Settings");
		host.click("HTML e-mail");
		host.back();
		watch(host, vm);
		host.menu(R.id.menuShareItem);
		Intent send = sent(host);
		// With HTML e-mail on, the HTML goes out as a file through DataFileProvider.
		Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(DataFileProvider._AUTHORITY, file.getAuthority());
		String html;
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(file)) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(html, html.startsWith("<html>") && html.contains(TaskTest.prop(vm, "name") + "</a>"));
		// EXTRA_TEXT has to equal the inner part of the body: +7 skips the seven characters of
		// "<body>\n", and the end stops before "\n</body>".
		assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), html.substring(html.indexOf("<body>\n") + 7, html.indexOf("\n</body>")));
	}

	/** From the app's start, puts a VM in the watch list through the picker and opens its detail. */
	private static AppHost watch(VCenterProcess server, Element vm) throws Exception {
		// Logs in first, then hands over to the AppHost overload.
		return watch(LoginTest.logIn(server), vm);
	}

	/**
	 * Expects the main screen after login; it ends on the VM's detail.
	 */
	static AppHost watch(AppHost host, Element vm) {
		host.menu(R.id.menuRefreshItemList);
		host.click("Add VMs");
		host.click(TaskTest.prop(vm, "name"));
		host.back();
		host.click(TaskTest.prop(vm, "name"));
		assertTrue(host.top() instanceof ZEntityViewActivity);
		// The fixed settle lets the detail finish loading before a share reads it.
		host.settle(2000);
		return host;
	}

	/** The intent that the receiving app got last. */
	private static Intent sent(AppHost host) {
		host.until(() -> !host.otherApps.isEmpty());
		// Removing the intent makes the next call wait for a new one instead of finding this one
		// again.
		Intent send = host.otherApps.remove(host.otherApps.size() - 1);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	private static String hostName(Element vm) throws Exception {
		for (Element host : TaskTest.objects("HostSystem")) {
			// runtime.host holds the host's id, which is compared with each HostSystem; the result
			// is null when none matches.
			if (TaskTest.id(host).equals(TaskTest.prop(vm, "runtime.host"))) {
				return TaskTest.prop(host, "name");
			}
		}
		return null;
	}

	/** The alarm definition of the VM's first triggered alarm. */
	private static Element alarm(Element vm) throws Exception {
		// The VM's alarm element gives the id, which is then looked up among the Alarm objects;
		// the result is null when it is absent.
		String id = TaskTest.text(vm, "alarm");
		for (Element alarm : TaskTest.objects("Alarm")) {
			if (TaskTest.id(alarm).equals(id)) {
				return alarm;
			}
		}
		return null;
	}
}
