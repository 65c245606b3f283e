package com.vmware.beacon.vim;

/**
 * Defines vsphere server versions. Versions may inherit older versions'
 * features, but each use case requires only one version at a time, for
 * simplicity.
 * 
 * 
 */
public interface VIMVersion {
	/** 5.0 */
	static final double _SERVICE_VERSION_50 = 5.0;
	/** 5.1 */
	static final double _SERVICE_VERSION_51 = 5.1;
	/** 5.5 */
	static final double _SERVICE_VERSION_55 = 5.5;
	/** 6.0 */
	static final double _SERVICE_VERSION_60 = 6.0;
}
