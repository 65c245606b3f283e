package com.vmware.beacon.vim;

/** Status codes of vim operations */
public interface VIMClientStatus {
	/** specified item was not found */
	int _NOT_FOUND = 4;
}
