/*
 * Alarm commands, each pairing a command name string with the title string, icon and
 * confirmation-dialog layout resources needed to present it. The getters return these stored
 * values unchanged, and nothing here changes them after construction.
 */
package com.vmware.beacon.model;

import com.vmware.beacon.R;

public enum AlertCommand
{
    Ack("AcknowledgeAlarm", R.string.ackAlert, R.drawable.ic_action_ack, R.layout.alert_cmd_ack_dlg),
    Green("SetAlarmStatus", R.string.greenAlert, R.drawable.ic_action_green, R.layout.alert_cmd_green_dlg);

    private String _Command;
    private int _TitleId;
    private int _IconId;
    private int _ConfirmDlgId;

    private AlertCommand(String cmd, int titleId, int iconId, int confirmDlgId)
    {
        _Command = cmd;
        _TitleId = titleId;
        _IconId = iconId;
        _ConfirmDlgId = confirmDlgId;
    }

    public String getCommand()
    {
        return _Command;
    }

    public int getTitleId()
    {
        return _TitleId;
    }

    public int getIconId()
    {
        return _IconId;
    }

    public int getConfirmDlgId()
    {
        return _ConfirmDlgId;
    }
}
