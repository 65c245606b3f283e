/*
 * Serializable pair of a sort key and a sort direction, rendered by toString as key:direction.
 */
package com.vmware.mobile.share;

import java.io.Serializable;

public class SortRule implements Serializable
{
	public enum SortOrder {ASCENDING, DESCENDING};
	
	private static final long serialVersionUID = 1L;
	
	private String    _SortBy;
	
	private SortOrder _OrderBy;
	
	public SortRule(String sortBy, SortOrder orderBy)
	{
		_SortBy = sortBy;
		_OrderBy = orderBy;
	}
	
	/**
	 * E.g. a rule on name ascending gives name:ASCENDING; null fields print as null.
	 */
	public String toString()
	{
		return _SortBy + ":" + _OrderBy;
	}

	public String getSortBy()
	{
		return _SortBy;
	}

	public void setSortBy(String sortBy)
	{
		_SortBy = sortBy;
	}

	public SortOrder getOrderBy()
	{
		return _OrderBy;
	}

	public void setOrderBy(SortOrder orderBy)
	{
		_OrderBy = orderBy;
	}
}
