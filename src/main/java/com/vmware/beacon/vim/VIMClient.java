/*
 * Sends SOAP requests to a virtualization management web service and plain HTTP requests to
 * knowledge-base and cloud file endpoints, all through Apache HttpClient. One connection manager
 * and one cookie-bearing HttpContext are static, so every instance shares the login session. The
 * usual path is query → safeLogin → login (querySession, then the login template) → sendRequest,
 * which posts to the service and hands the response stream to a BaseParser. hostChanged clears the
 * shared context and session info whenever the session may no longer be valid, so the next query
 * logs in again. Each request is bracketed by preExecute/postExecute, which track the pending
 * request for abort() and notify an optional ZHttpListener.
 */
package com.vmware.beacon.vim;

import android.net.Uri;
import android.util.Base64;

import com.vmware.beacon.contracts.VIMClientContract.ZAccount;
import com.vmware.beacon.vim.config.LoginConfig;
import com.vmware.beacon.vim.exception.HttpException;
import com.vmware.beacon.vim.exception.HttpNotFoundException;
import com.vmware.beacon.vim.exception.HttpServerException;
import com.vmware.beacon.vim.exception.HttpTimedOutException;
import com.vmware.beacon.vim.exception.HttpUnknownException;
import com.vmware.beacon.vim.exception.HttpUserAbortException;
import com.vmware.beacon.vim.exception.InvalidCredentialException;
import com.vmware.beacon.vim.exception.LoggedOutException;
import com.vmware.beacon.vim.exception.ServerCompatibilityException;
import com.vmware.beacon.vim.exception.SoapException;
import com.vmware.beacon.vim.http.SSLSocketFactory;
import com.vmware.beacon.vim.http.SSLUtils;
import com.vmware.beacon.vim.http.TofuTrustManager;
import com.vmware.beacon.vim.parser.BaseParser;
import com.vmware.beacon.vim.parser.DownloadParser;
import com.vmware.beacon.vim.parser.FaultParser;
import com.vmware.beacon.vim.parser.ServiceParser;
import com.vmware.mobile.helper.AssetsHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.FileUtil;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.share.base.TimeUtil;
import com.vmware.mobile.ui.common.DocumentChooserController;
import com.vmware.mobile.util.EncryptUtil;
import com.vmware.mobile.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;

public class VIMClient
{
   private static Logger _Logger = Logger.getLogger(VIMClient.class);

   private static final String _AUTH_REQ_TEMPLATE = 
      "<?xml version=\"1.0\" encoding=\"utf-8\"?> \n"+
      "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"+
      "<soapenv:Header></soapenv:Header>"+
      "<soapenv:Body>"+
      "<InventoryServiceSamlLogin xmlns=\"urn:inventoryservice\"><_this type=\"InventoryServiceSessionManager\">sessionManager</_this></InventoryServiceSamlLogin>"+
      "</soapenv:Body></soapenv:Envelope>";

   /**
    * Connect timeout in milliseconds, applied to every client built by getHttpClient; the per-call
    * socket timeout is set separately.
    */
   private static final int _CONNECTION_TIMEOUT = 25000;
   /**
    * Static, so it is shared by all instances: server details learned from the service instance
    * query. A null value makes login run querySession again before it logs in.
    */
   private static SessionInfo _SessionInfo;
   private LoginConfig _LoginConfig;

   /**
    * Socket timeouts in milliseconds. Callers of sendRequest may pass a negated value; the client
    * then uses its absolute value, while the listener receives it as passed.
    */
   public final static int _LOGIN_TIMEOUT=5000, _LOGOUT_TIMEOUT=5000, _SOCKET_TIMEOUT=20000, _SOCKET_TIMEOUT_LARGE=60000;

   /**
    * Static switches read by sendRequest. _LOG_REQ and _LOG_RESP dump request and response bodies,
    * and _LOG_ERROR decides whether a failed request's body goes into the error log.
    */
   private static boolean _LOG_REQ=false, _LOG_RESP=false, _LOG_ERROR=true;

   /**
    * Guards _InLogin so that only one thread at a time runs login from safeLogin, while other
    * threads wait on this monitor.
    */
   private static Object _LoginMonitor = new Object();
   private static boolean _InLogin;

   /**
    * Optional observer called around every request; a null listener is skipped.
    */
   private ZHttpListener _HttpListener;
   /**
    * Non-null only between preExecute and postExecute, so abort() and getPendingURI only see a
    * request that is in flight.
    */
   private HttpRequestBase _PendingMethod;

   public VIMClient(LoginConfig loginConfig, ZHttpListener httpListener)
   {
      this._LoginConfig = loginConfig;
      this._HttpListener = httpListener;
   }

   public VIMClient(ZAccount loginConfig, ZHttpListener httpListener)
   {
      // Wraps the account in a LoginConfig; the login, password, address and trust flags used
      // later are all read through that config.
      this._LoginConfig = new LoginConfig(loginConfig);
      this._HttpListener = httpListener;
   }

   public void abort()
   {
      // Aborting the in-flight request makes the thread running it fail out of client.execute or
      // the parse. Outside a request this does nothing.
      if (_PendingMethod != null)
         _PendingMethod.abort();

   }

   public URI getPendingURI()
   {
      return _PendingMethod != null ? _PendingMethod.getURI() : null;
   }

   /**
    * Must be paired with postExecute in a finally block, as every send method does, or
    * _PendingMethod would keep pointing at a finished request.
    */
   protected void preExecute(HttpRequestBase method, int timeout)
   {
      setPendingMethod(method);
      if (_HttpListener != null)
         _HttpListener.preExecute(this, timeout);
   }

   protected void postExecute()
   {
      setPendingMethod(null);
      if (_HttpListener != null)
         _HttpListener.postExecute(this);
   }

   // Hook for IS, VIM won't use SSO
   private boolean useSSO()
   {
      return false;
   }

