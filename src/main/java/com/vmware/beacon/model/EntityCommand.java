/*
 * Catalogue of entity commands for VMs, hosts, tasks and watchlist entries, each carrying its
 * server command name, UI resource ids and power-state conditions. EntityCommandId maps server
 * task names onto these constants through find, while skipVMCommand and skipHostCommand decide
 * which commands to hide for an entity's current state. Constants are singletons, so the setters
 * change the value seen by every caller in the process.
 */
package com.vmware.beacon.model;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.mobile.share.Logger;

public enum EntityCommand
{
    PowerOn(MOType.VM, "PowerOnVM_Task", R.string.powerOn, R.string.poweringOn, R.drawable.ic_cmd_power_on, null, R.layout.cmd_poweron_dlg),
    PowerOff(MOType.VM, "PowerOffVM_Task", R.string.powerOff, R.string.poweringOff, R.drawable.ic_cmd_power_off, "poweredOn", R.layout.cmd_poweroff_dlg),
    Suspend(MOType.VM, "SuspendVM_Task", R.string.suspend, R.string.suspending, R.drawable.ic_cmd_suspend, "poweredOn", R.layout.cmd_suspend_dlg),
    Reset(MOType.VM, "ResetVM_Task", R.string.reset, R.string.resetting, R.drawable.ic_cmd_reset, "poweredOn", R.layout.cmd_reset_dlg, null,
            true),
    ShutdownQuest(MOType.VM, "ShutdownGuest", R.string.shutdownGuest, R.string.shutdowningGuest, R.drawable.ic_cmd_shutdown, "poweredOn",
            R.layout.cmd_shutdown_guest_dlg, "poweredOff", true),
    RestartQuest(MOType.VM, "RebootGuest", R.string.restartGuest, R.string.restartingGuest, R.drawable.ic_cmd_restart, "poweredOn",
            R.layout.cmd_restart_guest_dlg, "poweredOn", true),
    ConfigVM(MOType.VM, null, R.string.configVM, R.string.configingVM, R.drawable.ic_cmd_config_vm, "poweredOff", -1),
    TakeSnapshot(MOType.VM, "CreateSnapshot_Task", R.string.takeSnapshot, R.string.takeSnapshot, R.drawable.ic_cmd_take_snapshot, null, -1),
    ManageSnapshots(MOType.VM, null, R.string.manageSnapshots, R.string.manageSnapshots, R.drawable.ic_cmd_manage_snapshot, null, -1),
    RevertSnapshot(MOType.VM, "RevertToSnapshot_Task", -1, R.string.revertingSnapshot, -1, null, -1),
    DeleteSnapshot(MOType.VM, "RemoveSnapshot_Task", -1, R.string.deletingSnapshot, -1, null, -1),
    HostEnterMaintenance(MOType.HS, "EnterMaintenanceMode_Task", R.string.hostEnterMaintenance, R.string.hostEnteringMaintenance,
            R.drawable.ic_cmd_enter_maintenance, null, R.layout.host_cmd_enter_maintenance_dlg),
    HostExitMaintenance(MOType.HS, "ExitMaintenanceMode_Task", R.string.hostExitMaintenance, R.string.hostExitingMaintenance,
            R.drawable.ic_cmd_exit_maintenance, null, R.layout.host_cmd_exit_maintenance_dlg),
    HostConnect(MOType.HS, "ReconnectHost_Task", R.string.hostConnect, R.string.hostConnecting, R.drawable.ic_cmd_connect, null, R.layout.host_cmd_connect_dlg),
    HostPowerOn(MOType.HS, "", R.string.hostPowerOn, R.string.hostPoweringOn, R.drawable.ic_cmd_power_on, null, R.layout.host_cmd_poweron_dlg),
    HostReboot(MOType.HS, "RebootHost_Task", R.string.hostReboot, R.string.hostRebooting, R.drawable.ic_cmd_restart, null, R.layout.host_cmd_reboot_dlg),
    HostShutdown(MOType.HS, "ShutdownHost_Task", R.string.hostShutdown, R.string.hostShutingdown, R.drawable.ic_cmd_shutdown, null, R.layout.host_cmd_shutdown_dlg, "poweredOff"),
    HostDisconnect(MOType.HS, "DisconnectHost_Task", R.string.hostDisconnect, R.string.hostDisconnecting, R.drawable.ic_cmd_disconnect, null, R.layout.host_cmd_disconnect_dlg),
    HostSensorData(MOType.HS, null, R.string.hostSensorData, R.string.hostSensorData, R.drawable.ic_cmd_sensordata, null, -1),
    TaskCancel(MOType.TASK, "CancelTask", -1, -1, -1, null, R.layout.task_cmd_cancel_dlg),
    WatchlistRemove(null, "remove", R.string.remove, R.string.remove, R.drawable.ic_cmd_remove, null, R.layout.watchlist_cmd_remove_dlg);

