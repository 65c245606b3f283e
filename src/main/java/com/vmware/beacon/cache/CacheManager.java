/*
 * Keeps a local cache of server inventory, alerts, KB articles, filters and categories in the
 * app's content provider, and coordinates how that cache is read, refreshed and synced. Query
 * methods build SQL selection and sort strings from rule objects and return cursors. needRefresh
 * overloads compare stored sync times with stale limits to choose HARD or SMART refresh, and
 * hardRefresh then hands the work to VIMClientController. Connection state is shared between
 * callers and a background ConnectionTask, which notifies a monitor that hardRefresh waits on.
 * init must run first, because checkFilters fills the filter and category id fields that most
 * other methods read.
 */
package com.vmware.beacon.cache;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.SystemClock;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.control.CommandController;
import com.vmware.beacon.model.DefaultCategory;
import com.vmware.beacon.model.EntityCommand;
import com.vmware.beacon.model.EnumHelper;
import com.vmware.beacon.model.FilterHelper;
import com.vmware.beacon.model.FilterItem;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.SnapshotParam;
import com.vmware.beacon.model.ZAccountItem;
import com.vmware.beacon.model.ZAlertArticleItem;
import com.vmware.beacon.model.ZAlertItem;
import com.vmware.beacon.model.ZEntityItem;
import com.vmware.beacon.model.ZEntityItemRule;
import com.vmware.beacon.model.ZTaskItem;
import com.vmware.beacon.model.perf.PerfMetricType;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.beacon.vim.ServiceManager;
import com.vmware.beacon.vim.VIMClientController;
import com.vmware.beacon.vim.VIMClientService;
import com.vmware.beacon.vim.config.LoginConfig;
import com.vmware.beacon.vim.exception.Soap404Exception;
import com.vmware.beacon.vim.exception.SoapException;
import com.vmware.mobile.db.DBHelper;
import com.vmware.mobile.helper.AssetsHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.oauth.AbstractGetTokenTask;
import com.vmware.mobile.oauth.OAuthHelper;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Item;
import com.vmware.mobile.share.ItemRule;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.SortRule;
import com.vmware.mobile.share.base.FileUtil;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.thread.CustomThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * CacheManager manages the locally cached vCenter data
 */
public class CacheManager {
    private static Logger _Logger = Logger.getLogger(CacheManager.class);

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static CacheManager _CacheManager;

    /**
     * Default stale limit. It is used for filters created without an explicit limit, for filters
     * that store 0, and for item detail in needRefresh(ctx, accountId, filterId, itemId).
     */
    private static final long _MAX_STALE = 5 * 60 * 1000L; // 5 minutes default stale time
    /**
     * Stale limit given to the KB and AlertDef filter rows and used for an alert's KB sync time,
     * so KB data is refetched at most once a day unless forced.
     */
    private static final long _MAX_KB_STALE = 24 * 60 * 60 * 1000L; // one day stale time for KB data
    /**
     * Stale limit stored on the Tasks filter row by checkFilters.
     */
    private static final long _MAX_STALE_TASKS = 1 * 60 * 1000L; // 1 minute stale time for tasks
    /**
     * Limit for the account-level needRefresh: more than this many milliseconds since the
     * account's timeSync gives HARD.
     */
    private static final long _MAX_STALE_NEVER = _MAX_STALE; // 5 minutes stale time for the account
    private static long _MIN_LIFE = 10 * 60 * 1000L; // 10 minutes
    private static final int _MAX_CONNECTING_WAIT = 30000;

    public static final TimeZone _UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

    /**
     * Most items a category may take in one add; checkCategoryVMCount enforces it and puts the
     * number in its error message.
     */
    private static final int _MAX_VIP_COUNT = 160;

    /**
     * SQL fragments joined into selection strings; each has spaces around it so plain string
     * concatenation still gives valid SQL.
     */
    protected static final String _AndOp = " AND ";
    protected static final String _OrOp = " OR ";
    /**
     * Substring match; for example, format(_LikeFormat, "name", "web") gives " ( name like '%web%'
     * ) ". Callers double single quotes in the pattern before formatting.
     */
    protected static final String _LikeFormat = " ( %s like '%%%s%%' ) ";
    private static final String _FlagsFormat = " ( ( %s & %s ) =%s ) "; // masked flags equal the given value
    private static final String _EqualFormat = " ( %s like '%s' ) ";
    private static final String _CastIntFormat = " CAST( %s as integer) ";
    private static final String _IsNullFormat = " ( %s is null ) ";
    private static final String _IsNotNullFormat = " ( %s is not null ) ";
    /**
     * Put after each sort column so that ordering ignores letter case.
     */
    private static final String _NO_CASE = " COLLATE NOCASE ";
    private static final String _ASC = " ASC ";
    private static final String _DESC = " DESC ";
    private static final String _ORDER_SEP = " , ";

    // sort key that puts null values last
    private static final String _NULL_LAST = " CASE WHEN %s IS NULL THEN 1 ELSE 0 END ";

    /**
     * Action of the ordered broadcast that autoRefresh sends after it starts a refresh.
     */
    public static final String _ACTION_AUTO_REFRESH = "com.vmware.beacon.AUOT_REFRESH";

    /**
     * Lock object that hardRefresh waits on while a connection is in progress; ConnectionTask
     * calls notifyAll on it in its finally block.
     */
    private Object _ConnectingMonitor = new Object();
    
    /**
     * Row ids of the fixed filter rows. Each stays -1 until checkFilters finds or creates its row,
     * so getters return -1 before init.
     */
    private long _KBFilterId = -1;
    private long _AlertDefFilterId = -1;

    private long _VIPFilterId = -1;
    private long _AllFilterId = -1;
    /**
     * Fixed sync id shared by the custom ZAlert and ZAlertDef rows that checkAlertAndCreate makes;
     * isCustomAlert and isCustomAlertDef compare against it.
     */
    public static final String _CUSTOM_ALERTDEF_SYNC_ID = "~alarm-999999999";
    /**
     * Row id of the custom alert, as returned by checkAlertAndCreate during checkFilters.
     */
    private long _CustomAlertId = -1;
    private long _AllCategoryId = -1;
    private long _NullCategoryId = -1;
    /**
     * Set by checkCategories; wipeData keeps this category row while deleting the other category
     * rows.
     */
    private long _WatchCategoryId = -1;
    private long _CloudFilterId = -1;
    private long _TaskFilterId = -1;

    private static final long _CLOUD_SYNC_INTERVAL = 60 * 1000L; // cloud sync interval, one minute
    private long _LastCloudSyncTime; // last time cloud sync fired
    private CloudSyncTimer _CloudSyncTimer; // internal timer used to fire cloud sync
    /**
     * Set by saveAccount when a new account is created or the server changes; checkSyncFromCloud
     * clears it and runs the pull once the connection is ready.
     */
    private boolean _SyncFromCloudRequested; // flags for on demand sync from cloud
    /**
     * Parsed service values of the default account, loaded lazily by getServiceValue; wipeData and
     * a failed lookup set it back to null so the next call parses again.
     */
    private JSONObject _ServiceValues;

    /**
     * Shared between callers and the ConnectionTask thread: CONNECTING while a task runs, then
     * CONNECTED, ERROR, or NONE when there is no valid account.
     */
    private ConnectingState _ConnectingState = ConnectingState.NONE;

    private enum ConnectingState {NONE, CONNECTED, CONNECTING, ERROR};
    public enum SyncState {IDLE, WAITING, OFFLINE, FAILED, SUCCESS, INPROGRESS};
    /**
     * SSO token data from the last acquireSSO call that changed it; a new token is compared with
     * this one to decide whether the connection must be reset.
     */
    private static SamlInfo _SamlInfoSaved;

    /**
     * Thrown by acquireSSO when the SSO provider gives no cursor or an empty one.
     */
    public static class SSOInvalidTokenException extends Exception {
        public SSOInvalidTokenException(String msg) {
            super(msg);
        }
    }

    /**
     * Bundles the projection, selection, arguments and sort order of one ContentResolver.query
     * call; queryTasks unpacks one made by getTaskEventQueryParameter.
     */
    public static class QueryParameter {
        private String _Selection;
        private String[] _SelectionArgs;
        private String _SortOrder;
        private String[] _Projection;

        public QueryParameter(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            _Projection = projection;
            _Selection = selection;
            _SelectionArgs = selectionArgs;
            _SortOrder = sortOrder;
        }

        public String getSelection() {
            return _Selection;
        }

        public String[] getSelectionArgs() {
            return _SelectionArgs;
        }

        public String getSortOrder() {
            return _SortOrder;
        }


        public String[] getProjection() {
            return _Projection;
        }
    }

    public static interface ProgressListener {
        public void onProgress(int progress);
    }

    public static class CanceledException extends Exception {

        private static final long serialVersionUID = 1L;

        public CanceledException() {
            super("Canceled");
        }
    }

    /**
     * Orders items by display name, ignoring case; used to sort siblings and the VM lists built by
     * getVMs.
     */
    public static class ItemComparator implements Comparator<VIMClientContract.ZItem> {
        public int compare(VIMClientContract.ZItem obj1, VIMClientContract.ZItem obj2) {
            return obj1.getDisplayName().compareToIgnoreCase(obj2.getDisplayName());
        }
    }

    /**
     * Orders detail rows by full name, ignoring case; getMOs uses it to sort storage and network
     * lists.
     */
    public static class ItemDetailComparator implements Comparator<VIMClientContract.ZItemDetail> {
        public int compare(VIMClientContract.ZItemDetail obj1, VIMClientContract.ZItemDetail obj2) {
            return obj1.getFullName().compareToIgnoreCase(obj2.getFullName());
        }
    }

    /**
     * SSO data read from the SSO provider's cursor (token, expiration, SAML token, private key and
     * certificate in columns 0 to 4); resetSync copies each field into the LoginConfig.
     */
    private static class SamlInfo {
        private long _Expiration;
        private byte[] _PrivateKey;
        private byte[] _SamlToken;
        private byte[] _X509Certificate;
        private String _Token;
    }

    /**
     * Protected so that instances come through getInstance, which creates the CacheManagerEx
     * subclass.
     */
    protected CacheManager() {
    }

    /**
     * Creates the instance lazily on the first call; every later call returns that same object.
     */
    public static CacheManager getInstance() {
        if (_CacheManager == null) {
            _CacheManager = new CacheManagerEx();
        }
        return _CacheManager;
    }

    /**
     * Pushes out any pending cloud sync, then logs the default account out. Errors are swallowed,
     * and the state is set to NONE in every case so the next refresh starts a fresh connection.
     * Housekeeping is turned off even when no account exists.
     */
    public void logout(Context ctx) throws Exception {
        try {
            VIMClientContract.ZAccount account = getDefaultAccount(ctx);
            if (!account.isInvalid()) {
                // The timer exists only after some change has called throttleCloudSync; flush does
                // nothing when no sync is pending.
                if (_CloudSyncTimer != null) {
                    _CloudSyncTimer.flush();
                }
                LoginConfig config = new LoginConfig(account);
                VIMClientController.getInstance(ctx).logout(ctx, config);
            }
            // else ignore logout when there is no account setup
        } catch (Throwable ignore) {
            // ignore logout error
        } finally {
            _ConnectingState = ConnectingState.NONE;
        }
        enableHouseKeeping(ctx, false);
    }

    public void resetSync(Context ctx) throws Exception {
        resetSync(ctx, null);
    }

    /**
     * When not connected, it starts a ConnectionTask, which reads the account itself. When
     * connected, it hands the controller a new login config, with the SSO fields when samlInfo is
     * given, then runs any pending cloud pull. If the account has become invalid, housekeeping is
     * turned off.
     */
    private void resetSync(Context ctx, SamlInfo samlInfo) throws Exception {
        if (_ConnectingState != ConnectingState.CONNECTED) {
            initConnection(ctx, false);
        } else {
            VIMClientContract.ZAccount account = getDefaultAccount(ctx);
            LoginConfig config = new LoginConfig(account);
            if (samlInfo != null) {
                config.setSSOToken(samlInfo._Token);
                config.setSamlToken(samlInfo._SamlToken);
                config.setExpiration(samlInfo._Expiration);
                config.setPrivateKey(samlInfo._PrivateKey);
                config.setX509Certificate(samlInfo._X509Certificate);
            }
            VIMClientController.getInstance(ctx).hostChanged(ctx, config);
            // Runs the pull that saveAccount asked for after a server switch, now that the
            // controller has the new host.
            checkSyncFromCloud();
            if (account.isInvalid()) {
                enableHouseKeeping(ctx, false);
            }
        }
    }

    /**
     * Wipes all cached data and then exits through GlobalHelper.exit.
     */
    public void resetAndRestart(Context ctx) throws Exception {
        clearAccounts(ctx);
        GlobalHelper.exit();
    }

    /**
     * Order matters: credentials are cleared first when neither offline mode nor always-on sync is
     * enabled, then the filter rows and their id fields are set up, then the connection starts,
     * since later refreshes read those ids.
     */
    public void init(Context ctx) throws Exception {
        checkAndClearAccount(ctx, !GlobalHelper.isOfflineEnabled() && !SettingsHelper.isSyncAlwaysOn());
        checkFilters(ctx);
        checkVCProperties(ctx);
        // Called for its effect of creating the RefreshManager instance before the connection
        // starts.
        RefreshManager.getInstance(ctx);
        initConnection(ctx, false);
    }

    /**
     * Does nothing while a connection is already CONNECTING, so this path runs one ConnectionTask
     * at a time. The state is set before the thread starts so hardRefresh sees CONNECTING at once.
     */
    private void initConnection(Context ctx, boolean waitForNotUsed) throws Exception {
        if (_ConnectingState != ConnectingState.CONNECTING) {
            _ConnectingState = ConnectingState.CONNECTING;
            CustomThread thread = new CustomThread(new ConnectionTask(ctx));
            thread.start();
        }
    }

    public boolean isConnected() {
        return _ConnectingState == ConnectingState.CONNECTED;
    }

