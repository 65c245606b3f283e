package com.vmware.beacon.vim;

/** Specification for selecting a management object. */
public class ObjSpec {
	/**
	 * Ids stay -1 until set.
	 */
	private long _InternalId = -1;
	private long _AccountId = -1;
	private long _FilterId = -1;
	private String _SyncId;
	private long _ParentId = -1;	//Linked to internalId of parent object.
	
	/**
	 * Always 0 here.
	 */
	public long getSize() {
		return 0l;
	}
	
	public long getInternalId() {
		return _InternalId;
	}
	public void setInternalId(long internalId) {
		_InternalId = internalId;
	}
	public long getAccountId() {
		return _AccountId;
	}
	public void setAccountId(long id) {
		_AccountId = id;
	}
	public long getFilterId() {
		return _FilterId;
	}

	public void setFilterId(long id) {
		_FilterId = id;
	}

	public String getSyncId() {
		return _SyncId;
	}

	public void setSyncId(String _SyncId) {
		this._SyncId = _SyncId;
	}

	/** This value links to the internalId of the parent object */
	public long getParentId() {
		return _ParentId;
	}
	public void setParentId(long id) {
		_ParentId = id;
	}
}
