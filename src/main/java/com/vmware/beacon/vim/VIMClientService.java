/*
 * Runs queued synchronization requests against the server's SOAP interface and writes the results
 * into the app's content provider. Callers queue SyncRequest subclasses with addRequest or
 * addUniqueRequest, then call run() on a background thread or runNow() on their own thread.
 * runLoop takes the head request, processRequest dispatches it by class, an HTTP timeout may earn
 * one retry, and the request is removed when done. Each query is built from XML templates in
 * assets and passed through fixRequest, and its parsed result becomes ContentProviderOperations
 * collected in a ZOperations list and applied as one batch. As the VIMClient's ZHttpListener, the
 * service arms and clears a watchdog alarm in preExecute and postExecute, and onAlarm aborts a
 * stuck call and may interrupt the worker thread.
 */
package com.vmware.beacon.vim;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.vmware.beacon.R;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.control.CommandController;
import com.vmware.beacon.model.FilterHelper;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.vim.exception.HttpMultiTimedOutException;
import com.vmware.beacon.vim.exception.HttpServerException;
import com.vmware.beacon.vim.exception.HttpTimedOutException;
import com.vmware.beacon.vim.exception.InfoException;
import com.vmware.beacon.vim.exception.Soap404Exception;
import com.vmware.beacon.vim.exception.SoapException;
import com.vmware.beacon.vim.exception.UserAbortException;
import com.vmware.beacon.vim.parser.AlarmDefParser;
import com.vmware.beacon.vim.parser.BaseParser;
import com.vmware.beacon.vim.parser.CommandParser;
import com.vmware.beacon.vim.parser.DownloadParser;
import com.vmware.beacon.vim.parser.KBParser;
import com.vmware.beacon.vim.parser.MOParser;
import com.vmware.beacon.vim.parser.PropertyParser;
import com.vmware.beacon.vim.parser.ServiceParser;
import com.vmware.beacon.vim.parser.TaskOldParser;
import com.vmware.beacon.vim.parser.VMParser;
import com.vmware.beacon.wear.AlertNotification;
import com.vmware.beacon.wear.TaskNotification;
import com.vmware.mobile.helper.AssetsHelper;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.FileUtil;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.share.base.TimeUtil;
import com.vmware.mobile.share.base.Util;
import com.vmware.mobile.util.ImageUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * VIMClientService, VMWare vCenter Background Synchronizer 
 *   Will sync VM & Host data, etc.. to local DB
 *
 */
public class VIMClientService implements Runnable, VIMClient.ZHttpListener {
    /**
     * Write URIs: asSyncAdapter tags each content URI with caller_is_syncadapter=true. Every
     * insert, update and delete below goes through one of these, while lookups query the plain
     * CONTENT_URI.
     */
    public static final Uri ZACCOUNT_URI = asSyncAdapter(VIMClientContract.ZAccount.CONTENT_URI);
    public static final Uri ZFILTER_URI = asSyncAdapter(VIMClientContract.ZFilter.CONTENT_URI);
    public static final Uri ZITEM_URI = asSyncAdapter(VIMClientContract.ZItem.CONTENT_URI);
    public static final Uri ZITEMDETAIL_URI = asSyncAdapter(VIMClientContract.ZItemDetail.CONTENT_URI);
    public static final Uri ZALERT_URI = asSyncAdapter(VIMClientContract.ZAlert.CONTENT_URI);
    public static final Uri ZALERTARTICLE_URI = asSyncAdapter(VIMClientContract.ZAlertArticle.CONTENT_URI);
    public static final Uri ZKBARTICLE_URI = asSyncAdapter(VIMClientContract.ZKBArticle.CONTENT_URI);
    public static final Uri ZALERTDEF_URI = asSyncAdapter(VIMClientContract.ZAlertDef.CONTENT_URI);
    public static final Uri ZCATEGORYITEM_URI = asSyncAdapter(VIMClientContract.ZCategoryItem.CONTENT_URI);
    public static final Uri ZTASKEVENT_URI = asSyncAdapter(VIMClientContract.ZTaskEvent.CONTENT_URI);
    public static final Uri ZHISTDATA_URI = asSyncAdapter(VIMClientContract.ZHistData.CONTENT_URI);

    /**
     * Milliseconds onAlarm waits after aborting an HTTP call before it decides whether the worker
     * thread must also be interrupted.
     */
    private static final int _POST_LOCK_TIMEOUT = 10000;
    /**
     * Base sizes in density-independent pixels. The getLine and getBar accessors multiply them by
     * GlobalHelper.getDIPScale() and truncate, so a scale of 1.5 turns the 220 line width into 330
     * pixels.
     */
    private static final int _LINE_HEIGHT = 30;
    private static final int _LINE_WIDTH = 220;
    private static final int _LINE_HEIGHT_SM = 22;
    private static final int _LINE_WIDTH_SM = 110;
    private static final int _BAR_HEIGHT = 36;
    private static final int _BAR_WIDTH = 220;
    
    /**
     * Number of managed object ids getMOSet packs into one property query, so 70 ids are sent as
     * three requests of 32, 32 and 6. VMDBAdapter also reports it as its batch size.
     */
    private static final int _SYNC_WINDOW_SIZE = 32;
    /**
     * A request that times out this many times in a row is abandoned with an
     * HttpMultiTimedOutException report. With a value of 2, a retryable request gets exactly one
     * retry.
     */
    private static final int _MAX_TIME_OUT_COUNT = 2;
    /**
     * Used twice: as the default timeout that sendQuery passes to VIMClient, and as the slack
     * preExecute adds to a call's timeout before the watchdog alarm fires. A 20000 ms call
     * therefore arms a 40000 ms alarm.
     */
    private static final int _WATCHDOG_TIMEOUT_ALLOWANCE = 20000;
    private static final int _SECONDS = 1000;
    
    private static Logger _Logger = Logger.getLogger(VIMClientService.class);
    /**
     * Thumbnail size in pixels. It is read from resources on the first screenshot load and then
     * shared by all instances, because the fields are static.
     */
    private static int _THUMBNAIL_WIDTH;
    private static int _THUMBNAIL_HEIGHT;
    private static Map<String, String> _ObjectTypeMap;
    
    /**
     * Work queue shared by callers and the worker thread; every access holds this list's monitor.
     * The head request stays in the list while it runs and is removed only after it finishes, so
     * getPendingRequestCount counts the running request too.
     */
    private ArrayList<SyncRequest> _Requests = new ArrayList<SyncRequest>();
    private VIMClient _VIMClient;
    private long _Id;
    private Context _Context;
    private Thread _Thread;
    /**
     * Count of consecutive HttpTimedOutExceptions for the current request, reset for each new
     * request. onAlarm compares it before and after its wait to tell whether the aborted call was
     * already handled as a timeout.
     */
    private int _TimeoutCount;
    /**
     * Set by onAlarm from its userAction argument. When true, a timed-out request is not retried,
     * and syncItems reports a UserAbortException instead of the actual error.
     */
    private boolean _UserAborting;
    /**
     * VIMClient whose HTTP call is in flight. preExecute sets it and postExecute clears it, so
     * null means nothing is on the wire; onAlarm reads it under the shared lock.
     */
    private VIMClient _PendingClient;
    /**
     * Request currently inside processRequest, exposed to subclasses through getPendingRequest.
     * The finally block of every attempt clears it.
     */
    private SyncRequest _PendingRequest;
    
    /**
     * Lock shared by ZOperations.execute and onAlarm, so a batch write to the provider and the
     * abort of an HTTP call never overlap.
     */
    protected Object _Synchronizer = new Object();
    /**
     * Volatile because stop() and isStopped() run on other threads. Once true, the run loop exits,
     * checkService throws UserAbortException inside the per-object loops, and ZOperations.execute
     * skips its batch.
     */
    protected volatile boolean _Stopped = false;
    
    public VIMClientService(Context ctx, long id) {
        _Context = ctx;
        _Id = id;
        // The client is built with this instance as its ZHttpListener, which is how preExecute and
        // postExecute receive calls.
        _VIMClient = createClient();
    }
    
    /**
     * Overridable factory called from the constructor. An override therefore runs before any field
     * initializers of a subclass have run.
     */
    protected VIMClient createClient() {
        return new VIMClient(ServiceManager.getAccount(), this);
    }
    
    protected VIMClient getClient() {
        return _VIMClient;
    }

    /*************************************************************************
     * Run method
     *************************************************************************/
    @Override
    public void run() {
        // run() is the Runnable entry point for a dedicated thread and lowers that thread to
        // background priority. runNow() drains the queue on the caller's thread and leaves its
        // priority unchanged.
        runLoop(true);
    }
    
    public void runNow() {
        runLoop(false);
    }
    
    private void runLoop(boolean newThread) {
        SyncRequest req;
        
        // Remembered so onAlarm can check the thread's state and interrupt it. The finally block
        // clears it when the loop ends.
        _Thread = Thread.currentThread();
        if (newThread) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        }
        // Paired with runAsleep in the finally block, so whatever ServiceManager holds for this
        // service id is released even when the loop throws.
        ServiceManager.runAwake(getId());
        
