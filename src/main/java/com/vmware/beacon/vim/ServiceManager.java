/*
 * Runs a sticky Android service whose one worker thread loops: it takes a wake lock, waits for an
 * active network, may call CacheManager.autoRefresh, then sleeps on its own monitor until a
 * timeout, a kick or an interrupt. Static entry points reach the running instance through
 * _INSTANCE, which is set when the worker thread is started and cleared in shutdown; most of them
 * do nothing while it is null. requestSync routes each sync request by service key to a
 * VIMClientService, which is created on demand and run on its own thread or inline. The next wait
 * depends on the housekeeping count, screen state, network type, time of day and sync settings,
 * and RTC alarms keyed by caller id wake the device for long sleeps.
 */
package com.vmware.beacon.vim;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.ngc.NGCClientService;
import com.vmware.beacon.utility.GenAsyncTask;
import com.vmware.beacon.vim.config.LoginConfig;
import com.vmware.mobile.helper.GlobalHelper;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Manages all {@link VIMClientService}s and controls background refreshing state of the application */
public class ServiceManager extends Service implements Runnable {
	private static final String _TAG = "ServiceManager";
	/**
	 * requestSync drops a new request only when an existing service already holds more than this
	 * many, so a queue can reach 33 entries.
	 */
	private static final int _MAX_PENDING = 32;

	/** Id used by the service manager itself for wake locks and alarms */
	public static final int EXTRA_SERVICE_ID = -1;

	/**
	 * Foreground interval, in ms, used off WiFi or when offline mode is enabled: 90 s.
	 */
	private static final long _AUTO_REFRESH_RATE_CELL = 90 * 1000;
	/**
	 * Foreground interval on WiFi: 30 s.
	 */
	private static final long _AUTO_REFRESH_RATE_WIFI = 30 * 1000;
	/**
	 * Interval when the foreground conditions fail and always-on sync is off: 15 minutes.
	 */
	private static final long _AUTO_REFRESH_RATE_IDLE = 15 * 60 * 1000;

	/**
	 * Off-WiFi background backoff starts at 2 minutes and doubles on each pass, capped at 10
	 * minutes times the TimeScale factor.
	 */
	private static final long _AUTO_REFRESH_RATE_MIN = 2 * 60 * 1000;
	private static final long _AUTO_REFRESH_RATE_MAX = 10 * 60 * 1000;

	/**
	 * WiFi background backoff runs from 1 minute up to a 3-minute cap, scaled the same way.
	 */
	private static final long _AUTO_REFRESH_RATE_MIN_WIFI = 1 * 60 * 1000;
	private static final long _AUTO_REFRESH_RATE_MAX_WIFI = 3 * 60 * 1000;

	/** Time-of-day scale for refresh rate. */
	private enum TimeScale {
		/** Morning (slower). Set to 3x base rate. */
		Morning(0, 6, 3d),
		/** Day (default). Set to same as base rate. */
		Day(7, 18, 1d),
		/** Evening (slightly slower). Set to 2x base rate. */
		Evening(19, 23, 2d);

		/**
		 * Inclusive bounds on Calendar.HOUR_OF_DAY. The three ranges 0–6, 7–18 and 19–23 cover
		 * every hour, so getMaxRefreshRate finds exactly one match.
		 */
		private int _From;
		private int _To;
		private double _Scale;

		TimeScale(int from, int to, double scale) {
			_From = from;
			_To = to;
			_Scale = scale;
		}
	}

	private static Logger _Logger = Logger.getLogger(ServiceManager.class);

	/**
	 * Several static methods copy this into a local first, so a shutdown that nulls it between the
	 * check and the use does not affect them.
	 */
	private static ServiceManager _INSTANCE;	// mainly used for getting the ServiceManager context for storage and alarms
	protected static Thread sServiceThread = null;
	/**
	 * Stops a second onStartCommand from queuing another startup task while one is running; the
	 * task resets it in a finally block.
	 */
	private static volatile boolean sStartingUp = false;
	/**
	 * Exit flag for the worker loop and waitForConnectivity. onDestroy sets it, and run and
	 * shutdown reset it so a later start can loop again.
	 */
	private static volatile boolean sStop = false;
	/**
	 * Serializes thread start, stop requests and shutdown.
	 */
	private static final Object sSyncLock = new Object();

