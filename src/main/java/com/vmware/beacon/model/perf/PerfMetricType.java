/*
 * Enumerates the performance metrics, pairing each with a PerfType and a PerfUnit. find resolves a
 * metric from its name parts, and match checks a metric against type and unit names. Last closes
 * the list with the Last type and unit.
 */
package com.vmware.beacon.model.perf;

import com.vmware.beacon.model.EnumHelper;

/**
 * Performance metric type
 */
public enum PerfMetricType
{
    CPUPercentUsage(PerfType.CPU, PerfUnit.Percent),
    CPUMegaHertzUsage(PerfType.CPU, PerfUnit.MegaHertz),
    MemPercentUsage(PerfType.Mem, PerfUnit.Percent),
    MemMegaBytesUsage(PerfType.Mem, PerfUnit.MegaBytes),
    DiskKiloBytesPerSecondRead(PerfType.Disk, PerfUnit.KBps),
    DiskKiloBytesPerSecondWrite(PerfType.Disk, PerfUnit.KBps),
    // Number: number of packets
    NetNumberpacketsRx(PerfType.Net, PerfUnit.Number),
    NetNumberpacketsTx(PerfType.Net, PerfUnit.Number),

    Last(PerfType.Last, PerfUnit.Last);

    private PerfType _Type;
    private PerfUnit _Unit;

    PerfMetricType(PerfType type, PerfUnit unit)
    {
        _Type = type;
        _Unit = unit;
    }

    /**
     * Concatenates the three parts and matches a constant name ignoring case. For example, ("cpu",
     * "percent", "usage") gives "cpupercentusage", which is CPUPercentUsage. The unit part here
     * follows the constant names, such as KiloBytesPerSecond, not the PerfUnit names.
     */
    public static PerfMetricType find(String type, String unit, String cat)
    {
        return EnumHelper.valueOfIgnoreCase(PerfMetricType.class, type + unit + cat);
    }

    /**
     * Compares against the PerfType and PerfUnit names, so DiskKiloBytesPerSecondRead matches
     * ("disk", "kbps").
     */
    public boolean match(String type, String unit)
    {
        return _Type.name().equalsIgnoreCase(type) && _Unit.name().equalsIgnoreCase(unit);
    }

    public PerfType getType()
    {
        return _Type;
    }

    public PerfUnit getUnit()
    {
        return _Unit;
    }
}
