/*
 * Describes a list row, with icon resource, optional tip, title and id, as read by
 * IconTextListAdapter.
 */
package com.vmware.mobile.helper;

public interface IconText {
	public int getDrawableId();
	public String getTip();
	public String getTitle();
	public int getId();
}
