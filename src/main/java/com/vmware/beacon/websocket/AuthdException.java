/*
 * Checked exception for authd protocol, TLS and server-reported failures, optionally carrying a
 * cause.
 */
package com.vmware.beacon.websocket;

public class AuthdException extends Exception {
    public AuthdException (String s) {
        super(s);
    }
    public AuthdException(String s, Exception e) {
        super(s, e);
    }
}
