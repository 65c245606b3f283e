/*
 * HTTP exception for not-found failures; the message is null when omitted.
 */
package com.vmware.beacon.vim.exception;

public class HttpNotFoundException extends HttpException
{
    public HttpNotFoundException()
    {
    }

    public HttpNotFoundException(final String message)
    {
        super(message);
    }
}
