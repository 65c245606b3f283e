/*
 * Turns raw byte counts and hertz values into a scaled number with a unit, and turns
 * epoch-millisecond times into display strings relative to today, yesterday or a start and end.
 * Scaling picks a unit by thresholds, powers of 1024 for bytes and powers of 1000 for hertz, then
 * divides through divide. formatTwoValues makes a pair share one unit. Time methods use Android
 * DateUtils flags or SimpleDateFormat patterns, some through TimeUtil, and compare against the
 * current clock on each call. The double overloads of formatValue turn a scaled number into short
 * text with one or two decimals at most.
 */
package com.vmware.beacon.wear.helper;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.vmware.beacon.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * contains all the format related methods
 */

public class FormatHelper {
    /**
     * The _HZ constants are powers of 1000 and the plain ones powers of 1024; both families map
     * onto the same Unit values, so a FormatedValue does not record which base produced it.
     */
    public final static long _KILO_HZ = 1000L;
    public final static long _KILO = 1024L;
    public final static long _MEGA_HZ = 1000000;
    public final static long _MEGA = 1048576;
    public final static long _GIGA_HZ = 1000000000L;
    public final static long _GIGA = 1073741824L;
    public final static long _TERA_HZ = 1000000000000L;
    public final static long _TERA = 1099511627776L;

    public static enum Unit {
        Tera, Giga, Mega, Kilo
    }

    /**
     * A fresh instance is built by every scaling call, so callers may change its public fields
     * without affecting other results.
     */
    public static class FormatedValue {
        public double _Value;
        public Unit _Unit;
    }
    public static enum UnitType {
        HZ, BYTE
    };

    /**
     * Both operands are widened to double before dividing, so 1536 bytes over _KILO gives 1.5
     * rather than the 1 that long division would truncate to.
     */
    public static double divide(long orgSize, long unit)
    {
        double v = (double)orgSize;
        double b = (double)unit;

        return v/b;
    }

    /**
     * Index 0 holds usage and index 1 holds total. If usage is under 10% of total, total picks the
     * unit: 50 MiB of 2 GiB gives ratio 2, so both are in Giga and usage is about 0.024. Otherwise
     * usage picks the unit and total follows: 1 GiB of 4 GiB gives ratio 25, so the result is 1
     * and 4 Giga. A total of 0 takes the second path.
     */
    public static FormatedValue[] formatTwoValues(long usage, long total, UnitType type) {
        FormatedValue[] values = new FormatedValue[2];

        // when usage is below 10% of total, the unit is taken from total
        // so that both values share the same unit
        if (total != 0 && (100 * usage) / total < 10) {
            values[1] = formatValue(total, type);
            values[0] = formatValue(usage, values[1]._Unit, type);
        }
        else {
            values[0] = formatValue(usage, type);
            values[1] = formatValue(total, values[0]._Unit, type);
        }

        return values;
    }

    // format to *T/*G/*M/*K bytes or hertz
    public static FormatedValue formatValue(long size, UnitType type) {
        // Any type other than HZ is scaled as bytes.
        return type == UnitType.HZ ? formatValueHZ(size) : formatValue(size);
    }

    /**
     * Tera and Giga use >= but Mega uses >, so exactly 1048576 bytes becomes 1024 Kilo. Everything
     * below is Kilo, even 512 bytes, which becomes 0.5.
     */
    private static FormatedValue formatValue(long size) {
        return size >= _TERA ? formatTValue(size) : (size >= _GIGA ? formatGValue(size) :
                (size > _MEGA ? formatMValue(size) : formatKValue(size)));
    }

    /**
     * Hertz has no Kilo tier, so any value under 10^9 is shown in Mega; 500000 Hz gives 0.5 Mega.
     */
    private static FormatedValue formatValueHZ(long size) {
        return size >= _TERA_HZ ? formatTValueHZ(size) : (size >= _GIGA_HZ ? formatGValueHZ(size) : formatMValueHZ(size));
    }

    /**
     * Scales size into a given unit whatever its magnitude, so the result can be far below 1 or
     * well above 1024.
     */
    private static FormatedValue formatValue(long size, Unit unit, UnitType type) {
        return type == UnitType.HZ ? formatValueHZ(size, unit) : formatValue(size, unit);

    }

