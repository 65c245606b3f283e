/*
 * Builds one TLS socket factory whose trust decisions come from the TOFU trust manager. It caches
 * the factory in a static field and returns the same object on every later call.
 */
package com.vmware.beacon.vim.http;

import com.vmware.mobile.share.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SSLUtils 
{
	/**
	 * Package-private, so other classes in this package can read or replace the cached factory.
	 */
	static javax.net.ssl.SSLSocketFactory sslSocketFactory;
	private static Logger _Logger = Logger.getLogger(SSLUtils.class);

	public static final synchronized javax.net.ssl.SSLSocketFactory getSSLSocketFactory(final boolean allowAll)
	{
		// the flag is ignored, the TOFU socket factory is always used
		return getSocketFactory();
	}

	private static final javax.net.ssl.SSLSocketFactory getSocketFactory()
	{
		// Reached only through the synchronized public method, so creation runs under the class
		// lock. If setup fails, the error is logged, the field stays null, null is returned, and
		// the next call tries again.
		if (sslSocketFactory == null)
		{
			try 
			{	
				TrustManager[] tm = { TofuTrustManager.getInstance() };
				
				SSLContext context = SSLContext.getInstance("TLS");
				// Null key managers and a null random source make init use the provider defaults;
				// only the trust manager is replaced.
				context.init(null, tm, null);
				sslSocketFactory = context.getSocketFactory();
			} 
			catch (Exception ex)
			{
				_Logger.info("Unable to create SocketFactory",ex);
			}
		}
		return sslSocketFactory;
	}
}