	/**
	 * Cache of ZItemDetail objects keyed by server id. The map is synchronized because getMO and
	 * clearMOCache can be called from any thread.
	 */
	private Map<String, VIMClientContract.ZItemDetail> _MObjectMap;

	/**
	 * One alarm PendingIntent per caller id; an entry means an alarm is outstanding for that id.
	 * Access is guarded by locking on the map itself.
	 */
	private HashMap<Long, PendingIntent> _PendingIntents;
	/**
	 * Current background backoff interval; -1 means the next background pass restarts from the
	 * minimum.
	 */
	private static long _LastBGRefreshRate = -1;

	/**
	 * Client services keyed by the request's service key.
	 */
	private Map<Long, VIMClientService> _VIMClientServices;
	private WakeLockManager _WakeLockManager;

	private long mServiceStartTime;

	private String mNextWaitReason;

	public static final Object sConnectivityLock = new Object();
	/**
	 * True while the worker is blocked in waitForConnectivity.
	 */
	public static boolean sConnectivityHold = false;

	/**
	 * Upper bound for each wait for a network: 10 minutes.
	 */
	private static final long CONNECTIVITY_WAIT_TIME = 10 * 60 * 1000;
	private ConnectivityReceiver _ConnectivityReceiver = null;
	private LoginConfig _Account;
	private LoginConfig _NGCAccount;

	public ServiceManager() {
		_MObjectMap = Collections.synchronizedMap(new HashMap<String, VIMClientContract.ZItemDetail>());
	}

	@Override
	public void onCreate() {
		// Built here rather than in the constructor; the worker thread and alarms use these only
		// after the service is created.
		_PendingIntents = new HashMap<Long, PendingIntent>();
		_VIMClientServices = Collections.synchronizedMap(new HashMap<Long, VIMClientService>());
		_WakeLockManager = new WakeLockManager();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		_Logger.infoCat("!!! onStartCommand, startingUp = " + sStartingUp + ", running = " + (_INSTANCE != null));

		// Starts up only when no startup task is already running and no worker thread has
		// published an instance.
		if (!sStartingUp && _INSTANCE == null) {
			sStartingUp = true;
			runAsync(new Runnable() {
				@Override
				public void run() {
					try {
						synchronized (sSyncLock) {
							maybeStartSyncServiceManagerThread();
							// The thread stays null when CacheManager reports no valid default
							// account, so there is nothing to sync and the service stops itself.
							if (sServiceThread == null) {
								_Logger.infoCat("!!! VIM ServiceManager unable to start service thread, stopping self");
								stopSelf();
							} else if (!sStop) {
								mServiceStartTime = System.currentTimeMillis();
							}
						}
					} finally {
						sStartingUp = false;
					}
				}
			});
		}

		// START_STICKY asks Android to recreate the service if its process is killed, which sends
		// it back through this startup path.
		return START_STICKY;
	}

	/** Handle shutdown */
	@Override
	public void onDestroy() {
		_Logger.infoCat("!!! onDestroy");
		// Stopping happens off the main thread. The interrupt breaks the worker out of either
		// wait, the loop sees sStop, and run's finally block calls shutdown.
		runAsync(new Runnable() {
			@Override
			public void run() {
				if (_INSTANCE != null && sServiceThread != null) {
					synchronized (sSyncLock) {
						if (sServiceThread != null) {
							sStop = true;
							sServiceThread.interrupt();
						}
					}
				}
			}});
	}

	private void maybeStartSyncServiceManagerThread() {
		if (sServiceThread == null || !sServiceThread.isAlive()) {
			// check if there are accounts to sync
			VIMClientContract.ZAccount acct = CacheManager.getInstance().getDefaultAccount(this);
			// When the account is invalid no thread is created, and onStartCommand sees
			// sServiceThread still null.
			if (!acct.isInvalid()) {
				// start the service manager thread
				_Logger.infoCat(sServiceThread == null ? "Starting thread..." : "Restarting thread...");
				sServiceThread = new Thread(this, _TAG);

				// Set before start() so the worker thread sees the instance when it registers the
				// connectivity receiver.
				_INSTANCE = this;
				sServiceThread.start();
			}
		}
	}

