/*
 * Checked application-level exception with an optional message; base of the logged-out and
 * server-compatibility exceptions.
 */
package com.vmware.beacon.vim.exception;

public class AppException extends Exception
{
    public AppException()
    {
        super();
    }

    public AppException(final String message)
    {
        super(message);
    }
}
