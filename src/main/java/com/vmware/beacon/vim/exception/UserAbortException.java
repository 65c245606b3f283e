/*
 * Checked exception with an optional message, outside the HTTP hierarchy and separate from
 * HttpUserAbortException.
 */
package com.vmware.beacon.vim.exception;

public class UserAbortException extends Exception
{
    public UserAbortException()
    {
        super();
    }

    public UserAbortException(final String msg)
    {
        super(msg);
    }
}
