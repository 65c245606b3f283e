/*
 * Shared item constants: a -1 no-id marker, keys for ids, names, flags, type, search text and a
 * time range, and a separator for joining addresses alongside a pattern for splitting them.
 */
package com.vmware.beacon.constants;

public class ItemConstants
{
   public static final long _NO_ID = -1;

   public static final String _KEY_INTERNAL_ID = "_id";

   public final static String _KEY_URI = "_uri";

   public final static String _KEY_ITEM_ID = "itemId_";
   public final static String _KEY_PARENT_ID = "parentId_";
   public final static String _KEY_TARGET_FOLDER_INTERNAL_ID = "targetFolderId_";
   public final static String _KEY_FOLDER_INTERNAL_ID = "folderId_";
   public final static String _KEY_ACCOUNT_ID = "accountId_";

   public static final String _KEY_NAME = "name_";
   public static final String _KEY_FROM_ID = "fromId_";
   public final static String _KEY_FLAGS = "flags_";
   public static final String _KEY_TYPE = "type_";

   public static final String _ADDRESS_SEPARATOR_CHAR = ",";
   
   /**
    * Splits on runs of commas or semicolons, so "a;, b" yields "a" and " b".
    */
   public static final String _ADDRESS_SEPARATOR_REGEX = "[;,]+";

   public static final String _KEY_SEARCH = "search_";

   public static final String _KEY_TIME_START = "start_";

   public static final String _KEY_TIME_END = "end_";

}
