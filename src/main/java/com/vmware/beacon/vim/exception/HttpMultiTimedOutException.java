/*
 * Timeout exception whose message comes from NetUtil's critical MultiIOTimedOut entry, not the
 * parent's recoverable default.
 */
package com.vmware.beacon.vim.exception;

import com.vmware.mobile.util.NetUtil;

public class HttpMultiTimedOutException extends HttpTimedOutException
{
    public HttpMultiTimedOutException()
    {
        super(NetUtil.CriticalErrorMessage.MultiIOTimedOut.getMessage());
    }
}
