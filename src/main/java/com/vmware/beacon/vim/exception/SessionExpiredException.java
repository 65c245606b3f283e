/*
 * HTTP exception for expired sessions; the message is null when omitted.
 */
package com.vmware.beacon.vim.exception;

public class SessionExpiredException extends HttpException
{
    public SessionExpiredException()
    {
    }

    public SessionExpiredException(final String message)
    {
        super(message);
    }
}
