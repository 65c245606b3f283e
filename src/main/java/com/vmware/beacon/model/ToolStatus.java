/*
 * Maps guest tools status texts to title strings; the helpers look constants up by the raw text,
 * so constant names must match the server's values exactly.
 */
package com.vmware.beacon.model;

import android.content.Context;

import com.vmware.beacon.R;

/**
 * Guest tools states (guest.toolsStatus).
 */
public enum ToolStatus
{
    toolsOk(R.string.data_toolsOk),
    toolsOld(R.string.data_toolsOld),
    toolsNotRunning(R.string.data_toolsNotRunning),
    toolsNotInstalled(R.string.data_toolsNotInstalled);

    private int _TitleId;

    private ToolStatus(int titleId)
    {
        _TitleId = titleId;
    }

    /**
     * Tools run in the guest (current or old): guest commands can be sent.
     */
    public static boolean isToolOk(String status)
    {
        // A text that matches no constant comes back as the null default, so isToolOk is false for
        // it.
        ToolStatus tool = EnumHelper.valueOf(ToolStatus.class, status, null);
        return tool == toolsOk || tool == toolsOld;
    }

    /**
     * The state's title; with header set, the sentence that heads the guest commands left out.
     */
    public static String getToolStatusTitle(Context ctx, String status, boolean header)
    {
        ToolStatus tool = EnumHelper.valueOf(ToolStatus.class, status, null);
        // Unmatched text gets the unknown-tools title, which is then wrapped in the header format
        // when header is set.
        String title = ctx.getString(tool != null ? tool._TitleId : R.string.data_toolsUnknown);
        return header ? ctx.getString(R.string.data_toolsHeaderFmt, title) : title;
    }
}
