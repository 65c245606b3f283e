package com.vmware.mobile.share.constants;

public class MiscConstants {

   public static final String _KEY_RESOURCE_BUNDLE_PATH = "resource.path";
   public static final String _ADDRESS_SEPARATOR = ", "; 
   /**
    * The separator without the trailing space that _ADDRESS_SEPARATOR has.
    */
   public static final String _ADDRESS_SEPARATOR_CHAR = ",";
   
   // Address separator (for lists) which can be both "," and ";"
   public static final String _ADDRESS_SEPARATOR_REGEX = "[;,]+";
   
}
