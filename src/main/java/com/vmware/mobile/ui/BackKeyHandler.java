/*
 * Hook through which a component can claim a back press.
 */
package com.vmware.mobile.ui;

public interface BackKeyHandler {
	public boolean onBackKey(boolean systemBackKey);
}
