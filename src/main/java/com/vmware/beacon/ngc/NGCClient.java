/*
 * Logs in to a vSphere web client server over HTTP and runs requests against it. One
 * cookie-carrying HttpContext, a session key and an expiry time live in static fields shared by
 * every instance. login follows the web SSO redirect, fetches a SAML token with basic auth, posts
 * it to the session URI and stores the returned session key. verifySession repeats that login when
 * the key is null or the five-minute context lifetime has passed. httpGet and httpPost both run
 * through the shared context, turn 401, 404 and other non-200 codes into typed exceptions, and
 * feed the body to an optional parser.
 */
package com.vmware.beacon.ngc;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.vim.VIMClient;
import com.vmware.beacon.vim.config.LoginConfig;
import com.vmware.beacon.vim.exception.HttpException;
import com.vmware.beacon.vim.exception.HttpNotFoundException;
import com.vmware.beacon.vim.exception.HttpTimedOutException;
import com.vmware.beacon.vim.exception.HttpUnknownException;
import com.vmware.beacon.vim.exception.HttpUserAbortException;
import com.vmware.beacon.vim.exception.InvalidCredentialException;
import com.vmware.beacon.vim.http.TofuTrustManager;
import com.vmware.beacon.vim.parser.BaseParser;
import com.vmware.beacon.vim.parser.DownloadParser;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.FileUtil;
import com.vmware.mobile.util.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;

/**
 * VIMClient implemented with NGC
 * 
 */
public class NGCClient extends VIMClient
{
    private static Logger   _Logger             = Logger.getLogger(NGCClient.class);

    /**
     * Shared by all instances and threads. It holds the cookie store under
     * ClientContext.COOKIE_STORE, where JSESSIONID is found after login.
     */
    private static HttpContext  _HttpContext;
    /**
     * Set at the end of login, and reset to null whenever a context is created or cleared.
     */
    private static String       _SessionKey;
    /**
     * Wall-clock millis after which isSessionExpired reports true. It is 0 after clearHttpContext,
     * so a cleared context counts as expired.
     */
    private static long         _HttpContextExpiration;
    
    /**
     * Chooses between the H5 endpoints (plain http on port 8080) and the vsphere-client endpoints
     * over https. It starts false.
     */
    private boolean _H5Client = false;
    
    public NGCClient(LoginConfig config, ZHttpListener hostChange)
    {
        super(config, hostChange);
    }

    public void login()
    throws Exception
    {
        String baseUri = getServiceUri();
        // Starts from an empty context so cookies from an earlier session or host are not sent.
        // The first request below then creates a fresh cookie store.
        clearHttpContext();
 
        String websso;
        {
            // Get the websso uri
            String uri = baseUri + "logon";
            // No credentials and no parser: this request only collects cookies and ends at the SSO
            // page, whose final URL is read next.
            httpGet(null, uri, null);
            
            String url = getUrlAfterRedirects(getHttpContext(false));

            if (url == null)
            {
                throw new Exception("No websso uri");
            }

            // Rewrites the page address so the next GET supplies credentials. For example, a path
            // containing passwordEntry ends up containing passwordSupplied.
            url = url.replaceAll("passwordEntry", "passwordSupplied");

            _Logger.infoCat("----websso=" + url);

            websso = url;
        }


        // Now get the SAMLToken
        String samlToken;
        {
            DownloadParser parser = new DownloadParser(null, null);

            // Sends the account as basic auth. The token is then read from the response's input
            // tag through XmlUtil.getTagAttributeValue with SAMLResponse, and a null result stops
            // the login.
            httpGet(getLoginConfig(), websso, parser);
            
            String response = new String(parser.getData());

            Document doc = XmlUtil.createDocument(response);

            String token = XmlUtil.getTagAttributeValue(doc, "input", "SAMLResponse");
            if (token == null)
            {
                throw new Exception("No SAML Token");
            }

            _Logger.infoCat("----SAMLToken received");
            samlToken = token;
        }


        // Now get the url to use using the saml token
        String sessionKey = null;
        {
            String uri = getSessionUri(baseUri);
            // Alternating name/value array, as httpPost expects, giving the single form field
            // SAMLResponse=token.
            Object params[] = new Object[]{ "SAMLResponse", samlToken };

            try
            {
                DownloadParser parser = new DownloadParser(null, null);
                // There are three outcomes. A 200 body becomes the session key, and a 404 stores
                // the literal "404" as the key. A 301 or 302 arrives as HttpUnknownException and
                // leaves the key null, so the manual step below runs. Other codes propagate.
                httpPost(uri, null, params, 20000, parser);
                
                String response = new String(parser.getData());
                sessionKey = response;
            }
            catch (HttpNotFoundException e)
            {
                sessionKey = "404";
            }
            catch (HttpUnknownException e)
            {
                if (e.getHttpCode() == 302 || e.getHttpCode() == 301)
                {
                    // Supposed to receive redirect, continue
                }
                else
                {
                    throw e;
                }
            }
        }

        
        // Get the cookies
        dumpCookies(getHttpContext(false));
        // The session cookie must exist by now whichever branch ran above, because the manual step
        // puts it in its URL.
        String sessionId = getCookie(getHttpContext(false), "JSESSIONID");
        if (sessionId == null)
        {
            throw new Exception("No SESSION ID");
        }
        _Logger.infoCat("----sessionId received");
        

        // See if we need to perform the second step manually
        if (sessionKey == null)
        {
            _Logger.warn("Handling redirect manually");
            
            // Passes the session id in the path as ;jsessionid= and takes the response body of the
            // security check as the session key.
            String uri = baseUri + "ngc_spring_security_check;jsessionid=" + sessionId;
            DownloadParser parser = new DownloadParser(null, null);
            httpGet(null, uri, parser);
            
            String response = new String(parser.getData());
            _Logger.infoCat("----spring resp received");
            
            sessionKey = response;
        }
        
        _Logger.infoCat("----sessionKey received");

        // Stored only after the context exists. getHttpContext nulls the key when it creates a
        // context, so a key set before that would be lost.
        setSessionKey(sessionKey);
    }

