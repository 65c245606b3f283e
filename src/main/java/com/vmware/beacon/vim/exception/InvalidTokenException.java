/*
 * HTTP exception for token failures; the message is null when omitted.
 */
package com.vmware.beacon.vim.exception;

public class InvalidTokenException extends HttpException
{
    public InvalidTokenException()
    {
    }

    public InvalidTokenException(final String message)
    {
        super(message);
    }
}
