/*
 * Wraps one item id, -1 until set; equality and hash use only that id, so two objects with the
 * same id are equal keys.
 */
package com.vmware.beacon.model;

/**
 * Names the item a detail pane shows.
 */
public class ItemInfo
{
    private long _Id = -1;

    public ItemInfo()
    {
    }

    public ItemInfo(long id)
    {
        _Id = id;
    }

    public long getId()
    {
        return _Id;
    }

    public void setId(long id)
    {
        _Id = id;
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof ItemInfo) && ((ItemInfo) o).getId() == _Id;
    }

    @Override
    public int hashCode()
    {
        // XOR of the id's upper and lower 32 bits, the same fold Long.hashCode uses.
        return (int) (_Id ^ (_Id >>> 32));
    }
}
