/*
 * Decides whether a newly synced alarm is newer than the last one notified and, if so, sends it to
 * a wearable service, the phone's notification area, or both, according to settings. The public
 * method stores the start time of the latest notified alarm in settings as a high-water mark. It
 * then restores the alert definition and item names from the local contract and passes plain
 * values to the private method. Any exception while reading the alarm or restoring its records is
 * logged, and no notification is sent.
 */
package com.vmware.beacon.wear;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.share.Logger;

public class AlertNotification {

	private static final String _KEY_LAST_ALERT_NOTIFY_TIME = "com.vmware.beacon.ALERT_NOTIFY";

	private static Logger _Logger = Logger.getLogger(AlertNotification.class);

	public static void sendNotification(Context ctx, ContentValues alarm) {
		try {
			// With no stored mark, the current time serves as the baseline, so alarms that started
			// before the first run are not announced.
			boolean firstTime = false;
			long lastAlertTime = SettingsHelper.get(ctx, _KEY_LAST_ALERT_NOTIFY_TIME, 0L);
			if (lastAlertTime == 0L) {
				lastAlertTime = System.currentTimeMillis();
				firstTime = true;
			}
			// getAsLong gives null for a missing key, so unboxing throws and execution goes to the
			// catch below.
			long time = alarm.getAsLong("startTimeUTC");

			// Only strictly newer alarms notify. For example, with no mark and the current time
			// 1000, an alarm at 900 is not shown but 900 is stored; a later alarm at 950 then
			// exceeds 900, is shown, and moves the mark to 950.
			if (time > lastAlertTime) {
				// The mark is saved before the lookups, so an alarm whose names cannot be restored
				// is not retried.
				SettingsHelper.set(ctx, _KEY_LAST_ALERT_NOTIFY_TIME, time);

				String alarmId = alarm.getAsString("syncId");
				String itemId = alarm.getAsString("moSyncId");
				VIMClientContract.ZAlertDef alertDef = VIMClientContract.ZAlertDef.restoreZAlertDefWithServerId(ctx, alarm.getAsString("alertDefSyncId"));
				VIMClientContract.ZItem item = VIMClientContract.ZItem.restoreZItemWithId(ctx, alarm.getAsLong("itemId"));
				int severity = alarm.getAsInteger("alertLevel");

				sendNotification(ctx, itemId, alarmId, alertDef.getName(), item.getDisplayName(), time, severity);
			} else {
				if (firstTime) {
					SettingsHelper.set(ctx, _KEY_LAST_ALERT_NOTIFY_TIME, time);
				}
			}
		} catch (Exception e) {
			_Logger.error("Unable to send notification", e);
		}
	}

	private static void sendNotification(Context ctx, String itemId, String alarmId, String title, String info, long time, int severity) {
		boolean wearNotif = SettingsHelper.isNotificationWearOn();
		if (wearNotif) {
			_Logger.infoCat(">>>>>Sending wear Alert notif, title=" + title + ", info=" + info);
			// The wear path passes the alert to DataLayerListenerService as intent extras, and the
			// /new-alert extra marks the intent's purpose.
			Intent intent = new Intent(ctx, DataLayerListenerService.class);
			intent.putExtra("/new-alert", true);
			intent.putExtra("title", title);
			intent.putExtra("info", info);
			intent.putExtra("time", time);
			intent.putExtra("severity", severity);
			ctx.startService(intent);
		}

		boolean mobileNotif = SettingsHelper.isNotificationMobileOn();
		if (mobileNotif) {
			// A fixed id means each new mobile alert replaces the previous one instead of
			// stacking.
			int notificationId = 111;

			// The custom-scheme URI carries the item id, the alarm id and a notify flag as query
			// parameters for the activity that handles the view intent.
			Uri uri = Uri.parse("vsphere://notification");
			uri = uri.buildUpon()
					.appendQueryParameter("vm", itemId)
					.appendQueryParameter("alert", alarmId)
					.appendQueryParameter("notify", "true")
					.build();
			_Logger.infoCat(">>>>>>Sending mobile alert Notif uri=" + uri.toString() + ", title=" + title);
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
			// FLAG_UPDATE_CURRENT refreshes an existing matching pending intent instead of
			// creating another one.
			PendingIntent viewPendingIntent = PendingIntent.getActivity(ctx, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder notificationBuilder =
					new NotificationCompat.Builder(ctx)
							.setSmallIcon(R.drawable.ic_notify_alert)
							.setContentTitle(title)
							.setContentText(info)
							.setAutoCancel(true)
							.setContentIntent(viewPendingIntent);

			// Get an instance of the NotificationManager service
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
			// Build the notification and issues it with notification manager.
			notificationManager.notify(notificationId, notificationBuilder.build());
		}
	}
}
