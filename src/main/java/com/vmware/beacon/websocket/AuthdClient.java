/*
 * Opens a TCP connection to an authd server, upgrades it to TLS, and checks the server certificate
 * against a caller-supplied SHA-1 thumbprint. It then logs in with a ticket, asks for the "mks"
 * service of a config file, and returns the socket on which that service's stream continues.
 * connect reads reply lines in a loop and passes each to parseAnswer, which sends the next command
 * and returns false when the exchange is finished. These two methods share _socket, _in, _out,
 * _connected and _sslRequired with wrapSocket, which rebinds the reader and writer to each new TLS
 * layer. A 630 ticket reply makes parseAnswer disconnect and call connect again against the host
 * and port it names.
 */
package com.vmware.beacon.websocket;

import android.util.Base64;

import com.vmware.beacon.vim.http.SSLUtils;
import com.vmware.beacon.vim.http.TofuTrustManager;
import com.vmware.mobile.share.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Random;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AuthdClient {
    private static final boolean CLEARTEXT_SUPPORTED = false;
    /**
     * Count of random bytes behind the session token. Twelve bytes always Base64-encode to exactly
     * 16 characters with no padding.
     */
    private static final int THUMBPRINT_LENGTH = 12;
    private Socket _socket;
    /**
     * Both TLS layers are created over the plain _socket. The first is stored here and the second
     * in _sslSocket2.
     */
    private Socket _sslSocket;
    private Socket _sslSocket2;
    private PrintWriter _out;
    private BufferedReader _in;
    private String _host;
    private int _port;
    private boolean _connected = false;
    private String _cfgFile;
    private String _ticket;
    private static Logger _logger = Logger.getLogger(AuthdClient.class);
    private static final Random RANDOM = new Random();
    /**
     * Static, so one factory is created lazily and then shared by every client in the process.
     */
    static SSLSocketFactory _socketFactory;
    /**
     * Token sent with the THUMBPRINT command after login. When SSL is required, connect writes it
     * again on the socket it returns.
     */
    private String _rand;
    private String _thumbprint;
    private boolean _sslRequired = false;

    public AuthdClient(String host, int port, String cfgFile, String ticket, String thumbprint) throws Exception {
        getSocketFactory();
        // Sets the JVM-wide line separator to CRLF, which affects every println in the process.
        // reply itself appends "\r\n" explicitly.
        System.setProperty("line.separator", "\r\n");
        _host = host;
        _port = port;
        _cfgFile = cfgFile;
        _ticket = ticket;
        _thumbprint = thumbprint;

    }

    private static final SSLSocketFactory getSocketFactory() {
        // Creates the factory on the first call only, and reuses it on every later call.
        if (_socketFactory == null) {
            _socketFactory = SSLUtils.getSSLSocketFactory(true);
        }
        return _socketFactory;
    }

    public Socket connect() throws Exception{
        _logger.infoCat(">>>>>>>Open socket="+_host+":"+_port);
        _socket = new Socket(_host, _port);
        _out = new PrintWriter(_socket.getOutputStream(), true);
        _in = new BufferedReader(new InputStreamReader(_socket.getInputStream()));

        String msg = null;
        Socket first = _socket;
        // The token has to exist before any reply is read, because the 230 login reply makes
        // parseAnswer send it.
        _rand = generateThumbprint();
        // Each line goes to parseAnswer. The loop stops when parseAnswer returns false: at end of
        // stream, on the 200 that follows CONNECT, or after a ticket redirect has already
        // reconnected.
        while(!(msg == null && _connected)) {
            msg = _in.readLine();
            if (!parseAnswer(msg)) {
               break;
            }
        }
        // A changed _socket means a 630 redirect ran a nested connect. That call already finished
        // the exchange and wrote its token, so its socket is returned without writing again.
        if (_socket != first) {
            return _sslRequired ? _sslSocket2 : _socket;
        }
        Socket out = null;
        // After the final 200, wrapSocket has bound _out to the second TLS layer. The token is
        // written there, and that layer is returned as the stream.
        if (_sslRequired) {
            _logger.infoCat(">>>>>SSL required");
            _out.write(_rand);
            _out.flush();
            out = _sslSocket2;
        } else {
            out = _socket;
        }
        return out;
    }
    /**
     * Closes the reader and writer, then the TLS layers newest first, then the plain socket. Each
     * field is set to null, so a repeated call does nothing and connect can rebuild every field.
     */
    public void disconnect() throws IOException {
        if (_in != null) {
            _in.close();
            _in = null;
        }
        if (_out != null) {
            _out.close();
            _out = null;
        }
        if (_sslSocket2 != null) {
            _sslSocket2.close();
            _sslSocket2 = null;
        }
        if (_sslSocket != null) {
            _sslSocket.close();
            _sslSocket = null;
        }
        if (_socket != null) {
            _socket.close();
            _socket = null;
        }
        _logger.info("Authd connection closed.");
    }
    private String generateThumbprint() throws Exception {
        byte b[] = new byte[THUMBPRINT_LENGTH];

        SecureRandom r = null;
        try {
            r = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException nsa) {
            throw new AuthdException("Unexpected error has occurred.",
                    nsa);
        }

        for (int i = 0; i < b.length; ++i) {
           /*
            * r.nextInt(74) gives integers in the interval [0, 74). These are
            * offset into characters in the interval ['0', 'z').
            *
            * The '0' character is 0x30 (48). The 'z' character is 0x7a (122).
            */
           b[i] = (byte)('0' + r.nextInt('z' - '0'));
        }
        // NO_WRAP keeps the result on one line. The 12 bytes, each in '0' to 'y', encode to a
        // 16-character token.
        return new String(Base64.encodeToString(b, Base64.NO_WRAP));
    }
    private Boolean parseAnswer(String msg) throws Exception {
        if (msg == null) {
            return false;
        }

        // Ticket replies carry a secret; only their prefix is logged.
        _logger.info("> "+(msg.startsWith(Authd.VMAUTHD_TICKET_MSG) ? Authd.VMAUTHD_TICKET_MSG.trim() : msg));

        StringTokenizer tokenizer = new StringTokenizer(msg, " ");
        // The first space-separated token must be an integer. A non-numeric reply throws
        // NumberFormatException out of connect.
        int code = Integer.parseInt(tokenizer.nextToken());
        boolean status = true;

        switch (code) {
        case Authd.VMAD_WELCOME:
            {
               // A welcome line without "SSL Required" is rejected. Otherwise the plain socket is
               // wrapped in TLS first, so the ticket in USER is sent over TLS.
               if (msg.contains("SSL Required") == false || CLEARTEXT_SUPPORTED) {
                 throw new AuthdException("Clear-text protocol not supported. Turn on SSL on server.");
              } else {
                 _sslRequired = true;
                 this.wrapSocket();
                 reply(Authd.VMAUTHD_USER_COMMAND + _ticket);
              }
              break;
           }
        case Authd.VMAD_NEEDPASSWD: {
            reply(Authd.VMAUTHD_PLAINTEXT_PASSWD_COMMAND + _ticket);
            break;
        }
        case Authd.VMAD_LOGINOK: {
            // The ticket is cleared once the login succeeds. The session token then goes out with
            // THUMBPRINT.
            this._ticket = null;
            _logger.info("authd login with ticket accepted.");
            String msg2 = Authd.VMAUTHD_THUMBPRINT_COMMAND + this._rand;
            reply(msg2);

            break;
        }
        case Authd.VMAD_OK:
            // The first 200 seen triggers CONNECT for the config file. The next 200 wraps the
            // socket in a second TLS layer and ends the read loop by returning false.
            if (!_connected) {
                reply(Authd.VMAUTHD_CONNECT_COMMAND + _cfgFile + " mks");
                _connected = true;
            } else {
                this.wrapSocket();
                status = false;
            }
            break;
        case Authd.VMAD_NOTLOGGEDIN: {
            _logger.info(">>>>Log in");
            reply(Authd.VMAUTHD_USER_COMMAND + _ticket);
            break;
        }
        // Example: the reply "630 Ticket T1,h,902" sets _ticket to T1, _host to h and _port to
        // 902. The client then disconnects, resets its flags and runs the whole exchange again
        // through a recursive connect.
        case Authd.VMAD_TICKET: {
            // At this point, the server is expected to return us the TICKET.
            String tick = tokenizer.nextToken();
            assert tick.equals("Ticket");
            String s = tokenizer.nextToken();
            String[]t = s.split(",");
            _ticket = t[0];
            _host = t[1];
            _port = Integer.parseInt(t[2]);
            this.disconnect();
            _connected = false;
            _sslRequired = false;
            this.connect();
            status = false;
            break;
        }
        default: {
           // Unhandled codes of 500 or above become AuthdException. Any other code becomes an
           // unchecked RuntimeException.
           if (code >= 500) {
                _logger.error("An error has occurred: "+msg);
                throw new AuthdException(msg);
            } else {
                _logger.error("Message Not Handled: "+msg);
                throw new RuntimeException("UNHANDLED ANSWER: "+code);
            }
        }
        }
        return status;
    }
    /**
     * Registers the peer address with TofuTrustManager before the handshake and renames the
     * calling thread. It then layers TLS over the existing plain socket with autoClose false, so
     * closing the TLS layer leaves the plain socket for disconnect to close. Every failure,
     * including a thumbprint mismatch, is rethrown as an AuthdException with the message
     * "Unexpected".
     */
    private void wrapSocket() throws Exception {
        try {

            String addr = _socket.getInetAddress().getHostAddress();
            Thread.currentThread().setName("websocket-worker");
            TofuTrustManager.getInstance().saveEndPoint(addr);
            Socket ss = this._socketFactory.createSocket(_socket, addr, _socket.getPort(), false);
            ss.setKeepAlive(true);
            verifyPeerThumbprint((SSLSocket) ss);
            if (_sslSocket == null) {
                _sslSocket = ss;
            } else {
                _sslSocket2 = ss;
            }
            _out = new PrintWriter(ss.getOutputStream(), true);
            _in = new BufferedReader(new InputStreamReader(ss.getInputStream()));
        } catch (Exception exc) {
            throw new AuthdException("Unexpected", exc);
        }
    }

    /**
     * Forces the handshake so that the peer certificates are available. It compares the SHA-1 hex
     * of the leaf certificate with the expected value, after removing colons and ignoring case, so
     * "AB:CD:…" matches "abcd…". A null expected thumbprint becomes "", which can never equal a
     * 40-character digest.
     */
    private void verifyPeerThumbprint(SSLSocket ss) throws Exception {
        ss.startHandshake();
        Certificate[] chain = ss.getSession().getPeerCertificates();
        String actual = getThumbPrint((X509Certificate) chain[0]);
        String expected = _thumbprint == null ? "" : _thumbprint.replace(":", "");
        if (!actual.equalsIgnoreCase(expected)) {
            throw new AuthdException("Server certificate thumbprint does not match.");
        }
    }

    /**
     * PrintWriter autoflush applies only to println, printf and format. print therefore needs the
     * explicit flush so the command reaches the server before connect blocks on the next readLine.
     */
    private void reply(String msg) {
        // Only the command word is logged; arguments may hold the ticket.
        int sp = msg.indexOf(' ');
        _logger.info("< "+(sp < 0 ? msg : msg.substring(0, sp)));
        _out.print(msg+"\r\n");
        _out.flush();

    }

    /**
     * Digests the DER encoding of the certificate. The 20-byte SHA-1 result comes back as 40
     * lowercase hex characters.
     */
    public static String getThumbPrint(X509Certificate cert)
            throws Exception {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] der = cert.getEncoded();
            md.update(der);
            byte[] digest = md.digest();
            return hexify(digest);
        } catch (CertificateEncodingException e) {
            throw new AuthdException("Unexpected", e);
        } catch (NoSuchAlgorithmException e) {
            throw new AuthdException("Unexpected", e);
        }

    }

    /** convert bytes into a hex string */
    public static String hexify(byte bytes[]) {

        char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f' };

        StringBuffer buf = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; ++i) {
            // Masking before the shift stops sign extension on negative bytes. For example, the
            // byte 0xff gives "ff", and 0x3c gives '3' then 'c'.
            buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
            buf.append(hexDigits[bytes[i] & 0x0f]);
        }
        return buf.toString();
    }
}