    private static Logger _Logger = Logger.getLogger(EntityCommand.class);
    private MOType _MOType;
    private String _Command;
    private int _TitleId;
    private int _ProgressTitleId;
    private int _IconId;
    /**
     * Power state the entity must be in for the command to be offered, or null for no requirement;
     * skipVMCommand compares it ignoring case, and isOnRequired and isOffRequired pass it to the
     * ZItem state checks.
     */
    private String _PowerStateRequired;
    /**
     * Confirmation layout id, or -1 when there is none; isAction treats any negative value as a
     * direct action.
     */
    private int _ConfirmDlgId;
    /**
     * Power state expected after the command, e.g. poweredOff for ShutdownQuest and HostShutdown,
     * and null for the constants that do not set it.
     */
    private String _PowerStateTarget;
    private boolean _ToolRequired;

    private EntityCommand(MOType moType, String command, int titleId, int progressId, int iconId, String onRequired, int dlgId, String powerState, boolean toolRequired)
    {
        _MOType = moType;
        _Command = command;
        _TitleId = titleId;
        _ProgressTitleId = progressId;
        _IconId = iconId;
        _PowerStateRequired = onRequired;
        _ConfirmDlgId = dlgId;
        _PowerStateTarget = powerState;
        _ToolRequired = toolRequired;
    }

    /**
     * The shorter constructors chain to the full one, defaulting the target power state to null
     * and the tool requirement to false.
     */
    private EntityCommand(MOType moType, String command, int titleId, int progressId, int iconId, String onRequired, int dlgId, String powerState)
    {
        this(moType, command, titleId, progressId, iconId, onRequired, dlgId, powerState, false);
    }

    private EntityCommand(MOType moType, String command, int titleId, int progressId, int iconId, String onRequired, int dlgId)
    {
        this(moType, command, titleId, progressId, iconId, onRequired, dlgId, null);
    }

    public MOType getMOType()
    {
        return _MOType;
    }

    public String getCommand()
    {
        return _Command;
    }

    /**
     * False for constants built with -1 as their title, such as RevertSnapshot, DeleteSnapshot and
     * TaskCancel.
     */
    public boolean isDisplayable()
    {
        return _TitleId > 0;
    }

    public int getTitleId()
    {
        return _TitleId;
    }

    public int getProgressTitleId()
    {
        return _ProgressTitleId;
    }

    public int getIconId()
    {
        return _IconId;
    }

    public boolean isOnRequired()
    {
        return VIMClientContract.ZItem.isPowerOnState(_PowerStateRequired);
    }

    public boolean isOffRequired()
    {
        return VIMClientContract.ZItem.isPowerOffState(_PowerStateRequired);
    }

    /**
     * EntityCommandId.find turns dots into underscores, so VirtualMachine.powerOn becomes
     * VirtualMachine_powerOn and yields PowerOn. An unmapped name returns null with a warning, and
     * a null name fails inside find and is caught, ending the same way.
     */
    public static EntityCommand find(String taskName)
    {
        try
        {
            EntityCommandId cmdId = EntityCommandId.find(taskName);
            if (cmdId != null)
            {
                return cmdId.getCommand();
            }
        }
        catch (Exception ex)
        {
            // ignore
        }
        _Logger.warn("Invalid task command=" + taskName);
        return null;
    }

