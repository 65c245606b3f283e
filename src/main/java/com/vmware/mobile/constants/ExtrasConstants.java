/*
 * String keys naming the values one screen hands to another, such as the action, item, folder,
 * time range and search or sort rules. Only the string values travel, so sender and receiver must
 * use the same constant, and changing a string breaks any reader still using the old one.
 */
package com.vmware.mobile.constants;

public class ExtrasConstants {

	/**
	 * String key for Activity action
	 */
	public static final String _KEY_ACTION = "action";
	
	/**
	 * String key for Activity action argument
	 */
	public static final String _KEY_ACTION_ARG = "action.arg";

	/**
	 * String key for Activity action return code
	 */
	public static final String _KEY_ACTION_CODE = "action.code";

	/**
	 * String key for edit mode
	 */
	public static final String _KEY_EDIT = "edit";

	/**
	 * String key for forced restart
	 */
	public static final String _KEY_FORCE_RESTART = "forceRestart";
	

	/**
	 * String key for email address
	 */
	public static final String _KEY_EMAIL_ADDRESS = "_email_address";
	
	/**
	 * for pickers, need return value
	 */
	public static final String _KEY_PICKER = "picker";

	/**
	 * String key for no restart 
	 */
	public static final String _KEY_NO_RESTART = "noRestart";

	/**
	 * String key for account manager add
	 */
	public static final String _KEY_ACCOUNT_MANAGER_ADD = "accountManagerAdd";
	
	public static final String _KEY_HAS_SHARED_ITEM = "shareItem";

	public static final String _KEY_HAS_REF_ITEM = "refItem";

	/**
	 * String key for intent options 
	 */
	public static final String _KEY_FOLDER = "_folder";

	
	/**
	 * The trailing underscore in many of these strings is part of the key and must match exactly
	 * on both sides; att_path, doc_path and mime_type have none.
	 */
	public static final String _KEY_RECIPIENTS = "recipients_";
	public static final String _KEY_ATTACHMENT_PATH = "att_path";
	public static final String _KEY_DOCUMENT_PATH = "doc_path";
	public static final String _KEY_MIME_TYPE = "mime_type";
	public static final String _KEY_MAX_RECIPIENTS = "max_recipients_";
	public static final String _KEY_FROM_ACTIVITY = "activity_";
	public static final String _KEY_LICENSING_ERROR = "licensing_error_"; 
	public static final String _KEY_LICENSING_STATUS = "licensing_"; 
	
   /**
    * These keys also end in an underscore, so a new sibling that follows the same style keeps that
    * suffix.
    */
   public static final String _KEY_ITEM_LIST = "itemList_"; 
   public static final String _KEY_REDIRECT_FOLDER = "redirect_"; 
   public static final String _KEY_ITEM_COUNT = "itemcount_"; 
   public static final String _KEY_RECIPIENT_FILTER = "recipient_filter_"; 
   public static final String _KEY_POS = "pos_"; 
   public static final String _KEY_PROGRESS = "progress_"; 
   public static final String _KEY_EXCEPTION = "exception_"; 
   public static final String _KEY_SERIALIZABLE_ITEM = "serializableItem_"; 
   public static final String _KEY_CONVERSATION_SERIALIZABLE_ITEM = "conversation_serializableItem_"; 
   public static final String _KEY_FREEBUSYS = "freebusys_";
   
	/**
	 * _KEY_FILTER has the same string as _KEY_FOLDER, so both constants address one entry, and a
	 * value put under either is read back by both.
	 */
	public static final String _KEY_FILTER = "_folder";
	public static final String _KEY_ITEM = "_item";
	public static final String _KEY_ITEM_ID = "_item_id";
	public static final String _KEY_TYPE = "_item_type";
	public static final String _KEY_NAME = "_name";
	public static final String _KEY_TIME_START = "_time_start";
	public static final String _KEY_TIME_END = "_time_end";
	public static final String _KEY_START_INBOX = "startInbox";	
	public static final String _KEY_MANUAL = "manual";
	public static final String _KEY_SEARCH_RULE = "searchRule";
	public static final String _KEY_SORT_RULE = "sortRule";
	public static final String _KEY_LIST_FOLDER = "listFolder";	
	public static final String _KEY_CONVERSATION_MODE = "conversationMode";
	public static final String _KEY_READ_ONLY = "readonly";
	/**
	 * Unlike the short keys above, this one uses a package-style name.
	 */
	public static final String _KEY_SHORTCUT_FOLDER = "com.vmware.shortcut.folder";
	
}
