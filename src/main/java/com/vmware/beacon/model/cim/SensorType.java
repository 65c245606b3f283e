/*
 * Lists the hardware sensor categories, each tied to the drawable resource used as its icon. Icons
 * can be shared; System and BMC both use the system board drawable.
 */
package com.vmware.beacon.model.cim;

import com.vmware.beacon.R;

// Sensor Types
public enum SensorType
{
    BIOS(R.drawable.ic_cim_bios),
    Processor(R.drawable.ic_cim_cpu),
    Memory(R.drawable.ic_cim_memory),
    PCI(R.drawable.ic_cim_pci),
    Fan(R.drawable.ic_cim_fan),
    Battery(R.drawable.ic_cim_battery),
    Voltage(R.drawable.ic_cim_voltage),
    Temperature(R.drawable.ic_cim_temp),
    Power(R.drawable.ic_cim_power),
    Network(R.drawable.ic_cim_network),
    Storage(R.drawable.ic_cim_storage),
    SoftwareComponents(R.drawable.ic_cim_software),
    System(R.drawable.ic_cim_system_board),
    CableInterconnect(R.drawable.ic_cim_cable),
    BMC(R.drawable.ic_cim_system_board),
    SEL(R.drawable.ic_cim_sel),
    Watchdog(R.drawable.ic_cim_watchdog),
    Chassis(R.drawable.ic_cim_chassis),
    Other(R.drawable.ic_cim_other);

    /**
     * Drawable resource id, fixed per constant when it is constructed.
     */
    private int _IconId;

    SensorType(int iconId)
    {
        _IconId = iconId;
    }

    public int getIconId()
    {
        return _IconId;
    }
}
