package com.vmware.beacon;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.rules.ExternalResource;

/**
 * Runs the vCenter stand-in (stubs/vcenter) in its own process, as a server on this machine, for each test (a rule):
 * every test gets a new server, with a new certificate that the app has not seen.
 */
public class VCenterProcess extends ExternalResource {
	private Process _Process;
	public int port;
	public String user;
	public String password;
	private final String[] _Options;

	/** Options of the stand-in, e.g. "--task-delay", "2000" (tasks run that long). */
	public VCenterProcess(String... options) {
		_Options = options;
	}

	@Override
	protected void before() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		List<String> command = new ArrayList<String>(Arrays.asList(java, "-cp", "target/test-classes",
				"com.vmware.beacon.stub.VCenterStub", "0", "stubs/vcenter/inventory.xml"));
		command.addAll(Arrays.asList(_Options));
		_Process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(_Process.getInputStream()));
		String line = out.readLine();
		Matcher m = Pattern.compile(":(\\d+)/sdk/vimService/ user=(\\S+) password=(\\S+)").matcher(String.valueOf(line));
		if (!m.find()) {
			_Process.destroy();
			throw new IllegalStateException("vCenter stand-in did not start: " + line);
		}
		port = Integer.parseInt(m.group(1));
		user = m.group(2);
		password = m.group(3);
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception ignored) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	public String address() {
		return "127.0.0.1:" + port;
	}

	@Override
	protected void after() {
		_Process.destroy();
	}
}
