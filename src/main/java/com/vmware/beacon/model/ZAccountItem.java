/*
 * Keeps the history as a JSON string on the account and parses it again on every call.
 * updateHistory rebuilds the array with the new entry in front, followed by the older entries it
 * keeps, and the lookups scan from the front, so the newest match wins. Parse errors are logged
 * and end in no match.
 */
package com.vmware.beacon.model;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;
import com.vmware.mobile.util.EncryptUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The login account with its history of earlier logins (Accounts.history): a JSON array of
 * {server, login, password}, newest first; passwords stay encrypted as the account stores them.
 */
public class ZAccountItem extends VIMClientContract.ZAccount
{
    private static final long serialVersionUID = 1L;

    private static Logger _Logger = Logger.getLogger(ZAccountItem.class);

    private static final String _SERVER = "server";
    private static final String _LOGIN = "login";
    private static final String _PASSWORD = "password";

    public ZAccountItem()
    {
    }

    /**
     * Puts the account's login first in this history and returns the new history. An account
     * without a login removes the entries of its server.
     */
    public String updateHistory(VIMClientContract.ZAccount account)
    {
        String server = account.getServerAddress();
        String login = account.getLogin();
        JSONArray history = new JSONArray();
        try
        {
            // An entry is added only when both server and login are set; otherwise the call only
            // filters the old entries.
            if (!StringUtil.isNull(server) && !StringUtil.isNull(login))
            {
                JSONObject entry = new JSONObject();
                entry.put(_SERVER, server);
                entry.put(_LOGIN, login);
                // Saved encrypted; findHistoryPassword reverses it with base64Decrypt.
                entry.put(_PASSWORD, EncryptUtil.base64Encrypt(account.getPassword()));
                history.put(entry);
            }
            JSONArray old = readHistory();
            for (int i = 0; i < old.length(); i++)
            {
                JSONObject entry = old.getJSONObject(i);
                boolean sameServer = isServer(entry, server);
                // Entries of other servers always stay; one of the same server stays only if a
                // login is given and differs from it. Example with login "root" on server S:
                // S/admin stays and the old S/root is dropped; with no login, every S entry is
                // dropped.
                if (!sameServer || (!StringUtil.isNull(login) && !login.equals(entry.optString(_LOGIN))))
                {
                    history.put(entry);
                }
            }
        }
        catch (Exception ex)
        {
            _Logger.error("Unable to update login history", ex);
        }
        // Runs even after a caught exception, storing whatever the array held by then.
        setHistory(history.toString());
        return getHistory();
    }

    /**
     * The last login used on the server, or null.
     */
    public String findHistoryUsername(String server)
    {
        JSONObject entry = findEntry(server, null);
        return entry != null ? entry.optString(_LOGIN, null) : null;
    }

    /**
     * The password last used for the login on the server, decrypted, or null.
     */
    public String findHistoryPassword(String server, String login)
    {
        if (StringUtil.isNull(login))
        {
            return null;
        }
        JSONObject entry = findEntry(server, login);
        return entry != null ? EncryptUtil.base64Decrypt(entry.optString(_PASSWORD, null)) : null;
    }

    private JSONObject findEntry(String server, String login)
    {
        if (StringUtil.isNull(server))
        {
            return null;
        }
        try
        {
            JSONArray history = readHistory();
            for (int i = 0; i < history.length(); i++)
            {
                JSONObject entry = history.getJSONObject(i);
                // A null login matches any login on the server, which gives findHistoryUsername
                // the newest one.
                if (isServer(entry, server) && (login == null || login.equals(entry.optString(_LOGIN))))
                {
                    return entry;
                }
            }
        }
        catch (Exception ex)
        {
            _Logger.error("Unable to read login history", ex);
        }
        return null;
    }

    private JSONArray readHistory() throws Exception
    {
        String history = getHistory();
        // A null or empty history reads as an empty array; malformed JSON throws to the caller,
        // which logs it.
        return StringUtil.isNull(history) ? new JSONArray() : new JSONArray(history);
    }

    private static boolean isServer(JSONObject entry, String server)
    {
        // Case and surrounding spaces are ignored, so " Host.Local" matches "host.local"; a null
        // server matches nothing.
        return server != null && server.trim().equalsIgnoreCase(entry.optString(_SERVER).trim());
    }
}
