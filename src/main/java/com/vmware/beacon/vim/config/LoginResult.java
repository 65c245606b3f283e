/*
 * Holds the outcome of a login call: a session key plus a map of extra values. The login counts as
 * successful only when StringUtil.isNull reports the session key as not null.
 */
package com.vmware.beacon.vim.config;

import com.vmware.mobile.share.base.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides the result of a login call.
 */
public class LoginResult
{
    private String _SessionKey;
    /**
     * Starts as an empty map, so toString and getExtras work before setExtras is called. Passing
     * null to setExtras would make toString throw.
     */
    private Map<String, Object> _Extras = new HashMap<String, Object>();

    public boolean isSuccessful()
    {
        return ! StringUtil.isNull(_SessionKey);
    }

    public String toString()
    {
        return "sessionKey=" + _SessionKey + "\n" + _Extras.toString();
    }

    public String getSessionKey()
    {
        return _SessionKey;
    }

    public void setSessionKey(final String key)
    {
        _SessionKey = key;
    }

    public Map<String, Object> getExtras()
    {
        return _Extras;
    }

    public void setExtras(final Map<String, Object> extras)
    {
        _Extras = extras;
    }
}
