/*
 * Constants for showing a virtual machine console: an action name, the base URL of console scripts
 * packaged in the app's assets, and URL templates whose $-prefixed tokens are replaced with
 * session values.
 */
package com.vmware.beacon.vim;

/**
 * constants for console
 * 
 */
public interface VIMConsole {
	static final String _ACTION = "com.vmware.beacon.RM_CONSOLE";
	
	static final String _URL_JS_LOCAL = "file:///android_asset/console/js/";
	
	/**
	 * Produces the same string as _URL_TEMPLATE_50; both point at the local device and take an
	 * extra $devId token.
	 */
	static final String _URL_TEMPLATE_PROXY = "http://localhost:9029/console/?vmId=$vmId&vmName=$vmName&host=$host&mksTicket=$ticket&thumbprint=$thumbprint&cfgFile=$cfg&port=$port&devId=$devId";
	/** $vcenter, $vmId, $vmName, $host, $ticket, $thumbprint, $cfg, $port */
	static final String _URL_TEMPLATE_60 = "https://$vcenter:9443/vsphere-client/webconsole.html?" + 
			"vmId=$vmId&vmName=$vmName&host=$host&mksTicket=$ticket&thumbprint=$thumbprint&cfgFile=$cfg&port=$port";
	
	static final String _URL_TEMPLATE_55 = "http://$vcenter:7331/console/?" + 
			"vmId=$vmId&vmName=$vmName&host=$host&mksTicket=$ticket&thumbprint=$thumbprint&cfgFile=$cfg&port=$port";
	
	static final String _URL_TEMPLATE_55U2 = "https://$vcenter:7343/console/?" + 
			"vmId=$vmId&vmName=$vmName&host=$host&mksTicket=$ticket&thumbprint=$thumbprint&cfgFile=$cfg&port=$port";
	
	static final String _URL_TEMPLATE_50 = "http://localhost:9029/console/?" + 
			"vmId=$vmId&vmName=$vmName&host=$host&mksTicket=$ticket&thumbprint=$thumbprint&cfgFile=$cfg&port=$port&devId=$devId";
}
