/*
 * Builds and parses the JSON text of an alert e-mail action, with recipients under toList and the
 * message under body. The default body is a template of brace-delimited placeholders such as
 * {targetName}, which this class never fills in.
 */
package com.vmware.beacon.model;

import com.vmware.mobile.share.base.StringUtil;

import org.json.JSONObject;

public class AlertEmailAction
{
    public final static String _KEY_TO = "toList";
    public final static String _APP_LINK = "https://mobile.example/vsphere?vm={target} (Android)\n\nvsphere:///vm?vm={target} (iOS)\n\n";
    public final static String _DEFAULT_BODY = _APP_LINK + "Target: {targetName}\nPrevious Status: {oldStatus}\nNew Status: {newStatus}\n\nAlarm Definition:\n{declaringSummary}\n\n{alarmValue}:\n {eventDescription}";
    public final static String _KEY_BODY = "body";

    public static String toJSONString(String to, String body)
    {
        JSONObject jobj = new JSONObject();
        try
        {
            jobj.put(_KEY_TO, to);
            jobj.put(_KEY_BODY, body);
        }
        catch (Exception ex)
        {
        }
        return jobj.toString();
    }

    /**
     * Never throws: text that StringUtil.isNull rejects, or text that fails to parse, gives an
     * empty object.
     */
    public static JSONObject toJSON(String action)
    {
        try
        {
            if (!StringUtil.isNull(action))
            {
                return new JSONObject(action);
            }
        }
        catch (Exception ex)
        {
        }
        return new JSONObject();
    }
}
