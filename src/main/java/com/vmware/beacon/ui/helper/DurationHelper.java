/*
 * Turns a millisecond duration into text, choosing one of three scales (seconds, hours or days)
 * from its size. Each branch first adds half of its smaller unit so the smaller value is rounded
 * to nearest rather than truncated. formatDuration fills fixed format strings, while
 * formatLongDuration uses plural resources through formatQuantity.
 */
package com.vmware.beacon.ui.helper;

import android.content.Context;
import android.content.res.Resources;

import com.vmware.beacon.R;

public class DurationHelper
{
    public static String formatDuration( Context ctx, long duration )
    {
        String value;

        // duration in milliseconds

        if( duration + 500 < 60 * 60 * 1000 )
        {
            // less than 1 hour
            long minutes =  (duration + 500) / (60 * 1000);     // min
            // Half a second was added first; for example 89,600 ms becomes 90,100, giving 1 minute
            // and 30 seconds.
            long seconds =  ((((duration + 500) %60000))/1000);   // sec
            if(minutes > 0)
            {
                value = ctx.getString(R.string.min_duration_fmt, (int) minutes, (int) seconds);
            }
            else
            {
                value = ctx.getString(R.string.sec_duration_fmt, (int) seconds);
            }
        }
        else if( duration + 30000 < 24 * 60 * 60 * 1000 )
        {
            // less than 1 day
            long hours = ((int) ((duration + 30000) / (60 * 60 * 1000)));       // hours
            // Half a minute is added before splitting; for example 5,430,000 ms becomes 5,460,000,
            // giving 1 hour and 31 minutes. The hour branch starts at 3,599,500 ms, which rounds
            // to 1 hour 0 minutes.
            long minutes = ((((duration + 30000) % (60 * 60 * 1000)) / (60 * 1000)));  // minutes
            value = ctx.getString(R.string.hour_duration_fmt, (int) hours, (int) minutes);
        }
        else
        {
            // 1 day or more
            long days = ((int) ((duration + (30*60*1000)) / (24 * 60 * 60 * 1000)));  // days
            // Half an hour is added before splitting, so the remaining hours are rounded; the long
            // literal keeps the modulus in long arithmetic.
            long hours = ((((duration + (30*60*1000)) % (24 * 60 * 60L * 1000))) / (60 * 60 * 1000)); // hours
            value = ctx.getString(R.string.day_duration_fmt, (int) days, (int) hours);
        }
        return value;
    }

    public static String formatLongDuration( Context ctx, long duration )
    {
        String value;

        // duration in milliseconds

        if( duration + 500 < 60 * 60 * 1000 )
        {
            // less than 1 hour
            long minutes =  (duration + 500) / (60 * 1000);     // min
            long seconds =  ((((duration + 500) %60000))/1000);   // sec
            // firstOnly is true here, so when minutes are nonzero only the minute phrase is
            // returned; for example 90,100 ms yields just the plural phrase for 1 minute.
            value = formatQuantity(ctx, R.plurals.minute_fmt, R.plurals.second_fmt, (int) minutes, (int) seconds, true);
        }
        else if( duration + 30000 < 24 * 60 * 60 * 1000 )
        {
            // less than 1 day
            long hours = ((int) ((duration + 30000) / (60 * 60 * 1000)));       // hours
            long minutes = ((((duration + 30000) % (60 * 60 * 1000)) / (60 * 1000)));  // minutes
            value = formatQuantity(ctx, R.plurals.hour_fmt, R.plurals.minute_fmt, (int) hours, (int) minutes, true);
        }
        else
        {
            // 1 day or more
            long days = ((int) ((duration + (30*60*1000)) / (24 * 60 * 60 * 1000)));  // days
            long hours = ((((duration + (30*60*1000)) % (24 * 60 * 60L * 1000))) / (60 * 60 * 1000)); // hours
            // firstOnly is false for days, so both phrases appear joined by ", " when both are
            // nonzero.
            value = formatQuantity(ctx, R.plurals.day_fmt, R.plurals.hour_fmt, (int) days, (int) hours, false);
        }

        return value;
    }

    /**
     * getQuantityString chooses the plural form for the count and also formats the count into it.
     * When quant1 is zero, only the quant2 phrase is produced, and zero for both gives an empty
     * string.
     */
    public static String formatQuantity( Context ctx, int unit1, int unit2, int quant1, int quant2, boolean firstOnly )
    {
        Resources res = ctx.getResources();
        StringBuffer buff = new StringBuffer();
        if( quant1 > 0 )
        {
            buff.append(res.getQuantityString(unit1, quant1, quant1));
            if( firstOnly )
                return buff.toString();
            if( quant2 > 0 )
                buff.append(", ");
        }
        if( quant2 > 0 )
        {
            buff.append(res.getQuantityString(unit2, quant2, quant2));
        }
        return buff.toString();
    }
}
