/*
 * Checked exception with an optional message, extending Exception directly.
 */
package com.vmware.beacon.vim.exception;

public class InfoException extends Exception
{
    public InfoException()
    {
        super();
    }

    public InfoException(final String message)
    {
        super(message);
    }
}
