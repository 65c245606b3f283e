package com.vmware.beacon.model.perf;

/**
 * Performance unit type
 */
public enum PerfUnit
{
    /**
     * Percent steps by 25 up to 100. Other units use -1 for the step or the maximum.
     */
    Percent(25, 100), // in percent
    MegaHertz(750, -1), // in MHz
    MegaBytes(1, -1), // in MB
    KBps(-1, -1),       // KBytes
    Number(-1, -1),
    Last(-1, -1);

    private long    _Step;
    private long    _Max;

    PerfUnit(long step, long max)
    {
        _Step = step;
        _Max = max;
    }

    public long getStep()
    {
        return _Step;
    }

    public long getMax()
    {
        return _Max;
    }
}
