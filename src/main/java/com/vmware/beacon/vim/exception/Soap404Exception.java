/*
 * SOAP fault subtype that passes the code, message and moId straight to SoapException.
 */
package com.vmware.beacon.vim.exception;

public class Soap404Exception extends SoapException
{
    public Soap404Exception(final String code, final String message, final String moId)
    {
        super(code, message, moId);
    }
}
