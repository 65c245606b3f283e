/*
 * Shared key strings for the textSearch, idOnly and maxCount settings.
 */
package com.vmware.mobile.share.constants;

public class RuleConstants {
   public static final String _KEY_TEXT_SEARCH = "textSearch";
   public static final String _KEY_IDONLY = "idOnly";
   public static final String _KEY_MAXCOUNT = "maxCount";
   
}
