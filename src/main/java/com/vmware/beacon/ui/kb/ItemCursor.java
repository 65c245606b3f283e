/*
 * Wraps an Android Cursor together with a flag marking a child item, forwarding navigation and
 * reads to it while tolerating an unset cursor. With no cursor set, it reports closed and
 * after-last, and not first or last. Every move returns false, getLong returns -1 and close does
 * nothing.
 */
package com.vmware.beacon.ui.kb;

import android.database.Cursor;

public class ItemCursor {

	private Cursor	_Cursor;
	private boolean _Child;
	
	
	public Cursor getCursor() {
		return _Cursor;
	}
	
	public void setCursor(Cursor cursor) {
		_Cursor = cursor;
	}
	
	public boolean IsChild()
	{
		return _Child;
	}
	
	public void setChild(boolean child) {
		_Child = child;
	}
	
	public boolean isClosed() {
		if (_Cursor == null) 
			return true;
		
		return _Cursor.isClosed();
	}
	
	public boolean isLast() {
		if (_Cursor == null)
			return false;
		
		return _Cursor.isLast();
	}
	
	public boolean isFirst() {
		if (_Cursor == null)
			return false;
		
		return _Cursor.isFirst();
	}

	public boolean moveToNext() {
		if (_Cursor == null) 
			return false;
		
		return _Cursor.moveToNext();
	}
	
	public boolean moveToPrevious() {
		if (_Cursor == null)
			return false;
		
		return _Cursor.moveToPrevious();
	}
	
	/**
	 * A -1 from a missing cursor looks the same as a stored -1 value.
	 */
	public long getLong(int col) {
		if (_Cursor == null)
			return -1;
		
		return _Cursor.getLong(col);
	}
	
	public boolean moveToPosition(int pos) {
		if (_Cursor == null)
			return false;
		
		return _Cursor.moveToPosition(pos);
	}
	
	public boolean isAfterLast() {
		if (_Cursor == null)
			return true;
		
		return _Cursor.isAfterLast();
	}
	
	public void close() {
		if (_Cursor != null)
			_Cursor.close();
	}
}
