/*
 * Mutable, serializable set of selection conditions with plain getters and setters; the class
 * applies none of them itself. A new rule has a null text pattern, source and syncAfter 0, and
 * groupExtras false, besides the -1 values for item id, flags and mask.
 */
package com.vmware.mobile.share;

import java.io.Serializable;

/**
 * What to select from the local database. A new rule selects any item: itemId -1 and flags -1.
 */
public class ItemRule implements Serializable
{
	/**
	 * Fixed at 1, so the serialized form keeps the same version instead of one computed from the
	 * class's current shape.
	 */
	private static final long serialVersionUID = 1L;

	private long    _ItemId = -1;

	/**
	 * When set, the itemId condition applies even for -1.
	 */
	private boolean _UserItemId;

	private String  _TextPattern;

	private int     _Flags = -1;

	/**
	 * All bits: flags must match as a whole unless a narrower mask is set.
	 */
	private int     _FlagsMask = -1;

	private int     _Source;

	private long    _SyncAfter;

	private boolean _GroupExtras;

	public ItemRule()
	{
	}

	public long getItemId()
	{
		return _ItemId;
	}

	public void setItemId(long itemId)
	{
		_ItemId = itemId;
	}

	public boolean isUserItemId()
	{
		return _UserItemId;
	}

	public void setUserItemId(boolean userItemId)
	{
		_UserItemId = userItemId;
	}

	public String getTextPattern()
	{
		return _TextPattern;
	}

	public void setTextPattern(String textPattern)
	{
		_TextPattern = textPattern;
	}

	public int getFlags()
	{
		return _Flags;
	}

	public void setFlags(int flags)
	{
		_Flags = flags;
	}

	public int getFlagsMask()
	{
		return _FlagsMask;
	}

	public void setFlagsMask(int flagsMask)
	{
		_FlagsMask = flagsMask;
	}

	public int getSource()
	{
		return _Source;
	}

	public void setSource(int source)
	{
		_Source = source;
	}

	public long getSyncAfter()
	{
		return _SyncAfter;
	}

	public void setSyncAfter(long syncAfter)
	{
		_SyncAfter = syncAfter;
	}

	public boolean isGroupExtras()
	{
		return _GroupExtras;
	}

	public void setGroupExtras(boolean groupExtras)
	{
		_GroupExtras = groupExtras;
	}
}
