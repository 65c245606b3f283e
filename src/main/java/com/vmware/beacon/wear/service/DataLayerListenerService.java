/*
 * Turns data-layer changes from a paired device into wearable notifications. onDataChanged copies
 * the event buffer, closes it, then routes each event by the path of its item URI: new alerts go
 * to sendAlertNotification and task state changes go to sendTaskNotification. Both senders build a
 * notification with a background bitmap, a tap intent that opens the matching list activity and a
 * vibration pattern. Each notification is posted under a new id from a shared counter, so earlier
 * ones stay visible. The message and peer callbacks only log.
 */
package com.vmware.beacon.wear.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;
import com.vmware.beacon.R;
import com.vmware.beacon.wear.ui.AlertItem;
import com.vmware.beacon.wear.ui.AlertListActivity;
import com.vmware.beacon.wear.ui.TaskListActivity;

import java.util.List;

public class DataLayerListenerService extends WearableListenerService {
	private static final String TAG = "DataLayerListenerService";

	/**
	 * Keys read from the DataMap of an incoming item; IMAGE_KEY and DATA_KEY are not read here.
	 */
	public static final String INFO_KEY = "info";
	public static final String DATA_KEY = "data";
	public static final String ERROR_KEY = "error";
	public static final String TITLE_KEY = "title";
	public static final String STATE_KEY = "state";
	public static final String SEVERITY_KEY = "severity";
	public static final String IMAGE_KEY = "photo";
	/**
	 * Only NEW_ALERT_PATH and NEW_TASK_STATE_PATH are handled in onDataChanged; ALERTS_PATH is
	 * what AlertListActivity returns from getDataPath.
	 */
	public static final String NEW_ALERT_PATH = "/new-alert";
	public static final String NEW_TASK_STATE_PATH = "/new-task-state";
	public static final String ALERTS_PATH = "/alerts";
	public static final String TASKS_PATH = "/tasks";
	public static final String IMAGE_PATH = "/image";

	/**
	 * Incremented after every notify, so ids never repeat within this service instance, for
	 * example an alert posted as 1100 and then a task as 1101.
	 */
	private int _NotificationId = 1100;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		LOGD(TAG, "onDataChanged: " + dataEvents);

		// The events are copied into a list so the buffer can be closed at once; nothing may read
		// from dataEvents after close.
		final List<DataEvent> events = FreezableUtils
				.freezeIterable(dataEvents);
		dataEvents.close();

		for (DataEvent event : events) {
			final Uri uri = event.getDataItem().getUri();
			String path = uri.getPath();
			Log.i(TAG, "event path=" + path);

			if (NEW_ALERT_PATH.equals(path)) {
				final DataMapItem dataMapItem = DataMapItem.fromDataItem(event
						.getDataItem());

				String title = dataMapItem.getDataMap().getString(TITLE_KEY);
				String content = dataMapItem.getDataMap().getString(INFO_KEY);
				// A missing severity defaults to 0, which AlertItem.isSeverityRed treats as red.
				int severity = dataMapItem.getDataMap().getInt(SEVERITY_KEY, 0);
				sendAlertNotification(title, content, severity);
			} else if (NEW_TASK_STATE_PATH.equals(path)) {
				final DataMapItem dataMapItem = DataMapItem.fromDataItem(event
						.getDataItem());

				String title = dataMapItem.getDataMap().getString(TITLE_KEY);
				String content = dataMapItem.getDataMap().getString(INFO_KEY);
				// The error may be absent; sendTaskNotification treats null or empty as success.
				String error = dataMapItem.getDataMap().getString(ERROR_KEY);
				sendTaskNotification(title, content, error);
			}
		}
	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		LOGD(TAG, "onMessageReceived: " + messageEvent);

	}

	@Override
	public void onPeerConnected(Node peer) {
		LOGD(TAG, "onPeerConnected: " + peer);

	}

	@Override
	public void onPeerDisconnected(Node peer) {
		LOGD(TAG, "onPeerDisconnected: " + peer);

	}

	/**
	 * Logs at info level despite the name, so these messages show at the same level as the Log.i
	 * calls.
	 */
	public static void LOGD(String tag, String message) {
		Log.i(tag, message);
	}
	
	private void sendAlertNotification(String title, String content, int severity) {
		// Opens the alert list when the notification is tapped.
		Intent viewIntent = new Intent(this, AlertListActivity.class);

		PendingIntent viewPendingIntent = PendingIntent.getActivity(this, 0,
				viewIntent, 0);
		
		// Only severity 0 picks the red background; any other value picks orange.
		boolean isRed = AlertItem.isSeverityRed(severity);
		Bitmap bkg = BitmapFactory.decodeResource(getResources(), isRed ? R.drawable.ic_alert_red_bkg : R.drawable.ic_alert_orange_bkg);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setLargeIcon(bkg)
		        .setContentTitle(title)
		        .setContentText(content)
				.setAutoCancel(true)
		        .setContentIntent(viewPendingIntent)
		        .setVibrate(new long[]{50, 1000});
		Notification notification = builder.build();

		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat
				.from(this);

		// Post-increment uses the current id and then advances the counter for the next
		// notification.
		notificationManagerCompat.notify(_NotificationId++, notification);
	}
	
	private void sendTaskNotification(String title, String content, String error) {
		// Opens the task list when the notification is tapped.
		Intent viewIntent = new Intent(this, TaskListActivity.class);

		PendingIntent viewPendingIntent = PendingIntent.getActivity(this, 0,
				viewIntent, 0);

		boolean isErrorEmpty = TextUtils.isEmpty(error);
		// A non-empty error is appended on its own line, for example content "Done" and error
		// "Timeout" give "Done\nTimeout".
		if (!isErrorEmpty) {
			content = content + "\n" + error;
		}
		// The success background is used only when there is no error text; otherwise the error
		// background is used.
		Bitmap bkg = BitmapFactory.decodeResource(getResources(), isErrorEmpty ? R.drawable.ic_task_success_bkg :R.drawable.ic_task_error_bkg);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setLargeIcon(bkg)
		        .setContentTitle(title)
		        .setContentText(content)
				.setAutoCancel(true)
		        .setContentIntent(viewPendingIntent)
		        .setVibrate(new long[]{50, 1000});
		Notification notification = builder.build();

		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat
				.from(this);

		notificationManagerCompat.notify(_NotificationId++, notification);
	}
}