   /**
    * Validate server and account
    * @return serverUUID
    * @throws Exception
    */
   public String validate() throws Exception
   {
      // start from a fresh connection manager and session
      shutdownConnectionManager();

      // Clearing the session info forces login to query the service instance again, so the UUID
      // returned comes from this server and not from a cached one.
      _SessionInfo = null;
      login();

      String uuid = _SessionInfo._ServerUUID;

      // The UUID is read before hostChanged clears the session, so validation leaves no shared
      // session behind.
      hostChanged();
      return uuid;
   }

   /**
    * Logs in only when needLogin says the shared session is missing or near expiry. A concurrent
    * caller waits up to three times _LOGIN_TIMEOUT (3 × 5000 ms = 15 s) for the thread already
    * logging in, and then gives up with HttpServerException.
    */
   private void safeLogin() throws Exception
   {
      if (_LoginConfig == null)
         throw new LoggedOutException();
      if (needLogin())
      {
         synchronized (_LoginMonitor) 
         {
            for (int maxTries=3; _InLogin && maxTries>0; maxTries--)
            {
               _Logger.warn("Waiting to Login, triesLeft="+maxTries);
               _LoginMonitor.wait(_LOGIN_TIMEOUT);
            }
            // Another thread may have finished logging in during the wait, and its cookie now
            // serves this caller too.
            if (!needLogin())
               return;
            // already waited, don't block forever
            if (_InLogin)
               throw new HttpServerException("Login block timeout");
            // Set while holding the monitor but cleared outside it, so the login request itself
            // does not block other threads from checking needLogin.
            _InLogin = true;
         }
         try
         {
            login();
         }                    
         finally
         {
            _InLogin = false;
         }
      }
   }

   /**
    * Without SSO, queries the service instance once per session for the session manager name and
    * API version, fills the asset login template and posts it with isLogin true. That forces a
    * fresh HttpContext, so the session cookie set by the reply lands in a new cookie store.
    */
   public void login() throws Exception
   {
      if (useSSO())
      {
         SSOLogin();
      }
      else
      {
         _Logger.infoCat("=========================Login to vim serivce");
         try
         {
            if (_SessionInfo == null)
            {
               _Logger.infoCat("----Getting session info");
               _SessionInfo = querySession();
               // Servers that report an API version below 5.0 are rejected before any credentials
               // are sent. A server that omits apiVersion is treated as 5.0.
               if (_SessionInfo._ApiVersion < 5.0)
                  throw new ServerCompatibilityException(_SessionInfo._ApiVersion);
            }
            String sessionManager = _SessionInfo._SessionManager;
            _Logger.infoCat("----Found sessionManager="+sessionManager);

            String req=AssetsHelper.getTextFromAssets("login-req.xml");
            if (StringUtil.isNull(req))
               throw new Exception("No Login request template");
            // The user id and the decrypted password are XML-encoded so that characters such as &
            // or < cannot break the SOAP envelope built from the template.
            req=req.
               replace("$sessionManager", sessionManager).
               replace("$userid", xmlEncode(_LoginConfig.getLogin())).
               replace("$password", xmlEncode(getPassword(_LoginConfig)));

            _LOG_ERROR = false; // keep the request, which holds the password, out of the error log
            // The login reply body is not needed; success is judged only by a 200 status and the
            // session cookie it sets.
            BaseParser parser = new BaseParser.NullParser();
            sendRequest(_LoginConfig, true, req, _SOCKET_TIMEOUT, parser);
         }
         catch (Exception ex)
         {
            // Any failure clears the shared context and session info, so the next attempt starts
            // over with querySession.
            hostChanged(); 
            throw ex;
         }
         finally
         {
            _LOG_ERROR = true;
         }
      }
   }

   /**
    * @param auth
    * @return password for authenticaiton
    */
   protected String getPassword(ZAccount auth)
   {
      // The stored password is kept encrypted and is decoded on each use; the result is placed in
      // the login template or the Basic authorization header.
      String pwd = EncryptUtil.base64Decrypt(auth.getPassword());
      return pwd;
   }

   /**
    * Runs the service-instance request through ServiceParser and copies SessionManager (required),
    * instanceUuid (null when absent) and apiVersion (5.0 when absent or unparsable) into a new
    * SessionInfo.
    */
   private SessionInfo querySession() throws Exception
   {
      try
      {
         ServiceParser parser = new ServiceParser();
         loadServiceInstance(parser);
         SessionInfo info = new SessionInfo();
         info._SessionManager = parser.getServiceValues().getString("SessionManager");
         info._ServerUUID = parser.getServiceValues().optString("instanceUuid", null);
         info._ApiVersion = StringUtil.toDouble(parser.getServiceValues().optString("apiVersion", null), 5.0);
         return info;
      }
      catch (JSONException ex)
      {
         _Logger.error("Unable to get session manager", ex);
         // A missing SessionManager makes getString throw JSONException, which is reported to the
         // caller as a server error.
         throw new HttpServerException("Session manager not found");
      }
   }

   /**
    * Encode string so &, < and > won't mess with XML
    * @param originalString
    * @return encoded XML String
    */
   public static String xmlEncode(String originalString)
   {
      return XmlUtil.XMLEncode(originalString);
   }

   private void SSOLogin() throws Exception
   {
   }     

   /**
    * Drops the shared cookie context, signing info and session info. After this, needLogin returns
    * true and login will query the service instance again.
    */
   public static void hostChanged()
   {
      _HttpContext = null;
      _SignInfo = null;
      _SessionInfo = null;
   }

   /**
    * Posts the service-instance request without login, using the shared context, or a new one when
    * none exists.
    */
   public void loadServiceInstance(BaseParser parser) throws Exception
   {
      String req=AssetsHelper.getTextFromAssets("service-req.xml");
      if (StringUtil.isNull(req))
         throw new Exception("No Service request template");
      // Must NOT check needLogin() here, or else it will recursively. User should do that before 
      // call this method
      sendRequest(_LoginConfig, false, req, _SOCKET_TIMEOUT, parser);
      // Clears the context used by this unauthenticated request, so any later query has to log in
      // first.
      hostChanged();
   }

