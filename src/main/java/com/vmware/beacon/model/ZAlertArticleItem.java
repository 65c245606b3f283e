/*
 * Adapts an alert article row to the shared Item interface: the internal id is the row id and the
 * public id is the KB sync id.
 */
package com.vmware.beacon.model;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.mobile.share.Item;

/**
 * A KB article linked to an alert definition, as the KB screens show it.
 */
public class ZAlertArticleItem extends VIMClientContract.ZAlertArticle implements Item
{
    public ZAlertArticleItem()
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
        return getKBSyncId();
    }
}
