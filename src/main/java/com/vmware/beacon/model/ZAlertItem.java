/*
 * Adapts an alert row to the shared Item interface, mapping the internal id to the row id and the
 * public id to the sync id.
 */
package com.vmware.beacon.model;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.mobile.share.Item;

/**
 * An alert as the alert screens show it, with the count of KB articles marked for it.
 */
public class ZAlertItem extends VIMClientContract.ZAlert implements Item
{
    /**
     * Kept on this object only; nothing here computes it, so it stays 0 until setMarkedKBCount is
     * called.
     */
    private int _MarkedKBCount;

    public ZAlertItem()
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

    public int getMarkedKBCount()
    {
        return _MarkedKBCount;
    }

    public void setMarkedKBCount(int markedKBCount)
    {
        _MarkedKBCount = markedKBCount;
    }

    /**
     * True once the alert's definition has been loaded.
     */
    public boolean isComplete()
    {
        return getDetailTimeSync() > 0;
    }
}