    /**
     * Reads column 0 of the first account row; returns -1 when there is no row or the query fails.
     * Many load methods use -1 to mean no account yet.
     */
    public long getDefaultAccountId(Context ctx) {
        Cursor cur = null;
        try {
            cur = queryAccounts(ctx, null);
            if (cur.moveToNext()) {
                return cur.getLong(0);
            }
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return -1;
    }

    /**
     * HARD when more than _MAX_STALE_NEVER has passed since the account's timeSync. For example,
     * the timeSync of 0 written by checkAndClearAccount always gives HARD. Any error also gives
     * HARD.
     */
    public DBHelper.RefreshType needRefresh(Context ctx, long accountId) {
        DBHelper.RefreshType type;
        try {
            VIMClientContract.ZAccount account = VIMClientContract.ZAccount.restoreZAccountWithId(ctx, accountId);
            long timeSync = account.getTimeSync();
            type = (System.currentTimeMillis() - timeSync > _MAX_STALE_NEVER) ? DBHelper.RefreshType.HARD : DBHelper.RefreshType.SMART;
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
            type = DBHelper.RefreshType.HARD;
        }
        return type;
    }

    /**
     * Only makes sure a connection is being set up and returns 0; typeId is not read.
     */
    public int smartRefresh(Context ctx, long typeId) throws Exception {
        if (_ConnectingState != ConnectingState.CONNECTED) {
            initConnection(ctx, false);
        }
        return 0;
    }

    /**
     * Asks the controller for init data only while the account is not marked init-complete;
     * saveAccount clears that mark when the server changes.
     */
    private void refreshInitData(Context ctx, long accountId, DBHelper.RefreshType refreshType) throws Exception {
        VIMClientController controller = VIMClientController.getInstance(ctx);
        VIMClientContract.ZAccount acct = VIMClientContract.ZAccount.restoreZAccountWithId(ctx, accountId);
        if (!acct.isInitComplete()) {
            _Logger.infoCat("Request Loading init data");
            controller.loadInitData(accountId);
        }
    }

    /**
     * Restores the first account row. When there is none, or the read fails, it returns a new
     * empty ZAccountItem, so callers check isInvalid instead of null.
     */
    public ZAccountItem getDefaultAccount(Context ctx) {
        ZAccountItem item;
        try {
            Cursor cur = queryAccounts(ctx, null);
            try {
                if (cur.moveToFirst()) {
                    item = new ZAccountItem();
                    item.restore(cur);
                    item.setLogin(item.getLogin());
                    item.setPassword(item.getPassword());
                    return item;
                }
            } finally {
                cur.close();
            }
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
        // default empty account item
        item = new ZAccountItem();
        return item;
    }

    /**
     * Keeps a single account row. An existing row is updated in place, and its data is wiped first
     * if the new account points at another server. A missing row is inserted. Both a server switch
     * and a new insert request a cloud pull, which runs after the next connection. Pending
     * commands are then cleared. Errors are logged, not thrown.
     */
    public void saveAccount(Context ctx, VIMClientContract.ZAccount account) {
        _Logger.infoCat("------Saving accounts...login=");
        try {
            _SyncFromCloudRequested = false;
            String password = account.getPassword();
            String login = account.getLogin();
            ZAccountItem oldAccount = getDefaultAccount(ctx);
            String history = null;
            // The login history is merged into the stored row only when auto login is on;
            // otherwise null is written.
            if (SettingsHelper.isLoginAuto(ctx)) {
                history = oldAccount.updateHistory(account);
            }
            if (oldAccount.getRowId() != -1) {
                // On a different server the cached inventory would belong to the old one, so
                // everything is wiped before the row is reused.
                if (!isSameServer(account, oldAccount)) {
                    wipeData(ctx);
                    _SyncFromCloudRequested = true; // switch to another server
                    // Makes refreshInitData request init data again for the new server.
                    account.setInitComplete(false); // make sure get init data again
                }
                // Reusing the old row id makes update overwrite the existing row instead of adding
                // a second account.
                account.setRowId(oldAccount.getRowId());

                ContentValues cv = account.toContentValues();
                cv.put("login", login);
                cv.put("password", password);
                cv.put("history", history);
                account.update(ctx, cv);
            } else {
                _Logger.infoCat("Creating account, name=");
                account.setRowId(-1); // force insert
                account.setAccountType("com.vmware.beacon");
                account.setAccountName("account@mail.example");
                account.setLogin(login);
                account.setPassword(password);
                account.setHistory(history);
                account.save(ctx);
                _SyncFromCloudRequested = true;
            }
            if (_SyncFromCloudRequested) {
            }
            // Drops commands recorded by changeMO, since they refer to the previous login.
            CommandController.getInstance().clear();
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
    }

    /**
     * Same server when both accounts have the same non-empty UUID, or when the server addresses
     * are equal. For example, a new account with no UUID and the same address counts as the same,
     * and so does one whose UUID differs but whose address matches.
     */
    private boolean isSameServer(VIMClientContract.ZAccount newAccount, VIMClientContract.ZAccount oldAccount) {
        String newUUID = newAccount.getServerUUID();
        return (!StringUtil.isNull(newUUID) &&  StringUtil.equal(newUUID, oldAccount.getServerUUID()))
                || StringUtil.equal(newAccount.getServerAddress(), oldAccount.getServerAddress());
    }

    public void clearAccounts(Context ctx) {
        wipeData(ctx);
    }

    /**
     * Empties the cache in one batch: every row of the nine data tables goes, category rows other
     * than Watch are deleted, and other filter rows keep their settings but get timeSync 0. After
     * that the mapped articles are restored and the document folder is cleaned. Any error is
     * logged and ends the wipe.
     */
    public void wipeData(Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        try {
            _Logger.infoCat("*******Wiping data");
            _ServiceValues = null;
            clearMOCache();
            // clear all vCenter instances
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newDelete(VIMClientContract.ZKBArticle.CONTENT_URI).build());
            ops.add(ContentProviderOperation.newDelete(VIMClientContract.ZAlertArticle.CONTENT_URI).build());
            ops.add(ContentProviderOperation.newDelete(VIMClientContract.ZItemDetail.CONTENT_URI).build());
            ops.add(ContentProviderOperation.newDelete(VIMClientContract.ZAlertDef.CONTENT_URI).build());
            ops.add(ContentProviderOperation.newDelete(VIMClientContract.ZAlert.CONTENT_URI).build());
            ops.add(ContentProviderOperation.newDelete(VIMClientContract.ZCategoryItem.CONTENT_URI).build());
            ops.add(ContentProviderOperation.newDelete(VIMClientContract.ZTaskEvent.CONTENT_URI).build());
            ops.add(ContentProviderOperation.newDelete(VIMClientContract.ZHistData.CONTENT_URI).build());
            ops.add(ContentProviderOperation.newDelete(VIMClientContract.ZItem.CONTENT_URI).build());
            Cursor cur = cr.query(VIMClientContract.ZFilter.CONTENT_URI, null, null, null, null);
            try {
                ContentValues ucv = new ContentValues();
                ucv.put("timeSync", 0);

                while (cur.moveToNext()) {
                    long id = cur.getLong(0);
                    // Column positions are fixed by the filter table's layout; the value read as
                    // type is compared with 4, the filter type that checkCategoryAndCreate gives
                    // categories.
                    int type = cur.getInt(13);
                    String cat = cur.getString(10);
                    // User categories are removed. Filter rows are kept but reset to timeSync 0,
                    // so needRefresh for each of them returns HARD on the next check.
                    if (type == 4 && id != _WatchCategoryId) {
                        _Logger.infoCat("----Delete category=" + cat);
                        ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(VIMClientContract.ZFilter.CONTENT_URI, id)).build());
                    } else {
                        ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(VIMClientContract.ZFilter.CONTENT_URI, id))
                                .withValues(ucv)
                                .build());
                    }
                }
            } finally {
                cur.close();
            }
            // All deletes and updates go in a single applyBatch call to the provider authority.
            ctx.getContentResolver().applyBatch("com.vmware.beacon.provider", ops);
            // force is true because the article tables were just emptied, so the mapped articles
            // must be loaded again even though the marker exists.
            checkMappedArticlesAndCreate(ctx, _MAPPED_ARTICLES, true);
            // clean up the document folder
            FileUtil.cleanupDir(GlobalHelper.getDocumentFolder(), 0);
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
    }

    /**
     * Walks every account row. When clearPassword is true, it nulls login and password and sets
     * timeSync to 0, which also makes the account-level needRefresh return HARD. When it is false,
     * rows are only read.
     */
    public void checkAndClearAccount(Context ctx, boolean clearPassword) {
        _Logger.infoCat("check account...");
        try {
            Cursor cur = queryAccounts(ctx, null);
            try {
                while (cur.moveToNext()) {
                    VIMClientContract.ZAccount account = new VIMClientContract.ZAccount();
                    account.restore(cur);
                    if (clearPassword) {
                        ContentValues cv = new ContentValues();
                        cv.put("login", (String) null);
                        cv.put("password", (String) null);
                        cv.put("timeSync", 0L);
                        account.update(ctx, cv);
                    }
                }
            } finally {
                cur.close();
            }
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
    }

    /**
     * With a name, rows are filtered on account_name through a bound argument; with null, all
     * accounts are returned in provider order.
     */
    public Cursor queryAccounts(Context ctx, String name) throws Exception {
        ContentResolver resolver = ctx.getContentResolver();
        return resolver.query(VIMClientContract.ZAccount.CONTENT_URI, null,
                name != null ? "account_name = ?" : null,
                name != null ? new String[]{name} : null,
                null);
    }

    /**
     * A null rule sorts ascending.
     */
    private String getOrder(SortRule sortRule) {
        return ((sortRule == null || sortRule.getOrderBy() == SortRule.SortOrder.ASCENDING) ? _ASC : _DESC);
    }

    /**
     * Builds a parenthesised list for an SQL IN clause; for example, [1, 3] gives "(1,3)". A comma
     * is added only once the buffer holds more than the opening parenthesis.
     */
    private String valuesToSql(List<Integer> list) {
        StringBuffer strbuf = new StringBuffer();
        strbuf.append('(');
        for (Integer val : list) {
            if (strbuf.length() > 1) {
                strbuf.append(',');
            }
            strbuf.append(val);
        }
        strbuf.append(')');
        return strbuf.toString();
    }

    /**
     * Splits names on runs of ';' or ','; when no name maps to a value it uses -1, so the list is
     * "(-1)" rather than an empty "()".
     */
    private <T extends Enum<T>> String enumNamesToSql(Class<T> enumType, String str) {
        List<Integer> list = EnumHelper.enumNamesToValues(enumType, str.split("[;,]+"));
        if (list.size() == 0) {
            list.add(-1);
        }
        return valuesToSql(list);
    }

    /**
     * Uses each constant's ordinal, so the result matches columns that store ordinals; for
     * example, the first and third constants give "(0,2)".
     */
    private <T extends Enum<T>> String enumsToSql(T[] array) {
        List<Integer> list = new ArrayList<Integer>();
        for (T ele : array) {
            list.add(ele.ordinal());
        }
        return valuesToSql(list);
    }

    /**
     * For a VM, returns the other VMs on its host; for anything else, the other hosts in its
     * cluster. The item itself is skipped by a case-insensitive syncId match, and ids with no
     * stored row are dropped.
     */
    public List<VIMClientContract.ZItem> getEntitySiblings(Context ctx, ZEntityItem item, boolean lazyLoad) {
        String moIdStr;
        List<VIMClientContract.ZItem> siblings = new ArrayList<VIMClientContract.ZItem>();
        if (item.isVM()) {
            moIdStr = VIMClientContract.ZHostSystem.getVMs(item.getHostMO());
        } else {
            moIdStr = VIMClientContract.ZComputeResource.getHosts(item.getClusterMO());
        }

        if (!StringUtil.isNull(moIdStr)) {
            String[] vmIdArray = moIdStr.split("[;,]+");
            // Lazy loading applies only to lists of more than 16 ids; with 10 ids full rows are
            // loaded even when the caller asked for lazy.
            lazyLoad = lazyLoad && (vmIdArray.length > 16);
            for (String sid : vmIdArray) {
                // fast compare
                if (item.getSyncId().equalsIgnoreCase(sid)) {
                    continue;
                }
                VIMClientContract.ZItem sibling = VIMClientContract.ZItem.restoreZItemWithServerId(ctx, sid, lazyLoad);
                if (sibling != null) {
                    siblings.add(sibling);
                }
            }
        }

        // Lazy rows are left in server order; only fully loaded lists are sorted by display name.
        if (!lazyLoad && siblings.size() > 1) {
            Collections.sort(siblings, new ItemComparator());
        }
        return siblings;
    }

    /**
     * Main object types use the row id as given; other types store their alerts under the negated
     * id, so moId 42 of a non-main type queries itemId -42. An id of -1 gives an empty list.
     */
    public List<VIMClientContract.ZAlert> queryMOAlerts(Context ctx, long moId, MOType moType) {
        List<VIMClientContract.ZAlert> alerts = new ArrayList<VIMClientContract.ZAlert>();
        if (moId != -1) {
            try {
                Cursor cur = queryAlerts(ctx, moType.isMain() ? moId : -moId);
                try {
                    while (cur.moveToNext()) {
                        VIMClientContract.ZAlert alert = new VIMClientContract.ZAlert();
                        alert.restore(cur);
                        alerts.add(alert);
                    }
                } finally {
                    cur.close();
                }
            } catch (Exception ex) {
                _Logger.error("Unexpected error", ex);
            }

        }
        return alerts;
    }

    /**
     * setUserItemId forces the itemId clause, so even an id of -1 filters on itemId instead of
     * falling back to VIP alerts.
     */
    public Cursor queryAlerts(Context ctx, long itemId) throws Exception {
        ItemRule rule = new ItemRule();
        rule.setItemId(itemId);
        rule.setUserItemId(true);
        return queryAlerts(ctx, rule);
    }

    public Cursor queryAlerts(Context ctx, ItemRule rule) throws Exception {
        return queryAlerts(ctx, rule, null);
    }

    /**
     * Starts from "1=1" so every clause can be added with AND. Without an item id, only VIP alerts
     * are listed. A text pattern matches name, info or itemName. The default order is alertLevel
     * ascending, then newest start time first.
     */
    public Cursor queryAlerts(Context ctx, ItemRule rule, String orderBy) throws Exception {
        ContentResolver resolver = ctx.getContentResolver();
        String selection = "1=1";
        String []args = null;
        long itemId = rule.getItemId();
        if (itemId != -1 || rule.isUserItemId()) {
            selection += _AndOp;
            selection += "itemId=?";
            args = new String[] {String.valueOf(itemId)};
        } else {
            selection += _AndOp;
            selection += "flagVIP=1 ";
        }

        String textSearch = rule.getTextPattern();
        if (!StringUtil.isNull(textSearch)) {
            // Single quotes are doubled so the pattern stays inside the SQL string literal, e.g.
            // O'Neil becomes O''Neil.
            textSearch = textSearch.replace("'", "''");
            selection += _AndOp;
            selection += " ( ";
            selection += String.format(_LikeFormat, "name", textSearch);
            selection += _OrOp;
            selection += String.format(_LikeFormat, "info", textSearch);
            selection += _OrOp;
            selection += String.format(_LikeFormat, "itemName", textSearch);
            selection += " ) ";
        }

        if (StringUtil.isNull(orderBy)) {
            orderBy = "alertLevel ASC , startTimeUTC DESC ";
        }

        return resolver.query(VIMClientContract.ZAlert.CONTENT_URI, null,
                selection, args, orderBy);
    }

    public Cursor queryAlertArticles(Context ctx, ItemRule rule) throws Exception {
        return queryAlertArticles(ctx, rule, null);
    }

    public Cursor queryAlertArticle(Context ctx, long alertArticleId) throws Exception {
        ContentResolver resolver = ctx.getContentResolver();
        return resolver.query(VIMClientContract.ZAlertArticle.CONTENT_URI, null,
                "_id=?", new String[] {String.valueOf(alertArticleId)}, null);
    }

    /**
     * Builds the selection from the rule. Flags of 0 or more require an exact masked match.
     * Otherwise a positive source matches rows with flag bit 2 set or with that source. An item id
     * is taken as an alert id and narrowed to that alert's definition. syncAfter keeps only newer
     * rows.
     */
    public Cursor queryAlertArticles(Context ctx, ItemRule rule, String orderBy) throws Exception {
        ContentResolver resolver = ctx.getContentResolver();
        String selection = buildPreSelection();

        int flags = rule.getFlags();
        int source = rule.getSource();
        if (flags >= 0) {
            selection += _AndOp;
            // With mask 2 and flags 2 this adds " ( ( flags & 2 ) =2 ) ", which keeps rows whose
            // bit 2 is set whatever the other bits are.
            selection += String.format(_FlagsFormat, "flags",
                    String.valueOf(rule.getFlagsMask()), String.valueOf(flags));
        } else if (source > 0) {
            selection += _AndOp;
            selection += "(";
            selection += String.format(_FlagsFormat, "flags",
                    String.valueOf(rule.getFlagsMask()), String.valueOf(2));
            selection += _OrOp;
            selection += "source = " + source;
            selection += ")";
        }

        long alertId = rule.getItemId();
        if (alertId != -1) {
            // Article links are stored per alert definition, so the alert id is first resolved to
            // its alertDefId.
            VIMClientContract.ZAlert alert = VIMClientContract.ZAlert.restoreZAlertWithId(ctx, alertId);
            long alertDefId = alert.getAlertDefId();
            selection += _AndOp;
            selection += " ( alertDefId=" + alertDefId + " ) ";
        }

        String textSearch = rule.getTextPattern();
        if (!StringUtil.isNull(textSearch)) {
            textSearch = textSearch.replace("'", "''");
            selection += _AndOp;
            selection += " ( ";
            selection += String.format(_LikeFormat, "name", textSearch);
            selection += _OrOp;
            selection += String.format(_LikeFormat, "info", textSearch);
            selection += " ) ";
        }

        long syncAfter = rule.getSyncAfter();
        if (syncAfter > 0) {
            selection += _AndOp;
            selection += " ( timeSync > " + syncAfter + " ) ";
        }

        if (orderBy == null) {
            // Flagged rows first, then by rating, then most recently modified.
            orderBy = "flags DESC , rating DESC , timeModified DESC  ";
        }

        Uri uri = VIMClientContract.ZAlertArticle.CONTENT_URI;
        // The extra query parameter asks the provider for its index extras; the selection and
        // order stay the same.
        if (rule.isGroupExtras()) {
            uri = uri.buildUpon()
                    .appendQueryParameter("alert_article_index_extras", "true")
                    .build();
        }
        return resolver.query(uri, null,
                selection, null, orderBy);
    }

    /**
     * Requests the rows of both task types, TASK and STASK, with no state filter, through
     * getTaskEventQueryParameter.
     */
    public QueryParameter getOldTasksQueryParameter(Context ctx, ItemRule rule) throws Exception {
        return getTaskEventQueryParameter(ctx, rule, new MOType[]{MOType.TASK, MOType.STASK}, null);
    }

    public Cursor queryTasks(Context ctx, ItemRule rule) throws Exception {
        ContentResolver resolver = ctx.getContentResolver();
        QueryParameter param = getOldTasksQueryParameter(ctx, rule);
        return resolver.query(VIMClientContract.ZTaskEvent.CONTENT_URI, param.getProjection(),
                param.getSelection(), param.getSelectionArgs(), param.getSortOrder());
    }

    /**
     * Uses the same selection as queryItems; the useCategory parameter is added under the same
     * condition that adds the catId clause, so the count matches the list.
     */
    public int queryItemCount(Context ctx, ZEntityItemRule itemRule) throws Exception {
        ContentResolver resolver = ctx.getContentResolver();
        String selection = buildItemsSelection(resolver, itemRule);
        Uri uri = VIMClientContract.ZItem.CONTENT_URI;
        if (itemRule.isUseCategory()
                && itemRule.getCategoryType() != VIMClientContract.CategoryType.AllOnly.ordinal()) {
            uri = uri.buildUpon()
                    .appendQueryParameter("useCategory", "true")
                    .build();
        }
        return VIMClientContract.ZItem.count(ctx, uri, selection, null);
    }

    public Cursor queryItems(Context ctx, ZEntityItemRule itemRule) throws Exception {
        return queryItems(ctx, itemRule, (SortRule)null);
    }

    /**
     * Wraps a single rule in a list; null means the default displayName order.
     */
    public Cursor queryItems(Context ctx, ZEntityItemRule itemRule, SortRule sortRule) throws Exception {
        List<SortRule> sortRules = null;
        if (sortRule != null) {
            sortRules = new ArrayList<SortRule>();
            sortRules.add(sortRule);
        }
        return queryItems(ctx, itemRule, sortRules);
    }

    public Cursor queryItems(Context ctx, ZEntityItemRule itemRule,
            List<SortRule> sortRules) throws Exception {
        return queryItems(ctx, null, itemRule, sortRules);
    }

    /**
     * Each sort rule adds its column, NOCASE and direction, separated by commas; with no rules the
     * order is displayName ascending. Grouping puts rows without a cluster last, then orders by
     * the group column, then by the requested order. For example, group column hostName with a
     * descending name rule gives clusterName-null key, hostName ASC, name DESC.
     */
    public Cursor queryItems(Context ctx, String[] projections, ZEntityItemRule itemRule,
            List<SortRule> sortRules) throws Exception {
        ContentResolver resolver = ctx.getContentResolver();
        String selection = buildItemsSelection(resolver, itemRule);
        // always use NoCase sorting
        String orderBy;
        if (sortRules != null && sortRules.size() > 0) {
            StringBuffer strbuf = new StringBuffer();
            for (SortRule sortRule : sortRules) {
                if (strbuf.length() > 0) {
                    strbuf.append(_ORDER_SEP);
                }
                strbuf.append(sortRule.getSortBy());
                strbuf.append(_NO_CASE);
                strbuf.append(getOrder(sortRule));
            }
            orderBy = strbuf.toString();
        } else {
            orderBy = "displayName" + _NO_CASE + getOrder(null);
        }
        Uri uri = VIMClientContract.ZItem.CONTENT_URI;
        if (itemRule.isGroupExtras()) {
            String groupColumn = itemRule.getGroupColumn();
            orderBy = String.format(_NULL_LAST, "clusterName")
                    + _ORDER_SEP + groupColumn + _NO_CASE + _ASC
                    + _ORDER_SEP + orderBy;
            uri = uri.buildUpon()
                    .appendQueryParameter("group_item_index_extras", "true")
                    .appendQueryParameter("group_column", groupColumn)
                    .build();
        }
        if (itemRule.isUseCategory()
                && itemRule.getCategoryType() != VIMClientContract.CategoryType.AllOnly.ordinal()) {
            uri = uri.buildUpon()
                    .appendQueryParameter("useCategory", "true")
                    .build();
        }
        Cursor cursor = resolver.query(uri, projections,
                selection, null, orderBy);
        return cursor;
    }

    /**
     * " 1=1 " is always true, so clauses can be appended with AND without checking whether one
     * came before.
     */
    private String buildPreSelection() {
        String selection = new String(" 1=1 ");
        return selection;
    }

    /**
     * A server id replaces the whole selection with an exact syncId match and ignores every other
     * rule field. Otherwise the clauses are ANDed: item type by ordinal, vip=1 when flags is
     * exactly 1, category id unless the type is AllOnly, and a text pattern matched against seven
     * name columns.
     */
    private String buildItemsSelection(ContentResolver resolver, ZEntityItemRule rule) {
        String selection = buildPreSelection();
        final String equalFormat  = " ( %s = '%s' ) ";
        if (rule != null) {
            String serverId = rule.getServerId();
            if (!StringUtil.isNull(serverId)) {
                // This assignment discards " 1=1 " as well, so the result is only the syncId
                // clause.
                selection = String.format(equalFormat, "syncId", serverId);
            } else {
                if (rule.getMOType() != null) {
                    selection += _AndOp;
                    selection += " ( itemType = " + rule.getMOType().ordinal() + " ) ";
                }
                int flags = rule.getFlags();
                if (flags == 1) {
                    selection += _AndOp;
                    selection += "vip=1 ";
                }

                if (rule.isUseCategory() && rule.getCategoryType() != VIMClientContract.CategoryType.AllOnly.ordinal()) {
                    selection += _AndOp;
                    selection += " ( catId = " + rule.getCategoryId() + " ) ";
                }

                // A one-element array, so the text pattern adds at most one OR group.
                String []searches = new String[] {rule.getTextPattern()};
                for (String textSearch : searches) {
                    if (!StringUtil.isNull(textSearch)) {
                        textSearch = textSearch.replace("'", "''");
                        selection += _AndOp;
                        selection += " ( ";
                        selection += String.format(_LikeFormat, "name", textSearch);
                        selection += _OrOp;
                        selection += String.format(_LikeFormat, "dnsName", textSearch);
                        selection += _OrOp;
                        selection += String.format(_LikeFormat, "hostName", textSearch);
                        selection += _OrOp;
                        selection += String.format(_LikeFormat, "clusterName", textSearch);
                        selection += _OrOp;
                        selection += String.format(_LikeFormat, "resPoolName", textSearch);
                        selection += _OrOp;
                        selection += String.format(_LikeFormat, "folderName", textSearch);
                        selection += _OrOp;
                        selection += String.format(_LikeFormat, "tags", textSearch);
                        selection += " ) ";
                    }
                }
            }
        }

        return selection;
    }

    /**
     * Finds or creates each fixed filter row and keeps its id, then the default categories, the
     * custom alert and the mapped articles. Errors are logged, so ids not yet reached stay -1.
     */
    private void checkFilters(Context ctx) {
        _Logger.infoCat("----Checking filters...");
        try {
            // Filters are matched by type and name; maxStale is applied only when a row is
            // created.
            _AllFilterId = checkFilterAndCreate(ctx, 1, "VMs", null, null, 0, _MAX_STALE);
            _VIPFilterId = checkFilterAndCreate(ctx, 3, "VIPs", null, null, 1);
            _CloudFilterId = checkFilterAndCreate(ctx, 8, "Cloud", null, null, 0);
            _TaskFilterId = checkFilterAndCreate(ctx, 9, "Tasks", null, null, 0, _MAX_STALE_TASKS);

            checkCategories(ctx);
            _KBFilterId = checkFilterAndCreate(ctx, 6, "KB", null, null, 0, _MAX_KB_STALE);
            _AlertDefFilterId = checkFilterAndCreate(ctx, 10, "AlertDef", null, null, 0, _MAX_KB_STALE);

            // A null name is also written to the custom alert definition when it already exists.
            _CustomAlertId = checkAlertAndCreate(ctx, null);

            // Not forced: the mapped articles load only when their marker file is missing.
            checkMappedArticlesAndCreate(ctx, _MAPPED_ARTICLES, false);
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
    }

    /**
     * Looks up the Watch category by its localized name, without a category type clause. If it is
     * missing, every default category is created or updated and Watch's id is remembered. If Watch
     * exists, the other defaults are not checked.
     */
    private void checkCategories(Context ctx) throws Exception {
        String defCatName = ctx.getString(DefaultCategory.Watch.getCategory());
        VIMClientContract.ZFilter defCat = findCategoryFilter(ctx, defCatName, VIMClientContract.CategoryType.None);
        if (defCat == null) {
            _Logger.infoCat("----Create default categories...");
            DefaultCategory []cats = DefaultCategory.values();
            for (DefaultCategory cat : cats) {
                String name = ctx.getString(cat.getCategory());
                long catId = checkCategoryAndCreate(ctx, name, name, cat.getIcon(), 1, cat.getCategoryType(), cat.getSortOrder());
                if (cat == DefaultCategory.Watch) {
                    _WatchCategoryId = catId;
                }
            }
        } else {
            _WatchCategoryId = defCat.getRowId();
        }
    }

    /**
     * Counts membership rows for the category, whatever the VIP state of the items.
     */
    public int getCategoryItemCount(Context ctx, long catId) {
        return VIMClientContract.ZCategoryItem.count(ctx, VIMClientContract.ZCategoryItem.CONTENT_URI,
                "catId=?", new String[] {String.valueOf(catId)});
    }

    /**
     * Counts items through queryItemCount with flags 1, so only items with vip=1 in the category
     * are counted; any error gives 0.
     */
    public int getCategoryItemCount(Context ctx, long catId, String cat, int catType) {
        int i = 0;
        try {
            ZEntityItemRule itemRule = new ZEntityItemRule();
            itemRule.setCategoryId(catId);
            itemRule.setUseCategory(true);
            itemRule.setCategoryType(catType);
            itemRule.setFlags(1);
            i = queryItemCount(ctx, itemRule);
        } catch (Exception ignore) {
        }
        return i;
    }

    public long checkFilterAndCreate(Context ctx, int type, String name, String cat, String iconName, int flags) throws Exception {
        return checkFilterAndCreate(ctx, type, name, cat, iconName, flags, _MAX_STALE);
    }

    /**
     * Matches on type and name. An existing row gets only its icon rewritten, and only when the
     * stored or the new icon is non-null, so null to null makes no write; flags and maxStale are
     * left unchanged. A missing row is inserted with all the given values.
     */
    public long checkFilterAndCreate(Context ctx, int type, String name, String cat, String iconName, int flags, long maxStale) throws Exception {
        long id;
        Cursor cur = queryFilters(ctx, type, null, name, VIMClientContract.CategoryType.None, -1);
        try {
            if (cur.moveToNext()) {
                id = cur.getLong(0);
                _Logger.infoCat("----Change filter, id=" + id);
                String currIcon = cur.getString(6);
                if (currIcon != null || iconName != null) {
                    ContentValues ucv = new ContentValues();
                    ucv.put("icon", iconName);
                    ctx.getContentResolver().update(
                            ContentUris.withAppendedId(VIMClientContract.ZFilter.CONTENT_URI, id),
                            ucv, null, null);
                }
            } else {
                _Logger.infoCat("----Create filter, type=" + type + ", name=" + name + ", cat=" + cat + ", icon=" + iconName);
                VIMClientContract.ZFilter filter = new VIMClientContract.ZFilter();
                filter.setFilterType(type);
                filter.setName(name);
                filter.setCategory(cat);
                filter.setIcon(iconName);
                filter.setFlags(flags);
                filter.setMaxStale(maxStale);
                filter.save(ctx);

                id = filter.getRowId();
            }
        } finally {
            cur.close();
        }
        return id;
    }

    /**
     * Matches on category text and category type. A new row is created as filter type 4 with the
     * default stale limit. An existing row always gets its icon overwritten, even with null.
     */
    public long checkCategoryAndCreate(Context ctx, String name, String cat, String iconName, int flags, VIMClientContract.CategoryType type, int sortOrder) throws Exception {
        long id = findCategoryId(ctx, cat, type);
        if (id == -1) {
            _Logger.infoCat("----Create category, name=" + name + ", cat=" + cat + ", icon=" + iconName);
            VIMClientContract.ZFilter filter = new VIMClientContract.ZFilter();
            filter.setFilterType(4);
            filter.setName(name);
            filter.setCategory(cat);
            filter.setIcon(iconName);
            filter.setFlags(flags);
            filter.setCategoryType(type.ordinal());
            filter.setSortOrder(sortOrder);
            filter.setMaxStale(_MAX_STALE);
            filter.save(ctx);
            id = filter.getRowId();
        } else {
            _Logger.infoCat("----Change category, id=" + id);
            ContentValues ucv = new ContentValues();
            ucv.put("icon", iconName);
            ctx.getContentResolver().update(
                    ContentUris.withAppendedId(VIMClientContract.ZFilter.CONTENT_URI, id),
                    ucv, null, null);
        }
        return id;
    }

    /**
     * Makes sure one alert and one alert definition exist under the custom sync id and returns the
     * alert's row id. The definition's name is set to alertName each time, null included.
     */
    public long checkAlertAndCreate(Context ctx, String alertName) {
        long timeStart = System.currentTimeMillis();
        String syncId = _CUSTOM_ALERTDEF_SYNC_ID;
        VIMClientContract.ZAlert alert = VIMClientContract.ZAlert.restoreZAlertWithServerId(ctx, syncId);
        if (alert == null) {
            alert = new VIMClientContract.ZAlert();
            alert.setSyncId(syncId);
            alert.setAlertDefSyncId(syncId);
            alert.setStartTimeUTC(timeStart);
            alert.save(ctx);

            ContentValues ucv = new ContentValues();
            // itemId is cleared after the insert, so an itemId=? selection in queryAlerts never
            // returns this alert.
            ucv.putNull("itemId");
            alert.update(ctx, ucv);
        }

        VIMClientContract.ZAlertDef alertDef = VIMClientContract.ZAlertDef.restoreZAlertDefWithServerId(ctx, syncId);
        if (alertDef == null) {
            alertDef = new VIMClientContract.ZAlertDef();
            alertDef.setSyncId(syncId);
            alertDef.setName(alertName);
            alertDef.save(ctx);
        } else {
            ContentValues ucv = new ContentValues();
            ucv.put("name", alertName);
            alertDef.update(ctx, ucv);
        }

        return alert.getRowId();
    }

    /**
     * Finds the KB article for the URI, then the link between it and the alert definition. Without
     * forceCreate, a missing article or link returns -1; with it, both are created. An article
     * found only by its full URI gets a new timeSync, and its title when one is given. Returns the
     * link's row id.
     */
    public long checkArticleAndCreate(Context ctx, String alertDefSyncId, String uriStr, String title, boolean forceCreate) {
        _Logger.infoCat("----checkArticle, alertDefSyncId=" + alertDefSyncId + ", uri=" + uriStr + ", create=" + forceCreate);
        long timeSync = System.currentTimeMillis();
        VIMClientContract.ZKBArticle kb = null;
        String kbSyncId = getKBSyncId(uriStr);

        if (kbSyncId != null) {
            kb = VIMClientContract.ZKBArticle.restoreZKBArticleWithServerId(ctx, kbSyncId);
        }
        // When the URI gives no KB id, or no article has that id, the full URI string becomes the
        // sync id, so external web pages are stored under their address.
        if (kb == null) {
            _Logger.infoCat("----KB not found, try ext web article");
            kbSyncId = uriStr;
            kb = VIMClientContract.ZKBArticle.restoreZKBArticleWithServerId(ctx, kbSyncId);
            if (kb == null) {
                if (!forceCreate) {
                    return -1;
                } else {
                    _Logger.infoCat("---Creating KB article, uri=" + uriStr);
                    kb = new VIMClientContract.ZKBArticle();
                    kb.setSyncId(kbSyncId);
                    kb.setContentUri(uriStr);
                    kb.setName(title);
                    kb.setRating(-1);
                    kb.setTimeSync(timeSync);
                    kb.save(ctx);
                }
            } else {
                ContentValues ucv = new ContentValues();
                ucv.put("timeSync", timeSync);
                if (title != null) {
                    ucv.put("name", title);
                }
                kb.update(ctx, ucv);
            }
        }

        VIMClientContract.ZAlertDef alertDef = VIMClientContract.ZAlertDef.restoreZAlertDefWithServerId(ctx, alertDefSyncId);
        // The link is looked up with the sync id finally chosen, either the KB id or the full URI.
        VIMClientContract.ZAlertArticle alertArticle = findAlertArticle(ctx, alertDef.getRowId(), kbSyncId);
        if (alertArticle == null) {
            if (!forceCreate) {
                return -1;
            } else {
                _Logger.infoCat("---Creating AlertArticle"
                                + ", AlertDefId=" + alertDef.getRowId()
                                + ", kbSyncId=" + kbSyncId);
                alertArticle = new VIMClientContract.ZAlertArticle();
                alertArticle.setAlertDefId(alertDef.getRowId());
                alertArticle.setAlertDefSyncId(alertDef.getSyncId());
                alertArticle.setTimeSync(timeSync);
                alertArticle.setKBSyncId(kbSyncId);
                alertArticle.save(ctx);
            }
        }
        return alertArticle.getRowId();
    }

    /**
     * Copies a link to the definition of the alert toAlertId, keeping its sync time and its user
     * data, flags and quote. An existing link is overwritten with those values instead of being
     * duplicated.
     */
    public void cloneAlertArticle(Context ctx, VIMClientContract.ZAlertArticle art, long toAlertId) {
        String kbSyncId = art.getKBSyncId();
        _Logger.infoCat("#####Cloning AlertArticle from" + ", AlertDefId=" + art.getAlertDefId()
                + ", kbSyncId=" + kbSyncId);
        VIMClientContract.ZAlert toAlert = VIMClientContract.ZAlert.restoreZAlertWithId(ctx, toAlertId);
        String alertDefSyncId = toAlert.getAlertDefSyncId();
        VIMClientContract.ZAlertDef alertDef = VIMClientContract.ZAlertDef.restoreZAlertDefWithServerId(ctx, alertDefSyncId);
        long alertDefId = alertDef.getRowId();
        VIMClientContract.ZAlertArticle alertArticle = findAlertArticle(ctx, alertDefId, kbSyncId);
        if (alertArticle == null) {
            _Logger.infoCat("---Creating AlertArticle"
                    + ", AlertDefId=" + alertDefId
                    + ", kbSyncId=" + kbSyncId);
            alertArticle = new VIMClientContract.ZAlertArticle();
            alertArticle.setAlertDefId(alertDefId);
            alertArticle.setAlertDefSyncId(alertDefSyncId);
            alertArticle.setTimeSync(art.getTimeSync());
            alertArticle.setKBSyncId(kbSyncId);

            // clone user data
            alertArticle.setFlags(art.getFlags());
            alertArticle.setQuote(art.getQuote());

            alertArticle.save(ctx);
        } else {
            // update user data
            ContentValues ucv = new ContentValues();
            ucv.put("timeSync", art.getTimeSync());
            ucv.put("flags", art.getFlags());
            ucv.put("quote", art.getQuote());
            alertArticle.update(ctx, ucv);
        }
    }

    private static final String _MAPPED_ARTICLES = "mapped-articles.json";
    /**
     * The marker is named after the asset, e.g. mapped-articles.json.mk. It is saved only after a
     * successful restore, so a failure is tried again on the next call. force skips the marker
     * check.
     */
    private void checkMappedArticlesAndCreate(Context ctx, String artFile, boolean force) {
        String marker = artFile + ".mk";
        if (force || !GlobalHelper.hasInternalMarker(marker)) {
            try {
                _Logger.infoCat("----Creating mapped articles");
                String data = AssetsHelper.getTextFromAssets(artFile);
                FilterHelper.restoreFromJSON(ctx, data);
                GlobalHelper.saveInternalMarker(marker);
            } catch (Exception ex) {
                _Logger.error("Unable create Mapped articles", ex);
            }
        }
    }

    /**
     * Returns the externalId query value only for the KB article host (setting kb.article.host,
     * kb.vmware.com by default) with plainview=true. For
     * example, externalId=1234 gives "1234". A URI without a host throws.
     */
    public String getKBSyncId(String uriStr) {
        Uri uri = Uri.parse(uriStr);
        String kbSyncId = null;
        if (uri.getHost().equalsIgnoreCase(SettingsHelper.get(null, "kb.article.host", "kb.vmware.com"))) {
            String plainview = uri.getQueryParameter("plainview");
            if (plainview != null) {
                if ("true".equalsIgnoreCase(plainview)) {
                    kbSyncId = uri.getQueryParameter("externalId");
                }
            }
        }
        return kbSyncId;
    }

    /**
     * Returns the first link for the definition and sync id, or null when none is found or reading
     * fails.
     */
    private VIMClientContract.ZAlertArticle findAlertArticle(Context ctx, long alertDefId, String kbSyncId) {
        VIMClientContract.ZAlertArticle article;
        Cursor cur = ctx.getContentResolver().query(VIMClientContract.ZAlertArticle.CONTENT_URI, null,
                "alertDefId=? AND kbSyncId=?",
                new String[] {String.valueOf(alertDefId), kbSyncId}, null);
        try {
            if (cur.moveToNext()) {
                article = new VIMClientContract.ZAlertArticle();
                article.restore(cur);
                return article;
            }
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        } finally {
            cur.close();
        }
        return null;
    }

    /**
     * True only for the alert whose syncId equals the custom sync id; -1 and errors give false.
     */
    public boolean isCustomAlert(Context ctx, long alertId) {
        if (alertId != -1) {
            try {
                VIMClientContract.ZAlert alert = VIMClientContract.ZAlert.restoreZAlertWithId(ctx, alertId);
                return alert.getSyncId().equals(_CUSTOM_ALERTDEF_SYNC_ID);
            } catch (Exception ex) {
                _Logger.error("Unexpected error", ex);
            }
        }
        return false;
    }

    public boolean isCustomAlertDef(Context ctx, long alertDefId) {
        if (alertDefId != -1) {
            try {
                VIMClientContract.ZAlertDef alert = VIMClientContract.ZAlertDef.restoreZAlertDefWithId(ctx, alertDefId);
                return isCustomAlertDef(ctx, alert);
            } catch (Exception ex) {
                _Logger.error("Unexpected error", ex);
            }
        }
        return false;
    }

    /**
     * Compares syncIds; a definition with a null syncId would make equals throw.
     */
    public boolean isCustomAlertDef(Context ctx, VIMClientContract.ZAlertDef alert) {
        return alert.getSyncId().equals(_CUSTOM_ALERTDEF_SYNC_ID);
    }

    /**
     * Deletes by row id alone, with no cleanup of category memberships; errors are logged.
     */
    public void deleteFilter(Context ctx, long filterId) {
        try {
            ContentResolver resolver = ctx.getContentResolver();
            resolver.delete(ContentUris.withAppendedId(VIMClientContract.ZFilter.CONTENT_URI, filterId), null, null);
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
    }

    /**
     * Uses the cached All filter id; before checkFilters sets it, an empty ZFilter is returned.
     */
    public VIMClientContract.ZFilter getDefaultFilter(Context ctx) {
        long filterId = getAllFilterId();
        return filterId != -1 ? VIMClientContract.ZFilter.restoreZFilterWithId(ctx, filterId) : new VIMClientContract.ZFilter();
    }

    /**
     * Queries the database each time for a type 1 filter instead of using the cached field,
     * returning the first by name or -1.
     */
    public long getDefaultFilterId(Context ctx) {
        return findFilterIdOfType(ctx, 1);
    }

    public Cursor queryFilters(Context ctx, int type) throws Exception {
        return queryFilters(ctx, type, null, null, VIMClientContract.CategoryType.None, -1);
    }

    /**
     * Category rows (type 4) of the given category type, leaving out excludedId unless it is -1.
     */
    public Cursor queryCategoryFilters(Context ctx, VIMClientContract.CategoryType catType, long excludedId) throws Exception {
        return queryFilters(ctx, 4, null, null, catType, excludedId);
    }

    /**
     * Gives "sortOrder ASC , category COLLATE NOCASE ASC": the stored sort order first, then the
     * name without case.
     */
    public String getCategorySortOrder() {
        return "sortOrder" + _ASC + _ORDER_SEP
                + "category" + _NO_CASE + _ASC;
    }

    /**
     * Categories (type 4) sort by sortOrder and then name; other types sort by name. A category
     * text wins over catType. The Not* types exclude the AllOnly and NullOnly rows. Type -1
     * selects every filter type except 2 and binds no argument.
     */
    private Cursor queryFilters(Context ctx, int type, String cat, String name, VIMClientContract.CategoryType catType, long excludedId) throws Exception {
        ContentResolver resolver = ctx.getContentResolver();
        String orderBy;
        if (type == 4) {
            orderBy = getCategorySortOrder();
        } else {
            orderBy = "name" + _NO_CASE + _ASC;
        }
        String selection = "1=1";
        if (!StringUtil.isNull(cat)) {
            selection += _AndOp;
            // sqlEscapeString quotes the text and doubles embedded quotes; the comparison ignores
            // case.
            selection += "category=" + DatabaseUtils.sqlEscapeString(cat) + _NO_CASE;
        } else if (catType == VIMClientContract.CategoryType.NotNullAll) {
            // NOT all and null categories
            selection += _AndOp;
            selection += "catTypes<>" + VIMClientContract.CategoryType.AllOnly.ordinal();
            selection += _AndOp;
            selection += "catTypes<>" + VIMClientContract.CategoryType.NullOnly.ordinal();
        } else if (catType == VIMClientContract.CategoryType.NotAll) {
            selection += _AndOp;
            selection += "catTypes<>" + VIMClientContract.CategoryType.AllOnly.ordinal();
        } else if (catType == VIMClientContract.CategoryType.NotNull) {
            selection += _AndOp;
            selection += "catTypes<>" + VIMClientContract.CategoryType.NullOnly.ordinal();
        } else if (catType != VIMClientContract.CategoryType.None) {
            selection += _AndOp;
            selection += "catTypes=" + catType.ordinal();
        }

        if (excludedId != -1) {
            selection += _AndOp;
            selection += "_id<>" + excludedId; // exclude the given filter
        }

        if (!StringUtil.isNull(name)) {
            selection += _AndOp;
            selection += "name=" + DatabaseUtils.sqlEscapeString(name);
        }
        selection += _AndOp;
        // Example: type 4, catType NotAll, excludedId 7 gives "1=1 AND catTypes<>(AllOnly ordinal)
        // AND _id<>7 AND filterType =? " with the argument "4".
        selection += (type == -1 ? "filterType <> 2" : "filterType =? ");
        String []ss = (type == -1 ? null : new String[] {String.valueOf(type)});
        return resolver.query(VIMClientContract.ZFilter.CONTENT_URI, null,
                selection, ss, orderBy);
    }

    /**
     * Searches only NullOnly categories; an empty name gives -1 without a query.
     */
    public long findCategoryId(Context ctx, String cat) {
        VIMClientContract.ZFilter filter = null;
        if (!StringUtil.isNull(cat)) {
            filter = findCategoryFilter(ctx, cat);
        }
        return (filter == null ? -1 : filter.getRowId());
    }

    /**
     * Returns the first matching row id in category sort order, or -1 when none matches or the
     * query fails.
     */
    public long findCategoryId(Context ctx, String cat, VIMClientContract.CategoryType type) {
        try {
            Cursor cur = getInstance().queryFilters(ctx, 4, cat, null, type, -1);
            try {
                if (cur.moveToNext()) {
                    return cur.getLong(0);
                }
            } finally {
                cur.close();
            }
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
        return -1;
    }

    public VIMClientContract.ZFilter findCategoryFilter(Context ctx, String cat) {
        return findCategoryFilter(ctx, cat, VIMClientContract.CategoryType.NullOnly);
    }

    /**
     * Restores the first matching category row; null when none is found or the query fails.
     */
    public VIMClientContract.ZFilter findCategoryFilter(Context ctx, String cat, VIMClientContract.CategoryType catType) {
        VIMClientContract.ZFilter filter;
        try {
            Cursor cur = getInstance().queryFilters(ctx, 4, cat, null, catType, -1);
            try {
                if (cur.moveToNext()) {
                    filter = new VIMClientContract.ZFilter();
                    filter.restore(cur);
                    return filter;
                }
            } finally {
                cur.close();
            }
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
        return null;
    }

    /**
     * Query errors are ignored, so a failure looks the same as no filter: -1.
     */
    public long findFilterIdOfType(Context ctx, int type) {
        Cursor cur = null;
        try {
            cur = queryFilters(ctx, type);
            if (cur.moveToNext()) {
                return cur.getLong(0);
            }
        } catch (Exception ignore) {
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return -1;
    }

    /**
     * Dispatches on the runtime type, testing FilterItem first; any other object is not saved and
     * gives -1.
     */
    public long saveItem(Context ctx, Object item) throws Exception {
        return (item instanceof FilterItem) ? saveFilterItem(ctx, (FilterItem)item) :
                (item instanceof VIMClientContract.ZItem) ? saveZItem(ctx, (VIMClientContract.ZItem)item) :
                (item instanceof ZAlertArticleItem) ? saveZAlertArticleItem(ctx, (ZAlertArticleItem)item) :
                -1;
    }

    /**
     * Inserts a new row; an existing row gets the nickname the user edited. A chosen category
     * (not -1) takes the item in. A cloud sync is scheduled either way.
     */
    private long saveZItem(Context ctx, VIMClientContract.ZItem item) throws Exception {
        if (item.getRowId() == -1) {
            item.save(ctx);
        } else {
            ContentValues ucv = new ContentValues();
            ucv.put("nickName", item.getNickName());
            item.update(ctx, ucv);
        }
        // Category membership goes through updateVMCategory, which rejects the add when the
        // category is full.
        if (item.getCategoryId() != -1) {
            updateVMCategory(ctx, item.getCategoryId(), item.getRowId(), true);
        }
        throttleCloudSync();
        return item.getRowId();
    }

    /**
     * Saves the link's flags and quote, stamping timeSync when the link is marked. The KB
     * article's markCount is then counted again across all its links, after this update so the
     * change is included. The article's flags become 2 when any link is marked and 0 otherwise.
     */
    private long saveZAlertArticleItem(Context ctx, ZAlertArticleItem item) throws Exception {
        ContentValues ucv = new ContentValues();
        ucv.put("flags", item.getFlags());
        ucv.put("quote", item.getQuote());
        if (item.isMarked()) {
            ucv.put("timeSync", System.currentTimeMillis());
        }
        item.update(ctx, ucv);
        VIMClientContract.ZKBArticle kb = VIMClientContract.ZKBArticle.restoreZKBArticleWithServerId(ctx, item.getKBSyncId());
        int markCount = calcKBMarkCount(ctx, item.getKBSyncId());
        ContentValues ucv1 = new ContentValues();
        ucv1.put("markCount", markCount);
        ucv1.put("flags", markCount > 0 ? 2 : 0);
        kb.update(ctx, ucv1);
        throttleCloudSync();
        return item.getRowId();
    }

    /**
     * Counts links to the article with bit 2 set, reading column 0 of the COUNT_COLUMNS
     * projection; 0 when there is no row or the read fails.
     */
    private int calcKBMarkCount(Context ctx, String kbSyncId) {
        Cursor cursor = ctx.getContentResolver().query(VIMClientContract.ZAlertArticle.CONTENT_URI, VIMClientContract.ZAlertArticle.COUNT_COLUMNS,
                "kbSyncId=? AND " + String.format(_FlagsFormat, "flags",
                        String.valueOf(2), String.valueOf(2)),
                new String[] {kbSyncId}, null);
        try {
            if (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } catch (Exception ex) {
            _Logger.error("Unable to calc KB mark count, kb=" + kbSyncId, ex);
        } finally {
            cursor.close();
        }
        return 0;
    }

    /**
     * Only adds operations; the caller applies them. catId -1 resets every category row (filter
     * type 4), otherwise just that row. A timeSync of 0 makes needRefresh for those filters return
     * HARD, so their members are fetched again.
     */
    public void resetVIPTimeSync(ArrayList<ContentProviderOperation> ops, long catId) {
        ContentValues ucv = new ContentValues();
        ucv.put("timeSync", 0);
        if (catId == -1) {
            ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(VIMClientContract.ZFilter.CONTENT_URI);
            b.withSelection("filterType=?", new String[] {String.valueOf(4)});
            ops.add(b.withValues(ucv).build());
        } else {
            ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(VIMClientContract.ZFilter.CONTENT_URI, catId));
            ops.add(b.withValues(ucv).build());
        }
    }

    /**
     * For categories, the name must be unique among NullOnly categories. A new category takes its
     * category text as its name, an edit writes only category and icon, and a cloud sync is
     * scheduled. Other filters are inserted, or fully updated, with no cloud sync. Returns the
     * item's internal id.
     */
    private long saveFilterItem(Context ctx, FilterItem item) throws Exception {
        long internalId;
        if (item.getFilterType() == 4) {
            long filterId = findCategoryId(ctx, item.getCategory());
            // Example: renaming category row 5 to a name held by row 8 throws; keeping row 5's own
            // name passes, since the match is the same row.
            if (filterId != -1 && filterId != item.getRowId()) {
                throw new Exception(ctx.getString(R.string.errorCategoryExists));
            }
            if (item.getRowId() == -1) {
                item.setName(item.getCategory());
                item.save(ctx);
            } else {
                ContentValues ucv = new ContentValues();
                ucv.put("category", item.getCategory());
                ucv.put("icon", item.getIcon());
                item.update(ctx, ucv);
            }
            throttleCloudSync();
            internalId = item.getInternalId();
        } else {
            if (item.getRowId() == -1) {
                item.save(ctx);
            } else {
                ContentValues cv = item.toContentValues();
                item.update(ctx, cv);
            }
            internalId = item.getInternalId();
        }
        return internalId;
    }

    public FilterItem getFilterItem(Context ctx, long id) {
        return FilterItem.restoreFilterItemWithId(ctx, id);
    }

    /**
     * Only filter items are deleted; anything else is ignored.
     */
    public void deleteItem(Context ctx, AnyItem item) throws Exception {
        if (item instanceof FilterItem) {
            deleteFilter(ctx, (VIMClientContract.ZFilter)item);
        }
    }

    /**
     * Categories go through deleteCategory so their memberships and VIP flags are handled; other
     * filters are deleted directly by id.
     */
    private void deleteFilter(Context ctx, VIMClientContract.ZFilter filter) throws Exception {
        if (filter.getFilterType() == 4) {
            deleteCategory(ctx, filter);
        } else {
            deleteFilter(ctx, filter.getRowId());
        }
    }

    /**
     * Queues the removal of every member item, as removeVMCategory does for single items, then the
     * category row, and applies all of it as one batch before scheduling a cloud sync.
     */
    private void deleteCategory(Context ctx, VIMClientContract.ZFilter filter) throws Exception {
        _Logger.infoCat("Deleting category=" + filter.getCategory());
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        long catId = filter.getRowId();
        Cursor cur = ctx.getContentResolver().query(VIMClientContract.ZCategoryItem.CONTENT_URI,
                new String[] {"itemId"},
                "catId=?", new String[] {String.valueOf(catId)}, null);
        try {
            while (cur.moveToNext()) {
                long itemId = cur.getLong(0);
                removeVMCategory(ctx, catId, itemId, ops);
            }
        } finally {
            cur.close();
        }

        ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(
                VIMClientContract.ZFilter.CONTENT_URI, filter.getRowId()))
                .build());

        ctx.getContentResolver().applyBatch("com.vmware.beacon.provider", ops);
        throttleCloudSync();
    }

    /**
     * Returns HARD when the filter's last sync is older than its stale limit, with 0 meaning the
     * default. A category that has been synced also counts as fresh up to the VIP filter's last
     * auto sync. For example, a category timeSync of 1000 and a VIP auto sync of 5000 use 5000,
     * while a category timeSync of 0 stays 0 and gives HARD. filterId -1 gives SMART, and errors
     * give HARD.
     */
    public DBHelper.RefreshType needRefresh(Context ctx, long accountIdNotUsed, long filterId) {
        DBHelper.RefreshType type;
        try {
            if (filterId != -1) {
                VIMClientContract.ZFilter filter = VIMClientContract.ZFilter.restoreZFilterWithId(ctx, filterId);
                long maxStale = filter.getMaxStale();
                if (maxStale == 0) {
                    maxStale = _MAX_STALE;
                }
                long timeNow = System.currentTimeMillis();
                long timeSync = filter.getTimeSync();

                if (filter.getFilterType() == 4) {
                    // a synced category also counts as synced at the last VIP filter auto sync
                    if (timeSync > 0) {
                        VIMClientContract.ZFilter vipFilter = VIMClientContract.ZFilter.restoreZFilterWithId(ctx, getVIPFilterId());
                        long vipTimeSync = vipFilter.getTimeAutoSync();
                        timeSync = Math.max(timeSync, vipTimeSync);
                    }
                }

                if (timeNow - timeSync > maxStale) {
                    return DBHelper.RefreshType.HARD;
                }
            }
            type = DBHelper.RefreshType.SMART;
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
            type = DBHelper.RefreshType.HARD;
        }
        return type;
    }

    /**
     * For the KB filter, an alert with an alternate name always refreshes, and otherwise its KB
     * sync time is checked against one day. For other filters, HARD when the item's summary is
     * newer than its detail, or the detail is older than five minutes; e.g. timeSync 2000 with
     * fullTimeSync 1000 gives HARD. Errors give HARD.
     */
    public DBHelper.RefreshType needRefresh(Context ctx, long accountId, long filterId, long itemId) {
        DBHelper.RefreshType type;
        try {
            long timeSync, timeParent, timeNow;
            long maxStale = _MAX_STALE;
            if (filterId == getKBFilterId()) {
                VIMClientContract.ZAlert alert = VIMClientContract.ZAlert.restoreZAlertWithId(ctx, itemId);
                if (!StringUtil.isNull(alert.getAlternateName())) {
                    // force refresh for alternate URL
                    timeParent = timeSync = 0;
                } else {
                    timeParent = timeSync = alert.getKBTimeSync();
                }
                maxStale = _MAX_KB_STALE;
            } else {
                VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithId(ctx, itemId);
                timeParent = item.getTimeSync();
                timeSync = item.getFullTimeSync();
            }
            timeNow = System.currentTimeMillis();
            type = (timeParent > timeSync || (timeNow - timeSync) > maxStale) ? DBHelper.RefreshType.HARD : DBHelper.RefreshType.SMART;
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
            type = DBHelper.RefreshType.HARD;
        }
        return type;
    }

    public void abortRefresh(Context ctx, long accountId, long filterId) {
        VIMClientController.getInstance(ctx).abort(accountId, filterId, -1);
    }

    public void clearScreenshotRequests(Context ctx) {
        VIMClientController.getInstance(ctx).clearScreenshotRequests();
    }

    /**
     * Starts a hard refresh of the filter only when needRefresh reports HARD; errors are logged.
     */
    public void checkRefrsh(Context ctx, long filterId) {
        try {
            DBHelper.RefreshType type = getInstance().needRefresh(ctx, -1, filterId);
            if (type == DBHelper.RefreshType.HARD) {
                hardRefresh(ctx, -1, filterId);
            }
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
    }

    public void hardRefresh(Context ctx, long accountId, long filterId) throws Exception {
        hardRefresh(ctx, accountId, filterId, null);
    }

    /**
     * A filter id of -1 refreshes nothing.
     */
    public void hardRefresh(Context ctx, long accountId, long filterId, LoadType loadType) throws Exception {
        if (filterId != -1) {
            hardRefresh(ctx, accountId, filterId, -1, loadType);
        }
    }

    /**
     * Apart from KB refreshes, this needs an account and a live connection. While connecting it
     * waits up to 2 s. If still not connected it starts a connection and throws, so the caller
     * must try again. Init data is requested first, then KB articles, a whole filter or a single
     * item are synced depending on the filter and item ids.
     */
    public void hardRefresh(Context ctx, long accountId, long filterId, long itemId, LoadType loadType) throws Exception {
        if (accountId == -1) {
            accountId = getDefaultAccountId(ctx);
        }
        if (filterId != getKBFilterId()) {
            if (accountId == -1) {
                throw new Exception("Account Not ready, abort hardRefresh");
            } else if (_ConnectingState == ConnectingState.CONNECTING) {
                synchronized (_ConnectingMonitor) {
                    try {
                        // Bounded wait; ConnectionTask's notifyAll ends it early when connecting
                        // finishes either way.
                        _ConnectingMonitor.wait(2000);
                    } catch (InterruptedException ignore) {
                        // take chances
                    }
                }
            }
            if (_ConnectingState != ConnectingState.CONNECTED) {
                initConnection(ctx, false);
                throw new Exception("Connection Not ready, init connection");
            } else if (useSSO()) {
                acquireSSO(ctx);
            }
        }
        _Logger.infoCat("----Hard refreshing, account=" + accountId + ", filter=" + filterId + ", itemId=" + itemId);
        if (filterId != getKBFilterId()) {
            refreshInitData(ctx, accountId, DBHelper.RefreshType.SMART);
        }
        VIMClientController controller = VIMClientController.getInstance(ctx);
        if (filterId == getKBFilterId()) {
            if (loadType == LoadType.Full) {
                controller.loadAlertArticle(accountId, filterId, itemId, loadType);
            } else {
                controller.syncAlertArticles(accountId, filterId, itemId);
            }
        } else {
            if (itemId == -1) {
                controller.syncItems(accountId, filterId, loadType);
            } else {
                controller.loadItem(accountId, filterId, itemId, loadType);
            }
        }
    }

    /**
     * Searches under the All filter, with the default account when accountId is -1; errors are
     * logged.
     */
    public void hardSearch(Context ctx, long accountId, String term) {
        try {
            long searchAccountId = (accountId == -1) ? getDefaultAccountId(ctx) : accountId;
            long filterId = getInstance().getAllFilterId();
            VIMClientController controller = VIMClientController.getInstance(ctx);
            controller.searchItems(searchAccountId, filterId, term);
        } catch (Exception ex) {
            _Logger.error("Unable to search", ex);
        }
    }

    /**
     * With debug enabled, an OAuth token is fetched first and the upload runs in the token
     * callback; otherwise it runs at once with an empty token. now is passed to the controller
     * unchanged.
     */
    private void syncToCloud(final long accountId, final long filterId, final boolean now) throws Exception {
        final Context ctx = GlobalHelper.getContext();
        if (GlobalHelper.isDebugEnabled()) {
            OAuthHelper.getOAuthToken(ctx, new AbstractGetTokenTask.OAuthTokenListener() {
                public void onSuccess(String token) {
                    _Logger.infoCat("####Got OAuthToken");
                    VIMClientController controller = VIMClientController.getInstance(ctx);
                    try {
                        controller.syncToCloud(accountId, filterId, token, now);
                    } catch (Exception ex) {
                        _Logger.error("Unable to save to cloud", ex);
                    }
                }
            });
        } else {
            VIMClientController controller = VIMClientController.getInstance(ctx);
            try {
                controller.syncToCloud(accountId, filterId, new String(), now);
            } catch (Exception ex) {
                _Logger.error("Unable to save to cloud", ex);
            }
        }
    }

    /**
     * The flag is cleared before the pull, so each request runs at most one pull even if that pull
     * fails.
     */
    private void checkSyncFromCloud() throws Exception {
        if (_SyncFromCloudRequested) {
            _SyncFromCloudRequested = false;
            syncFromCloud();
        }
    }

    public void syncFromCloud() throws Exception {
        syncFromCloud(-1, getCloudFilterId(), null);
    }

    /**
     * Same as syncFromCloud but reads from a local file; the path is passed through to the
     * controller.
     */
    public void syncFromFile(String sourcePath) throws Exception {
        syncFromCloud(-1, getCloudFilterId(), sourcePath);
    }

    /**
     * Runs the controller's pull with an empty token, and with sourcePath when it is not null.
     * With debug enabled and no source path, it also requests an OAuth token, whose callback pulls
     * again with that token.
     */
    private void syncFromCloud(final long accountId, final long filterId, final String sourcePath) throws Exception {
        final Context ctx = GlobalHelper.getContext();
        String token = new String();
        if (GlobalHelper.isDebugEnabled() && (sourcePath == null)) {
            OAuthHelper.getOAuthToken(ctx, new AbstractGetTokenTask.OAuthTokenListener() {
                public void onSuccess(String token) {
                    _Logger.infoCat("####Got OAuthToken");
                    VIMClientController controller = VIMClientController.getInstance(ctx);
                    try {
                        controller.syncFromCloud(accountId, filterId, token, null);
                    } catch (Exception ex) {
                        _Logger.error("Unable to sync from cloud", ex);
                    }
                }
            });
        }
        VIMClientController controller = VIMClientController.getInstance(ctx);
        try {
            controller.syncFromCloud(accountId, filterId, token, sourcePath);
        } catch (Exception ex) {
            _Logger.error("Unable to sync from cloud", ex);
        }
    }

    /**
     * Unlike hardRefresh, a missing account only logs a warning and returns; no connection check
     * is made.
     */
    public void loadItem(Context ctx, long accountId, long itemId, LoadType loadType) throws Exception {
        if (accountId == -1) {
            accountId = getDefaultAccountId(ctx);
        }
        if (accountId == -1) {
            _Logger.warn("Not ready, abort loadItem");
        } else {
            VIMClientController controller = VIMClientController.getInstance(ctx);
            controller.loadItem(accountId, -1, itemId, loadType);
        }
    }

    public void loadItemPerf(Context ctx, long accountId, long itemId, List<PerfMetricType> metrics, LoadType loadType) throws Exception {
        if (accountId == -1) {
            accountId = getDefaultAccountId(ctx);
        }
        if (accountId == -1) {
            _Logger.warn("Not ready, abort loadItemPerf");
        } else {
            VIMClientController controller = VIMClientController.getInstance(ctx);
            controller.loadItemPerf(accountId, -1, itemId, metrics, loadType);
        }
    }

    public void loadScreenshot(Context ctx, long accountId, long itemId) {
        try {
            if (accountId == -1) {
                accountId = getDefaultAccountId(ctx);
            }
            if (accountId == -1) {
                _Logger.warn("Not ready, abort loadScreenshot");
            } else {
                VIMClientController controller = VIMClientController.getInstance(ctx);
                controller.loadScreenshot(accountId, itemId);
            }
        } catch (Exception ex) {
            _Logger.error("Unable to laod screenshot", ex);
        }
    }

    /**
     * Before sending the command, it clears the item's task, sets the pending flag and, for power
     * commands, stores powerState "unknown", so lists show the change is in progress. After
     * sending, it records the command under the item id in CommandController.
     */
    public void changeMO(Context ctx, long accountId, long itemId, EntityCommand cmd) throws Exception {
        if (accountId == -1) {
            accountId = getDefaultAccountId(ctx);
        }
        if (accountId == -1) {
            _Logger.warn("Not ready, abort changeVM");
        } else {
            _Logger.infoCat("----Change MO=" + itemId + ", cmd=" + cmd);
            VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithId(ctx, itemId);

            item.setTask(null);
            item.setTaskPending(true);
            ContentValues ucv = new ContentValues();
            // The pending state is kept in the flags column, which clearTaskPending writes back
            // later.
            ucv.put("task", item.getTask());
            ucv.put("flags", item.getFlags());
            if (cmd.getPowerStateTarget() != null) {
                ucv.put("powerState", "unknown");
            }
            item.update(ctx, ucv);

            VIMClientController controller = VIMClientController.getInstance(ctx);
            controller.changeMO(accountId, itemId, cmd.getCommand());

            CommandController.getInstance().put(itemId, cmd);
        }
    }

    /**
     * Resolves the default account when given -1 and passes the command text to the controller
     * unchanged.
     */
    public void changeAlarm(Context ctx, long accountId, long itemId, String cmd) throws Exception {
        if (accountId == -1) {
            accountId = getDefaultAccountId(ctx);
        }
        if (accountId == -1) {
            _Logger.warn("Not ready, abort changeAlarm");
        } else {
            _Logger.infoCat("----Change Alarm=" + itemId + ", cmd=" + cmd);
            VIMClientController controller = VIMClientController.getInstance(ctx);
            controller.changeAlarm(accountId, itemId, cmd);
        }
    }

    /**
     * Uses the AlertDef filter id, so it needs checkFilters to have run.
     */
    public void changeAlarmDef(Context ctx, long accountId, long itemId, String cmd) throws Exception {
        if (accountId == -1) {
            accountId = getDefaultAccountId(ctx);
        }
        if (accountId == -1) {
            _Logger.warn("Not ready, abort changeAlarmDef");
        } else {
            _Logger.infoCat("----Change AlarmDef=" + itemId + ", cmd=" + cmd);
            VIMClientController controller = VIMClientController.getInstance(ctx);
            controller.changeAlarmDef(accountId, getAlertDefFilterId(), itemId, cmd);
        }
    }

    /**
     * Uses the Tasks filter id, so it needs checkFilters to have run.
     */
    public void changeTask(Context ctx, long accountId, long itemId, String cmd) throws Exception {
        if (accountId == -1) {
            accountId = getDefaultAccountId(ctx);
        }
        if (accountId == -1) {
            _Logger.warn("Not ready, abort changeTask");
        } else {
            _Logger.infoCat("----Change Task=" + itemId + ", cmd=" + cmd);
            VIMClientController controller = VIMClientController.getInstance(ctx);
            controller.changeTask(accountId, getTaskFilterId(), itemId, cmd);
        }
    }

    /**
     * Writes only when the pending flag is set, saving a provider update otherwise.
     */
    public void clearTaskPending(Context ctx, VIMClientContract.ZItem item) throws Exception {
        if (item.isTaskPending()) {
            item.setTaskPending(false);
            ContentValues ucv = new ContentValues();
            ucv.put("flags", item.getFlags());
            item.update(ctx, ucv);
        }
    }

    /**
     * Loads the item and fills in only the related objects of the requested type. For VM, a VM
     * gets its host and a non-VM gets its VMs. For HS, a host gets its cluster. For NW and DS, up
     * to 128 networks or datastores. Returns null when the row is missing.
     */
    public Item getEntityItem(Context ctx, long itemId, MOType roType) {
        ZEntityItem item = loadEntityItem(ctx, itemId);
        if (item == null) {
            item = null;
        } else {
            int maxMO = 128;
            if (roType == MOType.VM) {
                if (item.isVM()) {
                    item.setHostMO(getHostMO(ctx, item));
                } else {
                    item.setHostVMs(getVMs(ctx, item.getVMs(), false));
                }
            } else if (roType == MOType.HS) {
                if (item.isHost()) {
                    String cluster = item.getCluster();
                    // With maxMO set to 0, the useCache argument below evaluates to false.
                    maxMO = 0;
                    item.setClusterMO(getMO(ctx, -1, cluster, maxMO != 0));
                }
            } else if (roType == MOType.NW) {
                item.setNetworkMOs(getMOs(ctx, -1, item.getNetworks(), maxMO, false));
            } else if (roType == MOType.DS){
                item.setStorageMOs(getMOs(ctx, -1, item.getStorages(), maxMO, false));
            }
        }
        return item;
    }

    public Item getFullItem(Context ctx, long itemId) {
        return getFullItem(ctx, itemId, LoadType.Full, false);
    }

    /**
     * Full loads the resource pool, the host, cluster and folder (or the cluster and VMs for
     * non-VMs), and up to 128 storages and networks. Full and both Resources types also load the
     * usage detail, using the cache only for ResourcesCache. Any non-null load type then runs
     * fixItem.
     */
    public Item getFullItem(Context ctx, long itemId, LoadType loadType, boolean lazyLoadMO) {
        ZEntityItem item = loadEntityItem(ctx, itemId);
        if (item == null) {
            item = null;
        } else {
            if (loadType == LoadType.Full) {
                item.setResourcePoolMO(getMO(ctx, -1, item.getResourcePool(), false));
                if (item.isVM()) {
                    item.setHostMO(getHostMO(ctx, item));

                    // A VM's cluster is found through its host's parent, so the host must be
                    // loaded first.
                    item.setClusterMO(getMO(ctx, -1, VIMClientContract.ZHostSystem.getParent(item.getHostMO()), false));
                    item.setFolderMO(getMO(ctx, -1, item.getFolder(), false));
                } else {
                    item.setClusterMO(getMO(ctx, -1, item.getCluster(), false));
                    item.setHostVMs(getVMs(ctx, item.getVMs(), lazyLoadMO));
                }
                int maxMO = 128;
                item.setStorageMOs(getMOs(ctx, -1, item.getStorages(), maxMO, lazyLoadMO));
                item.setNetworkMOs(getMOs(ctx, -1, item.getNetworks(), maxMO, lazyLoadMO));
            }
            if (loadType == LoadType.Full
                    || loadType == LoadType.ResourcesCache
                    || loadType == LoadType.ResourcesNoCache) {
                item.setDetail(getMO(ctx, item.getRowId(), VIMClientContract.ZItemDetail.createUsageSyncId(item.getSyncId()), loadType == LoadType.ResourcesCache));
            }
            if (loadType != null) {
                fixItem(ctx, item);
            }
        }

        return item;
    }

    /**
     * Stamps the requested id onto the item before restoring; null when no row has that id.
     */
    private ZEntityItem loadEntityItem(Context ctx, long itemId) {
        ZEntityItem item = new ZEntityItem();
        Uri uri = ContentUris.withAppendedId(VIMClientContract.ZItem.CONTENT_URI, itemId);
        Cursor cur = ctx.getContentResolver().query(uri, null, null, null, null);
        try {
            if (cur.moveToFirst()) {
                item.setInternalId(itemId);
                item.restore(cur);
                return item;
            } else {
                _Logger.warn("Item not found, id=" + itemId);
            }
        } finally {
            cur.close();
        }
        return null;
    }

    /**
     * Works only on an item with usage detail. A negative CPU size is multiplied, negated, by the
     * host's CPU Hz and stored in MHz; e.g. -4 with a 2,000,000,000 Hz host gives 8000. CPU and
     * disk sizes are then raised to at least their usage. A resource pool under a compute resource
     * shows that compute resource's name.
     */
    private void fixItem(Context ctx, VIMClientContract.ZItem item) {
        if (item.getDetail() != null) {
            if (item.getDetail().getCPUSize() < 0) {
                VIMClientContract.ZItemDetail hostMO = item.getHostMO();
                if (hostMO != null) {
                    long cpuHz = VIMClientContract.ZHostSystem.getCPUHZ(hostMO); // always assume Hz
                    double totalHz = ((double)cpuHz) * (-item.getDetail().getCPUSize());
                    item.getDetail().setCPUSize(Math.round(totalHz / 1E06));
                }
            }

            if (item.getDetail().getCPUUsage() > item.getDetail().getCPUSize()) {
                item.getDetail().setCPUSize(item.getDetail().getCPUUsage());
            }

            if (item.getDetail().getDiskUsage() > item.getDetail().getDiskSize()) {
                item.getDetail().setDiskSize(item.getDetail().getDiskUsage());
            }

            VIMClientContract.ZItemDetail rpMO = item.getResourcePoolMO();
            String parent = VIMClientContract.ZResourcePool.getParent(rpMO);
            if (parent != null) {
                // Looks up the parent as a ComputeResource detail row; an empty detail with a null
                // name leaves the pool's name as it was.
                VIMClientContract.ZItemDetail compRes = getMO(ctx, -1, parent, "ComputeResource");
                String crname = compRes.getFullName();
                if (!StringUtil.isNull(crname)) {
                    rpMO.setFullName(crname);
                }
            }
        }
    }

    /**
     * Links the host detail to its item row by syncId, so the host can be opened as an item; an
     * empty detail keeps its default item id.
     */
    private VIMClientContract.ZItemDetail getHostMO(Context ctx, ZEntityItem item) {
        VIMClientContract.ZItemDetail mo = getMO(ctx, -1, item.getHost(), false);
        if (!StringUtil.isNull(mo.getSyncId())) {
            long itemId = VIMClientContract.ZItem.getItemId(ctx.getContentResolver(), mo.getSyncId());
            mo.setItemId(itemId);
        }
        return mo;
    }

    private VIMClientContract.ZItemDetail getMO(Context ctx, long itemId, String serverId, boolean useCache) {
        return ServiceManager.getMO(ctx, itemId, serverId, useCache);
    }

    public void clearMOCache() {
        ServiceManager.clearMOCache();
    }

    /**
     * Splits ids on ';' or ','. Lazy loading applies only to more than one id and adds empty
     * placeholders instead of querying. At most maxCount entries are kept, e.g. the first 128 of
     * 200. Only fully loaded lists are sorted by full name.
     */
    private List<VIMClientContract.ZItemDetail> getMOs(Context ctx, long itemId, String serverIds, int maxCount, boolean lazyLoad) {
        List<VIMClientContract.ZItemDetail> list = new ArrayList<VIMClientContract.ZItemDetail>();
        if (!StringUtil.isNull(serverIds)) {
            String[] idArray = serverIds.split("[;,]+");
            lazyLoad = lazyLoad && (idArray.length > 1);
            for(String id : idArray) {
                VIMClientContract.ZItemDetail mo;
                if (lazyLoad) {
                    mo = new VIMClientContract.ZItemDetail();
                } else {
                    mo = getMO(ctx, itemId, id, false);
                }
                list.add(mo);
                if (list.size() >= maxCount) {
                    _Logger.warn("----Too many MOs, will stop");
                    break;
                }
            }
        }

        if (!lazyLoad && list.size() > 1) {
            Collections.sort(list, new ItemDetailComparator());
        }
        return list;
    }

    /**
     * Like getMOs, but ids without a stored item are dropped, and there is no count cap.
     */
    private List<VIMClientContract.ZItem> getVMs(Context ctx, String serverIds, boolean lazyLoad) {
        List<VIMClientContract.ZItem> list = new ArrayList<VIMClientContract.ZItem>();
        if (!StringUtil.isNull(serverIds)) {
            String[] idArray = serverIds.split("[;,]+");
            lazyLoad = lazyLoad && (idArray.length > 1);
            for(String sid : idArray) {
                VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithServerId(ctx, sid, lazyLoad);
                if (item != null) {
                    list.add(item);
                }
            }
        }
        if (!lazyLoad && list.size() > 1) {
            Collections.sort(list, new ItemComparator());
        }
        return list;
    }

    /**
     * First detail row matching item id, syncId and type name; an empty detail, never null, when
     * none is found or the query fails.
     */
    private VIMClientContract.ZItemDetail getMO(Context ctx, long itemId, String serverId, String type) {
        VIMClientContract.ZItemDetail mo = null;
        try {
            ContentResolver cr = ctx.getContentResolver();
            Cursor cur = cr.query(VIMClientContract.ZItemDetail.CONTENT_URI, new String[]{"_id"},
                    "itemId=? AND syncId=? AND typeName=?",
                    new String[] {String.valueOf(itemId), serverId, type}, null);
            try {
                if (cur.moveToFirst()) {
                    long id = cur.getLong(0);
                    mo = VIMClientContract.ZItemDetail.restoreZItemDetailWithId(ctx, id);
                }
            } finally {
                cur.close();
            }
        } catch (Exception ex) {
            _Logger.error("Unable to load MO object", ex);
        }
        if (mo == null) {
            mo = new VIMClientContract.ZItemDetail();
        }
        return mo;
    }

    /**
     * Reads the item's task column and, when it is set, loads the matching task detail row; null
     * when the item or task is missing.
     */
    public ZTaskItem getTaskItem(Context ctx, long itemId) throws Exception {
        ZTaskItem item = null;
        Uri uri = ContentUris.withAppendedId(VIMClientContract.ZItem.CONTENT_URI, itemId);
        Cursor cur = ctx.getContentResolver().query(uri, new String[] {"task"}, null, null, null);

        try {
            if (cur.moveToFirst()) {
                String taskId = cur.getString(0);
                if (!StringUtil.isNull(taskId)) {
                    item = getTaskItem(ctx, itemId, taskId);
                }
            }
        } finally {
            cur.close();
        }
        return item;
    }

    /**
     * Task rows live in the detail table under the owning item id and the task's syncId; null when
     * none matches.
     */
    public ZTaskItem getTaskItem(Context ctx, long itemId, String taskId) throws Exception {
        String where = "itemId=? AND syncId=?";
        String[] args = new String[] {
                String.valueOf(itemId), taskId
        };
        Cursor cur = ctx.getContentResolver().query(VIMClientContract.ZItemDetail.CONTENT_URI, null, where, args, null);
        try {
            if (cur.moveToFirst()) {
                ZTaskItem item = new ZTaskItem();
                item.restore(cur);
                return item;
            }
        } finally {
            cur.close();
        }
        return null;
    }

    /**
     * First detail row with the item's syncId; an empty detail when none is found or reading
     * fails.
     */
    private VIMClientContract.ZItemDetail getItemDetail(Context ctx, VIMClientContract.ZItem item) {
        Cursor cur = getDetailServerIdCursor(ctx.getContentResolver(), item.getSyncId());
        try {
            if (cur.moveToFirst()) {
                return VIMClientContract.ZItemDetail.restoreZItemDetailWithId(ctx, cur.getLong(0));
            }
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        } finally {
            cur.close();
        }
        return new VIMClientContract.ZItemDetail();
    }

    /**
     * Maps the stored ordinal back to MOType. A missing row, or an ordinal outside the enum, which
     * throws and is caught, gives VM.
     */
    public MOType getMOType(long itemId) {
        Context ctx = GlobalHelper.getContext();
        String where = "_id=?";
        String []args = new String [] {String.valueOf(itemId)};
        Cursor cur = ctx.getContentResolver().query(
                VIMClientContract.ZItem.CONTENT_URI, new String[]{"itemType"}, where, args, null
        );
        try {
            if (cur.moveToFirst()) {
                int type = cur.getInt(0);
                return MOType.values()[type];
            }
        } catch (Exception ex) {
            _Logger.error("Unable to get MO type", ex);
        } finally {
            cur.close();
        }
        return MOType.VM; // fallback when the item is not found
    }

    /**
     * Restores the alert and adds the number of marked article links for its definition; null when
     * no row has that id.
     */
    public Item getFullAlert(Context ctx, long alertId) throws Exception {
        Item alert = null;
        _Logger.infoCat("Getting alert, id=" + alertId);
        ZAlertItem item = new ZAlertItem();
        Uri u = ContentUris.withAppendedId(VIMClientContract.ZAlert.CONTENT_URI, alertId);
        Cursor cur = ctx.getContentResolver().query(u, null, null, null, null);
        try {
            if (cur.moveToFirst()) {
                item.setInternalId(alertId);
                item.restore(cur);
                int markedCount = getAlertMarkedCount(ctx, alertId);
                item.setMarkedKBCount(markedCount);
                alert = item;
            } else {
                _Logger.warn("Alert not found, id=" + alertId);
            }
        } finally {
            cur.close();
        }
        return alert;
    }

    /**
     * Counts article links of the alert's definition with bit 2 set, through queryAlertArticles;
     * any error gives 0.
     */
    public int getAlertMarkedCount(Context ctx, long alertId) {
        int markedCount = 0;
        ItemRule rule = new ItemRule();
        rule.setItemId(alertId);
        rule.setFlags(2);
        rule.setFlagsMask(2);
        try {
            Cursor curMarked = queryAlertArticles(ctx, rule);
            try {
                markedCount = curMarked.getCount();
            } finally {
                curMarked.close();
            }
        } catch (Exception ignore) {
            _Logger.warn("Unable to get Marked Count");
        }
        return markedCount;
    }
    
    /**
     * Returns a restored article link, or null when no row has that id.
     */
    public Item getFullAlertArticle(Context ctx, long acticleId) throws Exception {
        Item item = null;
        _Logger.infoCat("Getting kb article, id=" + acticleId);
        item = new ZAlertArticleItem();
        Uri uri = ContentUris.withAppendedId(VIMClientContract.ZAlertArticle.CONTENT_URI, acticleId);
        Cursor cur = ctx.getContentResolver().query(uri, null, null, null, null);
        try {
            if (cur.moveToFirst()) {
                ((ZAlertArticleItem)item).restore(cur);
                fixKBArticle((ZAlertArticleItem)item);
            } else {
                item = null;
                _Logger.warn("Article not found, id=" + acticleId);
            }
        } finally {
            cur.close();
        }
        return item;
    }

    private void fixKBArticle(ZAlertArticleItem item) {
    }

    /**
     * Only alerts are marked read; the change is stored through the flags column.
     */
    public void setItemRead(Context ctx, Item item) throws Exception {
        if (item instanceof VIMClientContract.ZAlert) {
            VIMClientContract.ZAlert alert = (VIMClientContract.ZAlert)item;
            alert.setRead();
            ContentValues ucv = new ContentValues();
            ucv.put("flags", alert.getFlags());
            alert.update(ctx, ucv);
        }
    }

    private Cursor getDetailServerIdCursor(ContentResolver cr, String serverId) {
        return cr.query(VIMClientContract.ZItemDetail.CONTENT_URI, new String[]{"_id"},
                "syncId=?", new String[] {serverId}, null);
    }

    /**
     * Deletes the article links of the alert's definition whose flags are exactly 0; links with
     * any flag bit set are kept.
     */
    public void resetCustomAlert(Context ctx, long alertId) throws Exception {
        VIMClientContract.ZAlert alert = VIMClientContract.ZAlert.restoreZAlertWithId(ctx, alertId);
        long alertDefId = alert.getAlertDefId();
        ctx.getContentResolver().delete(VIMClientContract.ZAlertArticle.CONTENT_URI,
                "alertDefId=?  AND flags=0",
                new String[] {String.valueOf(alertDefId)});
    }

    /**
     * HARD when the alert definition has no name, a name different from alertName ignoring case,
     * or a KB sync time of 0. An id of -1 or a null name gives SMART, and errors give HARD.
     */
    public DBHelper.RefreshType needRefresh(Context ctx, long alertId, String alertName) {
        DBHelper.RefreshType type;
        try {
            if (alertId != -1 && alertName != null) {
                VIMClientContract.ZAlert alert = VIMClientContract.ZAlert.restoreZAlertWithId(ctx, alertId);
                long alertDefId = alert.getAlertDefId();
                VIMClientContract.ZAlertDef alertDef = VIMClientContract.ZAlertDef.restoreZAlertDefWithId(ctx, alertDefId);
                String oldName = alertDef.getName();
                type =  (oldName == null || !oldName.equalsIgnoreCase(alertName) ||
                        alertDef.getKBTimeSync() == 0) ? DBHelper.RefreshType.HARD : DBHelper.RefreshType.SMART;
            } else {
                type = DBHelper.RefreshType.SMART;
            }
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
            type = DBHelper.RefreshType.HARD;
        }
        return type;
    }

    /**
     * Adding checks the size limit first. An item that is already a member returns early with no
     * batch and no cloud sync; otherwise the category's timeSync is reset so its members are
     * fetched. Removing queues the membership delete and the VIP cleanup. The batch is then
     * applied and a cloud sync scheduled.
     */
    public void updateVMCategory(Context ctx, long catId, long itemId, boolean add) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        if (add) {
            checkCategoryVMCount(ctx, catId, 1);
            if (addVMCategory(ctx, catId, itemId, ops)) {
                resetVIPTimeSync(ops, catId);
            } else {
                // already exists, no need to resync
                return;
            }
        } else {
            removeVMCategory(ctx, catId, itemId, ops);
        }
        ctx.getContentResolver().applyBatch("com.vmware.beacon.provider", ops);
        throttleCloudSync();
    }

    /**
     * Takes item ids from column 0 of each cursor row. When adding, the limit is checked for the
     * whole row count before anything is queued. Any row at all marks the category for resync,
     * even if every item was already a member.
     */
    public void updateVMCategory(Context ctx, long catId, Cursor cursor, boolean add) throws Exception {
        boolean resync = false;
        int count = cursor.getCount();
        if (add) {
            checkCategoryVMCount(ctx, catId, count);
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        if (cursor.moveToFirst()) {
            do {
                long itemId = cursor.getInt(0);
                if (add) {
                    addVMCategory(ctx, catId, itemId, ops);
                    resync = true;
                } else {
                    removeVMCategory(ctx, catId, itemId, ops);
                }
            } while(cursor.moveToNext());
        }
        if (resync) {
            resetVIPTimeSync(ops, catId);
        }
        ctx.getContentResolver().applyBatch("com.vmware.beacon.provider", ops);
        throttleCloudSync();
    }

    /**
     * A single add needs the current count plus one to be at most 160. For a batch, the limit
     * becomes 160 plus the current count, so only the batch size is capped. For example, 100
     * current members plus 50 new passes, and 170 new throws.
     */
    private void checkCategoryVMCount(Context ctx, long catId, int newCount) throws Exception {
        int max = _MAX_VIP_COUNT;
        int currentCount = getCategoryItemCount(ctx, catId);
        if (newCount > 1) {
            max += currentCount;
        }
        if ((currentCount + newCount) > max) {
            throw new Exception(ctx.getString(R.string.errorTooManyVIPs, _MAX_VIP_COUNT));
        }
    }

    /**
     * After the batch is applied, checkVMCategory counts again and clears vip on any item left
     * with no category row. The counts taken while queueing were read before any delete ran.
     */
    public void removeVMCategory(Context ctx, long catId, List<Long> entityIds) throws Exception {
        _Logger.infoCat("----Remove VM category, catId=" + catId + ", vms=" + entityIds.toString());
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (Long itemId : entityIds) {
            removeVMCategory(ctx, catId, itemId, ops);
        }
        ctx.getContentResolver().applyBatch("com.vmware.beacon.provider", ops);
        checkVMCategory(ctx, entityIds);
        throttleCloudSync();
    }

    /**
     * Queues the membership delete, then counts the item's memberships as they stand before that
     * delete runs. A count below 2 means this was its last category, so vip is set to 0 and the
     * item's alerts are deleted. For example, an item in Watch and one other category keeps vip
     * when removed from either.
     */
    public void removeVMCategory(Context ctx, long catId, long itemId, ArrayList<ContentProviderOperation> ops) throws Exception {
        _Logger.infoCat("####remove item=" + itemId + " from cat=" + catId);
        String where = "catId=? AND itemId=?";
        String[] args = new String[]{String.valueOf(catId), String.valueOf(itemId)};
        ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(VIMClientContract.ZCategoryItem.CONTENT_URI);
        b.withSelection(where, args);
        ops.add(b.build());

        // reset vip flag
        where = "itemId=?";
        String[] args1 = new String[] {String.valueOf(itemId)};
        int entityCount = VIMClientContract.ZCategoryItem.count(ctx, VIMClientContract.ZCategoryItem.CONTENT_URI, where, args1);
        if (entityCount < 2) {
            // last category of the item, clear vip flag and its alerts
            ContentValues ucv = new ContentValues();
            ucv.put("vip", 0);
            ops.add(ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(VIMClientContract.ZItem.CONTENT_URI, itemId))
                    .withValues(ucv)
                    .build());
            b = ContentProviderOperation.newDelete(VIMClientContract.ZAlert.CONTENT_URI);
            b.withSelection("itemId=?", new String[] {String.valueOf(itemId)});
            ops.add(b.build());
        }
    }

    /**
     * No size check is made here. The cloud sync is skipped for the null category id.
     */
    public void addVMCategory(Context ctx, long catId, List<Long> entityIds) throws Exception {
        _Logger.infoCat("----Add VM category, catId=" + catId + ", vms=" + entityIds.toString());
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (Long itemId : entityIds) {
            addVMCategory(ctx, catId, itemId, ops);
        }
        ctx.getContentResolver().applyBatch("com.vmware.beacon.provider", ops);

        if (catId != getNullCategoryId()) {
            throttleCloudSync();
        }
    }

    /**
     * Skips -1 ids and existing memberships. Otherwise it queues the membership insert and vip=1
     * and returns true, which tells the caller a resync is needed.
     */
    public boolean addVMCategory(Context ctx, long catId, long itemId, ArrayList<ContentProviderOperation> ops) {
        boolean flag = false;
        // skip if already exists
        if (catId != -1 && itemId != -1
                && !VIMClientContract.ZCategoryItem.has(ctx, catId, itemId)) {
            ContentValues cv = new ContentValues();
            cv.put("catId", catId);
            cv.put("itemId", itemId);
            ops.add(ContentProviderOperation.newInsert(VIMClientContract.ZCategoryItem.CONTENT_URI)
                    .withValues(cv)
                    .build());

            ContentValues ucv = new ContentValues();
            ucv.put("vip", 1);
            ops.add(ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(VIMClientContract.ZItem.CONTENT_URI, itemId))
                    .withValues(ucv)
                    .build());
            flag = true;
        }
        return flag;
    }

    /**
     * Counts category rows per item after the batch is applied; each item with none gets vip=0 in
     * one more batch.
     */
    private void checkVMCategory(Context ctx, List<Long> entityIds) throws Exception {
        List<Long> needFixIds = new ArrayList<Long>();
        String where = "itemId=?";
        for (Long itemId : entityIds) {
            String []args = new String[] {itemId.toString()};
            int catCount = VIMClientContract.ZCategoryItem.count(ctx, VIMClientContract.ZCategoryItem.CONTENT_URI, where, args);
            if (catCount == 0) {
                needFixIds.add(itemId);
            }
        }
        if (needFixIds.size() > 0) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (long itemId : needFixIds) {
                ContentValues ucv = new ContentValues();
                ucv.put("vip", 0);
                ops.add(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(VIMClientContract.ZItem.CONTENT_URI, itemId))
                        .withValues(ucv)
                        .build());
            }
            ctx.getContentResolver().applyBatch("com.vmware.beacon.provider", ops);
        }
    }

    public boolean hasCategory(Context ctx, long itemId) throws Exception {
        String where = "itemId=?";
        int catCount = VIMClientContract.ZCategoryItem.count(ctx, VIMClientContract.ZCategoryItem.CONTENT_URI, where, new String[] {String.valueOf(itemId)});
        return (catCount > 0);
    }

    /**
     * True for any non-empty category name except the Watch category.
     */
    public boolean isUserCategory(long catId, String cat) {
        return catId != getWatchCategoryId() && !StringUtil.isNull(cat);
    }

    /**
     * Returns category names for the item, leaving out the null category id.
     */
    public List<String> getVMCategories(Context ctx, long itemId) throws Exception {
        List<String> cats = new ArrayList<String>();
        long nullCatId = getNullCategoryId();
        Cursor cur = ctx.getContentResolver().query(VIMClientContract.ZCategoryItem.CONTENT_URI,
                new String[] {"catId"},
                "itemId=?", new String[] {String.valueOf(itemId)}, null);
        try {
            while (cur.moveToNext()) {
                long catId = cur.getLong(0);
                if (catId != nullCatId) {
                    VIMClientContract.ZFilter filter = VIMClientContract.ZFilter.restoreZFilterWithId(ctx, catId);
                    cats.add(filter.getCategory());
                }
            }
        } finally {
            cur.close();
        }
        return cats;
    }

    /**
     * Counts all item rows; more than 1000 counts as large.
     */
    public boolean isLargeInventory(Context ctx) {
        int count = VIMClientContract.ZItem.count(ctx, VIMClientContract.ZItem.CONTENT_URI, null, null);
        return count > 1000;
    }

    /**
     * Synchronized so that parsing and reading the shared JSON happen on one thread at a time.
     * Values are parsed from the default account on first use or when the cache is empty; def is
     * returned when the lookup throws.
     */
    public synchronized String getServiceValue(Context ctx, String name, String def) {
        String value = null;
        try {
            if (_ServiceValues == null || _ServiceValues.length() == 0) {
                VIMClientContract.ZAccount acct = getDefaultAccount(ctx);
                _ServiceValues = new JSONObject(acct.getServiceValues());
            }
            value = _ServiceValues.optString(name);
        } catch (Exception ex) {
            // Dropping the cache makes the next call parse the account's values again.
            _ServiceValues = null;
            _Logger.error("Unable to get service value, name=" + name, ex);
        }
        if (value == null) {
            value = def;
        }
        return value;
    }

    /**
     * Only a Soap404Exception with fault object ids leads to cleanup; it returns those ids, or
     * null.
     */
    public String[] checkItem404Error(Context ctx, Exception ex) {
        String[] errorVM = null;
        if (ex instanceof Soap404Exception) {
            errorVM = getSoapErrorVM(ctx, (SoapException) ex);
            if (errorVM != null) {
                cleanupStaleItems(ctx, errorVM);
            }
        }
        return errorVM;
    }

    /**
     * Splits the fault's object ids on ';' or ','; null when the fault names none.
     */
    public String[] getSoapErrorVM(Context ctx, SoapException ex) {
        String moIds = ex.getFaultMOIds();
        return !StringUtil.isNull(moIds) ? moIds.split("[;,]+") : null;
    }

    /**
     * Nulls timeSync on each listed item, then runs the stale-item cleanup with 0 and reloads the
     * All filter's VM list, so the missing objects drop out of the cache.
     */
    public void cleanupStaleItems(Context ctx, String[] vms) {
        // reset time sync of the missing items, then clean up stale items
        try {
            _Logger.infoCat ("====Found missing VMs=" + Arrays.toString(vms) + ", start cleanup");
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ContentValues ucv = new ContentValues();
            ucv.putNull("timeSync");
            String where = "syncId=?";
            for (String vmId : vms) {
                ContentProviderOperation.Builder b = ContentProviderOperation
                        .newUpdate(VIMClientContract.ZItem.CONTENT_URI)
                        .withValues(ucv);
                String []args = new String[] {vmId};
                b.withSelection(where, args);
                ops.add(b.build());
            }
            ctx.getContentResolver().applyBatch("com.vmware.beacon.provider", ops);
            VIMClientService.cleanupStaleZItems(ctx, 0);
            RefreshManager.getInstance(ctx).refreshZEntityList(-1, getAllFilterId(), false, LoadType.VM);
        } catch (Exception ex) {
            _Logger.error("Unable to cleanup items", ex);
        }
    }

    /**
     * Parses the apiVersion service value, e.g. "5.5" gives 5.5; a missing or unparsable value
     * gives 5.0.
     */
    public double getServiceVersion(Context ctx) {
        double apiVersion = 5.0;
        String verStr = null;
        try {
            verStr = getServiceValue(ctx, "apiVersion", "5.0");
            apiVersion = Double.parseDouble(verStr);
        } catch (Exception e) {
            _Logger.warn("Unknown Service API Version=" + verStr);
        }
        return apiVersion;
    }

    /**
     * With a productLineId, any value other than "vpx" counts as ESX. Without one, the session
     * manager name must be "ha-sessionmgr"; the fallback "sessionManager" gives false.
     */
    public boolean isServiceESX(Context ctx) {
        String product = getServiceValue(ctx, "productLineId", null);
        return !StringUtil.isNull(product)
                ? !product.equalsIgnoreCase("vpx")
                : getServiceValue(ctx, "SessionManager", "sessionManager").equalsIgnoreCase("ha-sessionmgr");
    }

    /**
     * Needs isOS44. After that, a non-ESX service at 5.5 or higher qualifies, as does any service
     * at 5.0 or higher when hasWMKSProxy is true.
     */
    public boolean supportRemoteConsole(Context ctx) {
        boolean flag;
        if (!GlobalHelper.isOS44()) {
            flag = false;
        } else {
            Double version = getServiceVersion(ctx);
            flag = (!isServiceESX(ctx) && (version >= 5.5))
                    || (hasWMKSProxy(ctx) && (version >= 5.0));
        }
        return flag;
    }

    private boolean hasWMKSProxy(Context ctx) {
        // no check for a WMKS proxy yet
        return true;
    }

    /**
     * Reads the token from the SSO client provider. The first token, or one different from the
     * saved one, is saved and passed to resetSync so the connection uses it. A missing cursor or
     * row throws SSOInvalidTokenException. The log shows the time to expiry in minutes.
     */
    public void acquireSSO(Context ctx) throws Exception {
        Uri uri = Uri.parse("content://com.vmware.ssoclient.provider/token");
        Cursor cur = ctx.getContentResolver().query(uri, null, null, null, null);
        if (cur != null) {
            try {
                if (cur.moveToNext()) {
                    SamlInfo info = new SamlInfo();
                    info._Token = cur.getString(0);
                    info._Expiration = cur.getLong(1);
                    info._SamlToken = cur.getBlob(2);
                    info._PrivateKey = cur.getBlob(3);
                    info._X509Certificate = cur.getBlob(4);

                    _Logger.infoCat("======Got token"
                            + ", expire(min)=" + ((info._Expiration - System.currentTimeMillis())/(60*1000.0f))
                            + ", saml=\n");
                    if (_SamlInfoSaved == null || !StringUtil.equal(info._Token, _SamlInfoSaved._Token)) {
                        _Logger.infoCat("------SSOToken changed, will resetSync");
                        _SamlInfoSaved = info;
                        resetSync(ctx, info);
                    }
                } else {
                    throw new SSOInvalidTokenException("SSO Token Not found");
                }
            } finally {
                cur.close();
            }
        } else {
            throw new SSOInvalidTokenException("SSO Token Not found");
        }
    }

    private boolean useSSO() {
        return false;
    }

    /**
     * Clears the timer's pending task before the upload, so changes made during the upload
     * schedule a new run. It then uploads the VIP filter; errors are logged.
     */
    private void fireCloudSync(boolean now) {
        try {
            _Logger.infoCat("======Fire cloud sync");
            _LastCloudSyncTime = SystemClock.elapsedRealtime();
            _CloudSyncTimer.clear();
            getInstance().syncToCloud(-1, getInstance().getVIPFilterId(), now);
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
    }

    /**
     * Creates the timer on first use. While a sync is pending, further calls do not push it back,
     * so changes at 0 s and 50 s both go out in one sync at 60 s.
     */
    private void throttleCloudSync() {
        if (_CloudSyncTimer == null) {
            _CloudSyncTimer = new CloudSyncTimer();
        }
        long delay = _CLOUD_SYNC_INTERVAL;
        _CloudSyncTimer.schedule(delay);
    }

    /**
     * A pending task in _TimerTask blocks new schedules until fireCloudSync clears it.
     */
    class CloudSyncTimer extends Timer {
        private TimerTask _TimerTask = null;

        protected void clear() {
            _TimerTask = null;
        }

        /**
         * A negative delay fires at once on the calling thread; otherwise one task is scheduled.
         */
        protected synchronized void schedule(long delay) {
            if (_TimerTask == null) {
                if (delay < 0) {
                    fireCloudSync(false);
                } else {
                    _TimerTask = new CloudSyncTimerTask();
                    schedule(_TimerTask, delay);
                }
            }
        }

        /**
         * Cancels the pending task and uploads at once with now set; with nothing pending it does
         * nothing.
         */
        protected synchronized void flush() {
            if (_TimerTask != null) {
                _TimerTask.cancel();
                fireCloudSync(true);
            }
        }
    }

    class CloudSyncTimerTask extends TimerTask {
        @Override
        public void run() {
            fireCloudSync(false);
        }
    }

    /**
     * Keeps the application context, so the background thread does not hold on to the caller's
     * Context.
     */
    private class ConnectionTask implements Runnable {
        private Context _Context;

        public ConnectionTask(Context ctx) {
            _Context = ctx.getApplicationContext();
        }

        @Override
        public void run() {
            // With a valid account, it starts ServiceManager and polls up to 30 times, one second
            // apart, for its context, continuing even if it never appears. It then hands the
            // controller the host, marks the state CONNECTED, runs any pending cloud pull and
            // removes temp files older than 3,600,000 ms, one hour. Without an account the state
            // returns to NONE; on error it becomes ERROR.
            try {
                _Logger.infoCat("====Connecting...");
                VIMClientContract.ZAccount account = getDefaultAccount(_Context);
                if (!account.isInvalid()) {
                    _Context.startService(new Intent(_Context, ServiceManager.class));
                    int maxTries = 30;
                    // wait for the service to come up
                    while (ServiceManager.getContext() == null && maxTries > 0) {
                        _Logger.info("Waiting for ServiceManager, try=" + maxTries);
                        maxTries--;
                        Thread.sleep(1000);
                    }
                    _Logger.infoCat("----Setup VIMClientController");
                    VIMClientController controller = VIMClientController.getInstance(_Context);
                    controller.hostChanged(_Context, new LoginConfig(account));
                    _ConnectingState = ConnectingState.CONNECTED;
                    checkSyncFromCloud();
                    FileUtil.cleanupDir(GlobalHelper.getTempFileFolder(), 3600000L);
                    _Logger.infoCat("====Done Connection");
                } else {
                    _ConnectingState = ConnectingState.NONE;
                }
            } catch (Exception ex) {
                _Logger.error("Unable to connect", ex);
                _ConnectingState = ConnectingState.ERROR;
            } finally {
                // Runs on every path, so a hardRefresh waiting on the monitor wakes up as soon as
                // connecting ends.
                synchronized (_ConnectingMonitor) {
                    _ConnectingMonitor.notifyAll();
                }
            }
        }
    }

    /**
     * Refreshes VIP items and alerts, and tasks when that setting is on, once the time since the
     * last auto sync exceeds the rate minus a fifth of it. Then it broadcasts the auto-refresh
     * action. For example, with a rate of 300000 ms the refresh starts after 240000 ms; at 100000
     * ms it returns 200000, the time left. Otherwise it returns -1, also when skipped because a
     * list is refreshing.
     */
    public long autoRefresh(Context ctx, long rate) {
        try {
            VIMClientContract.ZAccount account = getDefaultAccount(ctx);
            if (!account.isInvalid()) {
                long allFilterId = getAllFilterId();
                long filterId = getVIPAlertFilterId();
                if (filterId != -1
                        && !RefreshManager.getInstance(ctx).isZEntityListRefreshing(filterId)
                        && !RefreshManager.getInstance(ctx).isZEntityListRefreshing(allFilterId)) {
                    VIMClientContract.ZFilter filter = VIMClientContract.ZFilter.restoreZFilterWithId(ctx, filterId);
                    long maxStale = rate;
                    long timeSync = filter.getTimeAutoSync();
                    long sinceLastSync = System.currentTimeMillis() - timeSync;
                    long margin = rate / 5;
                    if (sinceLastSync > maxStale - margin) {
                        RefreshManager.getInstance(ctx).refreshZEntityList(-1, filterId, false, LoadType.VMAndAlerts);
                        if (SettingsHelper.isAutoSyncTasksEnabled()) {
                            RefreshManager.getInstance(ctx).refreshZEntityList(-1, getTaskFilterId(), true, LoadType.Full);
                        }
                        Intent intent = new Intent(_ACTION_AUTO_REFRESH);
                        GlobalHelper.getContext().sendOrderedBroadcast(intent, null);
                    } else {
                        return maxStale - sinceLastSync;
                    }
                } else {
                    _Logger.warn("****In refresh, skip autoRefresh");
                }
            }
        } catch (Exception ex) {
            _Logger.error("Unable to auto-refresh", ex);
        }
        return -1;
    }

    public void enableHouseKeeping(Context ctx, Boolean enabled) {
        ServiceManager.enableHouseKeeping(enabled);
    }

    public void scheduleHouseKeeping(Context ctx) {
        ServiceManager.scheduleHouseKeeping();
    }

    public void launchConsole(Context ctx, long accountId, long itemId) throws Exception {
        throw new Exception("Not supported");
    }

    public void configMO(Context ctx, long accountId, long itemId, Map<String, Object> param) throws Exception {
        throw new Exception("Not supported");
    }

    public void takeSnapshot(Context ctx, long accountId, long itemId, SnapshotParam param) throws Exception {
        throw new Exception("Not supported");
    }

    public void changeSnapshot(Context ctx, long accountId, long itemId, long snapshotId, String command) throws Exception {
        throw new Exception("Not supported");
    }

    public List<VIMClientContract.ZSnapshot> getSnapshots(Context ctx, long itemId, String parent) throws Exception {
        throw new Exception("Not supported");
    }

    public List<VIMClientContract.ZSensorData> getSensorData(Context ctx, long itemId, long parentId) throws Exception {
        throw new Exception("Not supported");
    }

    /**
     * A null type asks for both TASK and EVENT rows.
     */
    public QueryParameter getTaskEventQueryParameter(Context ctx, ItemRule rule,
            MOType type, List<String> states) throws Exception {
        return getTaskEventQueryParameter(ctx, rule, type != null
                        ? new MOType[] { type }
                        : new MOType[]{MOType.TASK, MOType.EVENT}, states);
    }

    public QueryParameter getTaskEventQueryParameter(Context ctx, ItemRule rule,
            MOType []types, List<String> states) throws Exception {
        throw new Exception("Not supported");
    }

    public void smartSyncTaskEvents(Context ctx, VIMClientContract.ZItem item) {
        _Logger.error("smartSyncTaskEvents Not supported");
    }

    public void smartSyncConfig(Context ctx, VIMClientContract.ZItem item) {
        _Logger.error("smartSyncConfig Not supported");
    }

    public void smartSyncScreenshot(Context ctx, VIMClientContract.ZItem item) {
        _Logger.error("smartSyncScreenshot Not supported");
    }

    protected void checkVCProperties(Context ctx) {
        _Logger.error("checkVCProperties Not supported");
    }

    public String getVCProperty(MOType moType, String key, String def) {
        _Logger.error("getVCProperty Not supported");
        return null;
    }

    public long getKBFilterId() {
        return _KBFilterId;
    }

    public long getAlertDefFilterId() {
        return _AlertDefFilterId;
    }

    public long getAllFilterId() {
        return _AllFilterId;
    }

    public long getVIPFilterId() {
        return _VIPFilterId;
    }

    public long getCloudFilterId() {
        return _CloudFilterId;
    }

    public long getTaskFilterId() {
        return _TaskFilterId;
    }

    /**
     * Returns the same id as getVIPFilterId; autoRefresh uses it to find the filter whose auto
     * sync time it checks.
     */
    public long getVIPAlertFilterId() {
        return _VIPFilterId;
    }

    public long getCustomAlertId() {
        return _CustomAlertId;
    }

    public long getNullCategoryId() {
        return _NullCategoryId;
    }

    public long getWatchCategoryId() {
        return _WatchCategoryId;
    }

    /**
     * The default category is the Watch category set up by checkCategories.
     */
    public long getDefaultCategoryId() {
        return getWatchCategoryId();
    }
}
