/*
 * Action names for the app's internal broadcasts, plus _ACTION_SOURCE, which is a short key rather
 * than an action. Sender and receivers compare these exact strings.
 */
package com.vmware.mobile.constants;

public class ServiceConstants {

   //
   // Internal actions for broadcast
   //

   public static final String _ACTION_SOURCE = "source";

   public static final String _ACTION_ONE_SYNC = "com.vmware.ewsc.ONESYNC";	

   public static final String _ACTION_CHANGE = "com.vmware.ewsc.CHANGE";

   public static final String _ACTION_RESCHEDULE = "com.vmware.ewsc.RESCHEDULE";
   
	public static final String _ACTION_CHECK_COMMAND = "com.vmware.ewsc.COMMAND";	
	
   public static final String _ACTION_HOUSE_KEEPER = "com.vmware.ewsc.HOUSE_KEEPER";
    
   public static final String _REPEAT = "com.vmware.ewsc.REPEAT";
   
   public static final String _SYNC_CHANGE = "com.vmware.ewsc.sync.CHANGE";
   
   /**
    * These two status actions use the com.vmware.sync prefix without the ewsc segment that the
    * actions above carry.
    */
   public static final String _SYNC_CLOUD_STATUS = "com.vmware.sync.cloud.status";
   
   public static final String _SYNC_STATUS = "com.vmware.sync.status";
    
}