	// Wait for intents to come in, or a certain amount of time for periodic re-syncing
	@Override
	public void run() {
		// Clearing the flag here lets a restarted thread loop even after an earlier stop request.
		sStop = false;
		_Logger.infoCat("!!! Service thread running");
		long nextWait;
		long timeWaitStart;
		boolean doRefresh;

		synchronized (ServiceManager.sSyncLock) {
			if (_INSTANCE != null) {
				initConnectivityReceiver();
			}

			// The first pass has doRefresh false, so it only computes a wait.
			nextWait = -1;
			timeWaitStart = -1;
			doRefresh = false;
		}

		try {
			while (!sStop) {
				// Holds the manager's wake lock (id -1) and cancels its wake-up alarm for the
				// active part of each pass.
				runAwake(-1);
				waitForConnectivity();
				if (doRefresh) {
					// Returns -1 unless autoRefresh ran. Otherwise its value can shorten the next
					// wait.
					nextWait = performRefresh(nextWait);
				}

				// Example: autoRefresh returns 20000 while on WiFi in the foreground gives 30000,
				// so the next wait is min(30000, 20000) = 20 s.
				long calcWait = getAutoRefreshRate();
				if (nextWait == -1) {
					nextWait = calcWait;
					mNextWaitReason = "main loop";
				} else {
					nextWait = Math.min(calcWait, nextWait);
					mNextWaitReason = "continue wait";
				}

				try {
					synchronized (this) {
						// A kick that arrived while the loop was busy skips the wait entirely.
						if (!mKicked) {
							timeWaitStart = System.currentTimeMillis();

							if (nextWait < 0) {
								_Logger.infoCat("Negative wait? Setting to 1s");
								nextWait = 1000;
							}

							// Waits over 10 s release the wake lock and set an alarm 3 s past the
							// timeout under id -1. onAlarm turns that alarm into a kick, so the
							// wait still ends if the device sleeps.
							if (nextWait > 10000) {
								if (mNextWaitReason != null) {
									_Logger.infoCat("!!! Next awake " + nextWait / 1000 + "s: " + mNextWaitReason);
								}

								runAsleep(-1, nextWait + 3000);
							}
							this.wait(nextWait);
						}
					}
				} catch (InterruptedException e) {
					// handle initiated quit
					_Logger.infoCat("SyncServiceManager interrupted");
				} finally {
					// see if we need to immediately do a refresh
					synchronized (this) {
						// Refresh follows a wait that timed out, was interrupted or was skipped
						// after the previous wait start (-1 on the first pass). A kick that came
						// before nextWait elapsed sets doRefresh false. Example: a 30 s wait
						// kicked after 5 s gives 5 < 30, so no refresh.
						doRefresh = !(mKicked && (System.currentTimeMillis() - timeWaitStart < nextWait));
						mKicked = false;
					}
				}
			}
			_Logger.infoCat("Shutdown requested");
		} catch (RuntimeException e) {
			_Logger.error("RuntimeException", e);
			// Rethrown after logging; the finally block still tears the service down.
			throw e;
		} finally {
			shutdown();
		}
	}

	private void shutdown() {
		// Checking and nulling _INSTANCE under sSyncLock makes the teardown run at most once per
		// started instance.
		synchronized (sSyncLock) {
			if (_INSTANCE != null) {
				_Logger.infoCat("!!! Shutting down...");

				clearStopServices();
				clearConnectivityReceiver();
				clearAlarms();
				_WakeLockManager.shutdown();

				_INSTANCE = null;
				sServiceThread = null;
				sStop = false;

				_Logger.infoCat("!!! Shutdown ServiceManager, Goodbye");
			}
		}
	}

