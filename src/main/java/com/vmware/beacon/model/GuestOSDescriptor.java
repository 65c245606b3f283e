/*
 * Table of limits per guest type: each constant fixes a maximum CPU count, a maximum memory and a
 * minimum memory, and the getters return them unchanged. Constants given two numbers get 512 as
 * their minimum through the two-argument constructor, while those given three set it explicitly;
 * dosGuest, for example, gets 1 CPU, a maximum of 272 and a minimum of 16.
 */
package com.vmware.beacon.model;

public enum GuestOSDescriptor {
    rhel7_64Guest(32, 1035264),
    rhel7Guest(32, 64 * 1024),
    rhel6_64Guest(32, 1035264),
    rhel6Guest(32, 64 * 1024),
    rhel5_64Guest(32, 1035264),
    rhel5Guest(32, 64 * 1024),
    rhel4_64Guest(32, 1035264, 256),
    rhel4Guest(32, 64 * 1024, 256),
    rhel3_64Guest(32, 1035264, 256),
    rhel3Guest(32, 64 * 1024, 256),
    rhel2Guest(32, 64 * 1024, 256),
    sles11_64Guest(32, 1035264),
    sles11Guest(32, 64 * 1024),
    sles10_64Guest(32, 1035264, 256),
    sles10Guest(32, 48 * 1024, 256),
    centos64Guest(32, 1035264),
    centosGuest(32, 64 * 1024),
    debian6_64Guest(32, 1035264),
    debian6Guest(32, 64 * 1024),
    ubuntu64Guest(32, 1035264, 256),
    ubuntuGuest(32, 64 * 1024, 256),
    dosGuest(1, 272, 16),
    win31Guest(1, 2 * 1024, 16),
    win95Guest(1, 2 * 1024, 64),
    win2000ServGuest(4, 4 * 1024, 128),
    win2000AdvServGuest(8, 8 * 1024, 128),
    winXPProGuest(32, 4 * 1024, 128),
    winXPPro64Guest(32, 128 * 1024, 128),
    winVistaGuest(32, 4 * 1024),
    winVista64Guest(32, 128 * 1024),
    windows7Guest(32, 4 * 1024),
    windows7_64Guest(32, 128 * 1024),
    windows8Guest(32, 4 * 1024),
    windows8_64Guest(32, 128 * 1024),
    winNetBusinessGuest(32, 4 * 1024),
    winNetWebGuest(32, 2 * 1024),
    winNetStandardGuest(32, 4 * 1024),
    winNetStandard64Guest(32, 32 * 1024),
    winNetDatacenterGuest(32, 128 * 1024),
    winNetDatacenter64Guest(32, 1035264),
    winNetEnterpriseGuest(32, 64 * 1024),
    winNetEnterprise64Guest(32, 1035264),
    winLonghornGuest(32, 64 * 1024),
    winLonghorn64Guest(32, 1035264),
    windows7Server64Guest(32, 1035264),
    windows8Server64Guest(32, 1035264),
    otherGuest64(32, 1035264),
    other(4, 4 * 1024);

    private int _MaxCPUs;
    /**
     * Stored as long; constructor arguments such as 64 * 1024 are int products widened on
     * assignment, giving 65536.
     */
    private long _MaxMemoryMB;
    private long _MinMemoryMB;

    private GuestOSDescriptor(int maxCPUs, long maxMemMB)
    {
        _MaxCPUs = maxCPUs;
        _MaxMemoryMB = maxMemMB;
        _MinMemoryMB = 512;
    }

    private GuestOSDescriptor(int maxCPUs, long maxMemMB, long minMemMB)
    {
        _MaxCPUs = maxCPUs;
        _MaxMemoryMB = maxMemMB;
        _MinMemoryMB = minMemMB;
    }

    public int getMaxCPUs()
    {
        return _MaxCPUs;
    }

    public long getMaxMemoryMB()
    {
        return _MaxMemoryMB;
    }

    public long getMinMemoryMB()
    {
        return _MinMemoryMB;
    }

    /**
     * Returns the same field as getMinMemoryMB, so the step and the minimum always match; for
     * windows7Guest both are 512.
     */
    public long getMemoryIncrement()
    {
        return _MinMemoryMB;
    }
}
