/*
 * Contract pairing a local row id (long) with the server's string id.
 */
package com.vmware.mobile.share;

/**
 * An item stored in the local database: its row id and its id on the server.
 */
public interface Item
{
	public long getInternalId();

	public String getId();
}
