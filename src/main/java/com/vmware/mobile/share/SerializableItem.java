/*
 * Serializable record of an item's internal id and string id, copied from an Item or from another
 * SerializableItem. The constructor that takes only a long leaves the string id null.
 */
package com.vmware.mobile.share;

import java.io.Serializable;

public class SerializableItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long     _InternalId;
	
	private String   _Id;

	public SerializableItem(Item item)
	{
		_InternalId = item.getInternalId();
		_Id = item.getId();
	}

	public SerializableItem(long internalId)
	{
		_InternalId = internalId;
	}

	public SerializableItem(SerializableItem item)
	{
		_InternalId = item.getInternalId();
		_Id = item.getId();
	}

	public String getId()
	{
		return _Id;
	}

	public void setId(String id)
	{
		_Id = id;
	}

	public long getInternalId()
	{
		return _InternalId;
	}

	public void setInternalId(long internalId)
	{
		_InternalId = internalId;
	}
}