   /**
    * Overrides the static request and response logging flags for this call and then puts the
    * previous values back.
    */
   public void query(String query, BaseParser parser, int timeout, boolean logReq, boolean logResp) throws Exception
   {
      boolean saveLogReq = _LOG_REQ;
      boolean saveLogResp = _LOG_RESP;
      _LOG_REQ = logReq; _LOG_RESP = logResp;
      query(query, parser, timeout);
      _LOG_REQ = saveLogReq; _LOG_RESP = saveLogResp;
   }

   public void query(String query, BaseParser parser) throws Exception
   {
      query(query, parser, _SOCKET_TIMEOUT);
   }

   /**
    * Ensures a live session before posting the caller's SOAP body through the shared context.
    */
   public void query(String query, BaseParser parser, int timeout) throws Exception
   {
      safeLogin();
      sendRequest(_LoginConfig, false, query, timeout, parser);
   }

   /**
    * Behaves the same as query with an explicit timeout.
    */
   public void queryItems (String req,  BaseParser parser, int timeout) throws Exception
   {
      safeLogin();
      sendRequest(_LoginConfig, false, req, timeout, parser);
   }

   /**
    * Builds "<scheme>://<host>/screen?id=<itemServerId>" from the login config.
    * appendQueryParameter percent-encodes the id, and the GET carries Basic credentials for the
    * account.
    */
   public void loadScreenshot(String itemServerId, DownloadParser parser) throws Exception
   {
      String uriStr = buildUri(_LoginConfig, "screen");
      Uri uri = Uri.parse(uriStr);
      uri = uri.buildUpon().appendQueryParameter("id", itemServerId).build(); 
      httpGet(_LoginConfig, uri.toString(), parser);
   }

   public void queryKBArticles(String query, BaseParser parser) throws Exception
   {
      // The search address can be overridden in settings. The search text goes in the q parameter,
      // and all values are encoded by Uri.Builder.
      String uriStr = SettingsHelper.get(null, "kb.search.address", "https://my.vmware.com/gsa/search");
      final String[][] params = new String[][]{
            {"client","gss_sr_help"},
            {"entqr","3"},
            {"filter","0"},
            {"getfields","*"},
            {"num","20"},
            {"output","xml"},
            {"q",query},
            {"requiredfields",""},
            {"site","kb_collection"},
            {"tlen","200"},
            {"tpsearch_global","all"}
      };

      Uri uri = Uri.parse(uriStr);
      Uri.Builder builder = uri.buildUpon();
      for (String[] pair: params)
         builder.appendQueryParameter(pair[0], pair[1]);
      // A null account means no Authorization header is sent to the search service.
      httpGet(null, builder.build().toString(), parser);
   }

   public void loadKBArticle(String uriStr, DownloadParser parser) throws Exception
   {
      //"plainview=true" is special for kb download 

      Uri uri = Uri.parse(uriStr);
      String uriString = uri.buildUpon()
      .appendQueryParameter("plainview", "true")
      .build()
      .toString();
      httpGet(null, uriString, parser);
   }

   /**
    * Writes the JSON to the working folder under the sync id, for offline use. It is uploaded only
    * when cloud sync is on and a non-empty token is given.
    */
   public void saveToCloud(String oauthToken, String data, BaseParser parser) throws Exception
   {
      String syncId = getCloudSyncId();
      // always save to local for offline use
      String path = GlobalHelper.getWorkingFolder() + syncId;
      FileUtil.writeTextFile(path, data);
      _Logger.infoCat("----Save JSON to file="+path);

      if (!SettingsHelper.isCloudSyncOn() || StringUtil.isNull(oauthToken))
         return;

      String uriStr = "https://" + SettingsHelper.get(null, "cloud.server.address", "filebox.example") + "/filebox/upload";
      File file = new File(path);
      _Logger.infoCat("=====Posting to GAE, uri="+uriStr+", file="+path);
      final String[] paramNames = {"access_token"};
      final String[] paramValues = {oauthToken};
      // Multipart upload: an access_token text part plus the local file as the "file" part, with a
      // MIME type inferred from the file name.
      sendMultiParamRequest(uriStr, paramNames, paramValues, file, _FILE_TIMEOUT, parser);
   }

   /**
    * Tries the cloud download first when sync is on and a token is present, and returns when that
    * succeeds. A failed download is logged and reading falls through to the local file under the
    * same sync id.
    */
   public void loadFromCloud(String oauthToken, BaseParser parser) throws Exception
   {
      String syncId = getCloudSyncId();
      try
      {
         if (SettingsHelper.isCloudSyncOn() && !StringUtil.isNull(oauthToken))
         {
            String uriStr = "https://" + SettingsHelper.get(null, "cloud.server.address", "filebox.example") + "/filebox/download";
            _Logger.infoCat("=====Posting to GAE, uri="+uriStr);
            final String[] paramNames = {"fileId", "access_token"};
            final String[] paramValues = {syncId, oauthToken};
            sendMultiParamRequest(uriStr, paramNames, paramValues, null, _FILE_TIMEOUT, parser);
            return;
         }
      }
      catch (Exception ex)
      {
         boolean tryLocal = true;
         if (!tryLocal)
            throw ex;
         _Logger.error("Unable to load from Cloud, will try local", ex);
      }

      // cloud sync off or failed, reading from local file
      String path = GlobalHelper.getWorkingFolder() + syncId;
      _Logger.infoCat("----Try local file="+path);
      // If neither the UUID-based name nor the older address-based name exists, the parser is
      // never called and the method returns normally.
      boolean found = FileUtil.exists(path);
      // try old name based
      if (!found)
      {
         path = GlobalHelper.getWorkingFolder() + getCloudSyncIdCompat();
         _Logger.infoCat("----Try 1.1x local file="+path);
         found = FileUtil.exists(path);
      }

      if (found)
      {
         String data = FileUtil.readTextFile(path);
         _Logger.infoCat("----Loaded from local file="+path+", size="+data.length());
         ByteArrayInputStream is = new ByteArrayInputStream(data.getBytes());
         // The content length given to the parser is the string's character count.
         parser.setContentLength(data.length());
         parser.parse(is);
      }
   }

