/*
 * Callback told when something finishes, with a boolean ok flag.
 */
package com.vmware.beacon.ui;

public interface OnFinishListener
{
	public void onFinish(boolean ok);
}
