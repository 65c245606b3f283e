/*
 * A JUnit rule that starts com.vmware.beacon.stub.VCenterStub in a child JVM for each test and
 * gives the test its port, user and password, plus a way to send vim25 SOAP calls as a second
 * client. before launches the process with port 0 and reads its first output line to learn the
 * chosen port and the credentials, then keeps reading the rest of the output. call logs in on
 * first use and reuses the session cookie after that. after ends the app's run first and then the
 * process, following JUnit's before/after order for one test.
 */
package com.vmware.beacon;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.rules.ExternalResource;

/**
 * Runs the vCenter stand-in (stubs/vcenter) in its own process, as a server on this machine, for each test (a rule):
 * every test gets a new server, with a new certificate that the app has not seen.
 */
public class VCenterProcess extends ExternalResource {
	/**
	 * Set in before; both stop and after destroy it.
	 */
	private Process _Process;
	/**
	 * The name=value part of the Login reply's Set-Cookie header; it is null until the first call
	 * and is sent with every later post.
	 */
	private String _Cookie;
	/**
	 * These are filled from the first output line, so they hold values only after before has run.
	 */
	public int port;
	public String user;
	public String password;
	/**
	 * Appended after the fixed arguments of the command line.
	 */
	private final String[] _Options;

	/** Options of the stand-in, e.g. "--task-delay", "2000": its tasks run that long, as a real server's do. */
	public VCenterProcess(String... options) {
		_Options = options;
	}

	@Override
	protected void before() throws Exception {
		// Runs the stub with the same Java installation as the tests.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Port 0 lets the stub pick a free port; the classpath and inventory path are relative, so
		// the working directory must be the module root.
		List<String> command = new ArrayList<String>(Arrays.asList(java, "-cp", "target/test-classes",
				"com.vmware.beacon.stub.VCenterStub", "0", "stubs/vcenter/inventory.xml"));
		command.addAll(Arrays.asList(_Options));
		// Stderr is merged into stdout, so a startup error is what the first read returns and ends
		// up in the exception message.
		_Process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(_Process.getInputStream()));
		String line = out.readLine();
		// For example, a line holding ":54321/sdk/vimService/ user=u password=p" gives port 54321;
		// if the process ends without output, String.valueOf turns the null line into "null", so
		// the match fails instead of throwing.
		Matcher m = Pattern.compile(":(\\d+)/sdk/vimService/ user=(\\S+) password=(\\S+)").matcher(String.valueOf(line));
		if (!m.find()) {
			_Process.destroy();
			throw new IllegalStateException("vCenter stand-in did not start: " + line);
		}
		port = Integer.parseInt(m.group(1));
		user = m.group(2);
		password = m.group(3);
		// Reads the rest of the output so the child never blocks on a full pipe; as a daemon
		// thread it never keeps the JVM alive, and it ends when the stream closes.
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

	/** Ends the stand-in before the test does, as a host that goes away. */
	public void stop() {
		// _Process stays set, so after destroys it once more.
		_Process.destroy();
	}

	public String address() {
		return "127.0.0.1:" + port;
	}

	/**
	 * Sends a vim25 method to the stand-in as another vSphere client would (logged in as the inventory's user, its
	 * certificate taken as it is); args are the method's elements after _this. Returns the answer's body.
	 */
	public String call(String method, String thisType, String thisId, String args) throws Exception {
		// On the first call, a Login on SessionManager runs with the credentials read at start;
		// only the part of the cookie before the first ";" is kept.
		if (_Cookie == null) {
			String login = "<userName>" + user + "</userName><password>" + password + "</password>";
			_Cookie = post("Login", "SessionManager", "SessionManager", login).getHeaderField("Set-Cookie").split(";")[0];
		}
		// post throws on any status other than 200, so a refused call shows up as an
		// IllegalStateException naming the method.
		HttpsURLConnection http = post(method, thisType, thisId, args);
		try (InputStream in = http.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Another client cancels a task; returns the error that the task has then. */
	public String cancelTask(String taskId) throws Exception {
		call("CancelTask", "Task", taskId, "");
		// Reads the task's info.error after the cancel; the regex keeps the text inside
		// localizedMessage, and if that element is missing the whole answer is returned unchanged.
		String answer = call("RetrieveProperties", "PropertyCollector", "propertyCollector", "<specSet><propSet><type>Task</type>"
				+ "<pathSet>info.error</pathSet></propSet><objectSet><obj type=\"Task\">" + taskId + "</obj></objectSet></specSet>");
		return answer.replaceAll("(?s).*<localizedMessage>(.*)</localizedMessage>.*", "$1");
	}

	private HttpsURLConnection post(String method, String thisType, String thisId, String args) throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		// A new connection is opened for every post.
		HttpsURLConnection http = (HttpsURLConnection) new URL("https://" + address() + "/sdk/vimService/").openConnection();
		http.setSSLSocketFactory(ssl.getSocketFactory());
		http.setHostnameVerifier((host, session) -> true);
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		if (_Cookie != null) {
			http.setRequestProperty("Cookie", _Cookie);
		}
		// The method element sits in the urn:vim25 namespace with _this first; args are inserted
		// unescaped, so callers must pass well-formed XML.
		String body = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><" + method
				+ " xmlns=\"urn:vim25\"><_this type=\"" + thisType + "\">" + thisId + "</_this>" + args + "</" + method
				+ "></soapenv:Body></soapenv:Envelope>";
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the request and waits for the status.
		if (http.getResponseCode() != 200) {
			throw new IllegalStateException(method + ": HTTP " + http.getResponseCode());
		}
		return http;
	}

	@Override
	protected void after() {
		// the test is over: the app's run ends before its server goes
		AppHost.endRun();
		_Process.destroy();
	}
}
