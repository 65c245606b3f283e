/*
 * HTTP exception whose no-argument constructor supplies the fixed message "Invalid Credential", so
 * getMessage is never null in that form.
 */
package com.vmware.beacon.vim.exception;

/**
 * This class is used for failed login attempt (wrong username and password).
 */
public class InvalidCredentialException extends HttpException
{
    public InvalidCredentialException()
    {
        super("Invalid Credential");
    }

    public InvalidCredentialException(final String message)
    {
        super(message);
    }
}
