/*
 * Fixed message strings for timeouts, offline state, unexpected failures, cancellation,
 * unsupported operations and a null case.
 */
package com.vmware.mobile.share.constants;

public class ErrorConstants {
   public static final String _TIMED_OUT = "Timed out";
   public static final String _OFFLINE_ERROR = "Offline";
   public static final String _UNEXPECTED_ERROR = "Unexpected error";
   public static final String _CANCELED = "Canceled";
   public static final String _UNSUPPORTED_ERROR = "Unsupported";
   public static final String _NULL_ERROR = "null";
}
