/*
 * Logs in to a vSphere web client on port 9443 by posting Base64-encoded credentials to
 * j_spring_security_check. It reuses the parent's shared context, session key and HTTP helpers.
 * The body of that post becomes the session key, and the cookies it sets stay in the shared
 * context for later requests and obtainSession. isRedirected separately probes a URI without
 * following redirects.
 */
package com.vmware.beacon.ngc;

import android.content.Context;
import android.net.Uri;

import com.vmware.beacon.vim.VIMClient;
import com.vmware.beacon.vim.config.LoginConfig;
import com.vmware.beacon.vim.http.TofuTrustManager;
import com.vmware.beacon.vim.parser.DownloadParser;
import com.vmware.mobile.share.Logger;

import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.params.HttpParams;

/**
 * NGC client using the j_spring_security_check login
 * 
 */
public class NGCClient55 extends NGCClient
{
    private static Logger   _Logger             = Logger.getLogger(NGCClient55.class);

    public NGCClient55(LoginConfig config, ZHttpListener hostChange)
    {
        super(config, hostChange);
    }
    
    @Override
    public void login()
            throws Exception
    {
        String baseUri = getServiceUri();
        
        String sessionUri = getSessionUri(baseUri);

        // Now get the session key
        String sessionKey;
        {
            LoginConfig auth = getLoginConfig();

            // Credentials are sent Base64 encoded
            Object[] params = new Object[] {
                    "j_username", new String(Base64.encodeBase64(auth.getLogin().getBytes())),
                    "j_password", new String(Base64.encodeBase64(getPassword(auth).getBytes()))
                    };

            // Cleared right before the post, so the post creates a fresh cookie store and the key
            // set below is not reset.
            clearHttpContext();

            DownloadParser parser = new DownloadParser(null, null);
            // Any non-200 status, including a 302, makes httpPost throw and ends the login without
            // a key.
            httpPost(sessionUri, null, params, 20 * 1000, parser);
            
            String response = new String(parser.getData());
            sessionKey = response;
            _Logger.infoCat("----sessionKey received");
            setSessionKey(sessionKey);

            dumpCookies(getHttpContext(false));
        }
    }

    @Override
    public void obtainSession(Context ctx) throws Exception
    {
        super.obtainSession(ctx);
    }
    
    private String encode(String key, String val)
            throws Exception
    {
        String encoding = "UTF-8";
        return URLEncoder.encode(key, encoding) + "=" + URLEncoder.encode(val, encoding);
    }

    public boolean isRedirected(String uri)
    {
        boolean redirect = false;
        try
        {
            _Logger.infoCat(">>>>>>Testing redirect, uri=" + uri);
            
            TofuTrustManager.getInstance().saveEndPoint(Uri.parse(uri));

            HttpGet get = new HttpGet(uri);

            HttpClient httpClient = getHttpClient(20 * 1000);

            // Don't follow redirects
            HttpParams params = get.getParams();
            // Turns redirect handling off on this request's parameters, so a 3xx comes back as the
            // response itself.
            params.setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean.FALSE);
            get.setParams(params);

            // Runs without the shared context, so no session cookies are sent or stored.
            HttpResponse response = httpClient.execute(get);

            StatusLine statusLine = response.getStatusLine();
            int responseCode = statusLine.getStatusCode();
            response.getEntity().consumeContent();

            // Any 3xx counts as a redirect. Errors anywhere are logged and leave the result false.
            if (responseCode >= 300 && responseCode < 400)
            {
                // Redirect 
                redirect = true;
            }
        }
        catch (Exception ex)
        {
            _Logger.error("Unable to check redirect", ex);
        }

        return redirect;
    }

    @Override
    protected String getServiceUri()
    {
        // Always https on port 9443, whatever _H5Client holds.
        String uri = "https://" + getLoginConfig().getServerAddress() + ":9443/vsphere-client/";
        return uri;
    }

    @Override
    protected String getSessionUri(String baseUri)
    {
        // The form login path the credentials are posted to.
        return baseUri + "j_spring_security_check";
    }
}
