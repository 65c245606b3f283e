/*
 * Turns task updates into user notifications, sending at most one for each newer completion time.
 * The public sendNotification compares the task's completeTimeUTC with the last notified time kept
 * in settings, saves the newer time, resolves display names and passes them to the private
 * overload. That overload, depending on two independent settings, starts DataLayerListenerService
 * with the NEW_TASK_STATE_PATH flag for the watch, posts a phone notification, or does both.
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
import com.vmware.beacon.contracts.VIMClientContract.ZItem;
import com.vmware.beacon.model.MOType;
import com.vmware.beacon.ui.TaskEvent.TaskEventViewer;
import com.vmware.mobile.helper.SettingsHelper;
import com.vmware.mobile.share.Logger;

public class TaskNotification
{
    // Key to save shared preference last task (completed) time which was notified
    private static final String _KEY_LAST_TASK_NOTIFY_TIME = "com.vmware.beacon.TASK_NOTIFY";

    private static Logger _Logger = Logger.getLogger(TaskNotification.class);

	public static void sendNotification(Context ctx, ContentValues task)
	{
        try
        {
            boolean init = false;
            // New Tasks, retrieve last task time (completed)
            long lastTaskTime = SettingsHelper.get(ctx, _KEY_LAST_TASK_NOTIFY_TIME, 0L);
            // When nothing is stored yet, "now" is used as the baseline. For example, with
            // now=1000 and a task completed at 900, nothing is sent and 900 is stored, so a later
            // task completed at 950 does notify.
            if (lastTaskTime == 0)
            {
                // Nothing saved yet: use the current time so older tasks aren't notified
                lastTaskTime = System.currentTimeMillis();
                init = true;
            }

            // Compare to last notify task time
            long taskTime = task.getAsLong("completeTimeUTC");
            _Logger.infoCat(">>>>>Check notif Task time, last="+lastTaskTime+", new="+taskTime);

            // Only a strictly later completion time notifies; a repeat update with the same time
            // is suppressed. A missing completeTimeUTC unboxes null and throws, which the catch
            // logs. The time is saved before sending, so a failure while sending does not cause a
            // repeat.
            if (taskTime > lastTaskTime)
            {
                SettingsHelper.set(ctx, _KEY_LAST_TASK_NOTIFY_TIME, taskTime);
				MOType type = MOType.TASK;
                // The item may no longer exist and restore to null; the name lookup gets it as is,
                // and the entity fields fall back to empty strings below.
                ZItem item = ZItem.restoreZItemWithId(ctx, task.getAsLong("itemId"));

                String taskDN = TaskEventViewer.getDisplayName(item, type, task.getAsString("name"));
                String state = task.getAsString("state");
                String error = task.getAsString("error");

                String taskSyncId = task.getAsString("syncId");
                String itemSyncId = new String();
                if(item != null)
                {
                    itemSyncId = item.getSyncId();
                }
                String entityDN = item != null ? item.getDisplayName() : new String();
                // Send notification only if the option is on
				sendNotification(ctx, itemSyncId, taskSyncId, taskDN, entityDN, state, error, taskTime);
            }
            else if (init)
            {
                // Stores the task's own time on the first run, instead of the "now" baseline, when
                // that task did not notify.
                SettingsHelper.set(ctx, _KEY_LAST_TASK_NOTIFY_TIME, taskTime);
            }
        }
        catch (Exception ex)
        {
            _Logger.error("Unable to send notification", ex);
        }
	}

	/**
	 * vm and task carry the item and task sync ids used as URI query parameters; title and info
	 * become the notification text.
	 */
	private static void sendNotification(Context ctx, String vm, String task,
			String title, String info, String state, String error, long time)
	{
        boolean forWear = SettingsHelper.isNotificationWearOn();
        if (forWear)
        {
            _Logger.infoCat(">>>>>Sending wear task notif, title="+title+", info="+info);
            Intent intent = new Intent(ctx, DataLayerListenerService.class);
            intent.putExtra(DataLayerListenerService.NEW_TASK_STATE_PATH, true);
            intent.putExtra(DataLayerListenerService.TITLE_KEY, title);
            intent.putExtra(DataLayerListenerService.INFO_KEY, info);
            intent.putExtra(DataLayerListenerService.STATE_KEY, state);
            intent.putExtra(DataLayerListenerService.ERROR_KEY, error);
            intent.putExtra(DataLayerListenerService.TIME_KEY, time);

            // Start wear service to send notification
            ctx.startService(intent);
        }

        boolean forPhone = SettingsHelper.isNotificationMobileOn();
        if (forPhone)
        {
            // With a fixed notification id, each new task notification replaces the previous one
            // instead of stacking.
            int NID = 112;
            // Generate vsphere view intent
            Uri openUri = Uri.parse("vsphere://notification");

            openUri = openUri.buildUpon()
                    .appendQueryParameter("vm", vm)
                    .appendQueryParameter("task", task)
                    .appendQueryParameter("notify", "true")
                    .build();

            _Logger.infoCat(">>>>>>Sending mobile task Notif uri=" + openUri.toString() + ", title=" + title);
            Intent openIntent = new Intent(Intent.ACTION_VIEW, openUri);
            PendingIntent openPIntent = PendingIntent
                    .getActivity(ctx, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Build notification
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx)
                            .setSmallIcon(R.drawable.ic_notify_alert)
                            .setContentTitle(title)
                            .setContentText(info)
                            .setAutoCancel(true)
                            .setContentIntent(openPIntent);

            // Get an instance of the NotificationManager service
            NotificationManagerCompat mNotifyMgr = NotificationManagerCompat.from(ctx);
            // Build the notification and issues it with notification manager.
            mNotifyMgr.notify(NID, mBuilder.build());
        }
	}
}
