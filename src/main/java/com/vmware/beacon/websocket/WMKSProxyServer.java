/*
 * Runs a local websocket server that turns each incoming websocket into a relayed mks stream
 * obtained through authd. onOpen reads the parameters from the handshake query string, checks
 * devId against GlobalHelper.getSalt() and checks that the required parameters are present. It
 * then runs AuthdClient.connect and records a BinaryMksSocket2 for the connection in _Map. Text,
 * binary and fragment messages are looked up in _Map and written to that socket. onClose closes
 * the socket and removes the entry. counter is static, so it is shared by every server instance.
 */
package com.vmware.beacon.websocket;

import android.net.Uri;

import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WMKSProxyServer extends WebSocketServer {
    private static Logger _Logger = Logger.getLogger(WMKSProxyServer.class);
    /**
     * Entries are added only after the authd exchange succeeds. Messages on connections without an
     * entry are dropped by every onMessage variant.
     */
    Map<WebSocket, BinaryMksSocket2> _Map = new HashMap<>();
    public WMKSProxyServer( int port , Draft d ) throws UnknownHostException {
        super( new InetSocketAddress( port ), Collections.singletonList( d ) );
    }

    public WMKSProxyServer( InetSocketAddress address, Draft d ) {
        super( address, Collections.singletonList( d ) );
    }

    @Override
    public void onOpen( WebSocket conn, ClientHandshake handshake ) {

        // The count rises before any check, so rejected connections are counted too, and onClose
        // later decrements them again.
        counter++;
        _Logger.infoCat(">>>>>>>>>Opened connection number="+counter);
        // The resource descriptor is the path plus query, so a placeholder scheme and host are
        // prepended to let Uri parse it. For example, "/?port=902" gives port 902, while a missing
        // port becomes -1.
        Uri uri = Uri.parse("http://localhost"+ handshake.getResourceDescriptor());
        String mksTicket = sanitize(uri.getQueryParameter("mksTicket"));
        String host = sanitize(uri.getQueryParameter("host"));
        String portStr = sanitize(uri.getQueryParameter("port"));
        int port;
        if (portStr != null) {
            port = Integer.parseInt(portStr);
        } else {
            port = -1;
        }
        String cfgFile = sanitize(uri.getQueryParameter("cfgFile"));
        String thumbprint = sanitize(uri.getQueryParameter("thumbprint"));
        String devId = sanitize(uri.getQueryParameter("devId"));

        Socket socket;

        // host and port are not required. A missing host reaches AuthdClient as null, and a
        // missing port as -1, which the Socket constructor rejects inside the try below.
        if (StringUtil.isNull(devId) || !devId.equals(GlobalHelper.getSalt())){
            //Failed.
            conn.close();
            throw new RuntimeException ("Invalid key");
        } else {
            if ( StringUtil.isNull(mksTicket) || StringUtil.isNull(cfgFile) || StringUtil.isNull(thumbprint)) {
                //Invalid
                conn.close();
                throw new RuntimeException ("Invalid parameters");
            }else {
                try {
                    // The whole authd exchange runs synchronously on the thread that calls onOpen,
                    // and that thread is renamed by wrapSocket.
                    socket = createSocketConnection(host, port, cfgFile, mksTicket, thumbprint);
                    _Logger.infoCat(">>>>>>>Creating mks socket wrapper");
                    BinaryMksSocket2 mksSocket = new BinaryMksSocket2(socket);
                    // The relay starts before the map entry exists. A client message arriving in
                    // between finds no entry and is dropped.
                    mksSocket.onOpen(conn);
                    _Map.put(conn, mksSocket);
                }catch (Exception exc) {
                    conn.close();
                    throw new RuntimeException(exc);
                }
            }
        }
    }
    private Socket createSocketConnection(String host, int port, String cfgFile, String mksTicket, String thumbprint) throws Exception {
        AuthdClient authd = new AuthdClient(host, port, cfgFile, mksTicket, thumbprint);
        return authd.connect();
    }

    /**
     * Returns null for null or whitespace-only input, and otherwise returns the value untrimmed.
     * For example, " 902 " stays as it is, and Integer.parseInt then rejects it.
     */
    private static String sanitize (String s) {
        if (s == null) {
            s = null;
        } else if ("".equals(s.trim())) {
            s = null;
        }
        return s;
    }

    @Override
    public void onClose( WebSocket conn, int code, String reason, boolean remote ) {
        _Logger.info("closed");
        counter--;
        // Rejected connections never got an entry, so for them only the counter changes.
        BinaryMksSocket2 mksSocket = _Map.get(conn);
        if (mksSocket != null) {
            mksSocket.onClose(code, reason);
            _Map.remove(conn);
        }
    }

    @Override
    public void onError( WebSocket conn, Exception ex ) {
        _Logger.error("Error:", ex);
    }

    private static int counter = 0;

    @Override
    public void onMessage( WebSocket conn, String message ) {
        _Logger.info("Server received="+message);
        BinaryMksSocket2 mksSocket = _Map.get(conn);
        if (mksSocket != null) {
            // Text messages are converted with the platform default charset before being forwarded
            // as raw bytes.
            byte[] data = message.getBytes();
            mksSocket.onMessage(data, 0, data.length);
        }
    }

    /**
     * Receives binary data from the client, and forwards it to the mks
     * socket.
     */
    @Override
    public void onMessage(WebSocket conn, ByteBuffer blob) {
        BinaryMksSocket2 mksSocket = _Map.get(conn);
        if (mksSocket != null) {
           byte[] data = blob.array();
           mksSocket.onMessage(data, 0, data.length);
        }
    }

    @Override
    public void onWebsocketMessageFragment( WebSocket conn, Framedata frame ) {
        BinaryMksSocket2 mksSocket = _Map.get(conn);
        if (mksSocket != null) {
            // Reading from a duplicate leaves the frame's own buffer position unchanged. Only the
            // remaining payload bytes are copied.
            ByteBuffer payload = frame.getPayloadData().duplicate();
            byte[] data = new byte[payload.remaining()];
            payload.get(data);
            mksSocket.onMessage(data, 0, data.length);
        }
    }

    public static WMKSProxyServer create(String args[]) throws UnknownHostException {
        WebSocketImpl.DEBUG = false;
        int port = 0;
        try {

            // For example, args {"8080"} gives 8080. An empty array, a null array or a non-numeric
            // value all fall back to 9029.
            port = new Integer( args[ 0 ] );
        } catch ( Exception ex ) {
            System.out.println("No port specified. Defaulting to 9029");
            port = 9029;
        }

        WMKSProxyServer s = new WMKSProxyServer( port , new Draft_17() );
        // start returns once the server is launched on its own thread, so the caller gets the
        // running instance back immediately.
        s.start();
        return s;

    }
}
