/*
 * Timeout subtype that can't be created: it is abstract, package-private and has only a private
 * constructor.
 */
package com.vmware.beacon.vim.exception;

abstract class HttpLoginTimedOutException extends HttpTimedOutException
{
    private HttpLoginTimedOutException()
    {
    }
}
