package com.vmware.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.inputmethodservice.KeyboardView;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.webkit.WebView;

import com.vmware.beacon.ui.console.ZEntityConsoleActivity;
import com.vmware.beacon.ui.entity.ZEntityViewActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

/** Live console: a powered-on VM's console through the app's WMKS proxy to the host's authd stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveConsoleTest {
	@Rule
	public final VCenterProcess _Server = new VCenterProcess();

	@Test
	public void bytesReachTheHostsAuthdAndItsAnswerComesBack() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		String vm = poweredOnVM();
		WebView console = launchConsole(host, vm);
		assertTrue(shadowOf(console).getLastLoadedUrl(), shadowOf(console).getLastLoadedUrl().contains("vmName=" + vm + "&"));

		AppHost.ConsolePage page = host.openConsolePage(console);
		// the host's certificate is new to the app: trust on first use
		host.click("OK");
		assertTrue(host.top() instanceof ZEntityConsoleActivity);
		page.send("hello".getBytes());
		host.until(() -> page.received().equals("hello"));
	}

	@Test
	public void aTicketTheHostRefusesShowsTheConsoleError() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		WebView console = launchConsole(host, poweredOnVM());
		AppHost.ConsolePage page = host.openConsolePage(console);
		host.click("OK");
		page.send("ping".getBytes());
		host.until(() -> page.received().equals("ping"));

		// the page loaded again comes with the same ticket, which the host takes only once
		host.openConsolePage(console);
		String error = host.top().getString(R.string.consoleError);
		host.until(() -> host.visibleText().contains(error));
		host.click("OK");
		assertTrue(host.top() instanceof ZEntityViewActivity);
	}

	@Test
	public void aHostThatEndsTheConsoleShowsTheConsoleError() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		AppHost.ConsolePage page = host.openConsolePage(launchConsole(host, poweredOnVM()));
		host.click("OK");
		page.send("ping".getBytes());
		host.until(() -> page.received().equals("ping"));

		// the host's authd goes away with the stand-in: the console's stream to it ends
		_Server.stop();
		String error = host.top().getString(R.string.consoleError);
		host.until(() -> host.visibleText().contains(error));
	}

	@Test
	public void aConsoleThatOpensWhileTheAppIsLeftShowsTheConsoleError() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		WebView console = launchConsole(host, poweredOnVM());
		// the host's certificate is new to the app, and no screen of it is in front to ask about it
		host.leave();
		host.openConsolePage(console);
		String error = host.top().getString(R.string.consoleError);
		host.until(() -> host.visibleText().contains(error));
		host.comeBack();
		assertTrue(host.visibleText(), host.visibleText().contains(error));
	}

	@Test
	public void anotherAppsConsoleAddressOpensNoConsole() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		openDetail(host, poweredOnVM());
		host.fromOtherApp(new Intent("com.vmware.beacon.RM_CONSOLE").putExtra("_uri", "http://localhost:9/console/"));
		assertTrue(host.top() instanceof ZEntityViewActivity);
	}

	@Test
	public void onScreenKeysCallTheConsolePage() throws Exception {
		AppHost host = LoginTest.logIn(_Server);
		WebView console = launchConsole(host, poweredOnVM());
		host.click("Ctrl+Alt+Del");
		assertEquals("javascript:_wmks.wmks('sendKeyCodes', [17,18,46,]);", shadowOf(console).getLastLoadedUrl());
		host.click("Ctrl+");
		host.click("C");
		assertEquals("javascript:_wmks.wmks('sendKeyCodes', [17,-99,]);", shadowOf(console).getLastLoadedUrl());

		host.click("Show Keyboard");
		KeyboardView keyboard = host.view(KeyboardView.class);
		assertTrue(keyboard.isShown());
		host.tapKey(keyboard, 'a');
		assertEquals("javascript:_wmks.wmks('sendKeyCodes', [-97,]);", shadowOf(console).getLastLoadedUrl());
		host.back();
		assertFalse(keyboard.isShown());
		assertTrue(host.top() instanceof ZEntityConsoleActivity);
	}

	/** Opens the VM's detail (openDetail) and launches its console from the menu. */
	private static WebView launchConsole(AppHost host, String vm) {
		openDetail(host, vm);
		// the menu offers the live console on the detail's console screenshot page
		ViewPager pager = host.view(ViewPager.class);
		while (!launchItem(host).isVisible()) {
			assertTrue("no page offers the live console", pager.getCurrentItem() + 1 < pager.getAdapter().getCount());
			pager.setCurrentItem(pager.getCurrentItem() + 1);
			host.settle(500);
		}
		host.menu(R.id.menuLaunchConsole);
		host.until(() -> host.top() instanceof ZEntityConsoleActivity && host.view(WebView.class) != null
				&& shadowOf(host.view(WebView.class)).getLastLoadedUrl() != null);
		return host.view(WebView.class);
	}

	/** Puts the VM into the watch list through the picker and opens its detail. */
	private static void openDetail(AppHost host, String vm) {
		host.menu(R.id.menuRefreshItemList);
		host.click("Add VMs");
		host.click(vm);
		host.back();
		host.click(vm);
		host.until(() -> host.top() instanceof ZEntityViewActivity);
	}

	private static MenuItem launchItem(AppHost host) {
		host.top().invalidateOptionsMenu();
		host.settle(200);
		return shadowOf(host.top()).getOptionsMenu().findItem(R.id.menuLaunchConsole);
	}

	/** The name of the stand-in's first powered-on VM, from its inventory file. */
	private static String poweredOnVM() throws Exception {
		for (Element vm : TaskTest.objects("VirtualMachine")) {
			if ("poweredOn".equals(TaskTest.prop(vm, "runtime.powerState"))) {
				return TaskTest.prop(vm, "name");
			}
		}
		throw new IllegalStateException("No powered-on VM in the inventory");
	}
}
