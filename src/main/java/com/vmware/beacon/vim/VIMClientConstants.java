/*
 * Key names for JSON-RPC request fields, the session cookie and the error fields, plus the error
 * code that marks an expired session.
 */
package com.vmware.beacon.vim;

public class VIMClientConstants {
	public static final String _KEY_SESSION_ID = "JSESSIONID";
	public static final String _KEY_JSONRPC_VERSION = "jsonrpc";
	public static final String _KEY_JSONRPC_REQ_METHOD = "method";
	public static final String _KEY_JSONRPC_REQ_PARAM = "params";
	public static final String _KEY_JSONRPC_REQ_ID = "id";
	
	public static final String _KEY_ERROR_CODE = "errorCode";
	public static final String _KEY_ERROR_MESSAGE = "errorMessage";
	
	public static final String _JSONRPC_ACTION = "jsonrpc.action";
	
	public static final int _ERROR_SESSION_EXPIRED = 1001;
}