    /**
     * Kilo is the fallback for any unit that is not Tera, Giga or Mega.
     */
    private static FormatedValue formatValue(long size, Unit unit) {
        return unit == Unit.Tera ? formatTValue(size) : (unit == Unit.Giga ? formatGValue(size) :
            (unit == Unit.Mega ? formatMValue(size) : formatKValue(size)));
    }

    /**
     * Any unit other than Tera or Giga, Kilo included, is scaled to Mega.
     */
    private static FormatedValue formatValueHZ(long size, Unit unit) {
        return unit == Unit.Tera ? formatTValueHZ(size) : (unit == Unit.Giga ? formatGValueHZ(size) : formatMValueHZ(size));
    }


    private static FormatedValue formatTValue(long size) {
        FormatedValue fvalue = new FormatedValue();

        fvalue._Value = divide(size, _TERA);
        fvalue._Unit = Unit.Tera;

        return fvalue;
    }

    public static FormatedValue formatGValue(long size) {
        FormatedValue fvalue = new FormatedValue();

        fvalue._Value = divide(size, _GIGA);
        fvalue._Unit = Unit.Giga;

        return fvalue;
    }

    public static FormatedValue formatMValue(long size) {
        FormatedValue fvalue = new FormatedValue();
        fvalue._Value = divide(size, _MEGA);
        fvalue._Unit = Unit.Mega;

        return fvalue;
    }

    public static FormatedValue formatKValue(long size) {
        FormatedValue fvalue = new FormatedValue();
        fvalue._Value = divide(size, _KILO);
        fvalue._Unit = Unit.Kilo;

        return fvalue;
    }

    private static FormatedValue formatTValueHZ(long size) {
        FormatedValue fvalue = new FormatedValue();

        fvalue._Value = divide(size, _TERA_HZ);
        fvalue._Unit = Unit.Tera;

        return fvalue;
    }

    private static FormatedValue formatGValueHZ(long size) {
        FormatedValue fvalue = new FormatedValue();

        fvalue._Value = divide(size, _GIGA_HZ);
        fvalue._Unit = Unit.Giga;

        return fvalue;
    }

    private static FormatedValue formatMValueHZ(long size) {
        FormatedValue fvalue = new FormatedValue();

        fvalue._Value = divide(size, _MEGA_HZ);
        fvalue._Unit = Unit.Mega;

        return fvalue;
    }

    /**
     * Shared by formatTime and formatTimeRange: the first joins a date to a time, the second joins
     * the two ends of a range.
     */
    private static final String _TIME_SEPARATOR = ", ";
    private static final String _RANGE_SEPARATOR =  " - ";

    /**
     * With abbrev, a fixed 12-hour pattern with a zone name is applied through TimeUtil.format in
     * the default zone and locale. Without it, DateUtils renders the date, year and time in the
     * device's own style.
     */
    public static String formatFullTime(Context context, long timeMillis, boolean abbrev) {
        String timeStr = new String();

        if (abbrev) {
            Calendar finalDateCalendar = Calendar.getInstance();
            finalDateCalendar.setTimeInMillis(timeMillis);

            timeStr = TimeUtil.format(finalDateCalendar, "MMM dd, hh:mm:ss a z");
        }
        else {
            int flags = DateUtils.FORMAT_SHOW_TIME
                    | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_NO_MIDNIGHT;
            timeStr = DateUtils.formatDateTime(context, timeMillis, flags);
        }

        return timeStr;
    }

    public static String formatShortTime(Context context, long timeMillis) {
        return formatShortTime(context, timeMillis, false);
    }

    public static String formatShortTime(Context context, long timeMillis, boolean abbrev) {
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTimeInMillis(timeMillis);

        return formatShortTime(context, dateCalendar, abbrev);
    }

    /**
     * Yesterday is the current time minus one calendar day. isSameDate compares only year and day
     * of year. Yesterday is tested first and returns just the localized word with no time. A time
     * today shows only the time. Every other date, future ones included, shows an abbreviated
     * month and day with no time.
     */
    public static String formatShortTime(Context context, Calendar dateCalendar, boolean abbrev) {
        String timeStr = new String();
        Calendar now = Calendar.getInstance();

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);

