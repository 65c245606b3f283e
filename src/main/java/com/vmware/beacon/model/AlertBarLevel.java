/*
 * Picks the usage-bar drawable for a percentage by testing the constants' thresholds from highest
 * to lowest.
 */
package com.vmware.beacon.model;

import com.vmware.beacon.R;

public enum AlertBarLevel
{
    Red(90, R.drawable.usage_bar_red),
    Orange(70, R.drawable.usage_bar_yellow),
    Green(0, R.drawable.usage_bar_green);

    private int _Threshold;
    private int _ColorId;

    private AlertBarLevel(int threshold, int colorId)
    {
        _Threshold = threshold;
        _ColorId = colorId;
    }

    public int getThreshold()
    {
        return _Threshold;
    }

    public int getDrawableId()
    {
        return _ColorId;
    }

    /**
     * Relies on declaration order Red, Orange, Green: 95 gives red, exactly 90 gives yellow, and 0
     * or any negative falls through to green.
     */
    public static int getDrawableId(int percent)
    {
        for (AlertBarLevel level : values())
        {
            if (percent > level.getThreshold())
            {
                return level.getDrawableId();
            }
        }
        return Green.getDrawableId();
    }
}
