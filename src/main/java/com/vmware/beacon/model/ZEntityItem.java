/*
 * Adapts an Items row to the shared Item and AnyItem interfaces, mapping the ids to the row id and
 * the sync id. It also builds display text from related rows: comma lists of network and storage
 * names, a CPU count and a hardware version line.
 */
package com.vmware.beacon.model;

import android.content.Context;

import com.vmware.beacon.R;
import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.mobile.share.AnyItem;
import com.vmware.mobile.share.Item;

import java.util.List;

/**
 * An entity (VM or host) with its related objects, as the detail screens show it.
 */
public class ZEntityItem extends VIMClientContract.ZItem implements Item, AnyItem
{
    public ZEntityItem()
    {
    }

    public long getInternalId()
    {
        return getRowId();
    }

    public void setInternalId(long internalId)
    {
        setRowId(internalId);
    }

    public String getId()
    {
        return getSyncId();
    }

    @Override
    public int compareTo(Object another)
    {
        // String.valueOf turns a null display name into "null", so such items sort as that text;
        // the cast requires another to be a ZItem.
        return String.valueOf(getDisplayName()).compareToIgnoreCase(String.valueOf(((VIMClientContract.ZItem) another).getDisplayName()));
    }

    /**
     * True once a full load of the entity has finished.
     */
    public boolean isComplete()
    {
        return getFullTimeSync() > 0;
    }

    public String getNetworkNames()
    {
        return joinNames(getNetworkMOs());
    }

    public String getStorageNames()
    {
        return joinNames(getStorageMOs());
    }

    /**
     * A VM's virtual CPUs (from its usage detail), a host's cores.
     */
    public int getCPUCount()
    {
        if (isHost())
        {
            return getCoreCount();
        }
        VIMClientContract.ZItemDetail detail = getDetail();
        // A VM whose usage detail has not loaded counts as one CPU.
        return detail != null ? detail.getCPUCount() : 1;
    }

    /**
     * The virtual hardware version and its limits, e.g. "VM version 8 (up to 32 CPUs, 1011 GB)".
     */
    public String getCompatibilityInfo(Context ctx)
    {
        VMVersion version = VMVersion.fromVersion(getVersion(), null);
        if (version == null)
        {
            // An unrecognised version shows its raw text, such as "vmx-13"; with no version at
            // all, the default string is shown.
            return getVersion() != null ? getVersion() : ctx.getString(R.string.defaultVersion);
        }
        // Memory goes from MB to GB by integer division: vmx_08's 1011 * 1024 MB gives 1011.
        return ctx.getString(R.string.data_compatibilityFmt, version.getNumber(), version.getMaxCPUs(),
                version.getMaxMemoryMB() / 1024);
    }

    /**
     * A null list gives an empty string; ", " goes only between entries, e.g. "A, B".
     */
    private static String joinNames(List<VIMClientContract.ZItemDetail> mos)
    {
        StringBuilder names = new StringBuilder();
        if (mos != null)
        {
            for (VIMClientContract.ZItemDetail mo : mos)
            {
                if (names.length() > 0)
                {
                    names.append(", ");
                }
                names.append(mo.getFullName());
            }
        }
        return names.toString();
    }
}