   /**
    * Builds "<app name>-<server id>.json". For example, app "App" with UUID "u1" gives
    * "App-u1.json"; with no UUID and address "h:443" it gives "App-h:443.json"; with no login
    * config it gives "App.json".
    */
   private String getCloudSyncId()
   {
      String syncId = GlobalHelper.getAppName();
      if (_LoginConfig != null)
      {
         // prefer server UUID, fall back to the server address
         String serverId = _LoginConfig.getServerUUID();
         if (StringUtil.isNull(serverId))
            serverId = _LoginConfig.getServerAddress();
         syncId += "-"+serverId;
      }
      return syncId+".json";
   }

   // address-based file name used by 1.1x
   private String getCloudSyncIdCompat()
   {
      String syncId = GlobalHelper.getAppName();
      if (_LoginConfig != null)
      {
         String serverId = _LoginConfig.getServerAddress();
         syncId += "-"+serverId;
      }
      return syncId+".json";
   }

   /**
    * @return false only when a session cookie exists AND the context didn't expire
    */
   private static boolean needLogin()
   {
      // The context counts as expired 60 s before its recorded expiration. Since getHttpContext
      // sets expiration to creation plus 5 minutes, a login is required again once the context is
      // 4 minutes old.
      if (_HttpContext == null || _HttpContextExpiration <= System.currentTimeMillis()+60000)
         return true;
      CookieStore cookieStore = (CookieStore)_HttpContext.getAttribute(ClientContext.COOKIE_STORE);
      List<Cookie> list=cookieStore.getCookies();
      for (Cookie cookie: list)
      {
         // The cookie name is compared ignoring case; any other cookies in the store do not count
         // as a session.
         if (cookie.getName().equalsIgnoreCase("vmware_soap_session"))
            // session still valid
            return false;
      }
      return true;
   }

   private static Object byteArrayToKey(byte[] array) throws Exception
   {
      return null;
   }

   /**
    * Formats in the "yyyy-MM-dd HH:mm:ss.SSS" pattern, then swaps the space for 'T' and appends
    * 'Z', giving an ISO-8601 style string. The true flag is passed to TimeUtil.format.
    */
   private String formatTime(Calendar time)
   {
      String newTimeStr = TimeUtil.format(time, "yyyy-MM-dd HH:mm:ss.SSS", true);
      return newTimeStr.replace(' ','T')+"Z";
   }

   @SuppressWarnings("unused")
   public void logout()
   {
      try
      {
         // no need to logout if never logged in
         if (_HttpContext == null)
            return;
         if (_SessionInfo == null)
            return; // never logged in, no need to call Logout

         String sessionManager = _SessionInfo._SessionManager;
         _Logger.infoCat(">>>>>>>>>Log out, sessionManager="+sessionManager);

         String req=AssetsHelper.getTextFromAssets("logout-req.xml");
         if (StringUtil.isNull(req))
            throw new Exception("No Logout request template");

         // The logout template only needs the session manager name learned during login.
         req=req.replace("$sessionManager", sessionManager);
         BaseParser parser = new BaseParser.NullParser();
         sendRequest(_LoginConfig, false, req, _LOGOUT_TIMEOUT, parser);
      }
      catch (Throwable ignored)
      {
         _Logger.error("Unable to logout", ignored);
      }
      finally
      {
         // Runs whether logout succeeded or not, so the local session is always dropped.
         hostChanged();
      }
   }

