/*
 * Formats, parses and compares Calendar values and converts between milliseconds and date strings.
 * The format and parse helpers build a new SimpleDateFormat on each call, defaulting to
 * HH:mm:ss.SSS or MM/dd/yyyy HH:mm:ss, and switch to GMT when useGMT is set. toMillis and
 * toDateTime work with the fixed yyyy-MM-ddTHH:mm:ss layout, and toDateTime defaults to the shared
 * GMT zone sGmtTimeZone.
 */
package com.vmware.mobile.share.base;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtil
{
	/**
	 * Millisecond constants chained from the second: a minute is 60000, an hour 3600000 and a day
	 * 86400000.
	 */
	public final static long _SECOND_IN_MILLIS = 1000;
	public final static long _MINUTE_IN_MILLIS = _SECOND_IN_MILLIS * 60;
	public final static long _HOUR_IN_MILLIS = _MINUTE_IN_MILLIS * 60;
	public final static long _DAY_IN_MILLIS = _HOUR_IN_MILLIS * 24;
	public final static long _HOUR_IN_SECONDS = 3600;
	
	private static final String _DEF_FMT = "HH:mm:ss.SSS";
	private static final String _DEF_LONG_FMT = "MM/dd/yyyy HH:mm:ss";	

	/**
	 * With useGMT the formatter uses a GMT calendar, so the fields print in GMT; otherwise the
	 * default zone is used.
	 */
	public static String format(Calendar time, String format, boolean useGMT)
	{		
		SimpleDateFormat fmter = new SimpleDateFormat(format);
		
		if(useGMT)
			fmter.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
		
		return fmter.format(time.getTime());
	}

    public static String format(long timeInMillis, String format)
	{
    	    Calendar time = fromMillis(timeInMillis);
    	    return format(time, format);
	}

	public static String format(Calendar time, String format)
	{		
		SimpleDateFormat fmter = new SimpleDateFormat(format);
		return fmter.format(time.getTime());
	}

	public static String longFormat(long timeInMillis)
	{
    	    Calendar time = fromMillis(timeInMillis);
    	    return longFormat(time);
	}

	public static String format(long timeInMillis)
	{
	    Calendar time = fromMillis(timeInMillis);
	    return format(time);
	}

	public static String format(Calendar time)
	{
		return format(time,_DEF_FMT);
	}

	/**
	 * Prints the fields in the zone of the given calendar rather than the default zone.
	 */
	public static String formatTimeZoneTime(Calendar time, String format)
	{		
		SimpleDateFormat fmter = new SimpleDateFormat(format);
		fmter.setCalendar(time);
		return fmter.format(time.getTime());
	}

	public static String longFormat(Calendar time)
	{
		return format(time,_DEF_LONG_FMT);
	}


	public static Calendar parseString(String data)
	{
		return parseString(data, _DEF_LONG_FMT, false);
	}

	/**
	 * Returns null when parsing fails; otherwise a default-zone Calendar holding the parsed
	 * instant.
	 */
	public static Calendar parseString(String data, String dateFormat, boolean useGMT)
	{
		Calendar date = null;
		try
		{
			SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
			
			if(useGMT)
				dateFormatter.setCalendar(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
			
			Date parsed = dateFormatter.parse(data);
			if (parsed != null)
			{
				date = Calendar.getInstance();
				date.setTime(parsed);
			}
		}
		catch (Exception ex)
		{
		}

		return date;
	}

	/**
	 * Compares only year and day of year as each calendar reports them, ignoring the time of day.
	 */
	public static boolean isSameDate(Calendar first, Calendar second)
	{
		return (first.get(Calendar.YEAR) == second.get(Calendar.YEAR))
				&& (first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR));
	}

	public static boolean isBefore(Calendar first, Calendar second)
	{
		return (first.getTimeInMillis() < second.getTimeInMillis());
	}

	/**
	 * Works on a copy in the default zone, so the argument is not changed; the result is midnight
	 * on day 1 of the same month.
	 */
	public static Calendar firstOfMonth(Calendar startCal)
	{
		Calendar newStart = Calendar.getInstance();
		newStart.setTimeInMillis(startCal.getTimeInMillis());
		newStart.set(Calendar.DAY_OF_MONTH, 1);
		newStart.set(Calendar.HOUR_OF_DAY, 0);
		newStart.set(Calendar.MINUTE, 0);
		newStart.set(Calendar.SECOND, 0);
		newStart.set(Calendar.MILLISECOND, 0);

		return newStart;
	}

	public static Calendar fromMillis(long timeInMillis)
	{
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(timeInMillis);
		return time;
	}
	
	/**
	 * Reads the leading "yyyy-MM-ddTHH:mm:ss" part of a date string as GMT
	 * and returns it in milliseconds.
	 * @param date
	 * @return long
	 */
	public static long toMillis(String date) 
	{
		// Uses fixed offsets. For 2009-12-02T11:51:36 the year is chars 0-3, the month chars 5-6
		// (12, stored zero-based as 11), the day 8-9, the hour 11-12, the minute 14-15 and the
		// second 17-18; anything after the seconds is ignored.
		GregorianCalendar cal = 
			new GregorianCalendar(Integer.parseInt(date.substring(0, 4)), // year
								  Integer.parseInt(date.substring(5, 7)) - 1, // month
							      Integer.parseInt(date.substring(8, 10)), // day
							      Integer.parseInt(date.substring(11, 13)), // hour
							      Integer.parseInt(date.substring(14, 16)), // min
							      Integer.parseInt(date.substring(17, 19))); // sec
		
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		return cal.getTimeInMillis();
	}

	/**
	 * Converts a millisecond into a date: "2009-12-02T11:51:36.000Z"
	 * @param timeInMillis
	 * @param tz
	 * @param convert whether to append the time part
	 * @return String
	 */
	public static String toDateTime(long timeInMillis, TimeZone tz, boolean convert) 
	{
		StringBuilder sb = new StringBuilder();
		GregorianCalendar cal = new GregorianCalendar(tz);
		
		cal.setTimeInMillis(timeInMillis);
		
		sb.append(cal.get(Calendar.YEAR));
		sb.append('-');
		// Calendar months are zero-based, hence the + 1.
		sb.append(formatTwo(cal.get(Calendar.MONTH) + 1));
		sb.append('-');
		sb.append(formatTwo(cal.get(Calendar.DAY_OF_MONTH)));
		
		if(convert)
		{
			sb.append('T');
			sb.append(formatTwo(cal.get(Calendar.HOUR_OF_DAY)));
			sb.append(':');
			sb.append(formatTwo(cal.get(Calendar.MINUTE)));
			sb.append(':');
			sb.append(formatTwo(cal.get(Calendar.SECOND)));
			// Milliseconds are always written as .000.
			sb.append(".000");
			// Compares by reference, so Z appears only when the shared GMT instance itself is
			// passed, as the two-argument overload does; another GMT TimeZone object gets no Z.
			if (tz == sGmtTimeZone) 
			{
				sb.append('Z');
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Same as toDateTime(long, TimeZone, boolean) in GMT.
	 * @param timeInMillis
	 * @return String
	 */
	public static String toDateTime(long timeInMillis, boolean convert) 
	{
		return toDateTime(timeInMillis, sGmtTimeZone, convert);
	}
	
    static final TimeZone sGmtTimeZone = TimeZone.getTimeZone("GMT");

    static final String[] sTwoCharacterNumbers = {"00", "01", "02", "03", "04", "05", "06",
            "07", "08", "09", "10", "11", "12" };
    
    /**
     * Numbers 0 to 12 come from the table with a leading zero, and larger values such as minutes
     * 13 to 59 already have two digits.
     */
    static String formatTwo(int num) {
        if (num <= 12) return sTwoCharacterNumbers[num];
        else return Integer.toString(num);
    }
}