    /**
     * Returns true when a VM menu should hide cmd for the given power state; skip starts true, so
     * any path that leaves it unchanged hides the command.
     */
    public static boolean skipVMCommand(String state, EntityCommand cmd)
    {
        boolean skip = true;
        // Constants with no command string (ConfigVM, ManageSnapshots, HostSensorData) are judged
        // only by title and required state; for example, ConfigVM shows only when state equals
        // poweredOff ignoring case.
        if (cmd.getCommand() == null)
        {
            if (cmd._TitleId == -1)
            {
                // no display
            }
            else
            {
                if (cmd._PowerStateRequired != null)
                {
                    // commands are based on power state
                    skip = !cmd._PowerStateRequired.equalsIgnoreCase(state);
                }
                else
                {
                    skip = false;// all other menu commands are allowed
                }
            }
        }
        else if (VIMClientContract.ZItem.isPowerUnknownState(state))
        {
            skip = true;// don't allow any command
        }
        else if (VIMClientContract.ZItem.isPowerSuspendedState(state))
        {
            // A suspended VM offers only PowerOn, PowerOff and TakeSnapshot.
            skip = !(cmd == PowerOn || cmd == PowerOff || cmd == TakeSnapshot);
        }
        else if (VIMClientContract.ZItem.isPowerOnState(state))
        {
            // A running VM hides only PowerOn, so PowerOff, Reset and the guest commands stay
            // visible.
            skip = cmd == PowerOn;
        }
        else
        {
            // Any other state hides the commands whose required state isOnRequired reports as an
            // on state.
            skip = cmd.isOnRequired();
        }
        return skip;
    }

    /**
     * Host counterpart of skipVMCommand, returning true to hide cmd. The checks run in order, so a
     * powered-off or unresponsive host hides every command before its connection state is
     * considered.
     */
    public static boolean skipHostCommand(String powerState, String connState, boolean inMaint, EntityCommand cmd)
    {
        boolean skip = false;
        if (VIMClientContract.ZItem.isPowerOffState(powerState) || VIMClientContract.ZItem.isNotRespondingState(connState))
        {
            skip = true;// power off; not responding; no other ops
        }
        else if (VIMClientContract.ZItem.isConnectedState(connState))
        {
            // On a connected host, this hides HostConnect, the maintenance command that matches
            // the current mode, and HostPowerOn once the host is powered on.
            skip = cmd == EntityCommand.HostConnect || (inMaint && cmd == EntityCommand.HostEnterMaintenance)
                    || (!inMaint && cmd == EntityCommand.HostExitMaintenance)
                    || (VIMClientContract.ZItem.isPowerOnState(powerState) && cmd == EntityCommand.HostPowerOn);
        }
        else
        {
            // Any other connection state leaves only HostConnect visible.
            skip = cmd != EntityCommand.HostConnect;
        }
        return skip;
    }

    /**
     * True when no confirmation layout was given (-1), e.g. ConfigVM, TakeSnapshot,
     * ManageSnapshots and HostSensorData.
     */
    public boolean isAction()
    {
        return _ConfirmDlgId < 0;
    }

    public int getConfirmDlgId()
    {
        return _ConfirmDlgId;
    }

    /**
     * Changes the shared constant, so the new id applies to every later caller.
     */
    public void setConfirmDlgId(int _ConfirmDlgId)
    {
        this._ConfirmDlgId = _ConfirmDlgId;
    }

    /**
     * @return the _PowerStateTarget
     */
    public String getPowerStateTarget()
    {
        return _PowerStateTarget;
    }

    /**
     * @return the _ToolRequired
     */
    public boolean isToolRequired()
    {
        return _ToolRequired;
    }

    /**
     * @param _ToolRequired
     *            the _ToolRequired to set
     */
    public void setToolRequired(boolean _ToolRequired)
    {
        this._ToolRequired = _ToolRequired;
    }

}