   /**
    * Posts a SOAP request to the VIM service
    * @throws Exception 
    *    HttpNotFoundException - 404
    *    InvalidCredentialException - 401, authentication failed
    *    SoapException - server returned a SOAP fault
    *    HttpServerException / HttpException - other server errors
    *    HttpTimedOutException - timeout
    */
   private byte[] sendRequest(ZAccount acct, boolean isLogin, String request, int timeout, BaseParser parser) throws Exception
   {
      String op="sdk/vimService/";

      String uri = buildUri(acct, op);
      TofuTrustManager.getInstance().saveEndPoint(Uri.parse(uri));
      // A login body is logged as "..." so the password in it never reaches the log.
      if (parser instanceof BaseParser.DumpParser || _LOG_REQ)
         _Logger.infoCat("HttpPost request, uri="+uri+", req=\n"+(isLogin ? "..." : request));

      HttpClient client = getHttpClient(timeout<0 ? -timeout : timeout);

      HttpPost post = new HttpPost(uri);

      post.setHeader("Content-Type", "text/xml;charset=utf-8");
      post.setHeader("SOAPAction", "urn:vim25/5.1");
      post.setEntity(new StringEntity(request, HTTP.UTF_8));

      try
      {
         preExecute(post, timeout);

         // Only a login forces a new context. Other calls reuse the shared one so they send its
         // session cookie.
         HttpResponse response = client.execute(post, getHttpContext(isLogin));
         int responseCode = response.getStatusLine().getStatusCode();
         // The body of a 404 or 401 is consumed before throwing, which releases the pooled
         // connection back to the manager.
         if (responseCode==HttpStatus.SC_NOT_FOUND || responseCode==HttpStatus.SC_UNAUTHORIZED)
            consumeEntity(response);
         if (responseCode==HttpStatus.SC_NOT_FOUND)
            throw new HttpNotFoundException();
         else if (responseCode==HttpStatus.SC_UNAUTHORIZED)
         {
            // A 401 means the session or credentials were rejected, so the shared session is
            // dropped and the next call logs in again.
            hostChanged();
            throw new InvalidCredentialException();
         }
         // An error body is read fully and offered to FaultParser. A parsable fault is rethrown as
         // its SoapException; a body that cannot be parsed becomes an HttpException carrying the
         // status line and body.
         if (responseCode != HttpURLConnection.HTTP_OK) 
         {
            byte[] respArray = getHttpResponse(response);
            _Logger.error("----Http error, status="+responseCode+", Resp=\n"+new String(respArray));

            // an error response may still carry a parseable SOAP fault, so try it
            FaultParser fparser = new FaultParser();
            try
            {
               ByteArrayInputStream is = new ByteArrayInputStream(respArray);
               fparser.parse(is);
            }
            catch (Exception e)
            {
               throw new HttpException(response.getStatusLine()+", detail:"+new String(respArray));
            }
            SoapException soapEx = fparser.getSoapException();
            if (soapEx != null)
               throw soapEx;

            // Reached when the body parsed but held no SOAP fault: 5xx becomes HttpServerException
            // and any other status HttpException.
            String msg="Server error";
            if (responseCode>=500 && responseCode<600)
               throw new HttpServerException(msg);
            else
               throw new HttpException(msg);
         }
         else if (parser != null)
         {
            // With response logging on, the body is buffered so it can be both logged and parsed.
            if (_LOG_RESP)
            {
               byte[] respArray = getHttpResponse(response);
               _Logger.infoCat("----Http Resp=\n"+new String(respArray));
               ByteArrayInputStream is = new ByteArrayInputStream(respArray);
               parser.parse(is);
            }
            else
            {
               // Streams the body straight into the parser. consumeContent in finally releases the
               // connection even when parsing throws.
               try
               {
                  parser.parse(response.getEntity().getContent());
               }
               finally
               {
                  response.getEntity().consumeContent();
               }
            }
            // The return value is non-null only when no parser is given; in that case it holds the
            // raw response bytes.
            return null;
         }
         else
            return getHttpResponse(response);
      }
      catch (InterruptedIOException e)
      {
         // Caught before the generic handler, so timeouts surface as HttpTimedOutException and are
         // not logged.
         hostChanged(); // there is no guarantee that on timeout, server has processed the request
         throw new HttpTimedOutException();
      }
      catch (Exception ex)
      {
         // don't log network errors in offline mode, just bubble up
         if (!GlobalHelper.isOfflineEnabled())
         {
            // The HTTP status exceptions thrown in the try block also pass through here and are
            // logged before being rethrown, unless offline mode is on. _LOG_ERROR hides the
            // request body, as during login.
            _Logger.error("Unable to post request="+(_LOG_ERROR ? request : "..."), ex);
         }
         throw ex;
      }
      finally
      {
         postExecute();
      }
   }

   /**
    * params and values are parallel arrays read by the same index. This path uses no shared
    * HttpContext, so the session cookies are never sent.
    */
   private byte[] sendMultiParamRequest(String uri, String[] params, String[] values, File file, int timeout, BaseParser parser) throws Exception
   {
      TofuTrustManager.getInstance().saveEndPoint(Uri.parse(uri));

      HttpClient client = getHttpClient(timeout);

      HttpPost post = new HttpPost(uri);
      // With a file, the fields become multipart text parts next to a "file" part. Without one
      // they are sent as a UTF-8 URL-encoded form.
      if (file != null)
      {
         MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
         int nparam = params.length;
         for (int iparam=0; iparam<nparam; iparam++)
         {
            StringBody requestPart = new StringBody(values[iparam]);
            reqEntity.addPart(params[iparam], requestPart);
         }
         String mimeType = DocumentChooserController.inferMimeType(file.getName(), null);
         FileBody uploadFilePart = new FileBody(file, mimeType);
         reqEntity.addPart("file",uploadFilePart);
         post.setEntity(reqEntity);
      }
      else
      {
         List<NameValuePair> nvps = new ArrayList<NameValuePair>();
         int nparam = params.length;
         for (int iparam=0; iparam<nparam; iparam++)
            nvps.add(new BasicNameValuePair(params[iparam], values[iparam]));
         post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
      }

      try
      {
         preExecute(post, timeout);

         HttpResponse response = client.execute(post);
         int responseCode = response.getStatusLine().getStatusCode();
         if (responseCode==HttpStatus.SC_NOT_FOUND || responseCode==HttpStatus.SC_UNAUTHORIZED)
            consumeEntity(response);
         if (responseCode==HttpStatus.SC_NOT_FOUND)
         {
            throw new HttpNotFoundException();
         }
         else if (responseCode==HttpStatus.SC_UNAUTHORIZED)
         {
            hostChanged();
            throw new InvalidCredentialException();
         }
         if (responseCode != HttpURLConnection.HTTP_OK) 
         {
            byte[] respArray = getHttpResponse(response);
            String msg = new String(respArray);
            _Logger.error("----Http error, status="+responseCode+", Resp=\n"+msg);
            // Unlike sendRequest, any status other than 200, 401 or 404 is reported as
            // HttpUnknownException with the code and the full body text.
            throw new HttpUnknownException(responseCode, msg);
         }
         _Logger.infoCat("----Http response:"+response.getEntity().getContentLength()+" bytes");
         if (parser != null)
         {
            try
            {
               parser.parse(response.getEntity().getContent());
            }
            finally
            {
               response.getEntity().consumeContent();
            }
            return null;
         }
         else
            return getHttpResponse(response);
      }
      catch (InterruptedIOException e)
      {
         hostChanged(); // there is no guarantee that on timeout, server has processed the request
         throw new HttpTimedOutException();
      }
      catch (Exception ex)
      {
         // don't report error in offline mode
         if (!GlobalHelper.isOfflineEnabled())
            _Logger.error("Unable to post multi-params", ex);
         throw ex;
      }
      finally
      {
         postExecute();
      }
   }

