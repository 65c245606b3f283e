package com.vmware.beacon;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs the vCenter stand-in (stubs/vcenter) in its own process, as a server on this machine, for one test class. */
public class VCenterProcess {
	private final Process _Process;
	public final int port;
	public final String user;
	public final String password;

	public VCenterProcess() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		_Process = new ProcessBuilder(java, "-cp", "target/test-classes", "com.vmware.beacon.stub.VCenterStub", "0",
				"stubs/vcenter/inventory.xml").redirectErrorStream(true).start();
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

	public void stop() {
		_Process.destroy();
	}
}
