/*
 * Decides whether to trust a server's certificate chain, asking the user about chains that the
 * platform trust store rejects. A singleton holds one application keystore, loaded from a file in
 * the certificate folder and rewritten after every change. Before connecting, a caller records the
 * endpoint for its thread with saveEndPoint. During the handshake, checkServerTrusted accepts a
 * leaf certificate already in the keystore, then tries the platform trust manager. Any failure
 * other than expiry goes to checkTofuTrusted, which broadcasts a warning, blocks until the user
 * answers, and stores the chain and host if accepted.
 */
package com.vmware.beacon.vim.http;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.vmware.beacon.R;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.ui.UserAction;
import com.vmware.mobile.util.CertUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust on first use: certificates rejected by the default trust manager are shown to the user,
 * and accepted ones are kept in an application keystore.
 */
public class TofuTrustManager implements X509TrustManager
{
	private static final String _KEY_STORE_FNAME = "keystore.bks";
	private static final String _KEY_STORE_PW    = "9211";
	/**
	 * Settings key for a string of accepted endpoints, each followed by ';', for example
	 * "vc.local;esx1:8443;".
	 */
	private static final String _KEY_TOFU_HOSTS  = "tofu.hosts";
	/**
	 * Created lazily by getInstance on first use; every caller then shares the same keystore and
	 * endpoint map.
	 */
	private static TofuTrustManager _TofuTrustManager;

	private static Logger _Logger = Logger.getLogger(TofuTrustManager.class);

	private X509TrustManager _DefaultTrustManager;

	private File _KeyStoreFile;
	private KeyStore _AppKeyStore;

	/**
	 * Maps a thread name to the endpoint that thread last saved, so the handshake can learn which
	 * host it is checking.
	 */
	private Map<String, String> _EndPointMap = new HashMap<String, String>();

	private TofuTrustManager()
	{
		// The file path must be set before loadAppKeyStore, which reads _KeyStoreFile.
		String keyPath = GlobalHelper.getCertFolder() + _KEY_STORE_FNAME;
		_KeyStoreFile = new File(keyPath);
		_AppKeyStore = loadAppKeyStore();
		_DefaultTrustManager = getTrustManager(null);
	}

	public static TofuTrustManager getInstance()
	{
		if (_TofuTrustManager == null)
			_TofuTrustManager = new TofuTrustManager();

		return _TofuTrustManager;
	}

	/**
	 * Returns the aliases of the certificates in the application keystore.
	 */
	public Enumeration<String> getCertificates()
	{
		try
		{
			return _AppKeyStore.aliases();
		}
		catch (KeyStoreException e)
		{
			throw new RuntimeException(e);
		}
	}