   /**
    * The port is stripped from the address here. For https it is applied through the scheme
    * registered by getClientConnectionManager; for http the scheme's port is always 80.
    */
   private String buildUri(ZAccount acct, String op)
   {
      String protocol = acct.isSecured() ? "https" : "http";
      String server = getServer(acct.getServerAddress());
      String uri = buildFullURL(protocol, server, 0, "/"+op);
      return uri;
   }

   /**
    * Returns the text before the first ':'. For example, "host:8443" gives "host"; an address with
    * no colon, or one starting with ':', is returned unchanged.
    */
   private String getServer(String address)
   {
      int index = address.indexOf(':');
      return index > 0 ? address.substring(0, index) : address;
   }

   /**
    * Returns the text after the first ':' as an integer. For example, "host:8443" gives 8443,
    * while "host", a null address or a non-numeric suffix such as "host:x" gives 443.
    */
   private int getSSLPort(String address)
   {
      int port = _DEFAULT_SSL_PORT;
      if (address != null)
      {
         int index = address.indexOf(':');
         if (index >= 0)
         {
            String portStr = address.substring(index+1);
            _Logger.infoCat("----Port="+portStr);
            port = StringUtil.toInteger(portStr, _DEFAULT_SSL_PORT);
         }
      }
      return port;
   }

   /**
    * Reads the whole entity into memory, so it suits only bodies small enough to hold at once.
    */
   private byte[] getHttpResponse(HttpResponse response) throws Exception
   {
      InputStream is = response.getEntity().getContent();
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      FileUtil.copyStream(os, is);
      return os.toByteArray();
   }

   /**
    * Errors while draining are logged and swallowed, so the caller's own exception for the status
    * code is the one that propagates.
    */
   public static void consumeEntity(HttpResponse response)
   {
      try
      {
         if (response.getEntity() != null)
            response.getEntity().consumeContent();
      }
      catch (Exception e)
      {
         _Logger.error("Unable to consume response", e);
      }
   }

   /**
    * @param auth if NULL no Authorization header is sent
    * @param uri
    * @param parser
    * @throws Exception 
    */
   public void httpGet(ZAccount auth, String uri, BaseParser parser) throws Exception
   {
      // Only this entry point catches a user abort: once any exception occurs, isUserAborted turns
      // it into HttpUserAbortException.
      TofuTrustManager.getInstance().saveEndPoint(Uri.parse(uri));
      _Logger.infoCat("----HttpGet Uri="+uri);
      int timeout = _SOCKET_TIMEOUT;
      HttpClient httpClient = getHttpClient(timeout);
      HttpGet method = new HttpGet(uri);

      if (auth != null)
      {
         // Basic authentication: "login:password" encoded in Base64 without line breaks.
         String cs = auth.getLogin() + ":" + getPassword(auth);
         String authString = "Basic " + Base64.encodeToString(cs.getBytes(), Base64.NO_WRAP);
         method.setHeader("Authorization", authString);
      }

      try
      {
         preExecute(method, timeout);

         // A fresh context for each GET keeps these requests out of the shared session's cookie
         // store. It is also read afterwards to find the final URI after redirects.
         HttpContext localContext = new BasicHttpContext();
         HttpResponse resp = httpClient.execute(method, localContext);
         int code = resp.getStatusLine().getStatusCode();
         if (code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_NOT_FOUND)
            consumeEntity(resp);
         if (code == HttpStatus.SC_UNAUTHORIZED)
            throw new InvalidCredentialException();
         else if (code == HttpStatus.SC_NOT_FOUND)
            throw new HttpNotFoundException();
         else if (code != 200)
         {
            // Any other non-200 status is reported with the body as its reason, or "unknown" when
            // the entity has no content stream.
            String reason = "unknown";
            InputStream is = resp.getEntity().getContent();
            if (is != null)
            {
               ByteArrayOutputStream os = new ByteArrayOutputStream();
               FileUtil.copyStream(os, is);
               reason = os.toString();
            }

            // could be 302, literally
            throw new HttpUnknownException(code, reason);
         }
         else
         {
            InputStream is = resp.getEntity().getContent();
            // The entity's declared length is passed on; HttpClient reports -1 when the length is
            // unknown.
            parser.setContentLength(resp.getEntity().getContentLength());
            try
            {
               parser.parse(is);
            }
            finally
            {
               resp.getEntity().consumeContent();
            }
            // The parser learns the address that actually served the content, which differs from
            // uri when redirects were followed.
            String lastUri = getUrlAfterRedirects(localContext);
            parser.setLastUri(lastUri);
            // An abort that only stopped the parser, without failing the stream, is still reported
            // as an error rather than as a completed download.
            if (isUserAborted())
            {
               _Logger.warn("Parsing stoped due to abort");
               throw new HttpException("Stopped");
            }
         }
      }
      catch (InterruptedIOException e)
      {
         throw new HttpTimedOutException();
      }
      catch (Exception ex)
      {
         if (isUserAborted())
            throw new HttpUserAbortException();
         throw ex;
      }
      finally
      {
         postExecute();
      }
   }

   protected boolean isUserAborted()
   {
      // overridden by subclasses
      return false;
   }

   protected String getUrlAfterRedirects(HttpContext context)
   {
      HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
      HttpHost currentHost = (HttpHost)  context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
      // Reads the request and target host the executor left in the context, so this only works on
      // a context that was passed to execute.
      return currentReq.getURI().isAbsolute() ? currentReq.getURI().toString() : currentHost.toURI() + currentReq.getURI();
   }

