/*
 * Property key strings for the log path and the log appender.
 */
package com.vmware.mobile.share.constants;

public class LogConstants {
   public static final String _KEY_PATH = "log.path";
   public static final String _KEY_APPENDER = "log.appender";
}
