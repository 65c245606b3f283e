package com.vmware.beacon.wear.helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The utility class for the time processing
 *
 */
public class TimeUtil {
    private static final String _DEF_FMT = "HH:mm:ss.SSS";
    private static final String _DEF_LONG_FMT = "MM/dd/yyyy HH:mm:ss";

    public static final long _SECOND_IN_MILLIS = 1000;
    public static final long _MINUTE_IN_MILLIS = 60 * _SECOND_IN_MILLIS;
    public static final long _HOUR_IN_MILLIS = 60 * _MINUTE_IN_MILLIS;
    public static final long _DAY_IN_MILLIS = 24 * _HOUR_IN_MILLIS;
    
    public static final long _HOUR_IN_SECONDS = 60 * 60;
    
    /**
     * Formats due to the specified format
     * 
     * @param time
     * @param fmt The format, for example, "MM/dd/yyyy HH:mm:ss.SSS"
     * @param gmt true for GMT time zone, otherwise false.
     * @return
     */
    public static String format(Calendar time, String fmt, boolean gmt) {
        SimpleDateFormat fmter = new SimpleDateFormat(fmt);
        if (gmt) {
            // A GMT calendar on the formatter makes it print GMT fields instead of the default
            // zone.
            fmter.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
        }
        
        return fmter.format(time.getTime());
    }
	
    /**
     * Formats due to the specified format
     * @param timeMillis
     * @param fmt The format, for example, "MM/dd/yyyy HH:mm:ss.SSS"
     * @return
     */
    public static String format(long timeMillis, String fmt) {
        Calendar time = fromMillis(timeMillis);
        return format(time, fmt);
    }
    
    /**
     * Formats due to the specified format
     * @param time
     * @param fmt The format, for example, "MM/dd/yyyy HH:mm:ss.SSS"
     * @return
     */
    public static String format(Calendar time, String fmt) {
        SimpleDateFormat fmter = new SimpleDateFormat(fmt);
        return fmter.format(time.getTime());
    }
    
    /**
     * Formats to the long format (MM/dd/yyyy HH:mm:ss)
     * 
     * @param timeMillis
     * @return The format, for example, "MM/dd/yyyy HH:mm:ss"
     */
    public static String longFormat(long timeMillis) {
        Calendar time = fromMillis(timeMillis);
        return longFormat(time);
    }
    
    /**
     * Formats to the short format (HH:mm:ss.SSS)
     * 
     * @param timeMillis
     * @return The format, for example, "HH:mm:ss.SSS"
     */
    public static String format(long timeMillis) {
        Calendar time = fromMillis(timeMillis);
        return format(time);
    }
    
    /**
     * Formats to the short format (HH:mm:ss.SSS)
     * 
     * @param time
     * @return The format, for example, "HH:mm:ss.SSS"
     */
    public static String format(Calendar time) {
        return format(time, _DEF_FMT);
    }
    /**
     * Formats the time zone time to the specified format
     * 
     * @param time
     * @param fmt
     */
    public static String formatTimeZoneTime(Calendar time, String fmt) {
        SimpleDateFormat fmter = new SimpleDateFormat(fmt);
        // The formatter takes the zone of the given calendar, so fields print in that calendar's
        // zone.
        fmter.setCalendar(time);
        
        return fmter.format(time.getTime());
    }
    
    /*
        * Formats to the long format (MM/dd/yyyy HH:mm:ss)
        * 
        * @param time
        * @return
        */
    public static String longFormat(Calendar time) {
        return format(time, _DEF_LONG_FMT);
    }
    
    public static Calendar parseString(String str)  {
        return parseString(str, _DEF_LONG_FMT, false);
    }

    public static Calendar parseString(String str, String format, boolean gmt)  {
        Calendar time = null;
        try {
            SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
            if (gmt) {
                dateFormatter.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
            }

            // Returns null when parsing fails or any exception is thrown, since the catch swallows
            // it. Callers must check for null.
            Date date = dateFormatter.parse(str);
            if (date != null) {
                time = Calendar.getInstance();
                time.setTime(date);
            }
        } catch(Exception e) {
        }

        return time;
    }
    
    /**
     * Returns TRUE if both date calendar is in the same year and same day
     * @param d1
     * @param d2
     * @return
     */
    public static boolean isSameDate(Calendar d1, Calendar d2) {
        // Each calendar is read in its own zone, so the same instant can compare as different days
        // across zones.
        return (d1.get(Calendar.YEAR) ==  d2.get(Calendar.YEAR) &&
                d1.get(Calendar.DAY_OF_YEAR) == d2.get(Calendar.DAY_OF_YEAR));
    }
    