    public void obtainSession(Context ctx)
        throws Exception
    {
        // Clearing first makes verifySession log in again, so the copied cookies belong to a
        // brand-new session.
        clearHttpContext();
        
        // Verify session will get us a new one
        verifySession();
        
        CookieStore cookieStore = (CookieStore)getHttpContext(false).getAttribute(ClientContext.COOKIE_STORE);

        // createInstance must run before CookieSyncManager.getInstance() below. Existing WebView
        // session cookies are removed before the new ones are set.
        CookieSyncManager.createInstance(ctx);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeSessionCookie();
        List<Cookie> list = cookieStore.getCookies();
        for (Cookie cookie : list)
        {
            // Each cookie is written as name=value; domain=d and stored under the server address,
            // e.g. JSESSIONID=abc; domain=host.
            String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
            _Logger.infoCat("****Copy cookie, name=" + cookie.getName() + "; domain=" + cookie.getDomain());
            
            cookieManager.setCookie(getLoginConfig().getServerAddress(), cookieString);
        }
        // Flushes the copied cookies to the WebView store.
        CookieSyncManager.getInstance().sync();
    }

    public String quickSearch(String searchString)
    throws Exception
    {
        verifySession();

        // URL-encodes the query as UTF-8, so for example "vm 1" becomes "vm+1".
        String query = (searchString == null) ? null : URLEncoder.encode(searchString, "UTF-8");
        String uri = getServiceUri() + "search/quicksearch/?query=" + query;

        DownloadParser parser = new DownloadParser(null, null);
        httpGet(null, uri, parser);
        
        String response = new String(parser.getData());
        _Logger.infoCat("Search Results=" + response);
        
        // Returns the raw response body as text, decoded with the platform default charset.
        return response;
    }
    
    protected void verifySession()
        throws Exception
    {
        // getHttpContext(false) creates a context when none exists, which also clears the key, so
        // a missing context still leads to login through the null-key check. An expired context
        // triggers login even when a key is set.
        if (getHttpContext(false) == null || getSessionKey() == null || isSessionExpired())
        {
            login();
        }
    }
    
    protected String getServiceUri()
    {
        String uri;
        if (_H5Client)
        {
            // With _H5Client false this branch is skipped and the https vsphere-client path is
            // used.
            uri = "http://" + getLoginConfig().getServerAddress() + ":8080/h5ngc/";
        }
        else
        {
            uri = "https://" + getLoginConfig().getServerAddress() + "/vsphere-client/";
        }
        
        return uri;
    }

    protected String getSessionUri(String baseUri)
    {
        // This is where the SAML token is posted: SsoClient/SSO/csp_ngc for H5, saml/websso/sso
        // otherwise.
        if (_H5Client)
        {
            return baseUri + "SsoClient/SSO/csp_ngc";
        }
        else
        {
            return baseUri + "saml/websso/sso";
        }
    }
    