        if (TimeUtil.isSameDate(yesterday, dateCalendar)) {
            timeStr = context.getString(R.string.yesterday);
        }
        else if (TimeUtil.isSameDate(now, dateCalendar)) {
            if (abbrev) {
                timeStr = TimeUtil.format(dateCalendar, "hh:mm:ssa");
            } else {
                int flags = DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_NO_MIDNIGHT;
                timeStr = DateUtils.formatDateTime(context, dateCalendar.getTimeInMillis(), flags);
            }
        }
        else {
            int flags = DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_MONTH
                    | DateUtils.FORMAT_NO_MIDNIGHT;
            timeStr = DateUtils.formatDateTime(context, dateCalendar.getTimeInMillis(), flags);
        }

        return timeStr;
    }

    // Instant format
    public static String formatTime(Context context, long timeMillis, boolean showDate) {
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTimeInMillis(timeMillis);

        return formatTime(context, dateCalendar, showDate);
    }

    /**
     * The time is always formatted. An abbreviated date plus ", " is prefixed when showDate is set
     * or the time is not on the current day.
     */
    public static String formatTime(Context context, Calendar dateCalendar, boolean showDate) {
        Calendar now = Calendar.getInstance();

        int flags = DateUtils.FORMAT_SHOW_TIME
                | DateUtils.FORMAT_NO_MIDNIGHT;
        String timeStr = DateUtils.formatDateTime(context, dateCalendar.getTimeInMillis(), flags);

        if (showDate || !TimeUtil.isSameDate(now, dateCalendar)) {
            flags = DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_NO_MIDNIGHT
                    | DateUtils.FORMAT_ABBREV_MONTH;
            String dateStr = DateUtils.formatDateTime(context, dateCalendar.getTimeInMillis(), flags);
            timeStr = dateStr + _TIME_SEPARATOR + timeStr;
        }

        return timeStr;
    }

    /**
     * All-day ranges are read in UTC and passed whole to formatDateRange, which decides how to
     * merge the two ends. Timed ranges format the date and time of each end separately. If both
     * date strings match, the date appears once, as "D, t1 - t2"; otherwise the result is "D1, t1
     * - D2, t2".
     */
    public static String formatTimeRange(Context context, long startTimeMillis, long endTimeMillis,
                                         boolean isAllDay) {
        String timeStr = new String();

        if (isAllDay) {
            int flags = DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_UTC
                    | DateUtils.FORMAT_SHOW_WEEKDAY;
            timeStr = DateUtils.formatDateRange(context, startTimeMillis, endTimeMillis, flags);
        }
        else {
            int flags = DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_NO_MIDNIGHT;
            String startDateStr = DateUtils.formatDateTime(context,
                    startTimeMillis, flags);
            String endDateStr = DateUtils.formatDateTime(context,
                    endTimeMillis, flags);

            flags = DateUtils.FORMAT_SHOW_TIME;
            flags = flags | DateUtils.FORMAT_NO_MIDNIGHT;
            // Only the time parts follow the device's 24-hour setting; the date strings are
            // unaffected.
            if (DateFormat.is24HourFormat(context)) {
                flags = flags | DateUtils.FORMAT_24HOUR;
            }
            String startTimeStr = DateUtils.formatDateTime(context, startTimeMillis, flags);
            String endTimeStr = DateUtils.formatDateTime(context, endTimeMillis, flags);
            if (startDateStr.equals(endDateStr)) {
                timeStr = startDateStr + _TIME_SEPARATOR + startTimeStr
                        + _RANGE_SEPARATOR + endTimeStr;
            }
            else {
                timeStr = startDateStr + _TIME_SEPARATOR + startTimeStr +
                        _RANGE_SEPARATOR + endDateStr + _TIME_SEPARATOR +
                        endTimeStr;
            }
        }

        return timeStr;
    }

    /**
     * Uses the short pattern when cal falls on the current day and the long pattern otherwise,
     * with a new formatter built on every call.
     */
    private static String formatTime(Calendar cal, String fmt, String longFmt) {
        String timeSting = new String();

        Calendar now = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        SimpleDateFormat dsdf = new SimpleDateFormat(longFmt);

        if (TimeUtil.isSameDate(now, cal)) {
            timeSting = sdf.format(cal.getTime());
        }
        else {
            timeSting = dsdf.format(cal.getTime());
        }

        return  timeSting;
    }

    /**
     * A new SimpleDateFormat per call, using the default locale and time zone.
     */
    public static String formatTime(Calendar cal, String fmt) {
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);

        return sdf.format(cal.getTime());
    }

    public static String formatTimeNow(String fmt) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);

        return sdf.format(cal.getTime());
    }

    // format double value with up to one decimal place
    // the value is shown as an integer unless it differs from its rounded value
    // by at least 10% (5% for values rounding below 10)
    private static final double _SMALL_VALUE_BOUNDARY = 10;
    /**
     * Used only by formatValue(double): below a rounded value of 10, a 5% relative gap keeps one
     * decimal; otherwise a 10% gap is needed.
     */
    private static final double _NUMERICAL_DIFF_FOR_SMALL = 0.05;
    private static final double _NUMERICAL_DIFF = 0.1;

    /**
     * Values under 0.1 take the ".xy" path. For the rest, the relative gap between value and its
     * rounded long decides the result. For 2.3, rounding gives 2, the limit is 0.05 and the gap is
     * 0.3/2.3, about 0.13, so the result is "2.3". For 12.4, the gap is 0.4/12.4, about 0.03,
     * under 0.1, so the result is "12".
     */
    public static String formatValue(double value) {
        String s = "";

        if (value < 0.1) {
            s = formatSmallValue(value);
        }
        else {
            long lvalue = Math.round(value);
            double diff = _NUMERICAL_DIFF;
            if (lvalue < _SMALL_VALUE_BOUNDARY) {
                diff = _NUMERICAL_DIFF_FOR_SMALL;
            }

            double floatDiff = 0;
            if (value != 0) {
                floatDiff = Math.abs(((double)value - lvalue) / value);
            }

            if (floatDiff >= diff) {
                // %.1f can round up to a whole number, such as 9.96 to "10.0", so ".0" is stripped
                // to give "10".
                s = String.format("%.1f", value).replace(".0","");
            }
            else {
                s = String.valueOf(lvalue);
            }
        }

        return s;
    }

    /**
     * formats with one decimal place below integerSwitch, as a rounded integer otherwise
     */
    public static String formatValue(double value, long integerSwitch) {
        // Compares the truncated value, not the rounded one, with integerSwitch. With a switch of
        // 10, 9.7 gives "9.7" and 10.4 gives "10".
        if (value < 0.1) {
            return formatSmallValue(value);
        } else {
            long lvalue = (long)value;
            if (lvalue < integerSwitch) {
               return String.format("%.1f", value).replace(".0","");
            } else {
               return String.valueOf(Math.round(value));
            }
        }
    }

    /**
     * Has no small-value path and keeps two decimals below integerSwitch. Only an exact ".00" is
     * removed, so 3.0 gives "3" but 3.1 stays "3.10".
     */
    public static String formatValue2(double value, long integerSwitch) {
        String s;

        long lvalue = (long)value;
        if (lvalue < integerSwitch) {
            s = String.format("%.2f", value).replace(".00","");
        }
        else {
            s = String.valueOf(Math.round(value));
        }

        return s;
    }

    private static String formatSmallValue(double value) {
        // for the value with 0.x value and format as %.2f, we will get 0.xy value and remove the
        // leading "0" to make the format as ".xy"
        String s = String.format("%.2f", value).replace(".00","");
        // The length check keeps a lone "0", which is what remains when the value rounds to 0.00
        // and ".00" is stripped; for 0.054, "0.05" becomes ".05".
        if (s.length() > 1) {
            s = s.substring(1);
        }

        return s;
    }

    /**
     * calculates the percent value (from 0.0 to 1.0) in double value
     * @param value
     * @param total
     * @return
     */
    public static double toPercent(long value, long total)
    {
        // Returns a fraction, not a number times 100: 25 of 200 gives 0.125. A total of 0 returns
        // 0 instead of dividing.
        return total == 0 ? 0 : (double)value/ (double)total;
    }
}