    /**
     * is time1 < time2
     * @param time1
     * @param time2
     * @return true if time1 is before time2, false otherwise
     */
    public static boolean isBefore(Calendar time1, Calendar time2) {
    	return time1.getTimeInMillis() < time2.getTimeInMillis();
    }
    
    /**
     * creates a new Calendar object set to the first day of the month of the original
     * Calendar object, with its time of the day at 00:00:00.000
     * @param time
     * @return
     */
    public static Calendar firstOfMonth(Calendar time) {
    	// Returns a new calendar in the default zone, and the argument is left unchanged. The zone
    	// of the input calendar is not carried over.
    	Calendar newStart = Calendar.getInstance();
		newStart.setTimeInMillis(time.getTimeInMillis());
    	
    	newStart.set(Calendar.DAY_OF_MONTH, 1);
    	newStart.set(Calendar.HOUR_OF_DAY, 0);
    	newStart.set(Calendar.MINUTE, 0);
    	newStart.set(Calendar.SECOND, 0);
    	newStart.set(Calendar.MILLISECOND, 0);
    	
    	return newStart;
    }
    
    public static Calendar fromMillis(long millis) {
    	Calendar time = Calendar.getInstance();
    	time.setTimeInMillis(millis);
    	
    	return time;
    }
    
    // parses a GMT time in the form yyyy-MM-ddTHH:mm:ss...
    public static long toMillis(String date) {
        // Fixed offsets require at least 19 characters in the form yyyy-MM-ddTHH:mm:ss. Shorter
        // input throws StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
        // Anything after the seconds, such as fractions or a zone suffix, is ignored. The month is
        // reduced by 1 because Calendar months start at 0.
        GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(date.substring(0, 4)),
                Integer.parseInt(date.substring(5, 7)) - 1, Integer.parseInt(date.substring(8, 10)),
                Integer.parseInt(date.substring(11, 13)), Integer.parseInt(date.substring(14, 16)),
                Integer.parseInt(date.substring(17, 19)));
        
        // The zone must be set before anything reads the time. The calendar is only computed on
        // getTimeInMillis, so the fields set by the constructor are then read as GMT rather than
        // local time. Calling get or getTimeInMillis first would fix them in the local zone.
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        return cal.getTimeInMillis();
    }
    
    // yyyy-MM-dd, or yyyy-MM-ddTHH:mm:ss.000Z when full
    public static String toDateTime(long millis, boolean full) {
        return toDateTime(millis, sGmtTimeZone, full);
    }
    
    // yyyy-MM-dd, or yyyy-MM-ddTHH:mm:ss.000 when full ('Z' appended for GMT)
    public static String toDateTime(long millis, TimeZone tz, boolean full) {
        StringBuilder sb = new StringBuilder();
        GregorianCalendar cal = new GregorianCalendar(tz);
        cal.setTimeInMillis(millis);
        sb.append(cal.get(Calendar.YEAR)).append('-');
        sb.append(formatTwo(cal.get(Calendar.MONTH) + 1)).append('-');
        sb.append(formatTwo(cal.get(Calendar.DAY_OF_MONTH)));
        
        if (full) {
            sb.append('T').append(formatTwo(cal.get(Calendar.HOUR_OF_DAY))).append(':');
            sb.append(formatTwo(cal.get(Calendar.MINUTE))).append(':');
            // Milliseconds are never written. The fraction is always ".000".
            sb.append(formatTwo(cal.get(Calendar.SECOND))).append(".000");
            
            // This is a reference comparison, so only the shared sGmtTimeZone instance gets the
            // 'Z'. Another GMT TimeZone object does not.
            if (tz == sGmtTimeZone) {
                sb.append('Z');
            }     
        }
        
        return sb.toString();
    }
	
    static final String[] sTwoCharacterNumbers =
            {"00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };
    static final TimeZone sGmtTimeZone = TimeZone.getTimeZone("GMT");
    static String formatTwo(int num) {
        // The table only covers 0 to 12. Values of 13 and above already have two digits, so
        // Integer.toString gives the same width for hours, minutes and seconds.
        return num <= 12 ? sTwoCharacterNumbers[num] : Integer.toString(num);
    }
}
