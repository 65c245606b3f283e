/*
 * Provides one entry point through which callers queue work against managed servers and get
 * progress back. Each request method fills an ObjSpec with the account, filter and item ids it
 * needs. It wraps that spec in a request object with this controller as its ZServiceCallback and
 * hands it to ServiceManager through requestSync, using the context captured at creation.
 * reportSync, reportDownload and reportChange pass results on to every registered ResultListener
 * while holding the listener set's lock. The abort and cleanup calls run on a background task
 * through GenAsyncTask.
 */
package com.vmware.beacon.vim;

import android.content.Context;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.SnapshotParam;
import com.vmware.beacon.model.perf.PerfMetricType;
import com.vmware.beacon.ngc.NGCClientService;
import com.vmware.beacon.utility.GenAsyncTask;
import com.vmware.beacon.vim.config.LoginConfig;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.share.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class VIMClientController implements ZServiceCallback {
	private static Logger _Logger = Logger.getLogger(VIMClientController.class);
	private Context _Context;
	/**
	 * Created lazily by getInstance and held in a static field; only the first context passed in
	 * is stored.
	 */
	private static VIMClientController _Instance;
	/**
	 * Guarded by synchronizing on the set itself. Because it is a HashSet, adding the same
	 * listener twice keeps one entry, and callbacks arrive in no fixed order.
	 */
	private HashSet<ResultListener> _Listeners = new HashSet<ResultListener>();
	
	protected VIMClientController(Context ctx) {
		_Context = ctx;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; the ctx of any later
	 * call is ignored.
	 */
	public static synchronized VIMClientController getInstance(Context ctx) {
		if(_Instance == null) {
			_Instance = new VIMClientController(ctx);
		}
		return _Instance;
	}
	
	public void hostChanged(Context ctx, LoginConfig account) {
		ServiceManager.hostChanged(ctx, account, getNGCAccount(account));
	}
	
	public void logout(Context ctx, LoginConfig account) {
		ServiceManager.logout(ctx, account, getNGCAccount(account));
	}
	
	/**
	 * Builds a LoginConfig from the account and replaces its server address with the NGC address
	 * from settings, so hostChanged and logout give ServiceManager both the account and its NGC
	 * counterpart.
	 */
	private LoginConfig getNGCAccount(VIMClientContract.ZAccount account) {
		LoginConfig ngcAccount = new LoginConfig(account);
		ngcAccount.setServerAddress(SettingsHelper.getNGCServerAddress());
		return ngcAccount;
	}

	/**
	 * Receives the results passed on by the controller. The volatile registered flag lets any
	 * thread see whether the listener is still in the set, and add and remove update it under the
	 * set's lock.
	 */
	public static abstract class ResultListener {
		public abstract void updateCallback(Exception ex, long accountId, long filterId, long itemId, int percent, int totalCount);
		public abstract void downloadCallback(Exception ex, long accountId, long filterId, long itemId, int percent);
		public abstract void changeCallback(Exception ex, long objAccountId, long objId, int percent);
		
		private volatile boolean mRegistered;
		public void setRegistered(final boolean registered) {
			mRegistered = registered;
		}
		public final boolean isRegistered() {
			return mRegistered;
		}
	}
	
	/**
	 * The listener must not be null, because its flag is set before it is added;
	 * removeResultCallback, by contrast, ignores null.
	 */
	public void addResultCallback(ResultListener listener) {
		synchronized(_Listeners) {
			listener.setRegistered(true);
			_Listeners.add(listener);
		}
	}
	
	public void removeResultCallback(ResultListener listener) {
		if(listener != null) {
			synchronized(_Listeners) {
				listener.setRegistered(false);
				_Listeners.remove(listener);
			}
		}
	}
	
	/**
	 * Only the account id is set, so the filter and internal ids keep ObjSpec's default of -1.
	 */
	public void loadInitData(long accountId) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		final VIMClientService.LoadInitDataRequest req = new VIMClientService.LoadInitDataRequest(spec, this);
		requestSync(req);
	}
	
	public void syncItems(long accountId, long filterId, LoadType loadType) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setFilterId(filterId);
		final VIMClientService.SyncRequest req = new VIMClientService.SyncRequest(spec, this);
		// A null loadType leaves the request's own default load type in place.
		if(loadType != null) {
			req.setLoadType(loadType);
		}
		requestSync(req);
	}

    public void searchItems(long accountId, long filterId, String query) throws Exception {
        // Without NGC support nothing is queued and no callback follows. Pending NGC requests are
        // cleared before the new search is queued, and requestSync accepts QuickSearchRequest as a
        // SyncRequest subtype.
        if (ServiceManager.supportNGC()) {
            ObjSpec spec = new ObjSpec();
            spec.setAccountId(accountId);
            spec.setFilterId(filterId);
            final NGCClientService.QuickSearchRequest req = new NGCClientService.QuickSearchRequest(spec, query, this);
            ServiceManager.clearNGCRequests();
            requestSync(req);
        }
    }
	
	public void loadItem(long accountId, long filterId, long itemId, LoadType loadType) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setFilterId(filterId);
		spec.setInternalId(itemId);
		VIMClientService.LoadRequest req = null;
		// Example: Config yields a LoadConfigRequest; Perf or PerfClean yields a LoadPerfRequest
		// fixed to CPU and memory percent usage. Any other value, null included, yields a plain
		// LoadRequest, whose load type is left unset when null.
		if(loadType == LoadType.Config) {
			req = new VIMClientService.LoadConfigRequest(spec, this);
		} else if(loadType == LoadType.Perf || loadType == LoadType.PerfClean){
			req = new VIMClientServiceEx.LoadPerfRequest(spec, this);
			List<PerfMetricType> set = new ArrayList<PerfMetricType>();
			set.add(PerfMetricType.CPUPercentUsage);
			set.add(PerfMetricType.MemPercentUsage);
			((VIMClientServiceEx.LoadPerfRequest)req).setMetricTypes(set);
		} else {
			req = new VIMClientService.LoadRequest(spec, this);
		}
		if(loadType != null) {
			req.setLoadType(loadType);
		}
		requestSync(req);
	}
	
	/**
	 * Works like the perf branch of loadItem, but the caller chooses the metrics.
	 */
	public void loadItemPerf(long accountId, long filterId, long itemId, List<PerfMetricType> metrics, LoadType loadType) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setFilterId(filterId);
		spec.setInternalId(itemId);
		VIMClientServiceEx.LoadPerfRequest req = new VIMClientServiceEx.LoadPerfRequest(spec, this);
		req.setMetricTypes(metrics);
		if(loadType != null) {
			req.setLoadType(loadType);
		}
		requestSync(req);
	}
	
	/**
	 * No filter id is set, and the load type is always Screenshot.
	 */
	public void loadScreenshot(long accountId, long itemId) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setInternalId(itemId);
		final VIMClientService.LoadRequest req = new VIMClientService.LoadScreenshotRequest(spec, this);
		req.setLoadType(LoadType.Screenshot);
		requestSync(req);
	}
	
	public void launchConsole(long accountId, long itemId) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setInternalId(itemId);
		final VIMClientServiceEx.ConsoleRequest req = new VIMClientServiceEx.ConsoleRequest(spec, this);
		requestSync(req);
	}
	
	public void changeMO(long accountId, long itemId, String command) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setInternalId(itemId);
		VIMClientService.ChangeRequest req = new VIMClientService.ChangeRequest(spec, this);
		req.setCommand(command);
		requestSync(req);
	}
	
	public void configMO(long accountId, long itemId, Map<String, Object> paramMap) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setInternalId(itemId);
		VIMClientServiceEx.ConfigRequest req = new VIMClientServiceEx.ConfigRequest(spec, this);
		req.setParamMap(paramMap);
		requestSync(req);		
	}
	
	public void takeSnapshot(long accountId, long itemId, SnapshotParam param) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setInternalId(itemId);
		VIMClientServiceEx.TakeSnapshotRequest req = new VIMClientServiceEx.TakeSnapshotRequest(spec, this);
		req.setParam(param);
		requestSync(req);		
	}
	
	public void changeSnapshot(long accountId, long itemId, long snapshotId, String command) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setInternalId(itemId);
		VIMClientServiceEx.ChangeSnapshotRequest req = new VIMClientServiceEx.ChangeSnapshotRequest(spec, this);
		req.setSnapshotId(snapshotId);
		req.setCommand(command);
		requestSync(req);		
	}
	
	/**
	 * Unlike changeAlarmDef and changeTask, no filter id is set here.
	 */
	public void changeAlarm(long accountId, final long alertId, String command) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setInternalId(alertId);
		VIMClientService.ChangeRequest req = new VIMClientService.ChangeAlarmRequest(spec, this);
		req.setCommand(command);
		requestSync(req);		
	}
	
	public void changeAlarmDef(long accountId, long filterId, final long alertDefId, String command) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setFilterId(filterId);
		spec.setInternalId(alertDefId);
		VIMClientService.ChangeRequest req = new VIMClientService.ChangeAlarmDefRequest(spec, this);
		req.setCommand(command);
		requestSync(req);
	}
	
	public void changeTask(long accountId, long filterId, long taskId, String command) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setFilterId(filterId);
		spec.setInternalId(taskId);
		VIMClientService.ChangeRequest req = new VIMClientService.ChangeTaskRequest(spec, this);
		req.setCommand(command);
		requestSync(req);
	}
	
	public void syncAlertArticles(long accountId, long filterId, long alertId) throws Exception {
		_Logger.infoCat("----Queue sync alert articles, alertId=" + alertId);
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setFilterId(filterId);
		spec.setInternalId(alertId);
		final VIMClientService.SyncAlertArticleRequest req = new VIMClientService.SyncAlertArticleRequest(spec, this);
		requestSync(req);
	}
	
	public void loadAlertArticle(long accountId, long filterId, long alertId, LoadType loadType) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setFilterId(filterId);
		spec.setInternalId(alertId);
		final VIMClientService.LoadAlertArticleRequest req = new VIMClientService.LoadAlertArticleRequest(spec, this);
		// setLoadType is called even when loadType is null, unlike in the other load methods.
		req.setLoadType(loadType);
		requestSync(req);
	}
	
	/**
	 * Returns at once while the abort runs on a parallel background task, so the caller cannot
	 * assume it has finished.
	 */
	public void abort(final long accountId, final long objId, final long itemId) {
		GenAsyncTask.runAsyncParallel(new Runnable() {
			@Override
			public void run() {
				ServiceManager.abortService(accountId, objId, itemId);
			}
		});
	}
	
	public void abort(final VIMClient vimClient) {
		GenAsyncTask.runAsyncParallel(new Runnable() {
			@Override
			public void run() {
				// The null check sits inside the task, so a null client makes the task do nothing.
				if(vimClient != null) {
					vimClient.abort();
				}
			}
		});
	}
	
	public void clearScreenshotRequests() {
		GenAsyncTask.runAsyncParallel(new Runnable() {
			@Override
			public void run() {
				ServiceManager.clearScreenshotRequests();
			}
		});
	}
	
	public void syncToCloud(long accountId, long filterId, String cloudSource, boolean mustSucceeded) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setFilterId(filterId);
		VIMClientService.SyncToCloudRequest req = new VIMClientService.SyncToCloudRequest(spec, this, cloudSource);
		// mustSucceeded is handed to the request as its sync-now flag.
		req.setSyncNow(mustSucceeded);
		requestSync(req);
	}
	
	public void syncFromCloud(long accountId, long filterId, String cloudSource, String filePath) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		spec.setFilterId(filterId);
		VIMClientService.SyncFromCloudRequest req = new VIMClientService.SyncFromCloudRequest(spec, this, cloudSource);
		req.setSourcePath(filePath);
		requestSync(req);
	}
	
	public void updateAccount(long accountId) throws Exception {
		ObjSpec spec = new ObjSpec();
		spec.setAccountId(accountId);
		final VIMClientService.SyncAccountRequest req = new VIMClientService.SyncAccountRequest(spec, this);
		requestSync(req);
	}
	
	/**
	 * Every request method goes through here, always with the context stored at construction
	 * rather than one passed to hostChanged or logout.
	 */
	private void requestSync(final VIMClientService.SyncRequest req) throws Exception {
		ServiceManager.requestSync(_Context, req);
	}

	/**
	 * Callbacks run on the reporting thread while the lock is held. A listener that adds or
	 * removes listeners from inside a callback changes the set during iteration, and HashSet's
	 * fail-fast iterator is then likely to throw ConcurrentModificationException.
	 */
	@Override
	public void reportSync(final long accountId, final long filterId, long itemId, int percent, Exception ex, int totalCount) {
		synchronized(_Listeners) {
			for(final ResultListener l : _Listeners) {
				l.updateCallback(ex, accountId, filterId, itemId, percent, totalCount);
			}
		}
	}

	/**
	 * size is not passed on, and alertId fills the filterId slot of downloadCallback.
	 */
	@Override
	public void reportDownload(final long accountId, final long alertId, long itemId, long size, int percent, Exception ex) {
		synchronized(_Listeners) {
			for(final ResultListener l : _Listeners) {
				l.downloadCallback(ex, accountId, alertId, itemId, percent);
			}
		}
	}

	/**
	 * state is not passed on; listeners get only the ids, percent and error.
	 */
	@Override
	public void reportChange(final long accountId, final long objId, int state, int percent, Exception ex) {
		synchronized(_Listeners) {
			for(final ResultListener l : _Listeners) {
				l.changeCallback(ex, accountId, objId, percent);
			}
		}
	}
}