   /**
    * One connection manager is shared process-wide. It is rebuilt only when the requested SSL port
    * or trust mode differs from the ones it was built with, and that shutdown closes connections
    * other threads may be using.
    */
   private static synchronized ClientConnectionManager getClientConnectionManager(boolean insecured, int sslPort)
   {
      // a different SSL port or trust mode needs a new connection manager
      if (_ClientConnectionManager != null && (sslPort != _SSLPort || insecured != _Insecured))
      {
         _Logger.infoCat("====Shutdown ConnectionManager");
         _ClientConnectionManager.shutdown();
         _ClientConnectionManager=null;
      }
      if (_ClientConnectionManager == null)
      {
         _SSLPort = sslPort;
         _Insecured = insecured;
         _Logger.infoCat("====Creating ConnectionManager, port="+_SSLPort);
         if (_ClientConnectionManagerShutdownCount > _MAX_CLIENT_CONNECTION_MANAGER_SHUTDOWNS)
         {
            // only reported, the process is not shut down
            _Logger.error("Shutting down process to unblock threads");
            _Logger.warn("Too many connection manager shutdown");
         }
         // http always uses port 80. https uses the port taken from the account address, 443 by
         // default.
         SchemeRegistry schemeRegistry = new SchemeRegistry();
         schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

         if (insecured)
         {
            // accept-all mode chosen for the account
            SSLSocketFactory acceptAllSocketFactory =
               new SSLSocketFactory(SSLUtils.getSSLSocketFactory(true));
            // In accept-all mode, https uses the socket factory from
            // SSLUtils.getSSLSocketFactory(true) and skips hostname checks.
            acceptAllSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            schemeRegistry.register(new Scheme("https", acceptAllSocketFactory, _SSLPort));
         }
         else
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), _SSLPort));

         HttpParams params = new BasicHttpParams();
         // The pool allows at most 5 connections in total; the per-route limit comes from
         // _ConnPerRoute.
         params.setIntParameter("http.conn-manager.max-total", 5);
         params.setParameter("http.conn-manager.max-per-route", _ConnPerRoute);
         _ClientConnectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
      }
      return _ClientConnectionManager;
   }

   /**
    * Synchronized with getClientConnectionManager, so a shutdown never races a rebuild.
    */
   private static synchronized void shutdownConnectionManager()
   {
      if (_ClientConnectionManager != null)
      {
         _Logger.infoCat("----Shutting down ClientConnectionManager");
         _ClientConnectionManager.shutdown();
         _ClientConnectionManager = null;
      }
   }

   /**
    * Returns the shared context, or builds a new one with an empty cookie store when none exists
    * or when forceCreate is set. A new context always resets the expiration.
    */
   private static synchronized HttpContext getHttpContext(boolean forceCreate)
   {
      if (_HttpContext != null && !forceCreate) 
         return _HttpContext;

      CookieStore cookieStore = new BasicCookieStore();
      _HttpContext = new BasicHttpContext();
      _HttpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
      // needLogin compares against this timestamp minus 60 s.
      _HttpContextExpiration = System.currentTimeMillis() + 5*60000; // 5 minutes
      return _HttpContext;
   }

   public static String buildFullURL(String protocol, String host, int port, String target)
   {
      return protocol + "://" + host + (port == 0 ? "" : ":" + port) + target;
   }

   /**
    * @param timeout socket timeout
    * @return
    */
   public HttpClient getHttpClient(int timeout)
   {
      // Builds a new client on each call but on the shared connection manager, so pooled
      // connections and the SSL setup carry over between calls. Only the socket timeout varies.
      HttpParams params = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(params, _CONNECTION_TIMEOUT);
      HttpConnectionParams.setSoTimeout(params, timeout);
      HttpConnectionParams.setSocketBufferSize(params, 8192);
      HttpProtocolParams.setUserAgent(params, "VMware VI Client/4.0.0");
      params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
      int sslPort = getSSLPort(_LoginConfig == null ? null : _LoginConfig.getServerAddress());
      boolean acceptAll = _LoginConfig == null ? false : _LoginConfig.isAcceptAll();

      HttpClient client = new DefaultHttpClient(getClientConnectionManager(acceptAll, sslPort), params);
      return client;
   }

   /**
    * Same as getHttpClient, except that stale-connection checking and automatic redirects are
    * turned off.
    */
   public HttpClient getHttpClientTest(int timeout)
   {
      HttpParams params = new BasicHttpParams();
      HttpConnectionParams.setStaleCheckingEnabled(params, false);
      HttpConnectionParams.setConnectionTimeout(params, _CONNECTION_TIMEOUT);
      HttpConnectionParams.setSoTimeout(params, timeout);
      HttpConnectionParams.setSocketBufferSize(params, 8192);
      HttpClientParams.setRedirecting(params, false);
      HttpProtocolParams.setUserAgent(params, "VMware VI Client/4.0.0");
      params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
      int sslPort = getSSLPort(_LoginConfig == null ? null : _LoginConfig.getServerAddress());
      boolean acceptAll = _LoginConfig != null ? _LoginConfig.isAcceptAll() : false;

      HttpClient client = new DefaultHttpClient(getClientConnectionManager(acceptAll, sslPort), params);
      return client;
   }

   @SuppressWarnings("unused")
   protected String getCookie(HttpContext ctx, String name)
   {
      // Returns the value of the first cookie whose name matches exactly, case-sensitive, or null
      // when none matches.
      CookieStore cookieStore = (CookieStore)ctx.getAttribute(ClientContext.COOKIE_STORE);
      List<Cookie> list=cookieStore.getCookies();
      for (Cookie cookie: list)
      {
         if (name.equals(cookie.getName()))
         {
            String value = cookie.getValue();
            return value;

         }
      }
      return null;
   }

   @SuppressWarnings("unused")
   protected void dumpHeaders(Header[] headers)
   {
      // Writes one "name=value" line per header to the info log.
      StringBuffer buff = new StringBuffer();
      for (Header header: headers)
         buff.append(header.getName())
         .append('=')
         .append(header.getValue())
         .append('\n');
      _Logger.infoCat("Http Header=\n"+buff.toString());
   }

   @SuppressWarnings("unused")
   protected void dumpCookies(HttpContext ctx)
   {
      // Logs every cookie in the context with its value, path and domain, one per line.
      StringBuffer buff = new StringBuffer();
      CookieStore cookieStore = (CookieStore)ctx.getAttribute(ClientContext.COOKIE_STORE);
      List<Cookie> list=cookieStore.getCookies();
      for (Cookie cookie: list)
      {
         buff
         .append(cookie.getName())
         .append('=')
         .append(cookie.getValue())
         .append(";Path=")
         .append(cookie.getPath())
         .append(";Domain=")
         .append(cookie.getDomain())
         .append('\n');
      }
      _Logger.infoCat("Http cookies=\n"+buff.toString());
   }

   public HttpRequestBase getPendingMethod()
   {
      return _PendingMethod;
   }

   public void setPendingMethod(HttpRequestBase pendingMethod)
   {
      _PendingMethod = pendingMethod;
   }

   public ZHttpListener getHttpListener()
   {
      return _HttpListener;
   }

   public void setHttpListener(ZHttpListener _HttpListener)
   {
      this._HttpListener = _HttpListener;
   }

   /**
    * Callbacks run on the requesting thread just before and just after each HTTP call; postExecute
    * also runs when the call fails.
    */
   public interface ZHttpListener
   {
      void preExecute(VIMClient client, int timeout);
      void postExecute(VIMClient client);
   }

   /**
    * Maps XML prefixes to the namespace URIs used by SAML, XML signature and WS-Security
    * documents. The second constructor adds to, or overrides, the default entries.
    */
   private class DSNamespaceContext implements NamespaceContext 
   {
      public DSNamespaceContext() 
      {
         namespaceMap.put("ds",  "http://www.w3.org/2000/09/xmldsig#");
         namespaceMap.put("saml2",  "urn:oasis:names:tc:SAML:2.0:assertion");
         namespaceMap.put("ns3",  "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
         namespaceMap.put("S",  "http://schemas.xmlsoap.org/soap/envelope/");
         namespaceMap.put("wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
         namespaceMap.put("ns2", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
      }

      public DSNamespaceContext(Map<String, String> namespaces) 
      {
         this();
         namespaceMap.putAll(namespaces);
      }

      /**
       * A field initializer runs before the constructor body, so this map already exists when the
       * constructor fills it.
       */
      private Map<String, String> namespaceMap = new HashMap<String, String>();

      public String getNamespaceURI(String prefix) 
      {
         return namespaceMap.get(prefix);
      }

      public void putPrefix(String prefix, String namespace) 
      {
         namespaceMap.put(prefix, namespace);
      }

      /**
       * A linear scan of the map. Because wsu and ns2 share one URI, which of the two is returned
       * depends on HashMap iteration order.
       */
      public String getPrefix(String namespace) 
      {
         for (String key : namespaceMap.keySet()) 
         {
            String value = namespaceMap.get(key);
            if (value.equals(namespace)) 
            {
               return key;
            }
         }
         return null;
      }

      public Iterator<String> getPrefixes(String namespace) 
      {
         return namespaceMap.keySet().iterator();
      }

   }

   /**
    * Checked exception that wraps either a cause or a message.
    */
   public static class ISException extends Exception
   {
      private static final long serialVersionUID = 1L;

      public ISException(Throwable e)
      {
         super(e);
      }

      public ISException(String message)
      {
         super(message);
      }

   }

   public static class ISInvalidDataException extends Exception
   {

      public ISInvalidDataException(String message)
      {
         super(message);
      }
   }

   /**
    * Holds a private key, a user certificate and an expiration time in epoch milliseconds.
    * hostChanged drops the static instance.
    */
   public static class SignInfo
   {
      private PrivateKey _PrivateKey;
      private X509Certificate _UserCert;
      private long _Expiration;

      public PrivateKey getPrivateKey()
      {
         return _PrivateKey;
      }
      public X509Certificate getUserCert()
      {
         return _UserCert;
      }
      /**
       * Milliseconds remaining until expiration; a negative value means it is already past.
       */
      public long getLife()
      {
         return _Expiration-System.currentTimeMillis();
      }
      public boolean isExpired()
      {
         return getLife()>10*60*1000; // 10 minutes
      }
   }

   @SuppressWarnings("unused")
   private static class SessionInfo
   {
      /**
       * The session manager name from the service instance, filled into the login and logout
       * templates.
       */
      private String _SessionManager;
      private String _ServerUUID;
      /**
       * Boxed, so the < 5.0 check in login unboxes it; querySession always supplies a value.
       */
      private Double _ApiVersion;
   }

   public static SignInfo generateKeyCertPair()
   {
      return null;
   }

   private static void verifySignedXML(byte[] xmldata) throws Exception
   {
   }

   public LoginConfig getLoginConfig()
   {
      return _LoginConfig;
   }

   public void setLoginConfig(LoginConfig _LoginConfig)
   {
      // Replacing the config does not clear the shared session or connection manager. A new server
      // address only takes effect for SSL once getHttpClient rebuilds the manager.
      this._LoginConfig = _LoginConfig;
   }

   private static final int _DEFAULT_SSL_PORT=443;
   /**
    * Port and trust mode the current connection manager was built with, compared on each
    * getClientConnectionManager call.
    */
   private static int _SSLPort = _DEFAULT_SSL_PORT;
   private static boolean _Insecured = false;
   private static final int _FILE_TIMEOUT=30000;

   private static ClientConnectionManager _ClientConnectionManager = null;
   private static int _ClientConnectionManagerShutdownCount = 0;
   /**
    * Allows up to 8 connections per route; the pool-wide total of 5 still applies.
    */
   public static ConnPerRoute _ConnPerRoute = new ConnPerRoute()
   {
      public int getMaxForRoute(HttpRoute r)
      {
         return 8;
      }
   };

   private static final int _MAX_CLIENT_CONNECTION_MANAGER_SHUTDOWNS = 1;

   private static SignInfo _SignInfo;
   /**
    * Epoch milliseconds, set to creation plus 5 minutes in getHttpContext.
    */
   private static long _HttpContextExpiration; // for expiration check
   /**
    * Static cookie context holding the login session cookie. It is shared by all instances and
    * threads, and null means not logged in.
    */
   private static HttpContext _HttpContext;

}
