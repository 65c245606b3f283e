/*
 * HTTP exception for aborted requests; the message is null when omitted.
 */
package com.vmware.beacon.vim.exception;

public class HttpUserAbortException extends HttpException
{
    public HttpUserAbortException()
    {
    }

    public HttpUserAbortException(final String message)
    {
        super(message);
    }
}
