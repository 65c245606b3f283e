/*
 * Stand-in for a vCenter server, for running the app and its tests on this machine. vCenter is a
 * server that commands other machines, so this is a plain stand-in and not a rebuild: it answers
 * the vim25 SOAP methods the app sends (POST /sdk/vimService/) from an inventory file
 * (stubs/vcenter/inventory.xml: VMs, hosts, cluster, pools, datastores, networks, alarms, tasks,
 * events, snapshots, sensors, performance samples), changes that inventory when a command runs
 * (power, guest, host, snapshot, reconfigure, alarm and task commands, each recorded as a Task
 * that completes), hands out MKS tickets, serves GET /screen?id=<vm> images drawn from the VM's
 * state, and the web client's sign-on and quick search (/vsphere-client, /websso). It listens with
 * HTTPS on a loopback port given at start, with a self-signed certificate made at start by the
 * JDK's keytool. Only the JDK is needed. main also starts the host's authd stand-in (AuthdStub)
 * beside it, where the MKS tickets send the live console.
 *
 * Run alone:  java -cp <classes> com.vmware.beacon.stub.VCenterStub [port] [inventory.xml]
 *                  [--task-delay <ms>] [--lenient-session]
 * From tests: VCenterStub s = VCenterStub.start(0, "stubs/vcenter/inventory.xml"); s.getPort(); s.stop();
 */
