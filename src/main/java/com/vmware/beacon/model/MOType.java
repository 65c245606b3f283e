/*
 * Describes each managed object type by its vim25 name, a plural string resource and an icon, and
 * flags VM and HS as the main types. getIconIdBySystemName walks values() in declaration order, so
 * the first type whose vim25 name matches wins.
 */
package com.vmware.beacon.model;

import android.content.Context;

import com.vmware.beacon.R;

/**
 * Managed object types. The ordinal is stored (Items.itemType, TaskEvents.type), so new
 * constants go at the end. name() in lower case names the asset templates (vm-req.xml).
 */
public enum MOType
{
    VM("VirtualMachine", R.plurals.data_moVM, R.drawable.ic_vm_vm, true),
    HS("HostSystem", R.plurals.data_moHost, R.drawable.ic_vm_host, true),
    CR("ComputeResource", R.plurals.data_moCluster, R.drawable.ic_vm_cluster, false),
    RP("ResourcePool", R.plurals.data_moResourcePool, R.drawable.ic_vm_res_pool, false),
    DS("Datastore", R.plurals.data_moDatastore, R.drawable.ic_menu_disk, false),
    NW("Network", R.plurals.data_moNetwork, R.drawable.ic_menu_net, false),
    FDR("Folder", R.plurals.data_moFolder, R.drawable.ic_vm_folder, false),
    MO("ManagedEntity", R.plurals.data_moObject, R.drawable.ic_vm_blank, false),
    TASK("Task", R.plurals.typeTask, R.drawable.ic_task_success, false),
    STASK("ScheduledTask", R.plurals.data_moScheduledTask, R.drawable.ic_task_scheduled, false),
    EVENT("Event", R.plurals.typeEvent, R.drawable.ic_event_info, false),
    SNAPSHOT("VirtualMachineSnapshot", R.plurals.typeSnapshot, R.drawable.ic_snapshot, false),
    PERF("PerformanceManager", R.plurals.data_moPerformance, R.drawable.ic_menu_cpu, false),
    SENSOR("HostNumericSensorInfo", R.plurals.typeSensorData, R.drawable.ic_cmd_sensordata, false);

    private String _SystemName;
    private int _NameId;
    private int _IconId;
    private boolean _Main;

    private MOType(String systemName, int nameId, int iconId, boolean main)
    {
        _SystemName = systemName;
        _NameId = nameId;
        _IconId = iconId;
        _Main = main;
    }

    /**
     * The vim25 type name.
     */
    public String getSystemName()
    {
        return _SystemName;
    }

    public String getDisplayName(Context ctx, boolean plural)
    {
        // getQuantityString picks the form by count, so plural true asks for the form of 2 (the
        // "other" form in English) and false for the form of 1.
        return ctx.getResources().getQuantityString(_NameId, plural ? 2 : 1);
    }

    public int getIconId()
    {
        return _IconId;
    }

    /**
     * True for the types kept in the Items table.
     */
    public boolean isMain()
    {
        return _Main;
    }

    /**
     * Icon of the type whose vim25 name is given.
     */
    public static int getIconIdBySystemName(String systemName)
    {
        // The name test is equals, so case must match exactly: "virtualmachine" finds no type.
        for (MOType type : values())
        {
            if (type.getSystemName().equals(systemName))
            {
                return type.getIconId();
            }
        }
        // Also reached for a null name, since equals(null) is false; the generic resource icon
        // stands in for any unmatched type.
        return R.drawable.ic_resource_default;
    }
}
