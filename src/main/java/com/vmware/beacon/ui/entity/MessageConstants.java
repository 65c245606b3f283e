/*
 * Integer codes for layout messages. The error code sits apart from the 1000 to 1007 block, so a
 * new code must not clash with either.
 */
package com.vmware.beacon.ui.entity;

/**
 * Constants for layout message
 */
public class MessageConstants {

    public static final int _MSG_ERROR = 19;
    public static final int _MSG_CATEGORY = 1000;
    public static final int _MSG_CHECKED = 1001;
    public static final int _MSG_COMMAND = 1002;
    public static final int _MSG_INFO = 1003;
    public static final int _MSG_CONSOLE = 1004;
    public static final int _MSG_DETAIL = 1005;
    public static final int _MSG_ADAPTER_ERROR = 1006;
    public static final int _MSG_MO_INFO = 1007;
}
