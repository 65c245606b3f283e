package com.vmware.beacon.model.perf;

/**
 * Performance type
 */
public enum PerfType
{
    CPU,
    Mem,
    Disk,
    Net, // number of packets
    /**
     * Pairs with PerfMetricType.Last and PerfUnit.Last.
     */
    Last
}