    public void httpGet(VIMClientContract.ZAccount auth, String uri, BaseParser parser)
        throws Exception
    {
        // Registers the endpoint with TofuTrustManager before any connection is made.
        TofuTrustManager.getInstance().saveEndPoint(Uri.parse(uri));
        _Logger.infoCat("----HttpGet Uri=" + uri);
        int timeout = 20 * 1000;
        HttpClient httpClient = getHttpClient(timeout);
        HttpGet   get = new HttpGet(uri);
        
        if (auth != null)
        {
            // Builds basic auth from login:password. For example, login u and password p give
            // "u:p" and the header "Basic dTpw". NO_WRAP keeps the value on one line, and the same
            // value also goes in CastleAuthorization.
            String cs = auth.getLogin() + ":" + getPassword(auth);
            String authString = "Basic " + Base64.encodeToString(cs.getBytes(), Base64.NO_WRAP);
            get.setHeader("Authorization", authString);
            get.setHeader("CastleAuthorization", authString);
        }

        try
        {
            // Called inside the try, so postExecute in the finally block runs even if this or
            // anything after it fails.
            preExecute(get, timeout);
            
            HttpContext httpCtx = getHttpContext(false);
            dumpCookies(httpCtx);
            
            // Runs with the shared context, so cookies from earlier requests are sent and new ones
            // are stored.
            HttpResponse resp = httpClient.execute(get, httpCtx);
            
            int code = resp.getStatusLine().getStatusCode();
            // For 401 and 404 the body is consumed before throwing, releasing the connection.
            if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_NOT_FOUND)
                VIMClient.consumeEntity(resp);

            if (code == HttpStatus.SC_UNAUTHORIZED)
            {
                throw new InvalidCredentialException();
            }
            else if(code == HttpStatus.SC_NOT_FOUND)
            {
                throw new HttpNotFoundException();
            }
            else if (code != HttpStatus.SC_OK)
            {
                // For any other non-200 code the body text becomes the exception reason, or
                // "unknown" when there is no content stream.
                String reason = "unknown";
                InputStream is = resp.getEntity().getContent();
                if (is != null)
                {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    FileUtil.copyStream(os, is);
                    reason = os.toString();
                }

                throw new HttpUnknownException(code, reason);
            }

            InputStream is = resp.getEntity().getContent();
            
            if (parser != null)
            {
                try
                {
                    // Hands the parser the declared length, which is negative when the server does
                    // not send one.
                    parser.setContentLength(resp.getEntity().getContentLength());
                    parser.parse(is);
                }
                catch (Throwable e)
                {
                    // Consumes the body before rethrowing so a failed parse does not leave the
                    // stream open.
                    resp.getEntity().consumeContent();
                    throw e;
                }
            }
            
            resp.getEntity().consumeContent();
            
            // Checked after the body is consumed, so an abort during parsing ends in an exception
            // rather than a normal return.
            if (isUserAborted())
            {
                _Logger.warn("Parsing stoped due to abort");
                throw new HttpException("Stopped");
            }
        }
        catch (InterruptedIOException e)
        {
            // Read timeouts surface as InterruptedIOException subclasses and are reported as
            // HttpTimedOutException.
            throw new HttpTimedOutException();
        }
        catch (Exception ex)
        {
            // Any other failure while the user has aborted is reported as HttpUserAbortException;
            // otherwise it is rethrown unchanged.
            if (isUserAborted())
            {
                throw new HttpUserAbortException();
            }

            throw ex;
        }
        finally
        {
            postExecute();
        }
        
    }

    protected void httpPost(String uri, String req, Object[] params, int timeout, BaseParser parser)
            throws Exception
    {
        TofuTrustManager.getInstance().saveEndPoint(Uri.parse(uri));
        _Logger.infoCat("HTTP Post Uri=" + uri + ", Request=" + req);

        HttpClient httpClient = getHttpClient(timeout);

        HttpPost httpPost = new HttpPost(uri);
        
        // A req string is sent as a SOAP XML body with the WS-Trust Issue action. When req is set,
        // params are ignored.
        if (req != null)
        {
            httpPost.setHeader("Content-Type", "text/xml;charset=\"utf-8\" ");
            httpPost.setHeader("Soapaction", "\"http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue\"");
            httpPost.setEntity(new StringEntity(req));
        }
        else if (params != null)
        {
            // params holds name/value pairs; pairs with a null value are skipped
            List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
            // Reads entries in pairs, so params needs an even length. For example, {"a", "1", "b",
            // null} sends only a=1.
            for (int idx = 0; idx < params.length; idx += 2)
            {
                if (params[idx + 1] != null)
                {
                    nvps.add(new BasicNameValuePair(params[idx].toString(), params[idx + 1].toString()));
                }
            }

            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
        }
       
        try
        {
            preExecute(httpPost, timeout);
            
            // Uses the same shared context as httpGet, so POST and GET calls share one cookie jar.
            HttpContext httpCtx = getHttpContext(false);
            dumpCookies(httpCtx);

            HttpResponse resp = httpClient.execute(httpPost, httpCtx);
            
            int code = resp.getStatusLine().getStatusCode();
            
            _Logger.infoCat("http code=" + code);
            if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_NOT_FOUND)
                VIMClient.consumeEntity(resp);

            if (code == HttpStatus.SC_UNAUTHORIZED)
            {
                throw new InvalidCredentialException();
            }
            else if(code == HttpStatus.SC_NOT_FOUND)
            {
                throw new HttpNotFoundException();
            }
            else if(code == HttpStatus.SC_MOVED_TEMPORARILY)
            {
                // A 302 is not followed. Its Location goes back as the reason of
                // HttpUnknownException, which login accepts as the expected redirect. A 301 takes
                // the generic branch below instead.
                String url = resp.getFirstHeader("Location").getValue();
                _Logger.infoCat("****Http Redirect, url=" + url);
                dumpHeaders(resp.getAllHeaders());
                throw new HttpUnknownException(code, url);
            }
            else if (code != HttpStatus.SC_OK)
            {
                String reason = "unknown";
                InputStream is = resp.getEntity().getContent();
                if (is != null)
                {
                    // Only SOAP requests keep the body as the reason. Form posts just pass it
                    // through DumpParser and keep "unknown".
                    if (req != null)
                    {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        FileUtil.copyStream(os, is);
                        reason = new String(os.toByteArray());
                    }
                    else
                    {
                        // For debugin only
                        BaseParser.DumpParser dumpParser = new BaseParser.DumpParser();
                        dumpParser.parse(is);
                    }
                }
                
                throw new HttpUnknownException(code, reason);
            }

            InputStream is = resp.getEntity().getContent();
            if (parser != null)
            {
                try
                {
                    // Unlike httpGet, no content length is given to the parser, no abort check
                    // follows, and timeouts are not mapped to HttpTimedOutException.
                    parser.parse(is);
                }
                catch (Throwable e)
                {
                    resp.getEntity().consumeContent();
                    throw e;
                }
            }
            
            resp.getEntity().consumeContent();
        }
        finally
        {
            postExecute();
        }
    }

    private void dumpNVs(List<BasicNameValuePair> nvps)
    {
        for (BasicNameValuePair nvp : nvps)
        {
            _Logger.infoCat(nvp.getName() + "=" + nvp.getValue());
        }
    }

    public static void hostChanged()
    {
        // Drops the shared context and key, so the next verifySession logs in to the new host.
        clearHttpContext();
    }
    
    /**
     * Synchronized so concurrent callers do not each create a context. Creating one installs an
     * empty BasicCookieStore, starts a five-minute lifetime and nulls the session key. forceCreate
     * does this even when a context already exists.
     */
    protected static synchronized HttpContext getHttpContext(boolean forceCreate)
    {
        if (NGCClient._HttpContext == null || forceCreate)
        {
            BasicCookieStore cookies = new BasicCookieStore();
            NGCClient._HttpContext = new BasicHttpContext();
            NGCClient._HttpContext.setAttribute(ClientContext.COOKIE_STORE, cookies);

            // 5min cache
            _HttpContextExpiration = System.currentTimeMillis() + 5 * 60 * 1000L;
            _SessionKey = null;
        }
        return NGCClient._HttpContext;
    }
    
    protected static void clearHttpContext()
    {
        NGCClient._HttpContext = null;
        _HttpContextExpiration = 0;
        _SessionKey = null;
    }

    public static String getSessionKey()
    {
        return _SessionKey;
    }

    public static void setSessionKey(String _SessionKey)
    {
        NGCClient._SessionKey = _SessionKey;
    }

    public static boolean isSessionExpired()
    {
        // Strictly greater, so it turns true only once the clock has passed the expiry instant.
        return System.currentTimeMillis() > _HttpContextExpiration;
    }
}
