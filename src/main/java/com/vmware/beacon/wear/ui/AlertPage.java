/*
 * Pairs an alert with a flag that tells the pager adapter whether to show the alert's info text.
 */
package com.vmware.beacon.wear.ui;

public class AlertPage extends BasePage {
	private AlertItem _Alert;
	private boolean _ShowInfo;
	
	public AlertPage(AlertItem alert, boolean showInfo) {
		this._Alert = alert;
		this._ShowInfo = showInfo;
	}
	
	public AlertItem getAlert() {
		return this._Alert;
	}
	
	public boolean isShowInfo() {
		return this._ShowInfo;
	}
	
	public void setShowInfo(boolean show) {
		this._ShowInfo = show;
	}
}
