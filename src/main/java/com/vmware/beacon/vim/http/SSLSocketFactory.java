/*
 * Adapts a plain javax.net.ssl socket factory to the http client's factory type; the constructor
 * only hands it to the superclass.
 */
package com.vmware.beacon.vim.http;

/**
 * The https socket factory given to the connection manager's Scheme: the http client's own
 * factory over a given javax.net.ssl.SSLSocketFactory (e.g. the trust-on-first-use one of
 * SSLUtils).
 */
public class SSLSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory
{
	public SSLSocketFactory(javax.net.ssl.SSLSocketFactory socketFactory)
	{
		super(socketFactory);
	}
}
