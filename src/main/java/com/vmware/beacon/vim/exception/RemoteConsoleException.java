/*
 * HTTP exception for remote console failures; the message is null when omitted.
 */
package com.vmware.beacon.vim.exception;

public class RemoteConsoleException extends HttpException
{
    public RemoteConsoleException()
    {
    }

    public RemoteConsoleException(final String message)
    {
        super(message);
    }
}
