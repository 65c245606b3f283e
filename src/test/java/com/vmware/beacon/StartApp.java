/*
 * Launches one activity under Robolectric with native graphics, then prints the class and visible
 * text of the activity on top and saves a screenshot. The activity, the screen qualifiers and the
 * PNG path come from system properties, so one run can show any screen without changing code.
 */
package com.vmware.beacon;

import android.app.Activity;

import com.vmware.beacon.ui.VStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start as a device does it (README): launches VStartActivity, or the activity named by
 * -Dactivity=..., on a screen of the size given by -Dqualifiers=... (Robolectric's resource qualifiers, e.g. a
 * 10-inch tablet in landscape: w1280dp-h800dp-xlarge-land), prints the text on the screen and writes it as a PNG
 * (-Dpng=..., default target/screen.png).
 * Not part of the test suite (its name matches no test pattern); run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		// Class.forName needs the full class name, and the unchecked cast passes whatever class it
		// finds to AppHost.start.
		String name = System.getProperty("activity", VStartActivity.class.getName());
		if (System.getProperty("qualifiers") != null) {
			// The qualifiers are set before the activity is created, so its layout uses them.
			RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
		}
		AppHost host = new AppHost();
		host.start((Class<? extends Activity>) Class.forName(name));
		System.out.println("=== " + host.top().getClass().getName());
		System.out.print(host.visibleText());
		String png = System.getProperty("png", "target/screen.png");
		host.screenshot(png);
		System.out.println("=== screen written to " + png);
	}
}
