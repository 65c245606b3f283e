/*
 * Names each kind of sync load a request can ask for; where a constant sits in the list matters,
 * not only its name.
 */
package com.vmware.beacon.model;

/**
 * What a sync request loads. Every constant from Silence on is a silent load
 * (VIMClientService.isSilentLoad), so Silence and TaskListSilence stay last.
 */
public enum LoadType
{
    Full,
    HardFull,
    VM,
    VMAndAlerts,
    Alerts,
    AlarmDef,
    AlarmDefs,
    ResourcesCache,
    ResourcesNoCache,
    Config,
    Screenshot,
    Perf,
    PerfClean,
    Task,
    Tasks,
    TaskEvents,
    Events,
    Snapshots,
    SensorData,
    LogOnly,
    /**
     * Anything declared from here down counts as a silent load.
     */
    Silence,
    TaskListSilence
}
