package com.vmware.beacon.vim;

/** UI callback interface. */
public interface ZServiceCallback {
	/**
	 * report syncing result
	 */
	void reportSync(final long accountId, final long filterId, final long itemId, final int status, final Exception error, final int totalCount);
	/**
	 * report downloading result
	 */
	void reportDownload(final long accountId, final long alertId, final long itemId, final long size, final int status, final Exception error);
	/**
	 * Report MO changing result.
	 */
	void reportChange(final long accountId, final long objId, final int phase, final int status, final Exception error);
	
}
