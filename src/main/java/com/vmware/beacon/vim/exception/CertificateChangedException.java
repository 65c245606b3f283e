/*
 * A certificate exception that also records the server end point and the X.509 certificate
 * involved, so a handler can show or store that certificate. The no-argument constructor leaves
 * both null. The two-argument constructor keeps the default null message. The setters let either
 * value be filled in after construction.
 */
package com.vmware.beacon.vim.exception;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertificateChangedException extends CertificateException
{
    private String _EndPoint;
    private X509Certificate _Certificate;

    public CertificateChangedException()
    {
    }

    public CertificateChangedException(final String endPoint, final X509Certificate cert)
    {
        _EndPoint = endPoint;
        _Certificate = cert;
    }

    public CertificateChangedException(final String endPoint, final X509Certificate cert, final String msg)
    {
        super(msg);
        _EndPoint = endPoint;
        _Certificate = cert;
    }

    public String getEndPoint()
    {
        return _EndPoint;
    }

    public void setEndPoint(final String serverAddress)
    {
        _EndPoint = serverAddress;
    }

    public X509Certificate getCertificate()
    {
        return _Certificate;
    }

    public void setCertificate(X509Certificate certificate)
    {
        _Certificate = certificate;
    }
}