	/** Runs the input runnable task in the background on the {@link AsyncTask} thread pool executor */
	public static AsyncTask<Void, Void, Void> runAsync(final Runnable r) {
		// Uses the thread pool executor so these tasks run in parallel rather than queuing behind
		// other AsyncTasks on the serial default.
		return new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				r.run();
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Guarded by this instance's monitor: kick sets it and run consumes it.
	 */
	private boolean mKicked;

	/**
	 *  This service does not export a binding interface.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Keeps the device awake while work for the caller is in progress and clears its pending alarm
	 * @param callerId	the caller ID
	 */
	public static void runAwake(long callerId) {
		// Does nothing while the manager is not running. Callers pass their own id, and the
		// manager uses -1.
		ServiceManager ssm = _INSTANCE;
		if (ssm != null) {
			ssm._WakeLockManager.acquireWakeLock(callerId);
			ssm.clearAlarm(callerId);
		}
	}

	/**
	 * Releases the caller's wake lock, optionally scheduling an alarm to wake up again;
	 * pass a millis value of 0 or a negative value to schedule no alarm
	 * @param callerId	the caller ID
	 * @param millis	calculated time for a wake-up
	 */
	public static void runAsleep(long callerId, long millis) {
		ServiceManager ssm = _INSTANCE;
		if (ssm != null) {
			// setAlarm leaves any alarm already pending for this id unchanged.
			if (millis > 0) {
				ssm.setAlarm(callerId, millis);
			}
			ssm._WakeLockManager.releaseWakeLock(callerId);
		}
	}

	/** Release lock */
	public static void releaseService(long callerId) {
		runAsleep(callerId, -1);
	}

	/** Wakes up the service manager thread */
	public static void kick(String reason) {
		ServiceManager ssm = _INSTANCE;
		if (ssm != null) {
			// notify requires holding the monitor that run waits on, and mKicked is read under the
			// same lock.
			synchronized (ssm) {
				_Logger.infoCat("!!! Kick: " + reason);
				ssm.mKicked = true;
				ssm.notify();
			}
		}
	}

	private long performRefresh(long minWait) {

		long newWait = -1;
		try {
			// Refreshes only when the screen is on and housekeeping is enabled, or when always-on
			// sync is set. Any exception leaves -1, so the loop falls back to the computed rate.
			if (isScreenOn() && isFGSyncEnabled() ||
				SettingsHelper.isSyncAlwaysOn()) {

				newWait = CacheManager.getInstance().autoRefresh(this, minWait);
			}
		} catch (Exception ex) {
		}

		return newWait;
	}

	// Handlers

	public static Context getContext() {
		// Null whenever the worker is not running.
		return _INSTANCE;
	}

	private Iterator<VIMClientService> getServices() {
		return _VIMClientServices.values().iterator();
	}

	/**
	 * Stops each service, then clearServices empties every queue and the map.
	 */
	private void clearStopServices() {
		_Logger.infoCat(_TAG, "Clear&Stop services");
		Iterator<VIMClientService> iter = getServices();
		while (iter.hasNext()) {
			VIMClientService s = iter.next();
			s.stop();
		}

		clearServices();
	}

	private void clearServices() {
		Collection<VIMClientService> services = _VIMClientServices.values();
		for (VIMClientService service : services) {
			service.clearQueue();
			service.stop();
		}

		_VIMClientServices.clear();
	}

	/** Clear service's queue */
	public static void clearQueue(Long key) {
		ServiceManager manager = _INSTANCE;
		if (manager == null) {
			return;
		}

		// Locks on the class, as requestSync does, so clearing a queue cannot interleave with
		// creating or feeding a service. Nothing is cleared while the manager is not running.
		synchronized (ServiceManager.class) {
			VIMClientService service = manager.getService(key);
			if (service != null) {
				_Logger.infoCat(_TAG, "Clear service queue, key=" + key);
				service.clearQueue();
			}
		}
	}

	/** Clear screenshot requests */
	public static void clearScreenshotRequests() {
		// The request is built with null arguments only to obtain the key of its service.
		clearQueue(new VIMClientService.LoadScreenshotRequest(null, null).getServiceKey());
	}


	/** Clear NGC requests */
	public static void clearNGCRequests() {
		clearQueue(new NGCClientService.NGCRequest(null, null).getServiceKey());
	}

	private VIMClientService getService(long key) {
		return _VIMClientServices.get(key);
	}

	private void addService(long key, VIMClientService service) {
		_VIMClientServices.put(key, service);
	}

	/** Get active VIM account */
	public static LoginConfig getAccount() {
		return _INSTANCE._Account;
	}

	/** Get NGC account */
	public static LoginConfig getNGCAccount() {
		return _INSTANCE._NGCAccount;
	}

	public static boolean supportNGC() {
		return !_INSTANCE._NGCAccount.isInvalid();
	}

	/** Logout from VIM */
	public static void logout(Context ctx, final LoginConfig account, final LoginConfig ngcAccount) {
		if (_INSTANCE != null) {
			_INSTANCE.logoutAccount(ctx, account, ngcAccount);
		}
	}

	private void logoutAccount(Context ctx, final LoginConfig account, final LoginConfig ngcAccount) {

		// The server logout runs in the background while local teardown proceeds at once. stopSelf
		// leads to onDestroy, which stops the worker loop.
		GenAsyncTask.runAsyncParallel(new Runnable() {
			@Override
			public void run() {
				VIMClient client = new VIMClient(account, null);
				client.logout();
			}});

		clearStopServices();
		_Account = null;
		_NGCAccount = null;
		stopSelf();
	}

	public static void hostChanged(Context ctx, LoginConfig account, LoginConfig ngcAccount) {
		if (_INSTANCE != null) {
			_INSTANCE.hostAccountChanged(ctx, account, ngcAccount);
		}
	}

	private void hostAccountChanged(Context ctx, LoginConfig account, LoginConfig ngcAccount) {
		_Logger.infoCat(_TAG, "HostChanged");

		clearStopServices();

		// A null or invalid account stops the service instead of storing it. VIMClient.hostChanged
		// is called in both cases.
		if (account != null && !account.isInvalid()) {
			_Account = new LoginConfig(account);
			_NGCAccount = new LoginConfig(ngcAccount);
		} else {
			_Logger.warn("hostChanged: Account is null, will destroy service");
			stopSelf();
		}

		VIMClient.hostChanged();
	}

	/** Initiates sync request */
	public static void requestSync(Context ctx, VIMClientService.SyncRequest req) throws Exception {
		ServiceManager manager = _INSTANCE;
		if (manager == null) {
			_Logger.warn("!!! ServiceManager is not ready");
			return;
		}

		synchronized (ServiceManager.class) {
			Long key = req.getServiceKey();
			VIMClientService svc = manager.getService(key);
			// A missing or stopped service under this key is replaced by a new one, which gets
			// this request as its first.
			if (svc == null || svc.isStopped()) {
				svc = createService(ctx, key);
				manager.addService(key, svc);

				svc.addRequest(req);

				// Sync-now requests run on the caller's thread; others get a dedicated thread
				// named after the class and key.
				if (req.isSyncNow()) {
					_Logger.warn("!!!!Run sync request without thread");
					svc.runNow();
				} else {
					Thread thread = new Thread(svc, svc.getClass().getSimpleName() + "-" + key.toString());
					_Logger.infoCat("ServiceManager", "Starting VIMClientService thread, ServiceType=" + req.getServiceType().name());
					thread.start();
				}
			} else {
				// Example: with 33 pending the request is logged and dropped; with 32 it is
				// queued.
				if (svc.getPendingRequestCount() > _MAX_PENDING) {
					_Logger.warn("Too many pending requests, discrad request, itemId=" + req._ObjSpec.getInternalId());
				} else if (req.allowDuplicate()) {
					svc.addRequest(req);
				} else {
					svc.addUniqueRequest(req);
				}
			}

			// An internal id of -1 pushes the idle timeout to 10 minutes from now.
			if (req.getObjSpec().getInternalId() == -1) {
				_INSTANCE.scheduleIdleTimeOut();
			}
		} // synchronized
	}

	private static VIMClientService createService(Context ctx, long key) {
		// Keys at or above the ordinal of ServiceType.NGC get an NGCClientService; lower keys get
		// a VIMClientServiceEx.
		return key >= VIMClientService.ServiceType.NGC.ordinal() ?
			new NGCClientService(ctx, key) :
			new VIMClientServiceEx(ctx, key);
	}

	private void setAlarm(long id, long millis) {
		synchronized (_PendingIntents) {
			PendingIntent pi = _PendingIntents.get(id);
			// An alarm already pending for this id is kept, so a second call with a shorter delay
			// does not move it.
			if (pi == null) {
				Intent itt = new Intent(this, ZAlarmReceiver.class);
				itt.putExtra("alarmId", id);
				// Android ignores extras when matching PendingIntents, so the distinct data URI
				// per id keeps each id's alarm separate.
				itt.setData(Uri.parse("OP" + id));
				pi = PendingIntent.getBroadcast(this, 0, itt, 0);
				_PendingIntents.put(id, pi);
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, pi);
			}
		}
	}

