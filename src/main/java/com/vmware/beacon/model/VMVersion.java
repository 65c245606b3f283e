/*
 * Lists hardware versions with their vCPU cap and memory cap in MB; fromVersion maps the server's
 * text onto constant names, so new constants must follow the vmx_NN pattern.
 */
package com.vmware.beacon.model;

/**
 * Virtual hardware versions (config.version "vmx-08" is vmx_08) and the CPU and memory limits of
 * each.
 */
public enum VMVersion
{
    vmx_03(3, 2, 3600),
    vmx_04(4, 4, 64 * 1024),
    vmx_07(7, 8, 255 * 1024),
    vmx_08(8, 32, 1011 * 1024),
    vmx_09(9, 64, 1011 * 1024),
    vmx_10(10, 64, 1011 * 1024),
    vmx_11(11, 128, 4080 * 1024);

    private int _Number;
    private int _MaxCPUs;
    private long _MaxMemoryMB;

    private VMVersion(int number, int maxCPUs, long maxMemoryMB)
    {
        _Number = number;
        _MaxCPUs = maxCPUs;
        _MaxMemoryMB = maxMemoryMB;
    }

    /**
     * The version of a config.version text such as "vmx-08"; def when it is null or unknown.
     */
    public static VMVersion fromVersion(String version, VMVersion def)
    {
        if (version == null)
        {
            return def;
        }
        // Example: " vmx-08 " trims to "vmx-08", becomes "vmx_08" and gives vmx_08 with 32 CPUs
        // and 1011 * 1024 MB; "vmx-13" matches no constant and gives def.
        return EnumHelper.valueOf(VMVersion.class, version.trim().replace('-', '_'), def);
    }

    public int getNumber()
    {
        return _Number;
    }

    public int getMaxCPUs()
    {
        return _MaxCPUs;
    }

    public long getMaxMemoryMB()
    {
        return _MaxMemoryMB;
    }
}
