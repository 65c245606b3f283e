/*
 * Maps server task identifiers, written with underscores in place of dots, onto EntityCommand
 * constants, and looks them up in both directions. Two ids point at PowerOn, so the mapping is not
 * one-to-one.
 */
package com.vmware.beacon.model;

public enum EntityCommandId
{
    VirtualMachine_powerOn(EntityCommand.PowerOn),
    Drm_ExecuteVmPowerOnLRO(EntityCommand.PowerOn),
    VirtualMachine_powerOff(EntityCommand.PowerOff),
    VirtualMachine_suspend(EntityCommand.Suspend),
    VirtualMachine_reset(EntityCommand.Reset),
    VirtualMachine_shutdownGuest(EntityCommand.ShutdownQuest),
    VirtualMachine_rebootGuest(EntityCommand.RestartQuest),
    VirtualMachine_reconfigure(EntityCommand.ConfigVM),
    VirtualMachine_createSnapshot(EntityCommand.TakeSnapshot),
    vm_Snapshot_revert(EntityCommand.RevertSnapshot),
    vm_Snapshot_remove(EntityCommand.DeleteSnapshot),
    HostSystem_enterMaintenanceMode(EntityCommand.HostEnterMaintenance),
    HostSystem_exitMaintenanceMode(EntityCommand.HostExitMaintenance),
    HostSystem_reconnect(EntityCommand.HostConnect),
    HostSystem_reboot(EntityCommand.HostReboot),
    HostSystem_shutdown(EntityCommand.HostShutdown),
    HostSystem_disconnect(EntityCommand.HostDisconnect);

    private EntityCommand _Command;
    EntityCommandId(EntityCommand cmd)
    {
        _Command = cmd;
    }

    public EntityCommand getCommand()
    {
        return _Command;
    }

    /**
     * Returns the first id in declaration order, so PowerOn yields VirtualMachine_powerOn.
     * Commands with no id, such as HostPowerOn or TaskCancel, give null.
     */
    public static EntityCommandId find(EntityCommand cmd)
    {
        for (EntityCommandId id : EntityCommandId.values())
        {
            if (id.getCommand() == cmd)
            {
                return id;
            }
        }
        return null;
    }

    public static EntityCommandId find(String idStr)
    {
        // Dots become underscores, e.g. HostSystem.reboot becomes HostSystem_reboot; a name with
        // no exact-case match gives null.
        String cmdStr = idStr.replace('.', '_');
        return EnumHelper.valueOf(EntityCommandId.class, cmdStr, null);
    }
}