	private void clearAlarms() {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		synchronized (_PendingIntents) {
			for (PendingIntent pi : _PendingIntents.values()) {
				alarmManager.cancel(pi);
			}

			_PendingIntents.clear();
		}
	}

	private void clearAlarm(long id) {
		synchronized (_PendingIntents) {
			PendingIntent pi = _PendingIntents.get(id);
			if (pi != null) {
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pi);
				_PendingIntents.remove(id);
			}
		}
	}

	public static void clearWatchdogAlarm(long id) {
		ServiceManager syncManager = _INSTANCE;
		if (syncManager != null) {
			syncManager.clearAlarm(id);
		}
	}

	public static void setWatchdogAlarm(long id, long millis) {
		ServiceManager syncManager = _INSTANCE;
		if (syncManager != null) {
			syncManager.setAlarm(id, millis);
		}
	}

	public static void onAlarm(Context context, final long id) {
		ServiceManager syncManager = _INSTANCE;

		// Negative ids (the manager's own -1) wake the worker loop.
		if (id < 0) {
			_Logger.infoCat("!!! ServiceManager Alarm");
			kick("Alarm Wake up ServiceManager");
		} else {
			// If the manager is not running, the alarm only restarts the service and is not
			// delivered to any client service.
			if (syncManager == null) {
				context.startService(new Intent(context, ServiceManager.class));
			} else {
				final VIMClientService service = syncManager.getService(id);
				if (service != null) {
					String threadName = ServiceManager.class.getSimpleName() + " ZEntity, service id=" + id;

					new Thread(new Runnable() {

						@Override
						public void run() {

							// Runs on a new thread. A false result releases the service's wake
							// lock.
							if (!service.onAlarm(false)) {
								releaseService(id);
							}
						}}, threadName).start();
				}
			}
		}
	}

	/** Aborts the service request */
	public static void abortService(long accountId, long filterId, long itemId) {
		ServiceManager syncManager = _INSTANCE;

		try {
			// The first service whose pending request matches the filter and item ids is told to
			// abort through onAlarm(true), and the search ends there.
			Iterator<VIMClientService> iter = syncManager._VIMClientServices.values().iterator();
			while (iter.hasNext()) {
				VIMClientService service = iter.next();
				VIMClientService.SyncRequest pendingReq = service.getPendingRequest();

				if (pendingReq != null) {
					if (pendingReq._ObjSpec.getFilterId() == filterId &&
						pendingReq._ObjSpec.getInternalId() == itemId) {

						if (!service.onAlarm(true)) {
							releaseService(service.getId());
						}

						return;
					}
				}
			}
		} catch (Exception ex) {
			_Logger.error("Unable to abort service", ex);
		}
	}

	public static void scheduleHouseKeeping() {
		if (_INSTANCE != null) {
			_INSTANCE.scheduleHK();
		}
	}

	/** Number of outstanding housekeeping enable requests */
	private int _HouseKeepingEnabledCount;

	/**
	 * The housekeeping count is raised by enable and lowered by disable, floored at 0. Example:
	 * two enables and one disable leave 1, so foreground sync stays on.
	 */
	private boolean isFGSyncEnabled() {
		return _HouseKeepingEnabledCount > 0;
	}

	/**
	 * Kicks the loop only when housekeeping is enabled, the screen is on, a network is connected,
	 * and it is WiFi or cell sync is allowed.
	 */
	private void scheduleHK() {
		if (_HouseKeepingEnabledCount == 0) {
			_Logger.infoCat(_TAG, "HouseKeeping is not enabled");
			return;
		}

		if (!isScreenOn()) {
			return;
		}

		int networkType = getNetworkType(this);
		_Logger.infoCat(_TAG, "Network type=" + networkType);

		if (networkType >= 0) {
			if (SettingsHelper.isSyncCellOn() || networkType == ConnectivityManager.TYPE_WIFI) {
				kick("HK changed");
			} else {
				_Logger.infoCat(_TAG, "Cell Sync is not on");
			}
		}
	}

	private boolean isScreenOn() {
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	public static void resetBGRefreshRate() {
		_LastBGRefreshRate = -1;
	}

	/**
	 * Example of background always-on sync off WiFi at 10:00: successive passes give 2, 4, 8, then
	 * 10 minutes, the cap. At 03:00 the cap is 30 minutes, so 16 doubles to 32 and is clamped to
	 * 30. Any foreground pass resets the backoff.
	 */
	private long getAutoRefreshRate() {
		long refreshRate;

		int networkType = getNetworkType(this);
		boolean isWIFI = networkType == ConnectivityManager.TYPE_WIFI;
		// With no connected network this falls to the background branch even if the screen is on.
		if (isFGSyncEnabled() && isScreenOn() && networkType >= 0) {
			resetBGRefreshRate();
			refreshRate = isWIFI && !GlobalHelper.isOfflineEnabled() ? _AUTO_REFRESH_RATE_WIFI : _AUTO_REFRESH_RATE_CELL;
		} else {
			if (SettingsHelper.isSyncAlwaysOn()) {
				long maxRate = getMaxRefreshRate(isWIFI);

				if (_LastBGRefreshRate == -1) {
					_LastBGRefreshRate = isWIFI ? _AUTO_REFRESH_RATE_MIN_WIFI : _AUTO_REFRESH_RATE_MIN;
				} else {
					_LastBGRefreshRate *= 2;
				}

				_LastBGRefreshRate = Math.min(maxRate, _LastBGRefreshRate);
				refreshRate = _LastBGRefreshRate;
			} else {
				refreshRate = _AUTO_REFRESH_RATE_IDLE;
			}
		}

		return refreshRate;
	}

	/** Calculates refresh rate according to time of day */
	private long getMaxRefreshRate(boolean isWIFI) {
		long max = isWIFI ? _AUTO_REFRESH_RATE_MAX_WIFI : _AUTO_REFRESH_RATE_MAX;
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);

		for (TimeScale ts : TimeScale.values()) {
			if (hour >= ts._From && hour <= ts._To) {
				// The compound assignment casts the double product back to long. Example: WiFi in
				// the evening gives 3 min × 2 = 6 min.
				max *= ts._Scale;
				break;
			}
		}

		return max;
	}

	private PendingIntent createHouseKeepingIntent() {

		// FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent. restart builds the
		// same action with request code 0, so both resolve to one PendingIntent.
		Intent itt = new Intent("com.vmware.beacon.HOUSE_KEEPER");
		itt.putExtra("alarmCode", 1);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, itt, PendingIntent.FLAG_UPDATE_CURRENT);

		return pi;
	}

	/** Enables house keeping */
	public static void enableHouseKeeping(Boolean enabled) {
		if (_INSTANCE != null) {
			_INSTANCE.enableHK(enabled);
		}
	}

	private void enableHK(Boolean enabled) {
		try {
			// The floor at zero stops extra disables from driving the count negative.
			_HouseKeepingEnabledCount += enabled ? 1 : -1;
			_HouseKeepingEnabledCount = Math.max(_HouseKeepingEnabledCount, 0);
			_Logger.infoCat(_TAG, "Enable housekeeping=" + enabled + ", count=" + _HouseKeepingEnabledCount);

			if (_HouseKeepingEnabledCount > 0) {
				scheduleHK();
			}
		} catch (Exception ex) {
			_Logger.error("Unexpected error", ex);
		}
	}

	/** Idle-timeout */
	private void scheduleIdleTimeOut() {

		Intent itt = new Intent("com.vmware.beacon.IDLE_TIMEOUT");
		itt.putExtra("alarmCode", 3);
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, itt, PendingIntent.FLAG_UPDATE_CURRENT);
		long time = System.currentTimeMillis() + 10 * 60 * 1000;
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Cancelling first leaves a single idle-timeout alarm, due 10 minutes after the latest
		// call.
		alarmManager.cancel(pi);
		alarmManager.set(AlarmManager.RTC_WAKEUP, time, pi);
		_Logger.infoCat(_TAG, "Scheduled Idle timeout=" + time);
	}

	/** Handles Idle-timeout */
	public static void onIdleTimeout(Intent intent) {
		if (_INSTANCE != null) {
			_INSTANCE.onIT(intent);
		}
	}

	private void onIT(Intent intent) {

		try {
			// Unless disabled in settings, the timeout logs out through CacheManager and clears
			// the stored account.
			if (SettingsHelper.isIdleTimeoutDisabled()) {
				_Logger.warn("Idle timeout is disabled");
			} else {
				CacheManager.getInstance().logout(this);
				CacheManager.getInstance().checkAndClearAccount(this, true);
			}
		} catch (Exception ex) {
			_Logger.error("Unable to handle IdleTimeout", ex);
		}
	}

	/** Connectivity receiver */
	private class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context ctx, Intent intent) {

			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				Bundle b = intent.getExtras();
				if (b != null) {
					ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = conMan.getActiveNetworkInfo();
					if (info == null) {
						_Logger.warn("No active network");
						return;
					}

					String log = "Connectivity alert for " + info.getTypeName();

					NetworkInfo.State state = info.getState();
					// A connection schedules housekeeping and wakes a worker blocked in
					// waitForConnectivity.
					if (state == NetworkInfo.State.CONNECTED) {
						log += " CONNECTED";
						scheduleHouseKeeping();

						synchronized (sConnectivityLock) {
							sConnectivityLock.notifyAll();
						}
					} else if (state == NetworkInfo.State.DISCONNECTED) {
						log += " DISCONNECTED";
					}

					_Logger.infoCat(_TAG, log);
				}
			}
		}
	}

	private synchronized void initConnectivityReceiver() {
		if (_ConnectivityReceiver == null) {
			_Logger.infoCat(_TAG, "Init connectivity receiver");
			_ConnectivityReceiver = new ConnectivityReceiver();
			registerReceiver(_ConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	private synchronized void clearConnectivityReceiver() {
		if (_ConnectivityReceiver != null) {
			try {
				_Logger.infoCat(_TAG, "Clear connectivity receiver");
				unregisterReceiver(_ConnectivityReceiver);
			} catch (Exception ex) {
				_Logger.error("Unable to unregister receiver", ex);
			} finally {
				_ConnectivityReceiver = null;
			}
		}
	}

	private int getNetworkType(Context ctx) {
		ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conMan.getActiveNetworkInfo();
		// Returns -1 when there is no active network or it is not connected; otherwise a
		// ConnectivityManager TYPE_ constant.
		return info == null || !info.isConnected() ? -1 : info.getType();
	}

	private void waitForConnectivity() {
		boolean waiting = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		// Leaves as soon as any active network info exists, connected or not, or when stopping.
		while (!sStop) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				break;
			}

			if (!waiting) {
				waiting = true;
			}

			synchronized (sConnectivityLock) {
				// The wake lock is released for up to 10 minutes with a backup alarm 5 s later,
				// and reacquired after a broadcast, an interrupt or the timeout.
				runAsleep(-1, CONNECTIVITY_WAIT_TIME + 5000); // to cover the worst sleep delay case

				try {
					_Logger.infoCat("!!! Connectivity lock...");
					sConnectivityHold = true;
					sConnectivityLock.wait(CONNECTIVITY_WAIT_TIME);
					_Logger.infoCat("!!! Connectivity lock released...");
				} catch (InterruptedException ie) {
					// do nothing
				} finally {
					sConnectivityHold = false;
				}

				runAwake(-1);
			}
		}
	}

	public static void restart() {
		_Logger.warn("!!!Initiating restart...");
		try {
			Context ctx = GlobalHelper.getContext();
			AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(ALARM_SERVICE);
			Intent itt = new Intent("com.vmware.beacon.HOUSE_KEEPER");
			itt.putExtra("alarmCode", 2);

			PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, itt, PendingIntent.FLAG_UPDATE_CURRENT);

			alarmManager.cancel(pi);
			// Sets a housekeeping broadcast 500 ms ahead with alarmCode 2, then exits the app
			// through GlobalHelper. An Exception while scheduling does not prevent the exit.
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 500, pi);
		} catch (Exception ex) {
			;
		}
		GlobalHelper.exit();
	}

	/** Gets an instance of {@link VIMClientContract.ZItemDetail} */
	public static VIMClientContract.ZItemDetail getMO(Context ctx, long itemId, String serverId, boolean useCache) {
		VIMClientContract.ZItemDetail mo = null;

		if (_INSTANCE != null) {
			try {
				// A null server id skips the lookup and yields the placeholder below.
				if (!StringUtil.isNull(serverId)) {
					// With useCache false the object is always reloaded and overwrites the cached
					// entry.
					if (useCache) {
						mo = _INSTANCE._MObjectMap.get(serverId);
					}

					if (mo == null) {
						mo = VIMClientContract.ZItemDetail.restoreZItemDetailWithServerId(ctx, itemId, serverId);
						_INSTANCE._MObjectMap.put(serverId, mo);
					}
				}
			} catch (Exception ex) {
				_Logger.error("Unable to load MO object", ex);
			}

			// A failed load falls back to an uncached placeholder whose full name is the server
			// id. The method returns null only when the manager is not running.
			if (mo == null) {
				_Logger.warn("-----MO not found, serverId=" + serverId + "-------");
				mo = new VIMClientContract.ZItemDetail();
				mo.setFullName(serverId);
			}
		}

		return mo;
	}

	/** Clears {@link VIMClientContract.ZItemDetail} cache. */
	public static void clearMOCache() {
		if (_INSTANCE != null) {
			_INSTANCE._MObjectMap.clear();
		}
	}
}
