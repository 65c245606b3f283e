/*
 * Pairs one socket produced by authd with one websocket connection and copies bytes in both
 * directions. onOpen stores the websocket and starts a Relay thread, which copies socket input to
 * the websocket. onMessage writes websocket data to the socket on the caller's thread. onClose
 * closes the socket, which makes a read blocked in the relay throw and end. _cnx is set only in
 * onOpen, so onMessage's failure path depends on onOpen having run first.
 */
package com.vmware.beacon.websocket;

import com.vmware.mobile.share.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;

/**
 * A socket wrapper that will relay data between a socket connection and a
 * websocket connection.
 *
 */
public class BinaryMksSocket2 {
   private static Logger _logger = Logger.getLogger(BinaryMksSocket2.class);
   ByteArrayOutputStream _baos;
   WebSocket _cnx;
   Socket _socket;
   public BinaryMksSocket2(Socket s) {
      this._socket = s;
   }
   public void onClose(int code, String reason) {
      _logger.info(String.format(">>>>>>WebSocket session is being closed (%d): %s", code, reason));
      try {
         // This call to "close()" closes both the input and output streams.
         _logger.info("Closing the socket");
         _socket.close();
      } catch (IOException e) {
         _logger.info("An error occurred while closing the socket " + e);
      }

      if(_socket.isClosed()) {
         _logger.info("Socket has been closed.");
      } else {
         _logger.info("An issue occurred while trying to close the socket, the socket has not been closed.");
      }
   }

   public void onOpen(WebSocket cnx) {
      _cnx = cnx;
      new Thread(new Relay()).start();
   }
   /**
    * Writes data received from the websocket connection to the socket.
    * Closes the websocket connection if the write fails.
    */
   public void onMessage(byte[] data, int offset, int length) {
      try {
         _socket.getOutputStream().write(data, offset, length);
      } catch (IOException ioe) {
         // Closing the websocket makes WMKSProxyServer.onClose call this object's onClose, which
         // then closes the socket.
         _cnx.close();
         _logger.info("onMessage: An error occurred, connection has been closed. " + ioe);
      }
   }

   /**
    * This class is responsible for relaying data read from the socket
    * connection to the websocket connection.
    *
    */
   private class Relay implements Runnable {
      @Override
      public void run() {
         try {
            InputStream is = _socket.getInputStream();
            // Each read sends one binary frame of at most 1000 bytes. Wrapping only 0 to count
            // sends exactly the bytes that were read.
            byte[] buffer = new byte[1000];
            while (_cnx.isOpen()) {
               // The inner loop runs until read returns -1 at end of stream. The websocket is then
               // closed and the outer loop exits. The outer loop only checks once that the
               // connection is open.
               for(int count = 0; ((count = is.read(buffer)) > 0); ) {
                  ByteBuffer blob = ByteBuffer.wrap(buffer, 0, count);
                  _cnx.send(blob);
               }
               // The socket reached end of stream, so end the relay.
               _cnx.close();
               break;
            }
         } catch (Exception e) {
            _logger.error("An error occurred ", e);
         }
      }
   }

}
