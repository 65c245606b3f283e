/*
 * Extends the account record from the client contract with login credentials: an SSO token string,
 * SAML token bytes, a private key, an X.509 certificate and an expiration number. The account-only
 * constructor copies six account fields and leaves the credentials unset. The copy constructor
 * reuses that path, then copies the credential fields on top.
 */
package com.vmware.beacon.vim.config;

import com.vmware.beacon.contracts.VIMClientContract;

/**
 * Login configuration: the account data plus the token and certificate data of a login.
 */
public class LoginConfig extends VIMClientContract.ZAccount
{
    public LoginConfig()
    {
    }

    /**
     * Copies only the listed account fields, all other fields stay unset:
     * rowId
     * login
     * password
     * serverAddress
     * flags
     * serverUUID
     * @param config
     */
    public LoginConfig(final VIMClientContract.ZAccount config)
    {
        setRowId(config.getRowId());
        setLogin(config.getLogin());
        setPassword(config.getPassword());
        setServerAddress(config.getServerAddress());
        setFlags(config.getFlags());
        setServerUUID(config.getServerUUID());
    }

    /**
     * Copies the account fields and the token and certificate data of the given config.
     * @param config
     */
    public LoginConfig(final LoginConfig config)
    {
        // The cast selects the account constructor. Without it, overload resolution would pick
        // this same constructor and call itself.
        this((VIMClientContract.ZAccount)config);
        // The byte arrays are shared, not cloned. The getters return the stored array and the
        // setters keep the given reference, so changing an array's contents in one config also
        // changes it in the copy.
        setSSOToken(config.getSSOToken());
        setSamlToken(config.getSamlToken());
        setPrivateKey(config.getPrivateKey());
        setX509Certificate(config.getX509Certificate());
        setExpiration(config.getExpiration());
    }

    public boolean isNull()
    {
        return super.isNull();
    }

    public void setInternalId(final long id)
    {
        // Writes the inherited mId field directly; getInternalId reads it back.
        mId = id;
    }

    public long getInternalId()
    {
        return mId;
    }

    private String _SSOToken;

    public String getSSOToken()
    {
        return _SSOToken;
    }

    public void setSSOToken(final String iToken)
    {
        _SSOToken = iToken;
    }

    private byte[] _SamlToken;

    public byte[] getSamlToken()
    {
        return _SamlToken;
    }

    public void setSamlToken(final byte[] iToken)
    {
        _SamlToken = iToken;
    }

    /**
     * Stays 0 until set, since the account-only constructor never sets it.
     */
    private long _Expiration;

    public long getExpiration()
    {
        return _Expiration;
    }

    public void setExpiration(final long iToken)
    {
        _Expiration = iToken;
    }

    private byte _X509Certificate[];

    public byte[] getX509Certificate()
    {
        return _X509Certificate;
    }

    public void setX509Certificate(final byte[] iCertificate)
    {
        _X509Certificate = iCertificate;
    }

    private byte _PrivateKey[];

    public byte[] getPrivateKey()
    {
        return _PrivateKey;
    }

    public void setPrivateKey(final byte[] iKey)
    {
        _PrivateKey = iKey;
    }

}
