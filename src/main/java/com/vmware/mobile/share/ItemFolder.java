/*
 * Serializable holder of a folder path. The private field starts at "/" and nothing in the class
 * assigns it, so key always returns "/".
 */
package com.vmware.mobile.share;

import java.io.Serializable;

/**
 * The folder a list of items is read from; passed as the extra "_folder".
 */
public class ItemFolder implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * A new folder is the root folder.
	 */
	private String _Path = "/";

	public ItemFolder()
	{
	}

	/**
	 * Names the folder, e.g. for the instance state of the list showing it.
	 */
	public String key()
	{
		return _Path;
	}
}
