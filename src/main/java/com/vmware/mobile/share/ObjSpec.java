/*
 * Holds a service id and an internal id for an object; the internal id is -1 until set, and
 * getSize always reports 0.
 */
package com.vmware.mobile.share;

public class ObjSpec
{
	private long   _ServiceId;
	
	private long   _InternalId = -1L;

	public long getSize()
	{
		return 0;
	}

	public long getInternalId()
	{
		return _InternalId;
	}

	public void setInternalId(long internalId)
	{
		_InternalId = internalId;
	}

	public long getServiceId()
	{
		return _ServiceId;
	}

	public void setServiceId(long serviceId)
	{
		_ServiceId = serviceId;
	}
}
