/*
 * Data holder for a page's title and text string resource ids; with the no-argument constructor
 * both stay 0.
 */
package com.vmware.beacon.wear.ui;

/**
 * One cell of a list's page grid. A plain BasePage is a waiting page showing a title and a text
 * (string resources); AlertPage and TaskPage carry an item instead.
 */
public class BasePage {
	public int titleRes;
	public int textRes;

	public BasePage() {
	}

	/**
	 * No page reads the flag, so it is not kept.
	 */
	public BasePage(int titleRes, int textRes, boolean expandable) {
		this.titleRes = titleRes;
		this.textRes = textRes;
	}
}
