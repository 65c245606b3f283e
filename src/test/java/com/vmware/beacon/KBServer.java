/*
 * A JUnit rule that starts the KB replacement before each test and stops it after; stub is set in
 * before, so tests use its port and titles only while a test runs.
 */
package com.vmware.beacon;

import com.vmware.beacon.stub.KBStub;
import com.vmware.mobile.helper.SettingsHelper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the KB search replacement (stubs/kb) on a free loopback port for each test (a rule), and points the app's
 * KB settings (the search address, the article host) at it.
 */
public class KBServer extends ExternalResource {
	public KBStub stub;

	@Override
	protected void before() throws Exception {
		// Port 0 lets the system pick a free port, read back through getPort.
		stub = KBStub.start(0, "stubs/kb/articles");
		SettingsHelper.set(RuntimeEnvironment.getApplication(), "kb.search.address", "http://127.0.0.1:" + stub.getPort() + "/gsa/search");
		SettingsHelper.set(RuntimeEnvironment.getApplication(), "kb.article.host", "127.0.0.1");
	}

	@Override
	protected void after() {
		stub.stop();
	}
}
