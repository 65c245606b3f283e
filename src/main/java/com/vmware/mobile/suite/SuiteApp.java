/*
 * Describes companion apps that can be linked to; the one constant, VCOPS, bundles a package name,
 * an https intent URI prefix, a content-provider query URI prefix and a broadcast action, read
 * through plain getters. Both URI prefixes end in "?entity=", so an entity id is appended to them.
 */
package com.vmware.mobile.suite;

public enum SuiteApp {
   VCOPS("com.vmware.vcops", "https://vcops/?entity=", 
         "content://com.vmware.vcops.provider/badge/?entity=",  "com.vmware.vcops.CHANGE");

   private String _PackageName;
   private String _IntentUri;
   private String _QueryUri;
   private String _ReceiverAction;
   
   SuiteApp(String pkg, String uri, String queryUri, String notifyAction) {
      _PackageName = pkg;
      _IntentUri = uri;
      _QueryUri = queryUri;
      _ReceiverAction = notifyAction;
   }
      
   public String getPackageName() { return _PackageName; }
   public String getIntentUri() { return _IntentUri; }
   public String getQueryUri() { return _QueryUri; }
   public String getReceiverAction() { return _ReceiverAction; }

   public static final String _KEY_URI = "_uri";
}
