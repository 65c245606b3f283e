/*
 * HTTP exception for server-side failures; the message is null when omitted.
 */
package com.vmware.beacon.vim.exception;

public class HttpServerException extends HttpException
{
    public HttpServerException()
    {
    }

    public HttpServerException(final String message)
    {
        super(message);
    }
}
