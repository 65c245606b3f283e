/*
 * Checked base of the HTTP and SOAP failures; subclasses name the specific cause.
 */
package com.vmware.beacon.vim.exception;

public class HttpException extends Exception
{
    public HttpException()
    {
        super();
    }

    public HttpException(final String message)
    {
        super(message);
    }
}
