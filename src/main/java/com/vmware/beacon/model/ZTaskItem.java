/*
 * Reuses the ItemDetail row type unchanged, adding no fields or behavior.
 */
package com.vmware.beacon.model;

import com.vmware.beacon.contracts.VIMClientContract;

/**
 * The running task of an entity, read from its ItemDetail row.
 */
public class ZTaskItem extends VIMClientContract.ZItemDetail
{
    public ZTaskItem()
    {
    }
}
