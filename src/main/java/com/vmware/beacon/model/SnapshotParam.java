/*
 * Holds the arguments of one snapshot request, all fixed by the constructor since there are no
 * setters.
 */
package com.vmware.beacon.model;

/**
 * The fields of a CreateSnapshot_Task call.
 */
public class SnapshotParam
{
    private String _Name;
    private String _Info;
    /**
     * Whether the VM's memory state goes into the snapshot, the memory argument of
     * CreateSnapshot_Task.
     */
    private boolean _SaveMemory;
    private boolean _Quiesce;

    public SnapshotParam(String name, String info, boolean memory, boolean quiesce)
    {
        _Name = name;
        _Info = info;
        _SaveMemory = memory;
        _Quiesce = quiesce;
    }

    public String getName()
    {
        return _Name;
    }

    public String getInfo()
    {
        return _Info;
    }

    public boolean isSaveMemory()
    {
        return _SaveMemory;
    }

    public boolean isQuiesce()
    {
        return _Quiesce;
    }
}
