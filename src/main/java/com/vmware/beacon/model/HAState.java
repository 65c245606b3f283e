/*
 * Turns a raw HA state name into a localized title by using the constant's ordinal as an index
 * into a string array.
 */
package com.vmware.beacon.model;

import android.content.Context;

import com.vmware.beacon.R;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

public enum HAState
{
    connectedToMaster,
    master,
    hostDown,
    uninitialized;

    private static Logger _Logger = Logger.getLogger(HAState.class);

    public static String getHAStateTitle(Context ctx, String name)
    {
        if (!StringUtil.isNull(name))
        {
            try
            {
                HAState state = HAState.valueOf(name);
                String[] list = ctx.getResources().getStringArray(R.array.haStateList);
                // The index follows declaration order (master is 1), so haStateList must list its
                // titles in the same order as the constants.
                return list[state.ordinal()];
            }
            catch (Exception ex)
            {
                // ignore
                _Logger.warn("HA State not found, status=" + name);
            }
        }
        // Reached for a null or empty name, for an unknown name, and when the array is too short
        // for the ordinal.
        return ctx.getString(R.string.unknownHAState);
    }
}
