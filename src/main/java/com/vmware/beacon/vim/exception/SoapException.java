/*
 * HTTP exception built from a SOAP fault. It stores the fault code, the fault message and the MO
 * id string, and hands the message to the base class.
 */
package com.vmware.beacon.vim.exception;

public class SoapException extends HttpException
{
    private String _FaultCode;
    private String _FaultMessage;
    private String _FaultMOIds;

    public SoapException(final String code, final String message, final String moIds)
    {
        super(message);
        _FaultCode = code;
        _FaultMessage = message;
        _FaultMOIds = moIds;
    }

    public String getFaultCode()
    {
        return _FaultCode;
    }

    public String getFaultMessage()
    {
        return _FaultMessage;
    }

    public String getMessage()
    {
        // Falls back to the fault code when the message is null or empty. For example, code
        // "ServerFault" with message "" yields "ServerFault".
        return _FaultMessage == null || _FaultMessage.length() == 0 ? _FaultCode : _FaultMessage;
    }

    public String getFaultMOIds()
    {
        return _FaultMOIds;
    }

    public void setFaultMOId(final String moIds)
    {
        _FaultMOIds = moIds;
    }
}
