/*
 * Application exception with only the default constructor, so its message is always null.
 */
package com.vmware.beacon.vim.exception;

public class LoggedOutException extends AppException
{
}
