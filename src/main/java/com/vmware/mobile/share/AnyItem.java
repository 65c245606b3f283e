/*
 * Contract for list items: a string id and an ordering comparison.
 */
package com.vmware.mobile.share;

/**
 * Any item shown in a list: its id and its order among the others.
 */
public interface AnyItem
{
	public String getId();

	public int compareTo(Object another);
}
