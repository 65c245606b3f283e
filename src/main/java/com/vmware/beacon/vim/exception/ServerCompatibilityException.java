/*
 * Application exception that can carry the server version that failed the compatibility check.
 * With the message constructors the version stays 0.0; with the version constructor the message
 * stays null.
 */
package com.vmware.beacon.vim.exception;

/**
 * This class is used for server version compatibility failure.
 */
public class ServerCompatibilityException extends AppException
{
    private double _Version;

    public ServerCompatibilityException()
    {
        super();
    }

    public ServerCompatibilityException(final String msg)
    {
        super(msg);
    }

    public ServerCompatibilityException(final double version)
    {
        super();
        _Version = version;
    }

    public double getVersion()
    {
        return _Version;
    }
}
