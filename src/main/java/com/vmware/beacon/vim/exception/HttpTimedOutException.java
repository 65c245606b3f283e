/*
 * Timeout exception whose default message is NetUtil's recoverable IOTimedout text. The protected
 * constructor lets subclasses supply their own message.
 */
package com.vmware.beacon.vim.exception;

import com.vmware.mobile.util.NetUtil;

public class HttpTimedOutException extends HttpException
{
    public HttpTimedOutException()
    {
        this(NetUtil.RecoverableErrorMessage.IOTimedout.getMessage());
    }

    protected HttpTimedOutException(final String message)
    {
        super(message);
    }

}
