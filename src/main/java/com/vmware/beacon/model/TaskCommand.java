/*
 * Pairs each task command with the vim25 method name sent to the server and the layout of its
 * confirmation dialog; Cancel is the only one.
 */
package com.vmware.beacon.model;

import com.vmware.beacon.R;

/**
 * Commands on a task: the server method and the confirmation dialog layout.
 */
public enum TaskCommand
{
    Cancel("CancelTask", R.layout.task_cmd_cancel_dlg);

    private String _Command;
    private int _ConfirmDlgId;

    private TaskCommand(String cmd, int confirmDlgId)
    {
        _Command = cmd;
        _ConfirmDlgId = confirmDlgId;
    }

    public String getCommand()
    {
        return _Command;
    }

    public int getConfirmDlgId()
    {
        return _ConfirmDlgId;
    }
}
