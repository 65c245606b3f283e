/*
 * Stand-in for a host's authd (the MKS endpoint of the VM consoles), for running the app's live
 * console on this machine. A host is a device, so this is a plain stand-in and not a rebuild: it
 * listens on a free loopback port with its own self-signed certificate (its SHA-1 thumbprint goes
 * into the MKS tickets), speaks the handshake the app's AuthdClient expects (220 greeting with SSL
 * required, TLS, USER/PASS with the ticket, THUMBPRINT, CONNECT <cfgFile> mks, a second TLS and the
 * thumbprint's value sent back), then echoes every byte it gets. Each ticket the vCenter stand-in
 * handed out is accepted once; an unknown or used ticket is refused. VCenterStub.main starts it
 * beside the vCenter stand-in and points AcquireMksTicket at it.
 */
package com.vmware.beacon.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class AuthdStub {
    private final VCenterStub vcenter;
    private final ServerSocket server;
    private final SSLContext ssl;
    private final String thumbprint;

    private AuthdStub(VCenterStub vcenter, ServerSocket server, SSLContext ssl, String thumbprint) {
        this.vcenter = vcenter;
        this.server = server;
        this.ssl = ssl;
        this.thumbprint = thumbprint;
    }

    /** Starts the authd on a free loopback port; the vCenter stand-in's MKS tickets then name it. */
    public static AuthdStub start(VCenterStub vcenter) throws Exception {
        KeyStore ks = VCenterStub.makeKeyStore();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, VCenterStub.STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        AuthdStub authd = new AuthdStub(vcenter, server, ssl, VCenterStub.sha1Thumbprint(ks.getCertificate("vcenter")));
        vcenter.setMksEndpoint(server.getInetAddress().getHostAddress(), server.getLocalPort(), authd.thumbprint);
        Thread accept = new Thread(authd::accept, "authd-stub");
        accept.setDaemon(true);
        accept.start();
        return authd;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "authd-stub-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket raw = socket) {
            OutputStream plain = raw.getOutputStream();
            plain.write("220 VMware Authentication Daemon Version 1.10: SSL Required\r\n".getBytes(StandardCharsets.US_ASCII));
            plain.flush();
            SSLSocket tls = wrap(raw);
            BufferedReader in = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.US_ASCII));
            PrintWriter out = new PrintWriter(tls.getOutputStream(), true);
            String user = null;
            String vm = null;
            String rand = null;
            String line;
            while ((line = in.readLine()) != null) {
                String arg = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1).trim();
                if (line.startsWith("USER ")) {
                    user = arg;
                    answer(out, "331 Password required");
                } else if (line.startsWith("PASS ")) {
                    vm = arg.equals(user) ? vcenter.useMksTicket(arg) : null;
                    if (vm == null) {
                        answer(out, "513 Ticket not valid");
                        return;
                    }
                    answer(out, "230 User logged in");
                } else if (vm == null) {
                    answer(out, "530 Please login with USER and PASS");
                } else if (line.startsWith("THUMBPRINT ")) {
                    rand = arg;
                    answer(out, "200 Thumbprint received");
                } else if (line.startsWith("CONNECT ") && line.endsWith(" mks") && rand != null) {
                    answer(out, "200 Connect " + arg);
                    relay(wrap(raw), rand);
                    return;
                } else {
                    answer(out, "500 Unknown command");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** After the second TLS the client sends the THUMBPRINT value back; then every byte is echoed. */
    private static void relay(SSLSocket tls, String rand) throws IOException {
        InputStream in = tls.getInputStream();
        byte[] proof = in.readNBytes(rand.length());
        if (!rand.equals(new String(proof, StandardCharsets.US_ASCII)))
            return;
        OutputStream out = tls.getOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Whatever the client sends comes straight back, so no console data from any VM flows over
        // this connection, unlike authd on a host, which joins the session to the VM's console.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            out.flush();
        }
    }

    private SSLSocket wrap(Socket raw) throws IOException {
        SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(raw, null, raw.getPort(), false);
        tls.setUseClientMode(false);
        tls.startHandshake();
        return tls;
    }

    private static void answer(PrintWriter out, String line) {
        out.print(line + "\r\n");
        out.flush();
    }
}
