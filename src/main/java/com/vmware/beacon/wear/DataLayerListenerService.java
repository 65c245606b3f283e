/*
 * Pushes cached alert and task lists, and single alert or task-state updates, from the phone to a
 * paired wearable over the Wearable Data Layer. A watch message on /alerts or /tasks turns on
 * wearable sync and queues a DataItemGenerator, which reads up to ten cached rows, encodes them as
 * a JSON "list" and puts it as a DataItem. A HARD request also starts a server refresh and
 * registers _RefreshListener, which re-sends the list with SMART once that refresh has finished.
 * Intents carrying the NEW_ALERT_PATH or NEW_TASK_STATE_PATH flag push one item instead. Every
 * generator goes through GenAsyncTask.runAsyncParallel and shares the single GoogleApiClient
 * connected in onCreate.
 */
package com.vmware.beacon.wear;

import android.content.Intent;
import android.database.Cursor;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.vmware.beacon.cache.CacheManager;
import com.vmware.beacon.contracts.VIMClientContract.ZItem;
import com.vmware.beacon.model.LoadType;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.model.ZAlertLevel;
import com.vmware.beacon.ui.control.RefreshManager;
import com.vmware.beacon.utility.GenAsyncTask;
import com.vmware.mobile.db.DBHelper.RefreshType;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.share.ItemRule;
import com.vmware.mobile.share.Logger;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataLayerListenerService extends WearableListenerService
{
	private static final String TAG = "DataLayerListenerService";

	/**
	 * ALERTS_PATH and TASKS_PATH serve both as incoming message paths and as outgoing DataItem
	 * paths; the two NEW_* paths also name the boolean intent extras that onStartCommand checks to
	 * pick a single-item push.
	 */
	public static final String ALERTS_PATH = "/alerts";
	public static final String TASKS_PATH = "/tasks";
	public static final String NEW_ALERT_PATH = "/new-alert";
	public static final String NEW_TASK_STATE_PATH = "/new-task-state";

	public static final String IMAGE_PATH = "/image";
	public static final String IMAGE_KEY = "photo";

	/**
	 * TITLE_KEY through ERROR_KEY also name the intent extras that TaskNotification fills, so the
	 * two classes must agree on them.
	 */
	public static final String DATA_KEY = "data";
	public static final String TITLE_KEY = "title";
	public static final String TIME_KEY = "time";
	public static final String INFO_KEY = "info";
	public static final String SEVERITY_KEY = "severity";
	public static final String STATE_KEY = "state";
	public static final String ERROR_KEY = "error";

	/**
	 * Caps on entries per list DataItem; the cursor loops stop once the JSON array reaches this
	 * size, even if more rows remain.
	 */
	public static final int MAX_ALERTS = 10;
	public static final int MAX_TASKS = 10;

	/**
	 * The generator runnables share this client; it is only connected asynchronously in onCreate,
	 * so each put goes through checkConnection first.
	 */
	GoogleApiClient		mGoogleApiClient;

	// Test data for debugging
	private static final String	TEST_DATA	= "{\"list\":[{\"alert\":\"Virtual Machine CPU Usage\", \"entity\":\"beacon-windows7-2\", \"time\":1407022613000}]}";

	private static Logger	_Logger	= Logger.getLogger(DataLayerListenerService.class);

	@Override
	public void onCreate() {
		super.onCreate();

		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API).build();
		mGoogleApiClient.connect();

		LOGD("onCreate");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		LOGD("onDestroy");
		// The listener is registered on a shared RefreshManager and refers to this service, so it
		// is dropped here in case a HARD refresh is still pending.
		RefreshManager.getInstance(this).unregisterListener(_RefreshListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String title = intent.getStringExtra(TITLE_KEY);
			String info = intent.getStringExtra(INFO_KEY);
			// A missing time extra becomes 0 rather than failing.
			long time = intent.getLongExtra(TIME_KEY, 0);

			if (intent.getBooleanExtra(NEW_ALERT_PATH, false))
			{
				// Severity travels as a ZAlertLevel ordinal; when the extra is absent, Red's
				// ordinal is used.
				int severity = intent.getIntExtra(SEVERITY_KEY, ZAlertLevel.Red.ordinal());

				GenAsyncTask.runAsyncParallel(new NewAlertDataItemGenerator(title, info, time, severity));
			}
			else if (intent.getBooleanExtra(NEW_TASK_STATE_PATH, false))
			{
				String state = intent.getStringExtra(STATE_KEY);
				String error = intent.getStringExtra(ERROR_KEY);

				GenAsyncTask.runAsyncParallel(new NewTaskDataItemGenerator(title,
						info, state, error, time));
			}
		}

		// With START_STICKY the system may restart the service with a null intent, which the null
		// check above turns into a no-op.
		return START_STICKY;
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents)
	{
		LOGD("onDataChanged: " + dataEvents);
	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {

		LOGD("onMessageReceived: " + messageEvent);

		// The message payload is never read; only the path matters. With HARD, the list is sent
		// from cache right away and sent again after the refresh completes.
		if (ALERTS_PATH.equals(messageEvent.getPath()))
		{
			// Enable wearable sync
			SettingsHelper.setWearableSyncEnabled(true);

			GenAsyncTask.runAsyncParallel(
					new DataItemGenerator(RefreshType.HARD, DataItemType.Alerts)
			);
		}
		else if (TASKS_PATH.equals(messageEvent.getPath()))
		{
			// Enable wearable sync
			SettingsHelper.setWearableSyncEnabled(true);

			GenAsyncTask.runAsyncParallel(
					new DataItemGenerator(RefreshType.HARD, DataItemType.Tasks)
			);
		}
	}

	@Override
	public void onPeerConnected(Node peer)
	{
		LOGD("onPeerConnected: " + peer.getId());
	}

	@Override
	public void onPeerDisconnected(Node peer) {

		LOGD("onPeerDisconnected: " + peer);
	}

	/**
	 * Blocks the calling thread for up to 10 seconds, so it belongs on the background generator
	 * threads. A false return makes the caller skip the put, dropping that DataItem without a
	 * retry.
	 */
	private boolean checkConnection()
	{
		if (!mGoogleApiClient.isConnected())
		{
			LOGD("Waiting for GoogleApiClient connection...");
			ConnectionResult connectionResult = mGoogleApiClient.blockingConnect(
					10, TimeUnit.SECONDS);
			if (!connectionResult.isSuccess())
			{
				_Logger.error("GoogleApiClient is not connected");
				return false;
			}
		}

		return true;
	}

	private static enum DataItemType
	{
		Alerts,
		Tasks,
	}

	/**
	 * Builds one list DataItem for alerts or tasks. The RefreshType decides whether reading the
	 * list also starts a server refresh.
	 */
	private class DataItemGenerator implements Runnable
	{
		private DataItemType 	_DataItemType;

		private RefreshType _RefreshType = RefreshType.SMART;

		public DataItemGenerator(RefreshType refreshType, DataItemType type)
		{
			_RefreshType = refreshType;
			_DataItemType = type;
		}

		@Override
		public void run()
		{
			try
			{
				boolean isAlert = _DataItemType == DataItemType.Alerts;
				PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(isAlert ? ALERTS_PATH : TASKS_PATH);
				DataMap dataMap = putDataMapRequest.getDataMap();

				String data = isAlert ? getAlerts(_RefreshType) : getTasks(_RefreshType);

				dataMap.putString(DATA_KEY, data);
				// gentime makes each put differ from the last one, so the Data Layer still reports
				// a change to the watch when the list content is identical.
				dataMap.putLong("gentime", System.currentTimeMillis());

				PutDataRequest request = putDataMapRequest.asPutDataRequest();

				LOGD("Generating DataItem: " + request);

				// The putDataItem result only arrives later in the callback, where a failure is
				// logged and nothing is retried.
				if (checkConnection())
				{
					Wearable.DataApi.putDataItem(mGoogleApiClient, request)
							.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
										@Override
										public void onResult(final DataApi.DataItemResult dataItemResult) {
											if (!dataItemResult.getStatus().isSuccess()) {
												_Logger.error("ERROR: failed to putDataItem, status code: "
														+ dataItemResult.getStatus().getStatusCode());
											}
											else
											{
												LOGD("putData ok!!!");
											}
										}
									}
							);
				}
			}
			catch (Exception ex)
			{
				_Logger.error("Unable to send data to wearable", ex);
			}

		}
	}

	/**
	 * Pushes one alert at the fixed NEW_ALERT_PATH, so each new alert replaces the previous
	 * DataItem at that path.
	 */
	private class NewAlertDataItemGenerator implements Runnable
	{
		private String	_Title;
		private String	_Info;
		private long	_Time;
		private int		_Severity;

		public NewAlertDataItemGenerator(String title, String info, long time, int severity)
		{
			_Title = title;
			_Info = info;
			_Time = time;
			_Severity = severity;
		}

		@Override
		public void run()
		{
			try
			{
				PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(NEW_ALERT_PATH);
				DataMap dataMap = putDataMapRequest.getDataMap();

				dataMap.putString(TITLE_KEY, _Title);
				dataMap.putString(INFO_KEY, _Info);
				dataMap.putLong(TIME_KEY, _Time);
				dataMap.putInt(SEVERITY_KEY, _Severity);
				dataMap.putLong("gentime", System.currentTimeMillis());

				PutDataRequest request = putDataMapRequest.asPutDataRequest();

				LOGD("Generating NewAlert DataItem: " + request);

				if (checkConnection())
				{
					Wearable.DataApi.putDataItem(mGoogleApiClient, request)
							.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
										@Override
										public void onResult(final DataApi.DataItemResult dataItemResult) {
											if (!dataItemResult.getStatus().isSuccess()) {
												_Logger.error("ERROR: failed to putDataItem for NewAlert, status code: "
														+ dataItemResult.getStatus().getStatusCode());
											}
											else
											{
												LOGD("putData NewAlert ok!!!");
											}
										}
									}
							);
				}
			}
			catch (Exception ex)
			{
				_Logger.error("Unable to send data to wearable", ex);
			}

		}
	}

	/**
	 * Pushes one task state change at the fixed NEW_TASK_STATE_PATH; like the alert version, each
	 * push replaces the previous item there.
	 */
	private class NewTaskDataItemGenerator implements Runnable
	{
		private String	_Title;
		private String	_Info;
		private String	_State;
		private String	_Error;
		private long	_Time;

		public NewTaskDataItemGenerator(String title, String info, String state,
				String error, long time)
		{
			_Title = title;
			_Info = info;
			_State = state;
			_Error = error;
			_Time = time;
		}

		@Override
		public void run()
		{
			try
			{
				PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(NEW_TASK_STATE_PATH);
				DataMap dataMap = putDataMapRequest.getDataMap();

				dataMap.putString(TITLE_KEY, _Title);
				dataMap.putString(INFO_KEY, _Info);
				dataMap.putString(STATE_KEY, _State);
				dataMap.putString(ERROR_KEY, _Error);
				dataMap.putLong(TIME_KEY, _Time);
				dataMap.putLong("gentime", System.currentTimeMillis());

				PutDataRequest request = putDataMapRequest.asPutDataRequest();

				LOGD("Generating NewTaskState DataItem: " + request);

				if (checkConnection())
				{
					Wearable.DataApi.putDataItem(mGoogleApiClient, request)
							.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
										@Override
										public void onResult(final DataApi.DataItemResult dataItemResult) {
											if (!dataItemResult.getStatus().isSuccess()) {
												_Logger.error("ERROR: failed to putDataItem for NewTaskState, status code: "
														+ dataItemResult.getStatus().getStatusCode());
											}
											else
											{
												LOGD("putData NewTaskState ok!!!");
											}
										}
									}
							);
				}
			}
			catch (Exception ex)
			{
				_Logger.error("Unable to send data to wearable", ex);
			}

		}
	}

	public static void LOGD(String message)
	{
		_Logger.infoCat(TAG,  message);
	}

	/**
	 * Registered only by a HARD getAlerts or getTasks call. When the notified filter is the alert
	 * or task filter and that list is no longer refreshing, it queues a SMART resend, which
	 * rereads the cache without another refresh, and then unregisters itself.
	 */
	private RefreshManager.Listener _RefreshListener = new RefreshManager.Listener()
	{
		@Override
		public void onRefreshStatusChanged(long accountId, long filterId, long itemId)
		{
			RefreshManager refreshMgr = RefreshManager.getInstance(DataLayerListenerService.this);

			// Notifications for any other filter id match neither check and do nothing.
			long alertFilterId = CacheManager.getInstance().getVIPAlertFilterId();
			if (filterId == alertFilterId)
			{
				if (!refreshMgr.isZAlertListRefreshing(filterId))
				{
					LOGD("Alerts Refresh done, re-send data");
					GenAsyncTask.runAsyncParallel(new DataItemGenerator(RefreshType.SMART,
							DataItemType.Alerts));
					RefreshManager.getInstance(DataLayerListenerService.this)
							.unregisterListener(_RefreshListener);

				}
			}
			long taskFilterId = CacheManager.getInstance().getTaskFilterId();
			if (filterId == taskFilterId)
			{
				if (!refreshMgr.isZTaskListRefreshing(filterId))
				{
					LOGD("Tasks Refresh done, re-send data");

					GenAsyncTask.runAsyncParallel(new DataItemGenerator(RefreshType.SMART,
							DataItemType.Tasks));
					RefreshManager.getInstance(DataLayerListenerService.this)
							.unregisterListener(_RefreshListener);
				}
			}

		}

		@Override
		public void onMessagingError(long accountId, long filterId, long itemId, Exception ex)
		{
		}
	};

	/**
	 * Returns the alert list as a JSON string {"list":[...]}, where each entry holds id, alert,
	 * optional entity, time, info and level read from fixed cursor columns.
	 */
	private String getAlerts(RefreshType refreshType)
	{
		String result;
		boolean testData = false;

		if (testData)
		{
			result = TEST_DATA;
		}
		else
		{
			try
			{
				// Start refresh to get latest alerts, done asynchronously
				if (refreshType == RefreshType.HARD)
				{
					// The listener is registered before the refresh starts, so a completion
					// reported straight away is still caught.
					long filterId = CacheManager.getInstance().getVIPAlertFilterId();
					RefreshManager.getInstance(this).registerListener(_RefreshListener);
					RefreshManager.getInstance(this).refreshZAlertList(-1L, filterId,
							false);
				}

				// The cache is read immediately, so the first reply holds pre-refresh data. Rows
				// come sorted by newest start time first, then by ascending alertLevel.
				Cursor alertCursor = CacheManager.getInstance().queryAlerts(this, new ItemRule(), "startTimeUTC DESC , alertLevel ASC ");
				try
				{
					JSONObject json = new JSONObject();
					JSONArray array = new JSONArray();
					// moveToNext runs before the size check, so the loop stops after MAX_ALERTS
					// entries; with 25 cached alerts, only the first 10 in sort order are sent.
					while (alertCursor.moveToNext() && array.length() < MAX_ALERTS)
					{
						JSONObject alert = new JSONObject();

						long id = alertCursor.getLong(0);
						alert.put("id", id);

						alert.put("alert", alertCursor.getString(15));

						long vmId = alertCursor.getLong(3);
						ZItem vmItem = ZItem.restoreZItemWithId(this, vmId);
						// When the referenced item cannot be restored, the "entity" key is left
						// out instead of being written as null.
						if (vmItem != null)
						{
							alert.put("entity", vmItem.getDisplayName());
						}

						alert.put("time", alertCursor.getLong(7));

						alert.put("info", alertCursor.getString(17));

						alert.put("level", alertCursor.getInt(5));

						array.put(alert);
					}

					json.put("list", array);
					result = json.toString();
				}
				finally
				{
					// Closing in finally releases the cursor even when a JSON put throws.
					alertCursor.close();
				}
			}
			catch (Exception ex)
			{
				_Logger.error("Unable to get Alerts", ex);
				// On failure the DataItem still goes out, carrying an empty string in place of
				// JSON.
				result = new String();
			}
		}

		return result;
	}

	/**
	 * Same flow as getAlerts, but for tasks, capped at MAX_TASKS and in the cache's default order.
	 * A HARD request refreshes the task filter with a full load.
	 */
	private String getTasks(RefreshType refreshType)
	{
		String result;

		try
		{
			// Start refresh to get latest task, done asynchronously
			if (refreshType == RefreshType.HARD)
			{
				long filterId = CacheManager.getInstance().getTaskFilterId();
				RefreshManager.getInstance(this).registerListener(_RefreshListener);
				RefreshManager.getInstance(this).refreshZEntityList(-1L, filterId, false, LoadType.Full);
			}

			Cursor taskCursor = CacheManager.getInstance().queryTasks(this, new ItemRule());
			try
			{
				JSONObject json = new JSONObject();
				JSONArray array = new JSONArray();
				while (taskCursor.moveToNext() && array.length() < MAX_TASKS)
				{
					JSONObject task = new JSONObject();

					long id = taskCursor.getLong(0);
					task.put("id", id);

					task.put("task", taskCursor.getString(6));

					long vmId = taskCursor.getLong(4);
					ZItem vmItem = ZItem.restoreZItemWithId(this, vmId);
					if (vmItem != null)
					{
						task.put("entity", vmItem.getDisplayName());
					}

					task.put("startTime", taskCursor.getLong(9));
					task.put("completeTime", taskCursor.getLong(12));
					task.put("error", taskCursor.getString(13));
					task.put("state", taskCursor.getString(14));
					task.put("progress", taskCursor.getInt(11));

					// A task counts as scheduled when its type column equals the STASK ordinal;
					// that flag is sent to the watch and also picks the user column below.
					boolean scheduled = (taskCursor.getInt(3) == MOType.STASK.ordinal());
					task.put("scheduled", scheduled);
					// Scheduled tasks take the user from a different column
					String user = !scheduled ? taskCursor.getString(10) : taskCursor.getString(7);
					task.put("user", user);

					array.put(task);
				}

				json.put("list", array);
				result = json.toString();
			}
			finally
			{
				taskCursor.close();
			}
		}
		catch (Exception ex)
		{
			_Logger.error("Unable to get Alerts", ex);
			result = new String();
		}

		return result;
	}
}