package com.vmware.beacon.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class VCenterStub {
    static final String STORE_PASSWORD = "stand-in";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final VimService service;
    private final Inventory inventory;
    private final String thumbprint;

    private VCenterStub(HttpsServer server, ExecutorService executor, VimService service, String thumbprint) {
        this.server = server;
        this.executor = executor;
        this.service = service;
        this.inventory = service.inventory();
        this.thumbprint = thumbprint;
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = any free port) with the given inventory file. */
    public static VCenterStub start(int port, String inventoryPath) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Inventory inv = Inventory.load(Paths.get(inventoryPath));
        VimService service = new VimService(inv);
        KeyStore ks = makeKeyStore();
        Certificate cert = ks.getCertificate("vcenter");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Unlike vCenter, which serves its SDK on port 443 of its own address, this binds to the
        // loopback address only, and main defaults to 8443.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "vcenter-stub-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        VCenterStub stub = new VCenterStub(server, executor, service, sha1Thumbprint(cert));
        server.createContext("/sdk", stub::handleSoap);
        server.createContext("/screen", stub::handleScreen);
        WebClientSearch web = new WebClientSearch(service);
        server.createContext("/vsphere-client", web::handleClient);
        server.createContext("/websso", web::handleSso);
        server.createContext("/", ex -> stub.send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)));
        server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        service.shutdown();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Login user and password of the inventory file. */
    public String getUser() {
        return inventory.user;
    }

    public String getPassword() {
        return inventory.password;
    }

    /** SHA-1 thumbprint of the server certificate, "AB:CD:...". */
    public String getCertificateThumbprint() {
        return thumbprint;
    }

    /** Time a command's task stays running before it completes (0, the default, completes at once). */
    public void setTaskDelay(long millis) {
        // vCenter runs a task for as long as its operation takes, so a client polling it sees it
        // queued or running first; with the default 0 the task is already finished, so a delay is
        // needed to exercise a client's waiting path.
        service.taskDelayMs = millis;
    }

    /** When false, calls without a session cookie are answered as the inventory's user. */
    public void setRequireSession(boolean require) {
        // With true, calls other than those allowed before login are refused without a session
        // cookie, as vCenter refuses them with a NotAuthenticated fault; false is looser than
        // vCenter, which never answers an unauthenticated call as some user.
        service.requireSession = require;
    }

    /** Where AcquireMksTicket sends the console: the host's authd stand-in and its certificate thumbprint. */
    public void setMksEndpoint(String host, int port, String sslThumbprint) {
        synchronized (inventory) {
            inventory.mksHost = host;
            inventory.mksPort = port;
        }
        service.mksThumbprint = sslThumbprint;
    }

    /** The VM an MKS ticket was issued for, or null for an unknown ticket. */
    public String getMksTicketVm(String ticket) {
        return ticket == null ? null : service.mksTickets.get(ticket);
    }

    /** Uses up an MKS ticket (a host takes each ticket once): its VM, or null for an unknown or used ticket. */
    public String useMksTicket(String ticket) {
        return ticket == null ? null : service.mksTickets.remove(ticket);
    }

    /** Text of a simple property (e.g. "runtime.powerState") of a managed object, or null. */
    public String getProperty(String moId, String path) {
        synchronized (inventory) {
            Element o = inventory.object(moId);
            return o == null ? null : inventory.str(o, path);
        }
    }

    /** The property value as response markup (nested XML for complex values), or null. */
    public String getPropertyXml(String moId, String path) {
        synchronized (inventory) {
            Element o = inventory.object(moId);
            Element v = o == null ? null : inventory.value(o, path);
            if (v == null)
                return null;
            StringBuilder sb = new StringBuilder();
            Xml.writeContent(sb, v);
            return sb.toString();
        }
    }

    /** Ids of the managed objects of a type (subtypes included), in inventory order. */
    public List<String> getObjectIds(String type) {
        synchronized (inventory) {
            List<String> ids = new ArrayList<>();
            for (Element o : inventory.objectsOfType(type))
                ids.add(Inventory.id(o));
            return ids;
        }
    }

    /** Event types logged so far (inventory events first), e.g. "VmPoweredOnEvent". */
    public List<String> getEventTypes() {
        synchronized (inventory) {
            List<String> types = new ArrayList<>();
            for (Element e : Xml.children(inventory.events))
                types.add(Xml.xsiType(e));
            return types;
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handleSoap(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            VimService.Reply reply = service.handle(body, sessionCookie(ex));
            if (reply.setCookie != null)
                ex.getResponseHeaders().add("Set-Cookie", reply.setCookie);
            send(ex, reply.status, "text/xml; charset=utf-8", reply.body.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // Unlike vCenter, which reports failures as a SOAP fault inside an XML envelope, any
            // exception thrown while handling a call comes back as a plain-text 500 holding the
            // exception's string form, so a client that parses faults will not find one here.
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleScreen(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            boolean ok = false;
            if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = up.indexOf(':');
                ok = colon > 0 && service.checkBasicAuth(up.substring(0, colon), up.substring(colon + 1));
            }
            if (!ok) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"vCenter stand-in\"");
                send(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String id = WebClientSearch.query(ex.getRequestURI().getRawQuery(), "id");
            byte[] png;
            synchronized (inventory) {
                Element vm = inventory.object(id);
                if (vm == null || !Inventory.isA(Inventory.type(vm), "VirtualMachine")) {
                    png = null;
                } else {
                    png = ScreenImage.render(inventory, vm);
                }
            }
            if (png == null)
                send(ex, 404, "text/plain", ("No virtual machine " + id).getBytes(StandardCharsets.UTF_8));
            else
                send(ex, 200, "image/png", png);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String sessionCookie(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null)
            return null;
        for (String h : headers)
            for (String part : h.split(";")) {
                String p = part.trim();
                if (p.startsWith("vmware_soap_session=")) {
                    String v = p.substring("vmware_soap_session=".length()).trim();
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2)
                        v = v.substring(1, v.length() - 1);
                    return v;
                }
            }
        return null;
    }

    private void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0)
            os.write(buf, 0, n);
        return os.toByteArray();
    }

    // ------------------------------------------------------------------ certificate

    /** A fresh RSA key and self-signed certificate for localhost/127.0.0.1, made by keytool. */
    static KeyStore makeKeyStore() throws Exception {
        // vCenter keeps its certificate across restarts, while this makes a new key pair on every
        // start, so the thumbprint changes each run and a client has to read
        // getCertificateThumbprint again rather than pin a stored value.
        Path dir = Files.createTempDirectory("vcenter-stub");
        Path store = dir.resolve("server.p12");
        Path keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool");
        List<String> cmd = List.of(Files.isExecutable(keytool) ? keytool.toString() : "keytool", "-genkeypair",
                "-alias", "vcenter", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=localhost, OU=vCenter stand-in", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", STORE_PASSWORD,
                "-keypass", STORE_PASSWORD, "-noprompt");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
            throw new IOException("keytool failed: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = Files.newInputStream(store)) {
            ks.load(is, STORE_PASSWORD.toCharArray());
        } finally {
            Files.deleteIfExists(store);
            Files.deleteIfExists(dir);
        }
        return ks;
    }

    static String sha1Thumbprint(Certificate cert) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            if (sb.length() > 0)
                sb.append(':');
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ main

    public static void main(String[] args) throws Exception {
        int port = 8443;
        String inventory = "stubs/vcenter/inventory.xml";
        long delay = 0;
        boolean lenient = false;
        List<String> plain = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--task-delay"))
                delay = Long.parseLong(args[++i]);
            else if (args[i].equals("--lenient-session"))
                lenient = true;
            else
                plain.add(args[i]);
        }
        if (plain.size() > 0)
            port = Integer.parseInt(plain.get(0));
        if (plain.size() > 1)
            inventory = plain.get(1);
        VCenterStub stub = start(port, inventory);
        stub.setTaskDelay(delay);
        stub.setRequireSession(!lenient);
        System.out.println("vCenter stand-in on https://127.0.0.1:" + stub.getPort() + "/sdk/vimService/ user="
                + stub.getUser() + " password=" + stub.getPassword());
        System.out.println("certificate SHA-1 " + stub.getCertificateThumbprint());
        System.out.println("authd stand-in on 127.0.0.1:" + AuthdStub.start(stub).getPort());
        Thread.currentThread().join();
    }
}
