/*
 * Wraps one alert JSON object and reads its fields when they are asked for, with defaults: missing
 * text keys give empty strings and a missing time gives 0. A missing level also defaults to 0,
 * which equals SEVERITY_RED, so that alert counts as red and gets the red icon. Any other level
 * gives the orange icon.
 */
package com.vmware.beacon.wear.ui;

import android.content.Context;

import com.vmware.beacon.R;
import com.vmware.beacon.wear.helper.FormatHelper;

import org.json.JSONObject;

public class AlertItem {
	public static final int SEVERITY_RED = 0;
	private JSONObject _Alert;

	public AlertItem(JSONObject alert) {
		_Alert = alert;
	}

	public String getAlert() {
		return _Alert.optString("alert", new String());
	}

	public String getEntity() {
		return _Alert.optString("entity", new String());
	}

	public String getInfo() {
		return _Alert.optString("info", new String());
	}

	public String getTime(Context ctx) {
		long time = _Alert.optLong("time", 0);

		return FormatHelper.formatShortTime(ctx, time, true);
	}

	public boolean isRed() {
		return isSeverityRed(_Alert.optInt("level", SEVERITY_RED));
	}

	public int getIcon() {
		return isRed() ? R.drawable.ic_alert_red_small
				: R.drawable.ic_alert_orange_small;
	}

	public static boolean isSeverityRed(int level) {
		return (level == SEVERITY_RED);
	}
}
