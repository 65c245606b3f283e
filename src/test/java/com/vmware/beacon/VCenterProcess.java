package com.vmware.beacon;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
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
	private Process _Process;
	public int port;
	public String user;
	public String password;
	private final String[] _Options;

	/** Options of the stand-in, e.g. "--task-delay", "2000": its tasks run that long, as a real server's do. */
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

	/**
	 * Runs one vim25 method on an object at the stand-in as another client would (a fresh login, its certificate
	 * taken as it is); returns the answer, a fault included.
	 */
	public String call(String method, String type, String id) throws Exception {
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String auth) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String auth) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		String cookie = null;
		String answer = null;
		for (String body : new String[] {
				"<Login><_this type=\"SessionManager\">SessionManager</_this><userName>" + user + "</userName><password>"
						+ password + "</password></Login>",
				"<" + method + "><_this type=\"" + type + "\">" + id + "</_this></" + method + ">" }) {
			HttpsURLConnection http = (HttpsURLConnection) new URL("https://" + address() + "/sdk/vimService/").openConnection();
			http.setSSLSocketFactory(tls.getSocketFactory());
			http.setHostnameVerifier((host, session) -> true);
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			if (cookie != null) {
				http.setRequestProperty("Cookie", cookie);
			}
			http.getOutputStream().write(("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8));
			InputStream in = http.getResponseCode() == 200 ? http.getInputStream() : http.getErrorStream();
			answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (cookie == null) {
				cookie = http.getHeaderField("Set-Cookie").split(";")[0];
			}
		}
		return answer;
	}

	@Override
	protected void after() {
		_Process.destroy();
	}
}