	public Certificate getCertificate(String alias)
	{
		try
		{
			return _AppKeyStore.getCertificate(alias);
		}
		catch (KeyStoreException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Removes the alias and immediately rewrites the keystore file, so the deletion persists.
	 */
	public void deleteCertificate(final String alias) throws KeyStoreException
	{
		_AppKeyStore.deleteEntry(alias);
		keyStoreUpdated();
	}

	/**
	 * A null keystore makes the factory use the platform's default trust anchors; returns the
	 * first X509 manager, or null if the factory fails.
	 */
	private X509TrustManager getTrustManager(KeyStore ks)
	{
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			tmf.init(ks);
			for (TrustManager t : tmf.getTrustManagers())
			{
				if (t instanceof X509TrustManager)
					return (X509TrustManager) t;
			}
		}
		catch (Exception e)
		{
			_Logger.error("getTrustManager(" + ks + ")", e);
		}

		return null;
	}

	private KeyStore loadAppKeyStore()
	{
		KeyStore ks = null;
		try
		{
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
		}
		catch (KeyStoreException e)
		{
			_Logger.error("getAppKeyStore()", e);
			return ks;
		}
		try
		{
			// Initialises an empty store first, so a missing or unreadable file still leaves a
			// usable, empty keystore.
			ks.load(null, null);
			if (_KeyStoreFile.exists())
			{
				ks.load(new FileInputStream(_KeyStoreFile), _KEY_STORE_PW.toCharArray());
			}
		}
		catch (FileNotFoundException e)
		{
			_Logger.infoCat("getAppKeyStore(" + _KeyStoreFile + ") - file does not exist");
		}
		catch (Exception e)
		{
			_Logger.error("getAppKeyStore(" + _KeyStoreFile + ")", e);
		}

		return ks;
	}

	private void storeCert(X509Certificate[] chain)
	{
		try
		{
			// Each certificate in the chain is stored under its subject DN string, so a later
			// certificate with the same subject DN replaces the earlier entry.
			for (X509Certificate c : chain)
			{
				_AppKeyStore.setCertificateEntry(c.getSubjectDN().toString(), c);
			}
		}
		catch (KeyStoreException e)
		{
			_Logger.error("storeCert(" + chain + ")", e);
			return;
		}

		keyStoreUpdated();
	}

	private void keyStoreUpdated()
	{
		try
		{
			// Writes the whole keystore over the file each time, not just the changed entry.
			FileOutputStream fos = new FileOutputStream(_KeyStoreFile);
			_AppKeyStore.store(fos, _KEY_STORE_PW.toCharArray());
			fos.close();
		}
		catch (Exception e)
		{
			_Logger.error("storeCert(" + _KeyStoreFile + ")", e);
		}
	}

	private boolean isCertKnown(X509Certificate cert)
	{
		boolean known = false;
		try
		{
			// getCertificateAlias matches on the certificate itself, so a certificate stored under
			// any alias counts as known; a keystore error counts as unknown.
			known = _AppKeyStore.getCertificateAlias(cert) != null;
		}
		catch (KeyStoreException e)
		{
			// ignore
		}

		return known;
	}

	private boolean isExpiredException(Throwable ex)
	{
		// walk the cause chain looking for an expired certificate
		while (!(ex instanceof CertificateExpiredException))
		{
			ex = ex.getCause();

			if (ex == null)
				return false;
		}

		return true;
	}

	/**
	 * Saves the end point (host and optional port) of the given uri for the current thread.
	 * @param uri of the end point server
	 */
	public void saveEndPoint(Uri uri)
	{
		String host = uri.getHost();
		int port = uri.getPort();
		if (port >= 0)
		{
			host += ":" + port;
		}

		saveEndPoint(host);
	}

	/**
	 * The lower level method saving a string associated to current thread as key
	 */
	public void saveEndPoint(String endPoint)
	{
		// checkTofuTrusted looks this up by the name of the thread running the handshake, so the
		// endpoint must be saved beforehand on that same thread; a later save overwrites it.
		_EndPointMap.put(Thread.currentThread().getName(), endPoint);
	}

	private boolean checkSelfSigned(X509Certificate cert, String endPoint)
	{
		String issuer = CertUtil.getDNAttribute(cert.getIssuerDN().toString(), "CN", true);
		String subject = CertUtil.getDNAttribute(cert.getSubjectDN().toString(), "CN", true);

		// True only when the issuer CN equals the endpoint ignoring case and the subject CN equals
		// the issuer CN exactly, such as issuer and subject CN "vc.local" for endpoint "VC.local".
		return issuer != null && subject != null && issuer.equalsIgnoreCase(endPoint) && subject.equals(issuer);
	}

	public synchronized void checkTofuTrusted(X509Certificate[] chain)
	     throws CertificateException
	{
		// Synchronized, so only one certificate prompt is pending at a time and concurrent
		// handshakes wait their turn.
		String endPoint = _EndPointMap.get(Thread.currentThread().getName());

		if (endPoint != null)
		{
			String tofuHosts = SettingsHelper.get(null, _KEY_TOFU_HOSTS, new String());
			String newHost = endPoint + ";";
			// With tofu.hosts "vc.local;" and endpoint "vc.local", newHost is "vc.local;" and
			// exists is true, which selects the certificate-changed warning.
			boolean exists = tofuHosts.contains(newHost);
			if (!exists)
				_Logger.warn("Invalid Certificate, endPoint=" + endPoint);
			else
				_Logger.warn("Certificate changed, endPoint=" + endPoint);

			boolean selfSigned = checkSelfSigned(chain[0], endPoint);
			UserAction action = new UserAction();

			try
			{
				// startAction runs while holding the action's monitor, so a notify that
				// synchronizes on the action cannot run until wait releases it.
				synchronized (action)
				{
					startAction(action, endPoint, chain[0], selfSigned, exists);
					_Logger.infoCat("----wait for user action");
					action.wait();
				}
			}
			catch (RuntimeException e)
			{
				// A failure to build or send the prompt becomes a CertificateException and fails
				// the handshake.
				throw new CertificateException(e);
			}
			catch (InterruptedException e)
			{
				// ignore, the action's result is checked below
			}

			// Reached after the action is notified or the wait is interrupted; only an accepted
			// action lets the handshake continue.
			if (action.isAccepted())
			{
				storeCert(chain);
				SettingsHelper.set(null, _KEY_TOFU_HOSTS, (tofuHosts + newHost));

				_Logger.infoCat("----Saved certificate Chain, new host=" + endPoint);
				return;
			}
		}
		else
		{
			_Logger.error("EndPoint not found");
		}

		// Reached when no endpoint was saved for this thread or the user did not accept.
		throw new CertificateException();
	}

	private void startAction(UserAction action, String endPoint, X509Certificate cert, boolean selfSigned,
	     boolean exists)
	{
		try
		{
			Context ctx = GlobalHelper.getContext();
			StringBuffer strbuf = new StringBuffer();
			strbuf.append("<br>");
			strbuf.append("<br>Signature (SHA-256): ");
			// The warning shows the leaf certificate's SHA-256 hash and issuer DN as HTML-style
			// text.
			strbuf.append(CertUtil.certHash(cert, "SHA-256"));
			strbuf.append("<br><br>Signed by: ");
			strbuf.append(cert.getIssuerDN().toString());
			strbuf.append("<br><br>");

			int messageId;
			// A previously accepted host takes priority, so a changed certificate for a known host
			// always gets the changed warning, even if it is self-signed.
			if (exists)
			{
				messageId = R.string.certificateChangedWarning;
			}
			else if (selfSigned)
			{
				messageId = R.string.certificateSelfSignedWarning;
			}
			else
			{
				messageId = R.string.certificateWarning;
			}

			// The chosen string resource is formatted with the endpoint and the certificate
			// details as its two arguments.
			String message = ctx.getString(messageId, endPoint, strbuf.toString());

			Intent intent = new Intent("com.vmware.beacon.USER_ACTION");
			intent.putExtra("_action_id", action.getId());
			intent.putExtra("_message", message);
			final long actionId = action.getId();
			// A screen that shows the warning sets RESULT_OK; with none to show it, the action is declined.
			ctx.sendOrderedBroadcast(intent, null, new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Being the final receiver, this runs after every other receiver; the result
					// code starts as RESULT_CANCELED.
					if (getResultCode() != Activity.RESULT_OK)
						UserAction.setState(actionId, UserAction._DECLINED);
				}
			}, null, Activity.RESULT_CANCELED, null, null);
		}
		catch (Exception ex)
		{
			_Logger.error("Unable  to create UserAction", ex);
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
	     throws CertificateException
	{
		// client certificates are not checked
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
	     throws CertificateException
	{
		// Checks run in order: empty chain rejected, leaf already in app keystore accepted, then
		// platform trust, then the user prompt.
		if ((chain == null) || (chain.length == 0))
		{
			_Logger.warn("No peer certificate found");
			throw new CertificateException("No peer certificate found");
		}
		else if (isCertKnown(chain[0]))
		{
			_Logger.infoCat("----Found certificate saved in TOFU keystore");
		}
		else
		{
			try
			{
				_DefaultTrustManager.checkServerTrusted(chain, authType);
			}
			catch (CertificateException ex)
			{
				// Expired certificates are rejected outright and never offered to the user.
				if (isExpiredException(ex))
				{
					throw ex;
				}

				checkTofuTrusted(chain);
			}
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return null;
	}
}