        try {
        	// Outer loop: peek at the queue head under its lock. An empty queue sets _Stopped and
        	// ends the loop, so a drained service does not wait for new work.
        	while (!_Stopped) {
        	    synchronized (_Requests) {
        	        if (_Requests.isEmpty()) {
        	            _Stopped = true;
        	            break;
        	        }
        	        req = _Requests.get(0);
                }
                
                // Abort flag and timeout counter start fresh for each request taken from the
                // queue, so an earlier request's timeouts never count against this one.
                _UserAborting = false;
                _TimeoutCount = 0;
                // Retry loop: a successful processRequest breaks out. Only HttpTimedOutException
                // can send control around again, and only for a retryable request that the user
                // has not aborted and that has timed out fewer than _MAX_TIME_OUT_COUNT times.
                while (!_Stopped) {
                    _PendingRequest = req;
                    try {
                        processRequest(req);
                        break;
                    } catch (HttpTimedOutException ex) {
                        // Trace with a limit of 2: the first timeout makes the count 1, and a
                        // retryable request is sent again. A second timeout makes it 2, and the
                        // callback receives HttpMultiTimedOutException with percent 0 and newCount
                        // -1.
                        _TimeoutCount++;
                        if (_TimeoutCount >= _MAX_TIME_OUT_COUNT) {
                            req._Callback.reportSync(req._ObjSpec.getAccountId(), req._ObjSpec.getFilterId(), req._ObjSpec.getInternalId(), 0, 
                                    new HttpMultiTimedOutException(), -1);
                            break;
                        } else if (!req.isRetryable() || _UserAborting) {
                            break;
                        }
                        _Logger.warn("****IO Timed out, will retry, req=" + req.getClass().getName());
                    } catch (UserAbortException ex) {
                        break;
                    } catch (Exception ex) {
                        String msg = ex.getMessage();
                        if (GlobalHelper.isOfflineEnabled()) {
                            _Logger.warn("Offline mode, sync error=" + msg);
                        } else {
                            _Logger.error("Sync error=" + msg, ex);
                        }
                        break;
                    } finally {
                        _PendingRequest = null;
                    }
                }

                // The finished request is removed whether it succeeded or failed. Removal uses
                // equals, which SyncRequest does not override, so it matches by identity. If
                // removeRequest or clearQueue already dropped it, this does nothing.
                if (req != null) {
                    synchronized (_Requests) {
                        _Requests.remove(req);
                    }
                }
            }
        } catch (Exception ex) {
            _Logger.error("Unable to sync", ex);
        } finally {
            // However the loop ended, the service is marked stopped and the thread reference
            // cleared, so a later onAlarm sees no running thread.
            _Stopped = true;
            _Thread = null;
            ServiceManager.runAsleep(getId(), -1L);
       }
    }
    
    /**
     * Dispatches on the runtime class of the request. Order matters: LoadAlertArticleRequest and
     * LoadScreenshotRequest extend LoadRequest, so they must be tested first. LoadConfigRequest,
     * being a LoadRequest, goes to loadItem. Every unmatched class, including SyncAccountRequest
     * and plain SyncRequest, falls through to syncItems.
     */
    protected void processRequest(SyncRequest req) throws Exception {
        if (onNewRequest(req)) {
            return;
        }
        if (req instanceof LoadAlertArticleRequest) {
            loadAlertArticleItem((LoadAlertArticleRequest)req);
        } else if (req instanceof LoadScreenshotRequest) {
            loadScreenshot((LoadScreenshotRequest)req);
        } else if (req instanceof LoadRequest) {
            loadItem((LoadRequest)req);
        } else if (req instanceof ChangeRequest) {
            changeItem((ChangeRequest)req);
        } else if (req instanceof LoadInitDataRequest) {
            loadInitData((LoadInitDataRequest)req);
        } else if (req instanceof SyncAlertArticleRequest) {
            syncAlertArticles((SyncAlertArticleRequest)req);
        } else if (req instanceof SyncToCloudRequest) {
            syncToCloud((SyncToCloudRequest)req);
        } else if (req instanceof SyncFromCloudRequest) {
            syncFromCloud((SyncFromCloudRequest)req);
        } else {
            syncItems(req);
        }
    }
    
    /**
     * Hook for subclasses: returning true means the request was fully handled, and the built-in
     * dispatch is skipped.
     */
    protected boolean onNewRequest(SyncRequest req) throws Exception {
        return false;
    }
    
    protected SyncRequest getPendingRequest() {
        return _PendingRequest;
    }
    
    protected boolean isUserAborting() {
        return _UserAborting;
    }
    
    private void setUserAborting(boolean userAborting) {
        _UserAborting = userAborting;
    }

    /*************************************************************************
     * Load init data
     *************************************************************************/
    
    private void loadInitData(LoadInitDataRequest req) throws Exception {
        // Runs at most once per account. When the account already reports init complete, nothing
        // is sent and the request simply returns.
        _Logger.infoCat("=======================Loading init data...");     
        long accountId = req._ObjSpec.getAccountId();
        VIMClientContract.ZAccount acct = VIMClientContract.ZAccount.restoreZAccountWithId(_Context, accountId);

        try {
            if (acct.isInitComplete()) {
                _Logger.warn("loadInitData done already, do nothing");
                return;
            }
            
        	long timeSync = System.currentTimeMillis();	//Time to sync new MO items

        	boolean logOnly = false;
            if (logOnly) {
            	_VIMClient.loadServiceInstance(new BaseParser.DumpParser());
            	return;
            }

            // ServiceParser collects the service properties and the root folder. Without a root
            // folder nothing is saved and the request fails; syncItems later depends on the stored
            // rootEntityId in the same way.
            ServiceParser parser = new ServiceParser();
        	_VIMClient.loadServiceInstance(parser);

        	//Save service properties, and root folder
        	String rootFolder = parser.getRootFolder();
        	if (StringUtil.isNull(rootFolder)) {
        		throw new Exception("root folder not found");
        	}
            // Stored as JSON text indented by four spaces. The timeSync written alongside is the
            // time taken before the query was sent, not after.
            String serviceValues = parser.getServiceValues().toString(4);   //Pretty format
            _Logger.infoCat("----Service Values=\n" + serviceValues);
            
            ZOperations ops = new ZOperations();
        	ContentValues ucv = new ContentValues();
        	ucv.put("serviceValues", serviceValues);
        	ucv.put("rootEntityId", rootFolder);
        	ucv.put("flags", acct.getFlags() | 0x20);
        	ucv.put("timeSync", timeSync);
        	// One update on the account row through the sync-adapter URI. The existing flags are
        	// kept, and one extra bit is ORed into them.
        	ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZACCOUNT_URI, accountId))
        			.withValues(ucv).build());
        	ops.execute();
        } catch (Exception ex) {
        	throw ex;
        }
    }
    
    /*************************************************************************
     * Sync Inventory items
     *************************************************************************/
    
    private void syncItems(SyncRequest req) throws Exception {
        // Chooses the work by filter type. Type 9 syncs recent and scheduled tasks. Types 3 and 4
        // sync VIP alerts and alarm definitions unless the load type is TaskListSilence. Every
        // other type does a full inventory sync of managed objects and VMs.
        _Logger.infoCat("=======================Sync items... filter=" + req._ObjSpec.getFilterId());        
        try {
    		Context ctx = getContext();
    		LoadType loadType = req.getLoadType();

        	// Silent load types produce no 0 and 100 progress reports, but the catch block below
        	// still reports errors for them.
        	if (!isSilentLoad(loadType)) {
        		req._Callback.reportSync(req._ObjSpec.getAccountId(), req._ObjSpec.getFilterId(), -1, 0, null, -1);
        	}
        	
        	VIMClientContract.ZAccount acct = VIMClientContract.ZAccount.restoreZAccountWithId(ctx, req._ObjSpec.getAccountId());
        	VIMClientContract.ZFilter filter = VIMClientContract.ZFilter.restoreZFilterWithId(ctx, req._ObjSpec.getFilterId());

        	// One timestamp stamps every row this sync writes. Afterwards, the cleanup queries
        	// treat rows whose timeSync is older as stale.
        	long timeSync = System.currentTimeMillis();	//Time to sync new alerts & perf & config

        	String folder = acct.getRootEntityId();
        	if (StringUtil.isNull(folder)) {
        		throw new Exception("root folder not found");
        	}
        	
            if (filter.getFilterType() != 4 &&
                    filter.getFilterType() != 3) {
                if (filter.getFilterType() == 9) {
                    ContentValues notifTask = syncTasks(acct, filter, timeSync, loadType);
                    syncScheduledTasks(acct, filter, timeSync, loadType);
                    if (!isSilentLoad(loadType)) {
                        req._Callback.reportSync(req._ObjSpec.getAccountId(), req._ObjSpec.getFilterId(), -1, 100, null, 0);
                    }
                    // The task notification is sent after the completion report, and only when
                    // some task carries a positive completion time.
                    if (notifTask != null) {
                        sendTaskNotification(notifTask);
                    }
                    return;
                }
                
                // LogOnly dumps the raw response instead of saving it. A type 5 filter sends its
                // search term as the query body, other filters send the VM list request, and the
                // dump reaches the callback wrapped in an InfoException.
                if (req.isLogOnly()) {
                    BaseParser.DumpParser dumpParser = new BaseParser.DumpParser();
                    if (filter != null && filter.getFilterType() == 5) {
                        sendQuery(filter.getSearchTerm(), dumpParser);
                    } else {
                        queryItems(dumpParser, -1);
                    }
                    req._Callback.reportSync(req._ObjSpec.getAccountId(), req._ObjSpec.getFilterId(), -1, 100, 
                            new InfoException(dumpParser.getResponse()), 0);
                    return;
                }
                
                // Managed objects are synced first: compute resources, pools, hosts, datastores,
                // networks and folders. Whether VMs are then synced, and stale items cleaned,
                // depends on ServiceManager.supportNGC().
                int nmo = syncMOItems();
                boolean noVM = nmo > 1000;
                noVM = ServiceManager.supportNGC();
                if (!noVM) {
                    _Logger.infoCat("----Start syncing all vm");     
                    syncInventory(MOType.VM, timeSync);
                }

                updateSyncTime(req._ObjSpec.getAccountId(), req._ObjSpec.getFilterId(), timeSync);

                if (!isSilentLoad(loadType)) {
                    req._Callback.reportSync(req._ObjSpec.getAccountId(), req._ObjSpec.getFilterId(), -1, 100, null, 0);
                }
                
                //Clean up ZItems not refreshed by this sync
                if (!noVM) {
                    // Runs only when VMs were synced in this pass. Otherwise no VM row would carry
                    // the new timeSync, and every VM would match the stale query and be deleted.
                    cleanupStaleZItems(ctx, timeSync);
                }
                
                long timeNow = System.currentTimeMillis();
                _Logger.infoCat("#####Sync All MOs & VMs completed, filter=" + filter.getRowId() + 
                        ", took=" + (timeNow - timeSync));
            } else if (loadType != LoadType.TaskListSilence) {
            	// Alert path: with vmMap null, syncItemAlerts reads the VIP VMs and hosts of this
            	// filter itself. Then the MO cache is cleared and every alarm definition
            	// referenced by an alert is refreshed.
            	ContentValues newAlarm = syncItemAlerts(filter, null, timeSync, null, loadType, null);
                ServiceManager.clearMOCache();
            	syncAlertDefs(timeSync);

                if (!isSilentLoad(loadType)) {
                    req._Callback.reportSync(req._ObjSpec.getAccountId(), req._ObjSpec.getFilterId(), -1, 100, null, 0);
                }

                // No ResourcePool detail row means the inventory has never been synced. A
                // follow-up VM load of the all-items filter is then queued through ServiceManager
                // with the same callback.
                if (needSyncMOItems()) {
                    _Logger.infoCat("====First Time Sync, request to sync all vm & mo");
                    ObjSpec spec = new ObjSpec();
                    spec.setAccountId(req._ObjSpec.getAccountId());
                    spec.setFilterId(CacheManager.getInstance().getAllFilterId());
                    SyncRequest newReq = new SyncRequest(spec, req._Callback);
                    newReq.setLoadType(LoadType.VM);
                    ServiceManager.requestSync(getContext(), newReq);
                }

                //Send notification if there is a new dirty alarm
                if (newAlarm != null) {
                    // Only the newest newly inserted alarm, by startTimeUTC, triggers a
                    // notification, and only after its batch has been written.
                    sendAlertNotification(newAlarm);
                }
            }
        } catch (Exception ex) {
        	// An error raised while the user was aborting is replaced by a UserAbortException
        	// before being reported and rethrown, so the run loop ends the request without logging
        	// it.
        	if (isUserAborting()) {
        		ex = new UserAbortException("User aborted sync, filterId=" + req._ObjSpec.getFilterId());
        	}
        	req._Callback.reportSync(req._ObjSpec.getAccountId(), req._ObjSpec.getFilterId(), -1, 0, ex, -1);
        	throw ex;
        }
    }
    
    /**
     * Streams VMs through VMParser into VMDBAdapter, which saves each batch as soon as it is
     * parsed. The returned count covers every object received, templates included.
     */
    private int syncInventory(MOType moType, long timeSync) throws Exception {
    	//Create a ContainerView and list the objects through it
        VMDBAdapter dbAdapter = new VMDBAdapter(timeSync);
        VMParser parser = new VMParser(timeSync);
        parser.setDBAdapter(dbAdapter);
        syncInventory(moType, parser, null);
        return dbAdapter.getTotalCount();
    }
    
    /**
     * Makes two round trips. The first request creates a container view for the type, and
     * CommandParser's task id carries the view id. The second lists the view's objects using
     * either the attribute file inv-<type>-attribs.xml or a pathSet list built from attribs.
     */
    private void syncInventory(MOType moType, BaseParser invParser, String[] attribs) throws Exception {
        _Logger.infoCat("=======================Sync Inventory..." + "moType=" + moType.name()); 	
		
        //Create View for Inventory objects
        String viewReq = AssetsHelper.getTextFromAssets("inv-create-view-req.xml");
        viewReq = viewReq.replace("$moType", moType.getSystemName());

        CommandParser parser = new CommandParser();
        // An empty view id means the view was not created, so the listing step is never attempted.
        sendQuery(viewReq, parser, _WATCHDOG_TIMEOUT_ALLOWANCE);
        String viewSessionId = parser.getTaskId();
        if (StringUtil.isNull(viewSessionId)) {
        	throw new HttpServerException("Unable to create ContainerView");
        }

        String objReq = AssetsHelper.getTextFromAssets("inv-list-req.xml");
        String attribSet;
        if (attribs == null) {
            attribSet = AssetsHelper.getTextFromAssets("inv-" + moType.name().toLowerCase() + "-attribs.xml");
        } else {
            attribSet = createAttributeSet(attribs);
        }
        
        objReq = objReq.replace("$sessionId", viewSessionId)
                .replace("$moType", moType.getSystemName())
                .replace("$moAttribs", attribSet);
        // The listing uses a negative timeout, which preExecute never turns into a watchdog alarm,
        // since the listing can take long on large inventories.
        sendQuery(objReq, invParser, -60000);
    }

    /**
     * The six types are always synced in this order. Hosts use the smaller 4.x property list when
     * the server version is below 5.0. Returns the larger of the pool and host counts, so 12 pools
     * and 40 hosts give 40.
     */
    private int syncMOItems() throws Exception {
        syncMOItems(MOType.CR, VIMClientContract.ZComputeResource._PROPS, -1, null);
        int resPoolCount = syncMOItems(MOType.RP, VIMClientContract.ZResourcePool._PROPS, -1, null);
        int hostCount = syncMOItems(MOType.HS, isService5() ? VIMClientContract.ZHostSystem._PROPS: VIMClientContract.ZHostSystem._PROPS_4, -1, null);
        syncMOItems(MOType.DS, VIMClientContract.ZDataStore._PROPS, -1, null);
        syncMOItems(MOType.NW, VIMClientContract.ZNetwork._PROPS, -1, null);
        syncMOItems(MOType.FDR,VIMClientContract.ZFolder._PROPS, -1, null);
        return Math.max(resPoolCount, hostCount);
    }
    
    /**
     * Returns true until at least one ZItemDetail row with typeName ResourcePool exists. A failed
     * count also yields true, which queues a full sync.
     */
    private boolean needSyncMOItems() {
        boolean needSync = true;
        try {
            int count = VIMClientContract.ZItemDetail.count(getContext(), VIMClientContract.ZItemDetail.CONTENT_URI, 
                    "typeName=?", new String[]{"ResourcePool"});
            if (count != 0) {
                needSync = false;
            }
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
        return needSync;
    }
    
    /**
     * Refreshes properties, alarms and resource usage for VMs and hosts. vmMap maps server id to
     * ZItem row id; when null, each type's VIP list is read from the filter. With opsIn null each
     * 32-object window is written in its own batch; otherwise every write is queued into opsIn,
     * which the caller must execute. Returns the newest inserted alarm.
     */
    protected ContentValues syncItemAlerts(VIMClientContract.ZFilter filter, Map<String, Long> vmMap, long timeSync, ZOperations opsIn, LoadType loadType, 
            MOType moTypeIn) throws Exception {
        _Logger.infoCat("=======================Sync VM properties & alerts..., loadType=" + loadType);
        boolean loadScreen = (loadType == LoadType.Full || loadType == LoadType.Screenshot) && vmMap != null;
        // Full and VMAndAlerts refresh item properties and usages. Alerts alone refreshes only
        // alarms and the filter's timeSync.
        boolean loadItem = loadType == LoadType.Full || loadType == LoadType.VMAndAlerts;
        boolean loadAlerts = loadType == LoadType.Full || loadType == LoadType.VMAndAlerts ||
                loadType == LoadType.Alerts;
        try {
            ContentResolver cr = getContext().getContentResolver();
            MOType moTypes[];
            // moTypeIn narrows the pass to one type. Otherwise VMs go first, then hosts.
            if (moTypeIn == null) {
                moTypes = new MOType[]{MOType.VM, MOType.HS};
            } else {
                moTypes = new MOType[]{moTypeIn};
            }
            // Server ids requested and server ids returned, across all types and windows.
            // checkMissingItems compares the two sets at the end.
            Set<String> foundSet = new HashSet<String>();
            Set<String> requestSet = new HashSet<String>();
            
            // Decided once, before the loop. With no map passed in, each type therefore gets its
            // own VIP list instead of reusing the previous type's map.
            boolean shouldGetList = vmMap == null;
            ContentValues newAlarm = null;
            for (MOType moType : moTypes) {
                String moName = moType.name().toLowerCase();
                String reqTempl = moName + "-req.xml";
                // Servers below version 5.0 use a separate host request template.
                if (moType == MOType.HS && !isService5()) {
                    reqTempl = "hs-req-4.xml";
                }
                String vmReq = AssetsHelper.getTextFromAssets(reqTempl);
                String vmObj = AssetsHelper.getTextFromAssets("mo-obj.xml");
                String vmUsages = AssetsHelper.getTextFromAssets(moName + "-usages.xml");
                
                if (shouldGetList) {
                    vmMap = getVIPList(cr, filter, moType);
                }
                if (moType == MOType.HS) {
                    // The datastores referenced by these hosts are refreshed before the host
                    // alarms are queried.
                    syncHostDatastores(vmMap);
                }
                _Logger.infoCat("----Get mo Alerts & Resources, count=" + vmMap.size() + ", type=" + moName);
                Iterator<String> iter = vmMap.keySet().iterator(); 
                int windowSize = _SYNC_WINDOW_SIZE;
                // Each pass takes up to 32 ids from the shared iterator. Usages are spliced into
                // the query only when items are refreshed; otherwise $moUsages becomes empty.
                while (iter.hasNext()) {
                    String vmSet = getMOSet(iter, windowSize, moType.getSystemName(), vmObj, requestSet);
                    String query = vmReq.replace("$moSet", vmSet)
                            .replace("$moUsages", loadItem ? vmUsages : "");
                    MOParser parser = new MOParser(timeSync);
                    sendQuery(query, parser);
                    List<PropertyParser.PropObject> items = parser.getObjects();
                    Map<String, String> moMap = new HashMap<String, String>();

                    ZOperations ops;
                    if (opsIn == null) {
                        ops = new ZOperations();
                    } else {
                        ops = opsIn;
                    }
                    for (PropertyParser.PropObject obj : items) {
                        // Throws UserAbortException once the service is stopped, which ends the
                        // sync between two objects.
                        checkService();
                        String serverId = obj.getServerId();
                        VMParser.ItemWrapper vm = new VMParser.ItemWrapper(obj, cr, moMap);
                        foundSet.add(serverId);

                        // An object returned without a known row id still counts as found for
                        // checkMissingItems, but nothing is written for it.
                        Long id = vmMap.get(serverId);
                        if (id == null) {
                            _Logger.warn("No item id, serverId=" + serverId);
                            continue;
                        }
                        
                        long timeCurrent = System.currentTimeMillis();
                        ContentValues ucv = vm.createCV(moType, timeCurrent, true, true);
                        //On full load, reset the VM screenshot sync time
                        if (moType == MOType.VM && loadType == LoadType.Full) {
                            ucv.put("screenshotTimeSync", 0);
                        }
                        ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZITEM_URI, id))
                                .withValues(ucv).build());
                        
                        if (loadAlerts) {
                            // Alarms are upserted first, then a delete for this item's alarms with
                            // an old or null timeSync is queued after them in the same batch.
                            newAlarm = updateAlarms(cr, id, ops, vm.getAlarms(), newAlarm);                        
                            cleanupStaleAlarms(cr, id, timeSync, ops);
                        }
                        if (loadItem) {
                            updateResourceUsages(cr, id, ops, vm.getResourceUsages(moType, timeCurrent, id));
                        }
                    }
                    if (opsIn == null) {
                        ops.execute();
                    }
                }
            }
            
            //Update filter timeSync
            if (filter != null && loadAlerts) {
                ZOperations ops;
                if (opsIn == null) {
                    ops = new ZOperations();
                } else {
                    ops = opsIn;
                }
                long timeNow = System.currentTimeMillis();
                _Logger.infoCat("#####Sync completed, filter=" + filter.getRowId() + 
                        ", took=" + (timeNow - timeSync));
                ContentValues ucv = new ContentValues();
                ucv.put("timeAutoSync", timeNow);
                ucv.put("timeSync", timeSync);
                if (filter.getCategoryType() == VIMClientContract.CategoryType.AllOnly.ordinal()) {
                    ContentProviderOperation.Builder b = ContentProviderOperation.newUpdate(ZFILTER_URI);
                    b.withSelection("filterType=?", 
                            new String[]{String.valueOf(4)});
                    ops.add(b.withValues(ucv).build());
                } else {
                    ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZFILTER_URI, filter.getRowId()))
                        .withValues(ucv).build());
                }
                if (opsIn == null) {
                    ops.execute();
                }
            }
            //Fail if any requested MO was not returned
            checkMissingItems(requestSet, foundSet);
            return newAlarm;
    	} catch (Exception ex) {
    		throw ex;
    	}
    }
    
    /**
     * Runs the scan only when the two sets differ in size. It lists, comma-separated, the
     * requested ids missing from foundSet and throws Soap404Exception with that list as detail.
     * Requesting vm-1, vm-2 and vm-3 but receiving vm-1 and vm-3 throws with detail vm-2.
     */
    private void checkMissingItems(Set<String> requestSet, Set<String> foundSet) throws Exception {
        if (requestSet.size() != foundSet.size()) {
            StringBuffer missings = new StringBuffer();
            Iterator<String> iter = requestSet.iterator();
            while (iter.hasNext()) {
                String serverId = iter.next();
                if (!foundSet.contains(serverId)) {
                    if (missings.length() > 0) {
                        missings.append(',');
                    }
                    missings.append(serverId);
                }
            }
            if (missings.length() > 0) {
                String missingMos = missings.toString();
                throw new Soap404Exception("ManagedObjectNotFound", "Object has been deleted", missingMos);
            }
        }
    }
    
    /**
     * Collects the datastore ids from each host row's storages column, split on runs of ';' or
     * ','. The set removes duplicates, and all of them are refreshed in a single syncMOItems call.
     * An empty host map sends nothing.
     */
    private void syncHostDatastores(Map<String, Long> hostMap) throws Exception {
        _Logger.infoCat("----Sync Hosts' datastores");
        if (hostMap.size() == 0) {
            return;
        }
        Set<String> datastoreSet = new HashSet<String>();
        ContentResolver cr = getContext().getContentResolver();

        Iterator<Long> ids = hostMap.values().iterator();
        while (ids.hasNext()) {
            long itemId = ids.next();
            Cursor cur = cr.query(VIMClientContract.ZItem.CONTENT_URI, new String[]{"storages"}, "_id=?", 
                    new String[]{String.valueOf(itemId)}, null);
            try {
                if (cur.moveToNext()) {
                    String datastores = cur.getString(0);
                    if (!StringUtil.isNull(datastores)) {
                        String[] datastoreArray = datastores.split("[;,]+");
                        for (String datastore : datastoreArray) {
                            datastoreSet.add(datastore);
                        }
                    }
                }
            } finally {
                cur.close();
            }
        }
        if (datastoreSet.size() > 0) {
            syncMOItems(MOType.DS, VIMClientContract.ZDataStore._PROPS, -1, Util.setToList(datastoreSet));
        }
    }
    
    /**
     * Gathers up to 256 MOs related to the item through getMOList, then refreshes their alarms.
     */
    private void syncMOAlerts(MOType itemType, long itemId, long timeSync, ZOperations opsIn) throws Exception {
    	Context ctx = getContext();
    	int maxMO = 256;
    	Map<String, Long> moIdMap = getMOList(ctx, itemType, itemId, maxMO);
    	syncMOAlerts(moIdMap, timeSync, opsIn);
    }
    
    /**
     * Queries alarms for related objects in windows of 32, using the ManagedEntity type. Each
     * object's alarms are narrowed to those whose moSyncId is the object itself. They are then
     * upserted, and stale ones deleted, under the signed row id taken from the map.
     */
    private void syncMOAlerts(Map<String, Long> moIdMap, long timeSync, ZOperations opsIn) throws Exception {
        _Logger.infoCat("=======================Sync MO alerts..., MOs=");        
        Context ctx = getContext();
        ContentResolver cr = ctx.getContentResolver();
        String moReq = AssetsHelper.getTextFromAssets("mo-alert-req.xml");
        String moObj = AssetsHelper.getTextFromAssets("mo-obj.xml");
        
        Iterator<String> iter = moIdMap.keySet().iterator();
        int windowSize = _SYNC_WINDOW_SIZE;
        while (iter.hasNext()) {
            String moSet = getMOSet(iter, windowSize, "ManagedEntity", moObj, null);
            String query = moReq.replace("$moSet", moSet);
            VMParser parser = new MOParser(timeSync);
            sendQuery(query, parser);
            List<PropertyParser.PropObject> items = parser.getObjects();           
            Map<String, String> moMap = new HashMap<String, String>();

            ZOperations ops;
            if (opsIn == null) {
                ops = new ZOperations();
            } else {
                ops = opsIn;
            }
            for (PropertyParser.PropObject obj : items) {
                String serverId = obj.getServerId();
                VMParser.ItemWrapper vm = new VMParser.ItemWrapper(obj, cr, moMap);

                Long id = moIdMap.get(serverId);
                if (id == null) {
                    _Logger.warn("No MO row id, serverId=" + serverId);
                    continue;
                }
                
                // filterMOAlarms may return null. updateAlarms then queues nothing, but
                // cleanupStaleAlarms still removes the object's stale alarms.
                List<ContentValues> alarms = filterMOAlarms(vm.getAlarms(), serverId);
                updateAlarms(cr, id, ops, alarms, null);                        
                cleanupStaleAlarms(cr, id, timeSync, ops);
            }
            if (opsIn == null) {
                ops.execute();
            }
        }
    }
    
    /**
     * Matches moSyncId case-insensitively. Returns null, not an empty list, when nothing matches
     * or the input is null.
     */
    private List<ContentValues> filterMOAlarms(List<ContentValues> allAlarms, String moServerId) {
        if (allAlarms != null) {
            List<ContentValues> list = new ArrayList<ContentValues>();
            for (ContentValues alarm : allAlarms) {
                String entityId = alarm.getAsString("moSyncId");
                if (moServerId.equalsIgnoreCase(entityId)) {
                    list.add(alarm);
                }
            }
            if (list.size() > 0) {
                return list;
            } 
        }
        return null;
    }
    
    /**
     * Two modes. With moServerIds null, it lists every object of the type through a container view
     * and returns the total. With ids given, it sends one property request naming all of them, so
     * the window is the list size rather than 32, and saves through MODBAdapter in batches of 64.
     */
    private int syncMOItems(MOType moType, String[] attribs, long itemId, List<String> moServerIds) throws Exception {
        _Logger.infoCat("=======================Sync MOs..." + " type=" + moType + ", MOs="); 
        
        long timeSync = System.currentTimeMillis();
    	String objReq;
    	if (moServerIds == null) {
    	    boolean useOld = false;
    	    if (!useOld) {
    	        MODBAdapter dbAdapter = new MODBAdapter(itemId, moType, attribs, timeSync);
    	        MOParser parser = new MOParser(timeSync);
    	        parser.setDBAdapter(dbAdapter);
    	        syncInventory(moType, parser, attribs);
    	        return dbAdapter.getTotalCount();
    	    }

    	    objReq = AssetsHelper.getTextFromAssets("obj-query-req.xml");
    	} else {
        	objReq = AssetsHelper.getTextFromAssets("obj-req.xml");
            String moObj = AssetsHelper.getTextFromAssets("mo-obj.xml");
            // All given ids go into one request, since n equals the list size and the iterator is
            // drained in one call.
            String moSet = getMOSet(moServerIds.iterator(), 
                    moServerIds.size(), moType.getSystemName(), moObj, null);
            objReq = objReq.replace("$moSet", moSet);
    	}
        String attribSet = createAttributeSet(attribs);
        objReq = objReq.replace("$moType", moType.getSystemName())
        	.replace("$attributes", attribSet);
        
    	int window = _SYNC_WINDOW_SIZE;
    	MODBAdapter dbAdapter = new MODBAdapter(itemId, moType, attribs, timeSync);
    	dbAdapter.setBatchSize(window * 2);
    	MOParser parser = new MOParser(timeSync);
    	parser.setDBAdapter(dbAdapter);
    	
    	// Host queries pass a negative timeout, which preExecute never turns into a watchdog
    	// alarm. Other types get the 20000 ms default.
    	boolean noWatchdog = moType == MOType.HS;
        sendQuery(objReq, parser, noWatchdog ? -60000 : _WATCHDOG_TIMEOUT_ALLOWANCE);
    	return dbAdapter.getTotalCount();
    }
 
    
	/**
	 * Wraps each attribute name in a vim25:pathSet element and concatenates the results in order,
	 * so {"name","parent"} yields two pathSet elements, name first.
	 */
	private String createAttributeSet(String[]attribs) {
        String attribTempl = "<vim25:pathSet>" + "$attrib" + "</vim25:pathSet>";
        StringBuffer attrbuf = new StringBuffer();
        for (String attrib : attribs) {
        	attrbuf.append(attribTempl.replace("$attrib", attrib));
        }
        return attrbuf.toString();
	}
	
	/**
	 * Deletes ZItem rows not touched by the sync that stamped timeSync. Rows with a null timeSync
	 * always go, and rows older than timeSync go when it is positive, so 0 removes only null rows.
	 * Category links go first, in one batch applied directly, bypassing ZOperations and its stop
	 * check. Failures are logged, not thrown.
	 */
	public static void cleanupStaleZItems(Context ctx, long timeSync) {
	    try {
	        String where = "timeSync IS NULL ";
	        if (timeSync > 0) {
	            where += " OR timeSync<? ";
	        }
	        String[] args = timeSync > 0 ? new String[]{String.valueOf(timeSync)}: null;
	        ContentResolver cr = ctx.getContentResolver();
	        Cursor cur = cr.query(VIMClientContract.ZItem.CONTENT_URI, VIMClientContract.ZItem.ID_PROJECTION, where, args, null);
	        try {
	            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
	            while (cur.moveToNext()) {
	                long itemId = cur.getLong(0);
	                _Logger.infoCat("====Removed stale ZItem, id=" + itemId);
	                String selection = "itemId=?";
	                String[] params = new String[]{String.valueOf(itemId)};
	                ContentProviderOperation.Builder bb = ContentProviderOperation.newDelete(ZCATEGORYITEM_URI);
	                bb.withSelection(selection, params);
	                ops.add(bb.build());
	                ops.add(ContentProviderOperation.newDelete(
	                        ContentUris.withAppendedId(ZITEM_URI, itemId)).build());
	            }
	            ctx.getContentResolver().applyBatch("com.vmware.beacon.provider", ops);
	        } finally {
	            cur.close();
	        }
	    } catch (Exception ex) {
	        _Logger.error("Unexpected error", ex);
	    }
	}

    /**
     * Deletes every ZItemDetail row of one typeName whose timeSync is null or older than the given
     * time. Errors are logged and swallowed.
     */
    private void cleanupStaleItemDetails(ContentResolver cr, long timeSync, String typeName) {
        try {
            ZOperations ops = new ZOperations();
            
            String where = "( timeSync IS NULL OR timeSync<? ) AND typeName=? ";
            String[] args = new String[]{String.valueOf(timeSync), typeName};
            ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(ZITEMDETAIL_URI);
            b.withSelection(where, args);
            ops.add(b.build());
            ops.execute();
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
    }
    
    /**
     * Builds and executes its own batch. The five-argument form only queues the delete, so callers
     * can group it with other writes.
     */
    protected void cleanupStaleItemDetails(ContentResolver cr, long itemId, long timeSync, int type) {
        try {
            ZOperations ops = new ZOperations();
            cleanupStaleItemDetails(cr, itemId, timeSync, type, ops);
            ops.execute();
        } catch (Exception ex) {
            _Logger.error("Unexpected error", ex);
        }
    }

	protected void cleanupStaleItemDetails(ContentResolver cr, long itemId, long timeSync, int type, ZOperations ops) {
		String where = "( timeSync IS NULL OR timeSync<? ) AND itemId=? AND type=? ";
		String[] args = new String[]{String.valueOf(timeSync), String.valueOf(itemId), String.valueOf(type)};
		ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(ZITEMDETAIL_URI);
		b.withSelection(where, args);
		ops.add(b.build());
	}
	
	/**
	 * Drops every cached Task detail row of the item, whatever its age. changeMO calls it after
	 * issuing a command and before syncing the new task.
	 */
	protected void cleanupEntityTasks(ContentResolver cr, long itemId) {
	    try {
	        ZOperations ops = new ZOperations();
	        String where = "itemId=? AND typeName=? ";
	        String[] args = new String[]{String.valueOf(itemId), "Task"};
	        ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(ZITEMDETAIL_URI);
	        b.withSelection(where, args);
	        ops.add(b.build());
	        ops.execute();
	    } catch (Exception ex) {
	        _Logger.error("Unexpected error", ex);
	    }
	}

    /**
     * Only queues the delete, which takes effect when the caller executes ops. itemId may be
     * negative when the alarms belong to a ZItemDetail row.
     */
    private void cleanupStaleAlarms(ContentResolver cr, long itemId, long timeSync, ZOperations ops) {
		try {
		    String where = "itemId=? AND ( timeSync IS NULL OR timeSync<? )";
		    String[] args = new String[]{String.valueOf(itemId), String.valueOf(timeSync)};
            ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(ZALERT_URI);
            b.withSelection(where, args);
            ops.add(b.build());
		} catch (Exception ex) {
		    _Logger.error("Unexpected error", ex);
		}
    }
    
    /**
     * Collects the distinct alertDefSyncId values from ZAlert, either for one item or for every
     * alert that has an item. The set removes duplicates before the values are copied into a list.
     */
    private List<String> getItemAlertDefIds(Long itemId) throws Exception {
        Set<String> alarms = new HashSet<String>();
        String where = itemId == null ? "itemId is not null " :
            "itemId=?";
        String[] args = itemId == null ? null : new String[]{itemId.toString()};
        ContentResolver cr = getContext().getContentResolver();
        Cursor cur = cr.query(VIMClientContract.ZAlert.CONTENT_URI, 
                new String[]{"alertDefSyncId"}, 
                where, args, null);
        try {
            while (cur.moveToNext()) {
                alarms.add(cur.getString(0));
            }
        } finally {
            cur.close();
        }
        return Util.hashSetToList(alarms, new ArrayList<String>());
    }
    
	/**
	 * Reads VIP rows of one MO type as a map from syncId to row id. A type 4 filter outside the
	 * AllOnly category is narrowed to its own category by catId and queried through the
	 * useCategory URI. Any other filter gets every VIP of the type.
	 */
	private Map<String, Long> getVIPList(ContentResolver cr, VIMClientContract.ZFilter filter, MOType moType) {
    	String selection = "vip=1 AND itemType=" + moType.ordinal();
    	Uri uri;
    	if (filter.getFilterType() == 4 &&
    	        filter.getCategoryType() != VIMClientContract.CategoryType.AllOnly.ordinal()) {
    		selection += " AND ( catId = " + filter.getRowId() + " ) ";

    		uri = VIMClientContract.ZItem.CONTENT_URI.buildUpon().appendQueryParameter("useCategory", "true").build();
    	} else {
    		uri = VIMClientContract.ZItem.CONTENT_URI;
    	}

    	Map<String, Long> vips = new HashMap<String, Long>();	//Key: ServerId, Value: Row id
    	Cursor vipCur = cr.query(uri, 
    			new String[]{"_id", "syncId"}, 
    			selection, null, null);
    	try {
    		while (vipCur.moveToNext()) {
    			vips.put(vipCur.getString(1), vipCur.getLong(0));
    		}
    	} finally {
    		vipCur.close();
    	}
    	return vips;
    }
    
	/**
	 * Maps server ids of related objects to row ids: ZItem rows as positive ids, ZItemDetail rows
	 * negated, a sign changeAlarm later reads. A VM gets its host, the host's parent and the
	 * host's other VMs; anything else gets its cluster, the cluster's hosts and its own VMs. Both
	 * add resource pool, networks and storages, capped at maxMOCount.
	 */
	private Map<String, Long> getMOList(Context ctx, MOType itemType, long itemId, int maxMOCount) {
		Map<String, Long> moIds = new HashMap<String, Long>();

		VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithId(ctx, itemId);
		if (itemType == MOType.VM) {
			addMOId(ctx, moIds, item.getHost(), true);
			VIMClientContract.ZItemDetail hostSys = StringUtil.isNull(item.getHost()) ? null :
			        VIMClientContract.ZItemDetail.restoreZItemDetailWithServerId(ctx, -1, item.getHost());
			if (hostSys != null) {
				addMOId(ctx, moIds, VIMClientContract.ZHostSystem.getParent(hostSys), false);
				String vmIdStr = VIMClientContract.ZHostSystem.getVMs(hostSys);
				// The VM's own id is skipped, so it is not listed among its host's VMs.
				addMOIds(ctx, moIds, vmIdStr, item.getSyncId(), true, maxMOCount);
			}
		} else {
			VIMClientContract.ZItemDetail cluster = addMOId(ctx, moIds, item.getCluster(), false);
			if (cluster != null) {
				String hsIdStr = VIMClientContract.ZComputeResource.getHosts(cluster);
				addMOIds(ctx, moIds, hsIdStr, null, true, maxMOCount);
			}
			String vmIdStr = item.getVMs();
			addMOIds(ctx, moIds, vmIdStr, null, true, maxMOCount);
		}
		addMOId(ctx, moIds, item.getResourcePool(), false);
		addMOIds(ctx, moIds, item.getNetworks(), null, false, maxMOCount);
		addMOIds(ctx, moIds, item.getStorages(), null, false, maxMOCount);
		return moIds;
    }
	
	/*
	 * Adds the ids of a ';' or ',' separated server id list, skipping skipSId
	 */
	private void addMOIds(Context ctx, Map<String, Long> moIds, String sidStr, String skipSId, boolean useMain, int maxCount) {
		if (!StringUtil.isNull(sidStr)) {
			String[] sidArray = sidStr.split("[;,]+");
			for (String sid : sidArray) {
			    // The cap is checked before each add, so once the map holds maxCount entries the
			    // rest of the list is ignored.
			    if (moIds.size() >= maxCount) {
			        _Logger.warn("#####Too many MOs, stop");
			        break;
			    }
				if (skipSId != null && skipSId.equalsIgnoreCase(sid)) {
					continue;
				}
				addMOId(ctx, moIds, sid, useMain);
			}
		}
	}
	
	/**
	 * useMain looks the id up in ZItem and stores the row id unchanged. Otherwise it looks the id
	 * up in ZItemDetail and stores the negated row id, so detail row 17 becomes -17. Only the
	 * ZItemDetail branch returns the row, which getMOList uses to reach a host's parent or a
	 * cluster's hosts.
	 */
	private VIMClientContract.ZItemDetail addMOId(Context ctx, Map<String, Long> moIds, String moServerId, boolean useMain) {
		if (!StringUtil.isNull(moServerId)) {
			if (useMain) {
				long moId = getZEntityId(ctx.getContentResolver(), moServerId);
				if (moId != -1L) {
					moIds.put(moServerId, moId);
				} else {
				    _Logger.warn("VM MO not found (a template?), serverId=" + moServerId);
				}
			} else {
				VIMClientContract.ZItemDetail mo = VIMClientContract.ZItemDetail.restoreZItemDetailWithServerId(ctx, -1, moServerId);
				if (mo != null) {
					long moId = mo.getRowId();
					moIds.put(moServerId, -moId);
					return mo;
				} else {
					_Logger.warn("MO not found, serverId=" + moServerId);
				}
			}
		} else {
			_Logger.warn("MO server Id is null");
		}
		return null;
	}
	
    /**
     * Queues alarm inserts whose itemId is a back reference to the result at itemIndex in the same
     * batch, that is, the row id of an item inserted earlier in that batch.
     */
    private void addAlarms(int itemIndex, ZOperations ops, List<ContentValues> alarms) {
		if (alarms != null && alarms.size() > 0) {
			for (ContentValues alarm : alarms) {
		    	ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ZALERT_URI);
		    	builder.withValues(alarm);
		    	ContentValues backValues = new ContentValues();
		    	backValues.put("itemId", itemIndex);
		    	ops.add(builder.withValueBackReferences(backValues).build());
			}
		}
	}

    /**
     * Links an item inserted earlier in the same batch to a category. itemId is filled from the
     * result of the operation at itemIndex when the batch is applied.
     */
    private void addCategoryItem(int itemIndex, ZOperations ops, ContentValues cv) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ZCATEGORYITEM_URI);
        builder.withValues(cv);
        ContentValues backValues = new ContentValues();
        backValues.put("itemId", itemIndex);
        ops.add(builder.withValueBackReferences(backValues).build());
    }
	
	/**
	 * Upserts each alarm by its syncId and sets its itemId to the given row. Among the inserted
	 * alarms, not the updated ones, the latest startTimeUTC wins: from a candidate at 100, inserts
	 * at 250 and 180 leave the 250 alarm. The winner is carried across calls through newAlarm.
	 */
	private ContentValues updateAlarms(ContentResolver cr, long itemId, ZOperations ops, List<ContentValues> alarms, ContentValues newAlarm) {
		if (alarms != null && alarms.size() > 0) {
			for (ContentValues alarm : alarms) {
	    		String serverId = alarm.getAsString("syncId");
	    		long id = -1;
	    		Cursor cur = getAlertServerIdCursor(cr, itemId, serverId);
	    		try {
	    			if (cur.moveToFirst()) {
	    				id = cur.getLong(0);
	    			}
	    		} finally {
	    			cur.close();
	    		}
	    		
	    		alarm.put("itemId", itemId);
		    	if (id >= 0) {
					ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZALERT_URI, id))
							.withValues(alarm).build());
		    	} else {
		    		ops.add(ContentProviderOperation.newInsert(ZALERT_URI)
							.withValues(alarm).build());
		    		if (newAlarm == null || newAlarm.getAsLong("startTimeUTC") < alarm.getAsLong("startTimeUTC")) {
		    			newAlarm = alarm;
		    		}
		    	}
			}
		}
		return newAlarm;
	}
	
	/**
	 * Upserts the usage row in ZItemDetail by its syncId. A new row is tagged with type 101 and
	 * typeName resourceUsage before insert; an existing row is updated with the values as given.
	 */
	private void updateResourceUsages(ContentResolver cr, long itemId, ZOperations ops, ContentValues usages) {
		String serverId = usages.getAsString("syncId");
		Cursor cur = getDetailServerIdCursor(cr, serverId);
		long id = -1;
		try {
			if (cur.moveToFirst()) {
				id = cur.getLong(0);
			}
		} finally {
			cur.close();
		}
		
		if (id >= 0) {
			ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZITEMDETAIL_URI, id))
					.withValues(usages).build());
		} else {
			usages.put("type", 101);
			usages.put("typeName", "resourceUsage");
        	ops.add(ContentProviderOperation.newInsert(ZITEMDETAIL_URI)
					.withValues(usages).build());
		}
	}
    
	protected void updateConfig(ContentResolver cr, long itemId, ZOperations ops, ContentValues usages) {
		_Logger.error("Not supported");
	}
	
	/**
	 * Refreshes every alarm definition referenced by any alert, in one batch.
	 */
	private void syncAlertDefs(long timeSync) throws Exception {
    	ZOperations ops = new ZOperations();
    	syncAlertDefs(null, -1, timeSync, ops);
    	ops.execute();
	}
	
	/**
	 * With alertDefId -1 it refreshes the definitions referenced by alerts of itemId, or of every
	 * item when itemId is null. Any other value refreshes that one definition row and always
	 * rewrites all of its fields. Results are only queued in ops.
	 */
	private void syncAlertDefs(Long itemId, long alertDefId, long timeSync, ZOperations ops) throws Exception {
        _Logger.infoCat("=======================Sync alarm defs..." + 
                " itemId=" + itemId + ", alertDefId=" + alertDefId); 
        try {
			List<String> alarmDefIds;        	
			if (alertDefId == -1) {
			    //Sync all alarmDefs
	        	alarmDefIds = getItemAlertDefIds(itemId);
			} else {
			    //Sync alarmDef targetted by alertDefId
			    alarmDefIds = new ArrayList<String>();
				alarmDefIds.add(VIMClientContract.ZAlertDef
						.restoreZAlertDefWithId(getContext(), alertDefId).getSyncId());
			}

            if (alarmDefIds.size() > 0) {
                AlarmDefParser parser = new AlarmDefParser(timeSync);
                queryAlarmDefs(alarmDefIds, parser);
                List<PropertyParser.PropObject> alarms = parser.getObjects();
                ContentResolver cr = getContext().getContentResolver();
                int savedCount = 0;
                String serverId;
                for (PropertyParser.PropObject obj : alarms) {
                	serverId = obj.getServerId();
                    AlarmDefParser.AlarmDefWrapper alarm = new AlarmDefParser.AlarmDefWrapper(obj);
                    long timeModifiedNew = alarm.getTimeUpdate();
                    
                    ContentValues cvTimeSync = new ContentValues();
                    cvTimeSync.put("timeSync", timeSync);
                    
                    // getAlertDefData yields {row id, updateTimeUTC}, or {-1, 0} when no row has
                    // that syncId.
                    long[] defData = getAlertDefData(cr, serverId);	//Row Id, update time
                    long id = defData[0];
                    long timeModifiedLast = defData[1];
                    // A definition saved locally under a temporary id derived from its name is
                    // found through that id. Its alert articles are repointed to the real server
                    // id in the same batch.
                    if (id < 0) {
                        //serverId changed of the same alarmDef, resolve the change from temp serverId to actual serverId
                    	String tempServerId = VIMClientContract.ZAlertDef.tempServerId(alarm.getName());
                        defData = getAlertDefData(cr, tempServerId);
                        id = defData[0];
                        timeModifiedLast = defData[1];
                        if (id >= 0) {
                            _Logger.infoCat("---Fix temp AlertDef, temp serverId=" + tempServerId + ", real serverId=" + serverId);
                            FilterHelper.fixTempAlertArticles(id, serverId, ops);
                        }
                    }
                    if (id >= 0) {
                    	//Update (change or timeSync only)
                    	if (alertDefId == -1 && (timeModifiedLast == timeModifiedNew || timeModifiedNew == 0)) {
                        	ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZALERTDEF_URI, id))
                                	.withValues(cvTimeSync).build());
                    	} else {
                    		ContentValues ucv = alarm.createCV(timeSync, true);
                        	ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZALERTDEF_URI, id))
                                	.withValues(ucv).build());
                    	}
                        savedCount++;
                    } else {
                        //Insert new alarm def
                        _Logger.infoCat("Insert new alarm def, serverId=" + serverId);
                        ContentValues cv = alarm.createCV(timeSync, false);
                        ops.add(ContentProviderOperation.newInsert(ZALERTDEF_URI).withValues(cv).build());
                        savedCount++;
                    }
                }
                
            }
            if (itemId != null) {
	            ContentValues ucv = new ContentValues();
	            ucv.put("alarmTimeSync", timeSync);
	            ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZITEM_URI, itemId))
	                    .withValues(ucv).build());
            }
        } catch (Exception ex) {
    		throw ex;
    	}
	}
	
    /**
     * Downloads a VM screenshot, saves it and a thumbnail as .jpg files, and queues the paths plus
     * screenshotTimeSync on the ZItem row. Any Throwable from download or image work,
     * OutOfMemoryError included, is caught. In debug mode nothing is then written; otherwise the
     * row is still stamped with whatever paths were set before the failure.
     */
    private void loadScreenshot(long itemId, String serverId, long timeSync, ZOperations ops) throws Exception {
    	try {
    		// Zero means the dimensions have not been read yet. They are read once and then kept
    		// in the static fields.
    		if (_THUMBNAIL_WIDTH == 0) {
            	_THUMBNAIL_WIDTH = getContext().getResources().getDimensionPixelSize(R.dimen.entity_thumbnail_width);
            	_THUMBNAIL_HEIGHT = getContext().getResources().getDimensionPixelSize(R.dimen.entity_thumbnail_height);
        	}
        	DownloadParser parser = new DownloadParser(null, null);
        	byte data[] = null;
        	byte thumbnail[] = null;
        	String path = null;
        	String thumbnailPath = null;
        	int len = 0;
        	try {
	        	_VIMClient.loadScreenshot(serverId, parser);
	        	data = parser.getData();
	        	
	        	thumbnail = ImageUtil.createThumbnail(data, _THUMBNAIL_WIDTH, _THUMBNAIL_HEIGHT);
	        	path = saveScreenshot(serverId, data);
	        	// The thumbnail file uses the server id plus -nail as its name.
	        	thumbnailPath = saveScreenshot(serverId + "-nail", thumbnail);
	        	len = data.length;
        	} catch (Throwable ex) {	//Could Be OutOfMemory
        		_Logger.warn("Unable to get screenshot, vm=" + serverId);
        		if (GlobalHelper.isDebugEnabled()) {
        		    return;
        		}
        	}

        	_Logger.infoCat("----Loaded screenshot, id=" + serverId + ", len=" + len);

        	ContentValues ucv = new ContentValues();
        	ucv.put("screenshot", path);
        	ucv.put("thumbnail", thumbnailPath);
        	ucv.put("screenshotTimeSync", timeSync); 
        	ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZITEM_URI, itemId))
        			.withValues(ucv).build());
    	} catch (Exception ex) {
    	    _Logger.error("Unexpected error", ex);
    	}
    }
    
    private String saveScreenshot(String name, byte[] data) {
    	String s;
        try {
        	s = GlobalHelper.getDocumentFolder() + name + ".jpg";
            FileUtil.writeFile(s, data);
        } catch (Exception ex) {
            _Logger.error("Unable to save screenshot, vm=" + name, ex);
            s = null;
        } 
        
        return s;
    }
    
    /**
     * Does nothing unless the item reports its screenshot as dirty. Uses its own timestamp and its
     * own batch.
     */
    private void loadScreenshot(LoadScreenshotRequest req) throws Exception {
    	long itemId = req._ObjSpec.getInternalId();
    	try {
	        Context ctx = getContext();
	        VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithId(ctx, itemId);
			if (!item.isScreenshotDirty()) {
				return;
			}

			long timeSync = System.currentTimeMillis();
        	ZOperations ops = new ZOperations();
        	loadScreenshot(itemId, item.getSyncId(), timeSync, ops);
        	ops.execute();
        } catch (Exception ex) {
    		throw ex;
    	}
    }

    /*************************************************************************
     * Load Item level objects
     *************************************************************************/
    
    private void loadItem(LoadRequest req) throws Exception {
    	// Download progress is reported as 0 at the start and 100 at the end, or as 0 with the
    	// exception on failure. Each step below builds and executes its own batch in order, so an
    	// exception in a later step leaves earlier steps written.
    	long accountId = req._ObjSpec.getAccountId();
    	long filterId = req._ObjSpec.getFilterId();
    	long itemId = req._ObjSpec.getInternalId();

        try {
            req._Callback.reportDownload(accountId, filterId, itemId, 0, 0, null);

            Context ctx = getContext();
            LoadType loadType = req.getLoadType();
            long timeSync = System.currentTimeMillis();	//Time to sync new alerts & perf & config

			// For the AlarmDef load type, the request's internal id is an alert definition row id,
			// not an item id.
			if (loadType == LoadType.AlarmDef) {
	            _Logger.infoCat("=======================Load AlertDef.. id=" + itemId);
	            ZOperations ops = new ZOperations();
	            syncAlertDefs(null, itemId, timeSync, ops);
	            ops.execute();
	            req._Callback.reportDownload(accountId, filterId, itemId, 0, 100, null);
	            return;
            }

            VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithId(ctx, itemId);
            MOType moType = item.getMOType();
            _Logger.infoCat("=======================Load Item.. id=" + 
            		req._ObjSpec.getInternalId() + ", time=" + timeSync + 
            		", moType=" + moType.name() + ", loadTyp=" + loadType.name());

	        boolean isFull = loadType == LoadType.Full || loadType == LoadType.HardFull;
            if (isFull || loadType == LoadType.VMAndAlerts || loadType == LoadType.Alerts || 
                    loadType == LoadType.VM) {
                // A single-entry map pins syncItemAlerts to this item and its type. No filter is
                // passed, so no filter timeSync is written.
                ZOperations ops = new ZOperations();
            	Map<String, Long> vmMap = new HashMap<String, Long>();
            	vmMap.put(item.getSyncId(), itemId);
            	syncItemAlerts(null, vmMap, timeSync, ops, loadType, moType);
                ops.execute();
            }

			if (isFull) {
	            ZOperations ops = new ZOperations();
				// Full loads also refresh the alarms of related hosts, clusters, pools, networks,
				// datastores and VMs.
				syncMOAlerts(moType, itemId, timeSync, ops);
                ops.execute();
			}
            if (isFull || loadType == LoadType.AlarmDefs) {
	            ZOperations ops = new ZOperations();
	            syncAlertDefs(null, -1, timeSync, ops);
	            ops.execute();
            }
			// When the item has no task id, the task is not queried; the item's pending flag is
			// cleared instead.
			if (loadType == LoadType.Task) {
				String taskId = item.getTask();
				if (!StringUtil.isNull(taskId)) {
	            	ContentValues taskNotif = syncTask(itemId, taskId);
	            	if (taskNotif != null) {
	            	    sendTaskNotification(taskNotif);
	            	}
				} else {
				    _Logger.warn("No running task for entity=" + item.getSyncId() + 
				            ", will clear pending flag");
				    clearItemTaskPending(ctx, item);
				}				
			} 
			if (loadType == LoadType.Tasks || loadType == LoadType.TaskEvents || 
					loadType == LoadType.HardFull) {
	            // Tasks, events, snapshots, sensor data, perf and config are handled by
	            // overridable hooks, each chosen by load type or request class.
	            syncItemTasks(accountId, item);
			}
	        if (loadType == LoadType.Events || loadType == LoadType.TaskEvents || 
	        		loadType == LoadType.HardFull) {
	            syncItemEvents(accountId, item);
	        }
	        if (loadType == LoadType.Snapshots) {
	            syncItemSnapshots(item);
	        }
	        if (loadType == LoadType.SensorData) {
	            syncItemSensorData(item);
	        }
	        if (req instanceof VIMClientServiceEx.LoadPerfRequest) {
	            syncItemPerf((VIMClientServiceEx.LoadPerfRequest)req, item);
	        }
            if (item.isVM() && (loadType == LoadType.Config || loadType == LoadType.HardFull)) {
	            syncConfig(item);
            }
	        // fullTimeSync is stamped last, and only after every step above has succeeded.
	        if (isFull) {
	        	ZOperations ops = new ZOperations();
	        	ContentValues ucv = new ContentValues();
	        	ucv.put("fullTimeSync", System.currentTimeMillis());
  	        	ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZITEM_URI, itemId))
	        			.withValues(ucv).build());
	        	ops.execute();
	        }
	        req._Callback.reportDownload(accountId, filterId, itemId, 0, 100, null);
        } catch (Exception ex) {
        	req._Callback.reportDownload(accountId, filterId, itemId, 0, 0, ex);
        	throw ex;
        }
    }
    
    protected void syncConfig(VIMClientContract.ZItem item) throws Exception {
    	_Logger.error("Not supported");
	}

    protected void syncItemTasks(long acctId, VIMClientContract.ZItem item) throws Exception {
    	_Logger.error("Not supported");
	}
 
    protected void syncItemEvents(long acctId, VIMClientContract.ZItem item) throws Exception {
        _Logger.error("Not suppported");
    }
	
    protected void syncItemSnapshots(VIMClientContract.ZItem item) throws Exception {
        _Logger.warn("Not suppported");
    }
    
    protected void syncItemSensorData(VIMClientContract.ZItem item) throws Exception {
        _Logger.warn("Not suppported");
    }
    
    protected void syncItemPerf(VIMClientServiceEx.LoadPerfRequest req, VIMClientContract.ZItem item) throws Exception {
        _Logger.warn("Not suppported");
    }
    
    /**
     * Queries one task by id and upserts it. A SoapException means the server no longer has the
     * task: the cached task row, if any, is closed with the current time and the error message.
     * Null is then returned, so no notification is sent.
     */
    protected ContentValues syncTask(long itemId, String taskId) throws Exception {
        ContentValues values;
        try {
            String objReq = AssetsHelper.getTextFromAssets("task-req.xml");
            long timeSync = System.currentTimeMillis();
            
            objReq = objReq.replace("$taskId", taskId);
            TaskOldParser parser = new TaskOldParser();
            sendQuery(objReq, parser);
            List<PropertyParser.PropObject> items = parser.getObjects();
            values = updateTaskDB(items, timeSync);
         } catch (SoapException ex) {
             //No task info, mark the task as complete
             Context ctx = getContext();
             VIMClientContract.ZTaskEvent task = VIMClientContract.ZTaskEvent.restoreZTaskEventWithServerId(ctx, taskId);
             if (task != null) {
                 ContentValues ucv = new ContentValues();
                 ucv.put("completeTimeUTC", System.currentTimeMillis());
                 ucv.put("error", ex.getMessage());
                 task.update(ctx, ucv);
             }
             values = null;
         }
         return values;
    }
    
    /**
     * Lists recent tasks through the TaskManager service value, defaulting to TaskManager, and
     * upserts them. The filter's timeSync is stamped when a filter is given, and unless the load
     * type is Silence CommandController reconciles tasks. Returns the task to notify about, or
     * null.
     */
    protected ContentValues syncTasks(VIMClientContract.ZAccount acct, VIMClientContract.ZFilter filter, long timeSync, 
            LoadType loadType) throws Exception {
        _Logger.infoCat("=======================Sync recent Tasks, time=" + timeSync);    
        
		String objReq = AssetsHelper.getTextFromAssets("task-list-req.xml");
	    objReq = objReq.replace("$taskManager", getServiceValue("TaskManager", "TaskManager"));
	    
        TaskOldParser parser = new TaskOldParser();
	    sendQuery(objReq, parser);
        List<PropertyParser.PropObject> items = parser.getObjects();
        _Logger.infoCat("----Retrieved tasks, count=" + items.size());

        ContentValues notifTask = updateTaskDB(items, timeSync);
		if (filter != null) {
        	updateSyncTime(acct.getRowId(), filter.getRowId(), timeSync);
        }
		if (loadType != LoadType.Silence) {
			CommandController.getInstance().reconcileTasks(getContext());
		}
		return notifTask;
    }
    
    protected void syncScheduledTasks(VIMClientContract.ZAccount acct, VIMClientContract.ZFilter filter, long timeSync, 
            LoadType loadType) throws Exception {
        throw new Exception("Not supported");
    }
    
    protected ContentValues updateTaskDB(List<PropertyParser.PropObject> items, long timeSync) {
        return updateTaskDB(items, timeSync, MOType.TASK);
    }
    
    /**
     * Upserts tasks into ZTaskEvent by syncId in one batch, linking each to its entity row through
     * getZEntityId. Returns the notification candidate findNotifTask picks across both inserts and
     * updates.
     */
    protected ContentValues updateTaskDB(List<PropertyParser.PropObject> items, long timeSync, MOType moType) {
        ContentValues notifTask = null;
        ContentResolver cr = getContext().getContentResolver();
        ZOperations ops = new ZOperations();
        String serverId;
        for (PropertyParser.PropObject obj : items) {
            serverId = obj.getServerId();
            TaskOldParser.TaskOldWrapper task = new TaskOldParser.TaskOldWrapper(obj);
            
            String entityServerId = task.getEntityServerId();
            long entityId = getZEntityId(cr, entityServerId);
            long id = -1;
            Cursor cur = getTaskEventServerIdCursor(cr, serverId);
            try {
                if (cur.moveToFirst()) {
                    id = cur.getLong(0);
                }
            } finally {
                cur.close();
            }

            if (id >= 0) {
                ContentValues ucv = task.createCV(entityId, timeSync, true, moType);
                ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZTASKEVENT_URI, id))
                        .withValues(ucv).build());
                notifTask = findNotifTask(notifTask, ucv);
            } else {
                _Logger.infoCat("Insert new Task, serverId=" + serverId + ", entityId=" + entityId);
                ContentValues cv = task.createCV(entityId, timeSync, false, moType);
                ops.add(ContentProviderOperation.newInsert(ZTASKEVENT_URI).withValues(cv).build());
                notifTask = findNotifTask(notifTask, cv);
            }
        }
        ops.execute();
        return notifTask;
    }
    
    /**
     * Ignores host.HealthStatusSystem.refresh tasks and tasks without a positive completeTimeUTC,
     * then keeps the latest completion. Tasks completed at 500 and 900 leave the 900 one, and a
     * task still running (0) is never chosen.
     */
    private ContentValues findNotifTask(ContentValues notifTask, ContentValues newTask) {
        String name = newTask.getAsString("name");
        if (!"host.HealthStatusSystem.refresh".equals(name)) {
            long newTime = getLong(newTask, "completeTimeUTC", 0);
            if (newTime > 0 && (notifTask == null || getLong(notifTask, "completeTimeUTC", 0) < newTime)) {
                notifTask = newTask;
            }
        }
        return notifTask;
    }
    
    /**
     * Null-safe read: a missing or null value gives def.
     */
    private long getLong(ContentValues cv, String key, long def) {
        Long value = cv.getAsLong(key);
        return value != null ? value : def;
    }
    
    /**
     * Used when a command returned no task id. It silently refreshes the task list, then returns
     * the syncId of the item's most recently started TASK-type row, or null if there is none.
     */
    protected String findItemTaskId(long accountId, long itemId) throws Exception {
        VIMClientContract.ZAccount acct = VIMClientContract.ZAccount.restoreZAccountWithId(getContext(), accountId);
        VIMClientContract.ZFilter filter = VIMClientContract.ZFilter.restoreZFilterWithId(getContext(), 
                CacheManager.getInstance().getTaskFilterId());
        syncTasks(acct, filter, System.currentTimeMillis(), LoadType.Silence); 
        Cursor cur = getContext().getContentResolver().query(VIMClientContract.ZTaskEvent.CONTENT_URI, 
                new String[]{"syncId"}, "type=? AND itemId=?", 
                new String[]{String.valueOf(MOType.TASK.ordinal()), String.valueOf(itemId)}, "startTimeUTC DESC ");
        try {
            if (cur.moveToNext()) {
                return cur.getString(0);
            }
            return null;
        } finally {
            cur.close();
        }
    }

    /*************************************************************************
     * Send queries to VIMClient
     *************************************************************************/
    
	private void queryItems(BaseParser parser, int timeout) throws Exception {
		String req;
		// Unlike sendQuery this goes through VIMClient.queryItems, but the VM list template still
		// passes through fixRequest.
		req = AssetsHelper.getTextFromAssets("vm-list-req.xml");
		req = fixRequest(req);
		_VIMClient.queryItems(req, parser, timeout);
	}
	
    /**
     * Uses _WATCHDOG_TIMEOUT_ALLOWANCE, 20000, as the timeout.
     */
    protected void sendQuery(String req, BaseParser parser) throws Exception {
        sendQuery(req, parser, _WATCHDOG_TIMEOUT_ALLOWANCE);
    }
    
    /**
     * Every query passes through fixRequest before VIMClient sends it. The timeout is passed on
     * unchanged, negative values included.
     */
    protected void sendQuery(String req, BaseParser parser, int timeOut) throws Exception {
        String s = fixRequest(req);
        _VIMClient.query(s, parser, timeOut);
    }
    
    protected void sendQuery(String req, BaseParser parser, int timeOut, boolean logReq, boolean logResp) throws Exception {
        String s = fixRequest(req);
        _VIMClient.query(s, parser, timeOut, logReq, logResp);
    }
    
	/**
	 * Builds one request naming every alarm definition id through the alarm-obj template, one per
	 * line, and sends it with the default timeout.
	 */
	private void queryAlarmDefs(List<String> alarmIds, BaseParser parser) throws Exception {
		String req;
		req = AssetsHelper.getTextFromAssets("alarm-req.xml");	
		String objTemp = AssetsHelper.getTextFromAssets("alarm-obj.xml");

        StringBuffer strbuf = new StringBuffer();
        for (String alarmId : alarmIds) {
		    String obj = objTemp.replace("$alarmId", alarmId);
		    strbuf.append(obj);
		    strbuf.append('\n');
        }

		req = req.replace("$alarmSet", strbuf.toString());
		sendQuery(req, parser);
	}
  
    /**
     * Fills $folder and $propertyCollector with the cached service values, falling back to
     * group-d1 and propertyCollector when they are absent.
     */
    private String fixRequest(String req) {
        return req.replace("$folder", getServiceValue("Folder", "group-d1"))
        	.replace("$propertyCollector", getServiceValue("PropertyCollector", "propertyCollector"));

    }
   
    /*************************************************************************
     * Generic Methods
     *************************************************************************/    

    public String getServiceValue(String name, String def) {
        return CacheManager.getInstance().getServiceValue(getContext(), name, def);
    }
    
    public boolean isServiceESX() {
        return CacheManager.getInstance().isServiceESX(getContext());
    }
 
	public double getServiceVersion() {
		return CacheManager.getInstance().getServiceVersion(getContext());
	}

	/**
	 * The version checks compare the cached service version numerically, so 5.1 passes isService5
	 * but not isService55.
	 */
	public boolean isService5() {
	    return getServiceVersion() >= 5.0;
	}
	
	public boolean isService6() {
        return getServiceVersion() >= 6.0;
    }
	
    public boolean isService55() {
        return getServiceVersion() >= 5.5;
    }
	
    /*************************************************************************
     * Operator
     *************************************************************************/    
 
    private void changeItem(ChangeRequest req) throws Exception {
       	// Routes a change by request class. SnapshotRequest and ConfigRequest go to hooks; every
       	// other ChangeRequest runs as a command on the item itself. Progress is 0 then 100, or 0
       	// with the error before it is rethrown.
       	_Logger.infoCat("=======================Change Item.. id=" + req._ObjSpec.getInternalId());     	   	
    	long accountId = req._ObjSpec.getAccountId();
    	long filterId = req._ObjSpec.getFilterId();
    	long itemId = req._ObjSpec.getInternalId();
        try {
    		req._Callback.reportDownload(accountId, filterId, itemId, 0, 0, null);
    		if (req instanceof ChangeAlarmRequest) {
	        	changeAlarm((ChangeAlarmRequest)req);
    		} else if (req instanceof ChangeAlarmDefRequest) {
			    changeAlarmDef((ChangeAlarmDefRequest)req);
	    	} else if (req instanceof ChangeTaskRequest) {
	        	changeTask((ChangeTaskRequest)req);
	        } else if (req instanceof VIMClientServiceEx.SnapshotRequest) {
        	    changeSnapshot((VIMClientServiceEx.SnapshotRequest)req);
            } else if (req instanceof VIMClientServiceEx.ConfigRequest) {
        	    configMO((VIMClientServiceEx.ConfigRequest)req);
       	   	} else {
	        	changeMO(req);
	        }
        	req._Callback.reportDownload(accountId, filterId, itemId, 0, 100, null);
        } catch (Exception ex) {
        	req._Callback.reportDownload(accountId, filterId, itemId, 0, 0, ex);
        	throw ex;
        }
    }
    
 	private void changeMO(ChangeRequest req) throws Exception {
        long accountId = req._ObjSpec.getAccountId();
        long itemId = req._ObjSpec.getInternalId();
        String command = req._Command;
        Context ctx = getContext();
		// Issues a server command on the item's managed object and records its task. The reply's
		// task id is saved on the item, cached Task details are dropped, and the task is synced.
		// With no task id, the task list is searched instead.
		VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithId(ctx, itemId);	        

        try {            
            MOType moType = item.getMOType();
	        String params = new String();
	        // Maintenance mode commands get a timeout of 0, and host shutdown or reboot gets a
	        // force flag. Every other command carries no parameters.
	        if (command.equals("EnterMaintenanceMode_Task") ||
	        	command.equals("ExitMaintenanceMode_Task")) 
	        {
	        	params = "<vim25:timeout xsi:type=\"xsd:int\">0</vim25:timeout>";
	        }
	        if (command.equals("ShutdownHost_Task") ||
		        	command.equals("RebootHost_Task")) {
	        	params = "<vim25:force xsi:type=\"xsd:boolean\">true</vim25:force>";
	        }
	        
	        String cmdReq = AssetsHelper.getTextFromAssets("cmd-req.xml");        
	        cmdReq = cmdReq.replace("$command", command).replace("$moType", moType.getSystemName())
        		.replace("$moId", item.getSyncId()).replace("$params", params);
	        
	        CommandParser parser = new CommandParser();
	        try {
	            sendQuery(cmdReq, parser);
	        } catch (Exception ex) {
	            // If sending fails, the item's pending flag is cleared before the error
	            // propagates. A SoapException then also reaches the outer handler.
	            clearItemTaskPending(ctx, item);
	            throw ex;
	        }
	        String taskId = parser.getTaskId();
	        if (!StringUtil.isNull(taskId)) {
	            updateItemTaskId(getContext(), item, taskId);
	        }
	        
            cleanupEntityTasks(ctx.getContentResolver(), itemId);
            
            if (StringUtil.isNull(taskId)) {
            	taskId = findItemTaskId(accountId, itemId);
            	updateItemTaskId(getContext(), item, taskId);
            	_Logger.warn("Unable to get Task Id after command, sync all tasks, found taskId=" + taskId);
            } else {
            	syncTask(itemId, taskId);
            }
        } catch (SoapException ex) {
        	// On a server fault the item's task id is cleared, which also clears the pending flag,
        	// and pending tasks are reconciled before the error is rethrown.
        	updateItemTaskId(getContext(), item, null);
    		CommandController.getInstance().reconcileTasks(getContext());
            throw ex;
        }
 	}
 	
 	/**
 	 * Clears the pending bit in the in-memory item, then writes the resulting flags column.
 	 */
 	private void clearItemTaskPending(Context ctx, VIMClientContract.ZItem item) {
        item.setTaskPending(false);
        ContentValues ucv = new ContentValues();
        ucv.put("flags", item.getFlags());
        item.update(ctx, ucv);
 	}
 	
    /**
     * Runs an alarm command for the alert's managed object, then re-reads that object's alarms.
     * The sign of the alert's itemId selects the table: zero or positive is a ZItem row, and
     * negative is a ZItemDetail row whose id is its negation, as getMOList stores it.
     */
    private void changeAlarm(ChangeAlarmRequest req) throws Exception {
        long itemId = req._ObjSpec.getInternalId();
        String command = req._Command;
        Context ctx = getContext();
		VIMClientContract.ZAlert alert = VIMClientContract.ZAlert.restoreZAlertWithId(ctx, itemId);	        
        String moSyncId;
        String moTypeName;
        long moId = alert.getItemId();
        boolean useMain = moId >= 0;
        MOType moType = null;
        if (useMain) {
            VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithId(ctx, moId);
            moSyncId = item.getSyncId();
            moType = item.getMOType();
            moTypeName = moType.getSystemName();
        } else {
            VIMClientContract.ZItemDetail item = VIMClientContract.ZItemDetail.restoreZItemDetailWithId(ctx, -moId);
            moSyncId = item.getSyncId();
            moTypeName = item.getTypeName();
        }

        String params = new String();
        // SetAlarmStatus always sets the status to green.
        if (command.equals("SetAlarmStatus")) {
        	params = "<vim25:status xsi:type=\"ManagedEntity.Status\">green</vim25:status>";
        }
        
        String cmdReq = AssetsHelper.getTextFromAssets("alarm-cmd-req.xml");        
        cmdReq = cmdReq.replace("$command", command)
    		.replace("$alarmId", alert.getAlertDefSyncId())
    		.replace("$moId", moSyncId)
        	.replace("$moType", moTypeName)
        	.replace("$params", params);
        
        DownloadParser parser = new DownloadParser(req._ObjSpec, null);
        sendQuery(cmdReq, parser);
        //Refresh the alerts of the MO
        Map<String, Long> moIdMap = new HashMap<String, Long>();
        moIdMap.put(moSyncId, moId);
        long timeSync = System.currentTimeMillis();
        ZOperations ops = new ZOperations();
        // Main items go through syncItemAlerts with Alerts only and no filter, so only their
        // alarms are refreshed. Detail rows go through syncMOAlerts. Both queue into one batch,
        // which is executed at the end.
        if (useMain) {
            syncItemAlerts(null, moIdMap, timeSync, ops, LoadType.Alerts, moType);
        } else {
            syncMOAlerts(moIdMap, timeSync, ops);
        }
        ops.execute();
    }
    
    /**
     * Reads the current definition as raw XML, lets AlarmHelper rewrite it from the JSON command,
     * and sends the rewritten XML as the request. The command JSON text is then stored as
     * expStatus on the definition row.
     */
    private void changeAlarmDef(ChangeAlarmDefRequest req) throws Exception {
    	try {
	        Context ctx = getContext();
	        long alertDefId = req._ObjSpec.getInternalId();
			VIMClientContract.ZAlertDef alertDef = VIMClientContract.ZAlertDef.restoreZAlertDefWithId(ctx, alertDefId);
			List<String> alarmDefIds = new ArrayList<String>();
			alarmDefIds.add(alertDef.getSyncId());
			
			//Retrieve the original alarm copy first
			DownloadParser parser = new DownloadParser(req._ObjSpec, null);
			queryAlarmDefs(alarmDefIds, parser);	
    		String orgAlarmDef = new String(parser.getData());

    		//Add or remove emailAction and save
    		String emailAction = req.getCommand();
    		String newAlarmDef = AlarmHelper.changeAlarmDef(ctx, alertDef, orgAlarmDef, new JSONObject(emailAction));
            _Logger.infoCat("*****Change Alarm Def, org=\n" + orgAlarmDef + "\nnew=\n" + newAlarmDef);
    		
    		DownloadParser cmdParser = new DownloadParser(req._ObjSpec, null);
    		sendQuery(newAlarmDef, cmdParser);
    		
            //Update expStatus
            ContentValues ucv = new ContentValues();
            ucv.put("expStatus", emailAction);
            ucv.put("timeSync", System.currentTimeMillis());
            ZOperations ops = new ZOperations();
            ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZALERTDEF_URI, alertDefId))
                .withValues(ucv).build());
            ops.execute();
        } catch (Exception ex) {
            _Logger.error("Unable to change alarmDef", ex);
        	throw ex;
        }
    }
    
    /**
     * Sends a task command, then silently refreshes the task list. A Soap404Exception deletes the
     * local task row before the error is rethrown.
     */
    private void changeTask(ChangeTaskRequest req) throws Exception {
    	Context ctx = getContext();
        long taskId = req._ObjSpec.getInternalId();
	    try {
	        _Logger.infoCat("=======================Change Task.. id=" + req._ObjSpec.getInternalId() + ", cmd=" + req._Command);     	        
	        String command = req._Command;           
			VIMClientContract.ZTaskEvent task = VIMClientContract.ZTaskEvent.restoreZTaskEventWithId(ctx, taskId);	        

	        String cmdReq = AssetsHelper.getTextFromAssets("task-cmd-req.xml");        
	        cmdReq = cmdReq.replace("$command", command).replace("$taskId", task.getSyncId());
	        
	        DownloadParser cmdParser = new DownloadParser(req._ObjSpec, null);
	        sendQuery(cmdReq, cmdParser);
	        VIMClientContract.ZAccount acct = VIMClientContract.ZAccount.restoreZAccountWithId(getContext(), req._ObjSpec.getAccountId());
			VIMClientContract.ZFilter filter = VIMClientContract.ZFilter.restoreZFilterWithId(getContext(), req._ObjSpec.getFilterId());
			syncTasks(acct, filter, System.currentTimeMillis(), LoadType.Silence);
	    } catch (Exception ex) {
	        _Logger.error("Unable to change task", ex);
	        if (ex instanceof Soap404Exception) {
	            Uri uri = ContentUris.withAppendedId(VIMClientContract.ZTaskEvent.CONTENT_URI, taskId);
	            ctx.getContentResolver().delete(uri, null, null);
	        }
	    	throw ex;
	    }
	}

	protected void changeSnapshot(VIMClientServiceEx.SnapshotRequest req) throws Exception {
	    _Logger.error("changeSnapshot Not supported");
	}
	
	protected void configMO(VIMClientServiceEx.ConfigRequest req) throws Exception {
	    _Logger.error("configMO Not supported");
	}

	/**
	 * Stores taskId on the item. A null or empty id also clears the pending flag in the same
	 * update.
	 */
	protected void updateItemTaskId(Context ctx, VIMClientContract.ZItem item, String taskId) {
        ContentValues ucv = new ContentValues();
        ucv.put("task", taskId);
        if (StringUtil.isNull(taskId)) {
            item.setTaskPending(false);
            ucv.put("flags", item.getFlags());
        }
        item.update(ctx, ucv);
    }
	
	/*************************************************************************
	 * Workitem Article Query Connections
	 *************************************************************************/
	
	private void syncAlertArticles(SyncAlertArticleRequest req) throws Exception {    
    	// Searches knowledge-base articles with the definition's search term and stores each one
    	// twice: as an alert article keyed by definition row and KB id, and as a KB article keyed
    	// by KB id. The upserts and the definition's detailTimeSync go in one batch; stale alert
    	// articles are deleted afterwards.
    	long accountId = req._ObjSpec.getAccountId();
    	long alertId = req._ObjSpec.getInternalId();
    	long filterId = req._ObjSpec.getFilterId();
    	_Logger.infoCat("=======================Sync alert articles..."+ " alert=" + alertId);
        try {
            req._Callback.reportSync(accountId, filterId, alertId, 0, null, -1);

	        Context ctx = getContext();
	        VIMClientContract.ZAlert alert = VIMClientContract.ZAlert.restoreZAlertWithId(ctx, alertId);
	        long alertDefId = alert.getAlertDefId();
	        VIMClientContract.ZAlertDef alertDef = VIMClientContract.ZAlertDef.restoreZAlertDefWithId(ctx, alertDefId);
	        String alertDefSyncId = alertDef.getSyncId();
	        
	        int source = alertDef.getSource();
	        long timeSync = System.currentTimeMillis();
	        
	        boolean logOnly = false;
	    	if (logOnly) {
	            BaseParser.DumpParser dumpParser = new BaseParser.DumpParser();
	            _VIMClient.queryKBArticles(alertDef.getSearchTerm(), dumpParser);
                req._Callback.reportSync(accountId, filterId, alertId, 100, null, 0);
	            return;
	    	}
	    	
            KBParser parser = new KBParser();
	        _VIMClient.queryKBArticles(alertDef.getSearchTerm(), parser);
	        List<PropertyParser.PropObject> items = parser.getObjects();        
	        
	        _Logger.infoCat("----Found #Articles=" + items.size());
	        ContentResolver cr = getContext().getContentResolver();
	
	        ZOperations ops = new ZOperations();
	        Cursor cur;
	        long id;
	        ContentValues ucv;
	        String serverId;
	        for (PropertyParser.PropObject obj : items) {
	        	serverId = obj.getServerId();
	        	// Objects without a server id are skipped in both loops.
	        	if (serverId == null) {
	        		_Logger.warn("Invalid null server id, discard");
	        		continue;
	        	}
	            KBParser.KBArticleWrapper item = new KBParser.KBArticleWrapper(obj);
	            id = -1;
	            cur = getAlertArticleServerIdCursor(cr, alertDefId, serverId);
	            try {
		            if (cur.moveToFirst()) {
		            	id = cur.getLong(0);
		            }
	            } finally {
	            	cur.close();
	            }
	            if (id >= 0) {
	            	_Logger.infoCat("Alert Article No change, update timeSync, KB serverId=" + serverId);
	            	ucv = item.createCV(alertDefId, alertDefSyncId, timeSync, true, source);
	            	ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZALERTARTICLE_URI, id))
	            			.withValues(ucv).build());
	            } else {
	                _Logger.infoCat("Insert new alert article, serverId=" + serverId);
	                ContentValues cv = item.createCV(alertDefId, alertDefSyncId, timeSync, false, source);
	                ops.add(ContentProviderOperation.newInsert(ZALERTARTICLE_URI).withValues(cv).build());
	            }
	        }
	
            ucv = new ContentValues();
            ucv.put("detailTimeSync", timeSync);
            ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZALERTDEF_URI, alertDefId))
                    .withValues(ucv).build());
            
	        for (PropertyParser.PropObject obj : items) {
	        	serverId = obj.getServerId();
	        	if (serverId != null) {
	        	    KBParser.KBArticleWrapper item = new KBParser.KBArticleWrapper(obj);
	                id = -1;
	                cur = getKBServerIdCursor(cr, serverId);
	                try {
	                    if (cur.moveToFirst()) {
	                        id = cur.getLong(0);
	                    }
	                } finally {
	                    cur.close();
	                }
	                if (id >= 0) {
	                    ucv = item.createKBCV(timeSync, true);
	                    ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZKBARTICLE_URI, id))
	                            .withValues(ucv).build());
	                } else {
	                    _Logger.infoCat("Insert new KB article, serverId=" + serverId);
	                    ContentValues cv = item.createKBCV(timeSync, false);
	                    ops.add(ContentProviderOperation.newInsert(ZKBARTICLE_URI).withValues(cv).build());
	                }
	        	}
	        }
	        ops.execute();
	
	        // Deletes this definition's articles whose timeSync differs from this run and whose
	        // flags are 0. Flagged articles therefore survive even when the search no longer
	        // returns them.
	        cleanupStaleAlertArticles(cr, alertDefId, timeSync);
        
            req._Callback.reportSync(accountId, filterId, alertId, 100, null, 0);
        } catch (Exception ss) {
        	req._Callback.reportSync(accountId, filterId, alertId, 0, ss, -1);
        	throw ss;
        }
	}
	
	private void cleanupStaleAlertArticles(ContentResolver cr, long alertDefId, long timeSync) {
    	try {
			ZOperations ops = new ZOperations();
			
	        String where = "alertDefId=? AND timeSync<>? AND flags=0 ";
	        String[] args = new String[]{String.valueOf(alertDefId), String.valueOf(timeSync)};
	        ContentProviderOperation.Builder b = ContentProviderOperation.newDelete(ZALERTARTICLE_URI);
	        b.withSelection(where, args);
	        ops.add(b.build());
	        ops.execute();
	    } catch (Exception ex) {
	        _Logger.error("Unexpected error", ex);
	    }
	}

	private void loadAlertArticleItem(LoadAlertArticleRequest req) throws Exception {    
       	// Downloads the article body into the KB row's data column. When the parser reports a last
       	// URI, it replaces the stored contentUri. A missing article row fails the request.
       	_Logger.infoCat("=======================Load article.. id=" + req._ObjSpec.getInternalId());     	 	
    	long accountId = req._ObjSpec.getAccountId();
    	long filterId = req._ObjSpec.getFilterId();
    	long itemId = req._ObjSpec.getInternalId();
        try {
        	req._Callback.reportDownload(accountId, filterId, itemId, 0, 0, null);
			VIMClientContract.ZAlertArticle item = VIMClientContract.ZAlertArticle.restoreZAlertArticleWithId(getContext(), itemId);
			if (item == null) {
	            throw new Exception("Article not found, id=" + itemId);
			}
			
	        DownloadParser parser = new DownloadParser(req._ObjSpec, null);
	        _VIMClient.loadKBArticle(item.getContentUri(), parser);
			String lastUri = parser.getLastUri();
			
			VIMClientContract.ZKBArticle kb = VIMClientContract.ZKBArticle.restoreZKBArticleWithId(getContext(), item.getKBId());
            ContentValues ucv = new ContentValues();
            ucv.put("data", parser.getData());
            if (!StringUtil.isNull(lastUri)) {
            	ucv.put("contentUri", lastUri);
            }
            kb.update(_Context, ucv);
            
        	req._Callback.reportDownload(accountId, filterId, itemId, 0, 100, null);
        } catch (Exception ex) {
        	req._Callback.reportDownload(accountId, filterId, itemId, 0, 0, ex);
        	throw ex;
        }
	}

	/*************************************************************************
	 * Cloud Connections
	 *************************************************************************/ 

    private void syncToCloud(SyncToCloudRequest req) throws Exception {
		// Serializes the filter to JSON with an indent of 4 and uploads it with the request's
		// OAuth token. Nothing is written locally.
		_Logger.infoCat("=======================Save to cloud");       	
    	long filterId = req._ObjSpec.getFilterId();
        try {
        	JSONObject jobj = FilterHelper.saveToJSON(getContext(), filterId, true);
            DownloadParser parser = new DownloadParser(req._ObjSpec, null);
        	_VIMClient.saveToCloud(req.getOAuthToken(), jobj.toString(4), parser);
        } catch (Exception ex) {
        	throw ex;
        }
    }

    private void syncFromCloud(SyncFromCloudRequest req) throws Exception {
		// Reads filter JSON from a local file when a source path is set; otherwise downloads it
		// with the OAuth token. FilterHelper then restores it. Progress goes 0, then 50 after
		// loading, then 100 with the restored count as newCount; empty data restores nothing and
		// reports 0. Failures report percent -1.
		_Logger.infoCat("=======================Sync from cloud");       	
    	long accountId = req._ObjSpec.getAccountId();
    	long filterId = req._ObjSpec.getFilterId();
        try {
        	req._Callback.reportSync(accountId, filterId, -1, 0, null, 0);
	        Context ctx = getContext();
        	String data = new String();
        	String sourcePath = req.getSourcePath();
        	if (StringUtil.isNull(sourcePath)) {
                DownloadParser parser = new DownloadParser(req._ObjSpec, null);
            	_VIMClient.loadFromCloud(req.getOAuthToken(), parser);
            	data = new String(parser.getData());
        	} else {
        		data = FileUtil.readTextFile(sourcePath);
        	}

            req._Callback.reportSync(accountId, filterId, -1, 50, null, 0);
            int nitem = 0;
        	if (StringUtil.isNull(data)) {
                _Logger.warn("Cloud data is empty");
        	} else {
        	    _Logger.infoCat("Found cloud data, filterId=" + filterId + ", data=\n" + data);
        		nitem = FilterHelper.restoreFromJSON(ctx, data);
        	}

            req._Callback.reportSync(accountId, filterId, -1, 100, null, nitem);
        } catch (Exception ex) {
        	req._Callback.reportSync(accountId, filterId, -1, -1, ex, 0);
        	throw ex;
        }
    }
        
    /**
     * filterId -1 stamps the account row; any other value stamps that filter row.
     */
    private void updateSyncTime(long accountId, long filterId, long timeSync) {
        ZOperations ops = new ZOperations();
        if (filterId == -1) {
	    	ContentValues cv = new ContentValues();
	    	cv.put("timeSync", timeSync);
        	ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZACCOUNT_URI, accountId))
        			.withValues(cv).build());
        } else {
	    	ContentValues cv = new ContentValues();
	    	cv.put("timeSync", timeSync);
        	ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZFILTER_URI, filterId))
        			.withValues(cv).build());
        }
        ops.execute();
    }
    
    /*************************************************************************
     * Helper Methods
     *************************************************************************/    
    
    protected boolean isSilentLoad(LoadType loadType) {
        // Depends on the declaration order of LoadType: every constant declared at or after
        // Silence counts as silent.
        return loadType.ordinal() >= LoadType.Silence.ordinal();
    }
    
    private String findObjectType(String query) {
        Iterator<String> iter = _ObjectTypeMap.keySet().iterator();
        String s;
        while (iter.hasNext()) {
            String pattern = iter.next();
            if (query.matches(pattern)) {
                s = _ObjectTypeMap.get(pattern);
                _Logger.infoCat("---Found object type=" + s + ", for query=" + query);
                return s;
            }
        }
        return query;
    }
    
    /**
     * Appends without a duplicate check.
     */
    public void addRequest(SyncRequest req) {
        synchronized (_Requests) {
            _Requests.add(req);
        }
    }
    
    /**
     * Empties the queue. The request being processed keeps running, and its later removal finds
     * nothing.
     */
    public void clearQueue() {
        synchronized (_Requests) {
            _Requests.clear();
        }
    }

    /**
     * Drops req when any queued request's isSame returns true for it. In this class the base
     * isSame is always false; LoadConfigRequest and LoadScreenshotRequest match queued requests of
     * their own class by internal id.
     */
    public void addUniqueRequest(SyncRequest req) {
        synchronized (_Requests) {
        	boolean dup = false;
        	Iterator<SyncRequest> iter = _Requests.iterator();
        	while (iter.hasNext()) {
        		SyncRequest pendingReq = iter.next();
        		if (pendingReq.isSame(req)) {
        			dup = true;
        			break;
        		}
        	}
        	if (!dup) {
            	_Requests.add(req);
        	} else {
	            _Logger.warn("Duplicate request, discard, id=" + req._ObjSpec.getInternalId() + ", type=" + req.getLoadType());
        	}
        }
    }

    public void removeRequest(SyncRequest req) {
        synchronized (_Requests) {
            _Requests.remove(req);
        }
    }
    
    public int getPendingRequestCount() {
        synchronized (_Requests) {
            return _Requests.size();
        }
    }
    
    public Context getContext() {
        return _Context;
    }
    
    public static long getAccountId() {
        return 0;
    }
 
    public Object getSynchronizer() {
        return _Synchronizer;
    }
    
    /**
     * Turns a stop request into UserAbortException, so the long per-object loops end between
     * objects.
     */
    private void checkService() throws Exception {
        if (isStopped()) {
            throw new UserAbortException("Service stopped");
        }
    }
    
    public boolean isStopped() {
        return _Stopped;
    }

    /**
     * Only sets the flag. The worker notices it at its next check, and an HTTP call already
     * running is not aborted by this.
     */
    public void stop() {
        _Stopped = true;
     }
    
    static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(
                "caller_is_syncadapter", "true").build();
    }
    
	private static long toMillis(String date) {
		return TimeUtil.toMillis(date);
	}
	
    public long getId() {
    	return _Id;
    }

	/**
	 * Batch of provider operations applied together by execute(). It is an inner class so execute
	 * can reach the service's lock, stop flag and context. Back references from addCategoryItem
	 * and addAlarms point at positions in this list, so operations must not be reordered or split
	 * between executes.
	 */
	public class ZOperations extends ArrayList<ContentProviderOperation> {
		private static final long serialVersionUID = 1L;
		private ContentProviderResult[] _Results = null;
		
		protected ZOperations() {
		}

		@Override
		public boolean add(ContentProviderOperation op) {
			super.add(op);
			return true;
		}
		
		/**
		 * Holds the shared lock. A stopped service applies nothing and keeps the list. Otherwise a
		 * non-empty list is applied as one batch to the app's provider authority and then cleared.
		 * RemoteException and OperationApplicationException are only logged, and the operations
		 * stay in the list.
		 */
		public void execute() {
			synchronized (getSynchronizer()) {
				if (isStopped()) {
					return;
				}
				try {
					if (!isEmpty()) {
		    			_Results = getContext().getContentResolver().
							applyBatch("com.vmware.beacon.provider", this);
						// Cleared only after success, so executing the same instance again after a
						// failure would resend the same operations.
						clear();
					}
				} catch (RemoteException e) {
					_Logger.error("problem inserting event during server update", e);
				} catch (OperationApplicationException e) {
					_Logger.error("problem inserting event during server update", e);
				}
			}
		}
	}
	
	/**
	 * Cursor helpers: each returns the rows matching a syncId, with _id first. Callers read only
	 * the first row and must close the cursor.
	 */
	private Cursor getKBServerIdCursor(ContentResolver cr, String serverId) {
        return cr.query(VIMClientContract.ZKBArticle.CONTENT_URI, 
        		new String[]{"_id", "timeModified"}, 
        		"syncId=?", new String[]{serverId}, null);

    }
	
    /**
     * Matches an alert article on both its definition row and its KB id.
     */
    private Cursor getAlertArticleServerIdCursor(ContentResolver cr, long alertDefId, String kbServerId) {
    	return cr.query(VIMClientContract.ZAlertArticle.CONTENT_URI, 
    			new String[]{"_id", "flags"}, 
    			"alertDefId=? AND kbSyncId=?", 
    			new String[]{String.valueOf(alertDefId), kbServerId}, null);
	}
    
	/**
	 * Delegates to ZItem.getItemId. Callers treat a negative result as not found.
	 */
	protected long getZEntityId(ContentResolver cr, String serverId) {
	    return VIMClientContract.ZItem.getItemId(cr, serverId);
	}

    protected Cursor getMOServerIdCursor(ContentResolver cr, String serverId) {
		return cr.query(VIMClientContract.ZItemDetail.CONTENT_URI, 
				new String[]{"_id"}, 
				"syncId=?", new String[]{serverId}, null);
	}

    protected Cursor getTaskEventServerIdCursor(ContentResolver cr, String serverId) {
		return cr.query(VIMClientContract.ZTaskEvent.CONTENT_URI, 
				new String[]{"_id"}, 
				"syncId=?", new String[]{serverId}, null);
	} 
    
    private Cursor getAlertServerIdCursor(ContentResolver cr, long itemId, String serverId) {
		return cr.query(VIMClientContract.ZAlert.CONTENT_URI, 
				new String[]{"_id"}, 
				"syncId=?", new String[]{serverId}, null);
	} 

    /**
     * Returns {row id, updateTimeUTC} of the first row with that syncId, or {-1, 0} when there is
     * none.
     */
    private long[] getAlertDefData(ContentResolver cr, String serverId) {
    	long []data = {-1, 0};
    	Cursor cur = getAlertDefServerIdCursor(cr, serverId);
    	try {
    		if (cur.moveToFirst()) {
    			data[0] = cur.getLong(0);
    			data[1] = cur.getLong(1);
    		}
    	} finally {
    		cur.close();
    	}
    	return data;
	}
    
    private Cursor getAlertDefServerIdCursor(ContentResolver cr, String serverId) {
		return cr.query(VIMClientContract.ZAlertDef.CONTENT_URI, 
				new String[]{"_id", "updateTimeUTC"}, 
				"syncId=?", new String[]{serverId}, null);
	}
    
    protected Cursor getDetailServerIdCursor(ContentResolver cr, String serverId) {
		return cr.query(VIMClientContract.ZItemDetail.CONTENT_URI, 
				new String[]{"_id"}, 
				"syncId=?", new String[]{serverId}, null);
	}
    
    /**
     * Upserts objects of a main type (hosts) into ZItem by server id, as VMDBAdapter does for VMs.
     * New items are linked to the null category when one exists.
     */
    private void saveToMain(MOType moType, List<PropertyParser.PropObject> items, long timeSync) throws Exception {
        ContentResolver cr = getContext().getContentResolver();
        long catId = CacheManager.getInstance().getNullCategoryId();
        ContentValues catcv = null;
        if (catId != -1) {
            catcv = new ContentValues();
            catcv.put("catId", catId);
        }
        Map<String, String> moMap = new HashMap<String, String>();
        ZOperations ops = new ZOperations();
        for (PropertyParser.PropObject obj : items) {
            checkService();
            VMParser.ItemWrapper item = new VMParser.ItemWrapper(obj, cr, moMap);
            long id = getZEntityId(cr, obj.getServerId());
            if (id >= 0) {
                ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZITEM_URI, id))
                        .withValues(item.createCV(moType, timeSync, true, false)).build());
            } else {
                // The insert's position is taken before it is added, so the category link's back
                // reference resolves to the new item's row id. With three operations queued, the
                // item becomes operation 3 and the link reads result 3.
                int itemIndex = ops.size();
                ops.add(ContentProviderOperation.newInsert(ZITEM_URI)
                        .withValues(item.createCV(moType, timeSync, false, false)).build());
                if (catcv != null) {
                    addCategoryItem(itemIndex, ops, catcv);
                }
            }
        }
        ops.execute();
    }

    /**
     * Takes up to n ids from iter and fills the mo-obj template ($moType, $moId) for each, one per
     * line, into the text that replaces $moSet. Each id taken is added to requestSet when given.
     */
    private String getMOSet(Iterator<String> iter, int n, String moType, String objTemplate, Set<String> requestSet) {
        StringBuffer strbuf = new StringBuffer();
        // The iterator is shared across calls, so each call continues where the last one stopped.
        // With 70 ids and n of 32, the third call takes the last 6.
        for (int count = 0; count < n && iter.hasNext(); count++) {
            String moId = iter.next();
            strbuf.append(objTemplate.replace("$moType", moType).replace("$moId", moId));
            strbuf.append('\n');
            if (requestSet != null) {
                requestSet.add(moId);
            }
        }
        return strbuf.toString();
    }

    /**
     * Receives parsed objects from the parser in batches. Hosts are also written to ZItem through
     * saveToMain; tasks go to updateTaskDB; every other object, hosts included, is upserted into
     * ZItemDetail by syncId. _TotalCount sums every batch for the caller's return value.
     */
    private class MODBAdapter implements PropertyParser.DBAdapter {
    	private long _ItemId;
    	private MOType _MOType;
    	private String[] _Attribs;
    	private long _TimeSync;
    	private int _TotalCount;
    	/**
    	 * Batch size reported to the parser. syncMOItems raises it to 64 when it queries explicit
    	 * ids.
    	 */
    	private int _BatchSize = 32;
    	
    	private MODBAdapter(long itemId, MOType moType, String[] attribs, long timeSync) {
    		_ItemId = itemId;
    		_MOType = moType;
    		_Attribs = attribs;
    		_TimeSync = timeSync;
    	}
    	
		@Override
		public void save(List<PropertyParser.PropObject> items) throws Exception {
			int moCount = items.size();
			_TotalCount += moCount;
			_Logger.infoCat("----Found MO type=" + _MOType + ", count=" + moCount);
			
			boolean updateMain = _MOType == MOType.HS;
			ContentResolver cr = getContext().getContentResolver();
			if (updateMain) {
				saveToMain(_MOType, items, _TimeSync);
			}
			if (_MOType == MOType.TASK) {
				updateTaskDB(items, _TimeSync);
			} else {
				long id;
				Cursor cur;
				ContentValues ucv, cv;
				ZOperations ops = new ZOperations();
				for (PropertyParser.PropObject obj : items) {
				    // Stops between objects once the service is stopped; the batch collected so
				    // far is then not executed.
				    checkService();
					String serverId = obj.getServerId();
					MOParser.MOWrapper item = new MOParser.MOWrapper(obj, _MOType, _Attribs, _ItemId);
					
					id = -1;
					cur = getMOServerIdCursor(cr, serverId);
		    		try {
		    			if (cur.moveToFirst()) {
		    				id = cur.getLong(0);
		    			}
		    		} finally {
		    			cur.close();
		    		}
		    		
		    		if (id >= 0) {
		    			ucv = item.createCV(_TimeSync, true);
			        	ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZITEMDETAIL_URI, id))
			        			.withValues(ucv).build());
			        } else {
						cv = item.createCV(_TimeSync, false);
						ops.add(ContentProviderOperation.newInsert(ZITEMDETAIL_URI).withValues(cv).build());
			        }
				}
				ops.execute();
			}
		}

		@Override
		public int getBatchSize() {
			return _BatchSize;
		}

		public int getTotalCount() {
			return _TotalCount;
		}

        public void setBatchSize(int _BatchSize) {
            this._BatchSize = _BatchSize;
        }
    }
    
    /**
     * Saves parsed VM batches into ZItem. Templates are skipped, known ids are updated, and new
     * ids are inserted with a link to the null category when that category exists. The total
     * counts every object received, templates included.
     */
    private class VMDBAdapter implements PropertyParser.DBAdapter {
        private long _TimeSync;
        private int _TotalCount;
        /**
         * Shared by every batch of one sync and passed to each ItemWrapper.
         */
        private Map<String, String> _MOMap = new HashMap<String, String>();
        
        private VMDBAdapter(long timeSync) {
            _TimeSync = timeSync;
        }
        
        @Override
        public void save(List<PropertyParser.PropObject> items) throws Exception {
            ContentResolver cr = getContext().getContentResolver();
            long catId = CacheManager.getInstance().getNullCategoryId();
            ContentValues catcv = null;
            if (catId != -1) {
                catcv = new ContentValues();
                catcv.put("catId", catId);
            }
            int nobj = items.size();
            _TotalCount += nobj;
            
            long id;
            ContentValues ucv, cv;
            ZOperations ops = new ZOperations();
            for (int iobj = 0; iobj < nobj; iobj++) {
                checkService();
                PropertyParser.PropObject obj = items.get(iobj);
                String serverId = obj.getServerId();
                VMParser.ItemWrapper item = new VMParser.ItemWrapper(obj, cr, _MOMap);
                if (item.isTemplate()) {
                    continue;
                }
                id = getZEntityId(cr, serverId);
                if (id >= 0) {
                    ucv = item.createCV(MOType.VM, _TimeSync, true, false);
                    ops.add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ZITEM_URI, id))
                            .withValues(ucv).build());
                } else {
                    cv = item.createCV(MOType.VM, _TimeSync, false, false);
                    int itemIndex = ops.size();
                    ops.add(ContentProviderOperation.newInsert(ZITEM_URI).withValues(cv).build());
                    if (catcv != null) {
                        addCategoryItem(itemIndex, ops, catcv);
                    }
                }
            }
            ops.execute();
            _Logger.infoCat("----Sync-ed VM items, count=" + nobj);
        }

        @Override
        public int getBatchSize() {
            // Batches are always _SYNC_WINDOW_SIZE objects.
            return _SYNC_WINDOW_SIZE;
        }

        public int getTotalCount() {
            return _TotalCount;
        }
        
    }
    
	/**
	 * Receives the client about to send and records it for onAlarm. A positive timeout arms the
	 * watchdog alarm at timeout plus 20000 ms; a zero or negative timeout runs without one.
	 */
	@Override
	public void preExecute(VIMClient client, int timeout) {
		_PendingClient = client;
		if (timeout > 0) {
    	    ServiceManager.setWatchdogAlarm(getId(), timeout + _WATCHDOG_TIMEOUT_ALLOWANCE);
	    }
	}

	/**
	 * Clears the pending client and the watchdog alarm after the HTTP exchange.
	 */
	@Override
	public void postExecute(VIMClient client) {
		_PendingClient = null;
	    ServiceManager.clearWatchdogAlarm(getId());
	}
	
	/**
	 * Handles a watchdog alarm or user abort. It aborts the pending HTTP call under the shared
	 * lock, waits _POST_LOCK_TIMEOUT ms, and then interrupts the thread, returning false, if that
	 * thread is still alive on the same client with no timeout counted meanwhile. Otherwise
	 * returns true.
	 */
	public boolean onAlarm(boolean userAction) {
        boolean result = true;
	    if (_Thread == null) { 
	        _Logger.infoCat("onAlarm, thread is not running");
	    } else {
	        setUserAborting(userAction);
	        // If the aborted call ended in HttpTimedOutException, the run loop has raised
	        // _TimeoutCount by the time the wait ends. An unchanged count together with the same
	        // pending client is taken as the worker being stuck.
	        int saveTimeoutCount = _TimeoutCount;
	        VIMClient client;
	        synchronized (getSynchronizer()) {
	            client = _PendingClient;
            	if (client == null) {
            		_Logger.infoCat("ZEntity, no pending http");
            		return result;
            	}
            	URI uri = client.getPendingURI();
            	if (uri != null) {
            		_Logger.infoCat("*****Aborting http, uri=" + uri.toString() + ", user action=" + userAction);
            	} else {
            		_Logger.infoCat("*****Aborting http, no URI?, user action=" + userAction);
            	}
            	// Called while holding the lock, so the abort cannot interleave with a batch write
            	// in ZOperations.execute.
            	client.abort();
            }
	        
	        try {
	            Thread.sleep(_POST_LOCK_TIMEOUT);
	        } catch (InterruptedException ex) {
	        } 

	        if (_Thread != null && _TimeoutCount == saveTimeoutCount) {
	        	Thread.State st = _Thread.getState();
	        	synchronized (getSynchronizer()) {
	        		if (st != Thread.State.TERMINATED && _PendingClient != null && _PendingClient == client) {
	                    _Thread.interrupt();
	                    _Logger.infoCat("Interrupting Service thread...");
	                    result = false;
	        		}
	        	}
	        }
	    }
	    return result;
    }
	
	/**
	 * Pixel sizes scaled from the base dimensions by the device's DIP scale and truncated to int.
	 */
	public int getLineWidthSmall() {
		return (int)(GlobalHelper.getDIPScale() * _LINE_WIDTH_SM);
	}

	public int getLineHeightSmall() {
    	return (int)(GlobalHelper.getDIPScale() * _LINE_HEIGHT_SM);
    }
    
	public int getLineWidth() {
		return (int)(GlobalHelper.getDIPScale() * _LINE_WIDTH);
	}

    public int getLineHeight() {
        return (int)(GlobalHelper.getDIPScale() * _LINE_HEIGHT);
    }
    
	public int getBarWidth() {
		return (int)(GlobalHelper.getDIPScale() * _BAR_WIDTH);
	}

    public int getBarHeight() {
        return (int)(GlobalHelper.getDIPScale() * _BAR_HEIGHT);
    }
 
    private void sendAlertNotification(ContentValues alarm) {
        AlertNotification.sendNotification(getContext(), alarm);
    }
    
    private void sendTaskNotification(ContentValues task) {
        TaskNotification.sendNotification(getContext(), task);
    }

	/**
	 * Base request. It carries the object spec, a load type that defaults to Full, and a sync-now
	 * flag. Its callback is never null, because the no-op ZEmptyCallback stands in when none is
	 * given. Subclasses change dispatch only through their class and may override service type,
	 * retry and duplicate rules.
	 */
	public static class SyncRequest {
        protected ZServiceCallback _Callback = new ZEmptyCallback();
        protected ObjSpec _ObjSpec;
        private LoadType _LoadType;
        private boolean _SyncNow; 
        
        public SyncRequest(ObjSpec spec, ZServiceCallback callback) {
            _ObjSpec = spec;
            _LoadType = LoadType.Full;
            if (callback != null) {
                _Callback = callback;
            }
        }
        
    	public boolean isLogOnly() {
    		return _LoadType == LoadType.LogOnly;
    	}
    	
        public LoadType getLoadType() {
        	return _LoadType;
        }
        
        public void setLoadType(LoadType loadType) {
        	_LoadType = loadType;
        }
                
		/**
		 * Requests for the all-items filter use INVENTORY_VPN; all others use VPN unless a
		 * subclass overrides this.
		 */
		public ServiceType getServiceType() {
			boolean allFilter = _ObjSpec != null && 
		    	_ObjSpec.getFilterId() == CacheManager.getInstance().getAllFilterId();	//Inventory Filter!
			return allFilter ? ServiceType.INVENTORY_VPN : ServiceType.VPN;
		}
		
		/**
		 * The service type's ordinal, boxed as a Long.
		 */
		public Long getServiceKey() {
		    int key = getServiceType().ordinal();
            return Long.valueOf(key);
		}
		
		public boolean allowDuplicate() {
			return true;
		}
		
		/**
		 * Never matches in the base class, so addUniqueRequest queues plain requests
		 * unconditionally.
		 */
		public boolean isSame(SyncRequest req2) {
			return false;
		}
		
		public boolean isRetryable() {
			return true;
		}

		public ObjSpec getObjSpec() {
		    return _ObjSpec;
		}
		
        public ZServiceCallback getCallback() {
            return _Callback;
        }

        public boolean isSyncNow() {
            return _SyncNow;
        }

        public void setSyncNow(boolean syncNow) {
            this._SyncNow = syncNow;
        }
    }
	
	public static class LoadRequest extends SyncRequest {
        public LoadRequest(ObjSpec spec, ZServiceCallback callback) {
        	super(spec, callback);
        }
	}

	/**
	 * Deduplicated by internal id against other queued LoadConfigRequests; processRequest sends it
	 * to loadItem.
	 */
	public static class LoadConfigRequest extends LoadRequest {
        public LoadConfigRequest(ObjSpec spec, ZServiceCallback callback) {
        	super(spec, callback);
        }
		
		@Override
		public boolean isSame(SyncRequest req2) {
			return (req2 instanceof LoadConfigRequest) && this._ObjSpec.getInternalId() == req2._ObjSpec.getInternalId();
		}
		
		@Override
		public boolean allowDuplicate() {
			return false;
		}
	}

	/**
	 * Screenshot loads use their own service type, are not retried after a timeout, and are
	 * deduplicated by internal id.
	 */
	public static class LoadScreenshotRequest extends LoadRequest {
        public LoadScreenshotRequest(ObjSpec spec, ZServiceCallback callback) {
        	super(spec, callback);
        }
		
		@Override
		public ServiceType getServiceType() {
			return ServiceType.SCREENSHOT;
		}
		
		@Override
		public boolean isSame(SyncRequest req2) {
			return (req2 instanceof LoadScreenshotRequest) && this._ObjSpec.getInternalId() == req2._ObjSpec.getInternalId();
		}
		
		@Override
		public boolean isRetryable() {
			return false;
		}
		
		@Override
		public boolean allowDuplicate() {
			return false;
		}
	}
	
	/**
	 * _Command holds the server method name for changeMO, the alarm command for changeAlarm, the
	 * task command for changeTask, and a JSON string for changeAlarmDef.
	 */
	public static class ChangeRequest extends SyncRequest {
		public String _Command;
		
        public ChangeRequest(ObjSpec spec, ZServiceCallback callback) {
        	super(spec, callback);
        }

		public String getCommand() {
			return _Command;
		}

		public void setCommand(String command) {
			_Command = command;
		}
	}
	
	/**
	 * Has no branch of its own in processRequest and is handled by syncItems.
	 */
	public static class SyncAccountRequest extends SyncRequest {
		
        public SyncAccountRequest(ObjSpec spec, ZServiceCallback callback) {
        	super(spec, callback);
        }

	}
	
	public static class ChangeAlarmRequest extends ChangeRequest {
        public ChangeAlarmRequest(ObjSpec spec, ZServiceCallback callback) {
        	super(spec, callback);
        }
	}

	public static class LoadInitDataRequest extends SyncRequest {
        public LoadInitDataRequest(ObjSpec spec, ZServiceCallback callback) {
        	super(spec, callback);
        }
	}
	
	public static class ChangeTaskRequest extends ChangeRequest {
        public ChangeTaskRequest(ObjSpec spec, ZServiceCallback callback) {
        	super(spec, callback);
        }
	}

	public static class ChangeAlarmDefRequest extends ChangeRequest {
        public ChangeAlarmDefRequest(ObjSpec spec, ZServiceCallback callback) {
        	super(spec, callback);
        }
	}
	
	public static class SyncAlertArticleRequest extends SyncRequest {
		public SyncAlertArticleRequest(ObjSpec spec, ZServiceCallback callback) {
        	super(spec, callback);
        }
		
		@Override
		public ServiceType getServiceType() {
			return ServiceType.PUB;
		}
	}
	
	public static class LoadAlertArticleRequest extends LoadRequest {
        public LoadAlertArticleRequest(ObjSpec spec, ZServiceCallback callback) {
        	super(spec, callback);
        }
		
		@Override
		public ServiceType getServiceType() {
			return ServiceType.PUB;
		}
	}
	
	/**
	 * Cloud requests are never retried. _SourcePath, when set, makes syncFromCloud read a local
	 * file instead of downloading.
	 */
	public static class SyncFromCloudRequest extends SyncRequest {
		private String _SourcePath;
		private String _OAuthToken;
		
        public SyncFromCloudRequest(ObjSpec spec, ZServiceCallback callback, String oAuthToken) {
        	super(spec, callback);
        	_OAuthToken = oAuthToken;
        }
		
		@Override
		public ServiceType getServiceType() {
			return ServiceType.GAE;
		}
		
        public String getOAuthToken() {
            return _OAuthToken;
        }
		
        public String getSourcePath() {
            return _SourcePath;
        }

        public void setSourcePath(String sourcePath) {
            this._SourcePath = sourcePath;
        }
        
		@Override
		public boolean isRetryable() {
			return false;
		}
	}

	public static class SyncToCloudRequest extends SyncRequest {
		private String _OAuthToken;
		
        public SyncToCloudRequest(ObjSpec spec, ZServiceCallback callback, String oAuthToken) {
        	super(spec, callback);
        	_OAuthToken = oAuthToken;
        }
		
        public String getOAuthToken() {
            return _OAuthToken;
        }
		
		@Override
		public ServiceType getServiceType() {
			return ServiceType.GAE;
		}
		
		@Override
		public boolean isRetryable() {
			return false;
		}
	}
	
	public static enum ServiceType {
		VPN,	//Normal VPN
		PUB,	//Public
		GAE,	//Google appengine
		SCREENSHOT, //Screenshot VPN
		INVENTORY_VPN, //VPN used for 'All' Filter: Inventory
		NGC
	}
	
	/**
	 * No-op callback used when a request is built without one, so report calls never need a null
	 * check.
	 */
	private static class ZEmptyCallback implements ZServiceCallback {
		@Override
		public void reportChange(long accountId, long itemId, int state, int percent, Exception ex) {
		}

		@Override
		public void reportSync(long accountId, long filterId, long itemId, int percent, Exception error, int newCount) {
		}

		@Override
		public void reportDownload(long accountId, long filterId, long itemId, long size, int percent, Exception ex) {
		}
	}

    
}
