/*
 * HTTP exception for unclassified responses that keeps the numeric HTTP code beside the message.
 * The no-argument constructor leaves the code at 0 until setHttpCode is called.
 */
package com.vmware.beacon.vim.exception;

public class HttpUnknownException extends HttpException
{
    private int _HttpCode;

    public HttpUnknownException()
    {
    }

    public HttpUnknownException(final int code, final String message)
    {
        super(message);
        _HttpCode = code;
    }

    public int getHttpCode()
    {
        return _HttpCode;
    }

    public void setHttpCode(final int code)
    {
        _HttpCode = code;
    }
}
