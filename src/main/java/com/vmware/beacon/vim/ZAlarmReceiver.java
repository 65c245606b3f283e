/*
 * Handles alarm broadcasts by the integer code in the alarmCode extra. Idle-timeout alarms are
 * forwarded to ServiceManager, restart alarms are ignored, and housekeeping alarms only log a
 * warning. Any other code is treated as a pending HTTP post.
 */
package com.vmware.beacon.vim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vmware.mobile.share.Logger;

public class ZAlarmReceiver extends BroadcastReceiver {
    private static Logger _Logger = Logger.getLogger(ZAlarmReceiver.class);

    public static final String _KEY_ALARM_CODE = "alarmCode";
    public static final String _KEY_ALARM_ID = "alarmId";
    public static final int _ALARM_REQUEST_HOUSE_KEEPING = 1;
    public static final int _ALARM_REQUEST_RESTART = 2;
    public static final int _ALARM_REQUEST_IDLE_TIMEOUT = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing code reads as -1 and so falls into the pending-post branch.
        final int code = intent.getIntExtra(_KEY_ALARM_CODE, -1);
        if (code == _ALARM_REQUEST_HOUSE_KEEPING) {
            _Logger.warn("Not supposed to come here");
        } else if (code == _ALARM_REQUEST_IDLE_TIMEOUT) {
            _Logger.infoCat(">>>>>Idle timeout Alarm received");
            ServiceManager.onIdleTimeout(intent);
        } else if (code == _ALARM_REQUEST_RESTART) {
            //nothing to do
        } else {
            //pending http post
            long alarmId = intent.getLongExtra(_KEY_ALARM_ID, -1);
            // alarmId is -1 when the extra is absent, and it is still passed on.
            _Logger.infoCat("*****Http Post Alarm received, id=" + alarmId);
            ServiceManager.onAlarm(context, alarmId);
        }
    }
}
