/*
 * Turns timestamps and byte or hertz quantities into display strings. The time methods use Android
 * DateUtils with the device locale and pick a pattern by testing the time against today and
 * yesterday with TimeUtil.isSameDate; the millisecond overloads build a Calendar and delegate. The
 * quantity methods first pick a unit into a FormatedValue, using steps of 1024 for BYTE and 1000
 * for HZ. Then formatValue(double) and its siblings render the scaled number with trimmed
 * decimals.
 */
package com.vmware.mobile.helper;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.vmware.beacon.R;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FormatHelper {

   private static Logger _Logger = Logger.getLogger(FormatHelper.class);
	
	private static final String _TIME_SEPARATOR = ", ";
	private static final String _RANGE_SEPARATOR = " - ";


   /**
    * With full set, a fixed pattern gives month name, day, 12-hour time with seconds, AM/PM marker
    * and zone. Otherwise DateUtils shows date, year and time in the device locale.
    */
   public static String formatFullTime(Context ctx, long time, boolean full)
   {
      if(full) {
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(time);
         return TimeUtil.format(calendar, "MMMM dd, hh:mm:ss a z");
      } else {
         int flags = DateUtils.FORMAT_SHOW_YEAR | 
            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
            DateUtils.FORMAT_NO_MIDNIGHT;

         return DateUtils.formatDateTime(ctx, time, flags);
      }
   }


	public static String formatShortTime(Context ctx, long time) {
		return formatShortTime(ctx, time, false);
	}

	/**
	 * Builds a Calendar in the default time zone from the epoch milliseconds and delegates to the
	 * Calendar overload.
	 */
	public static String formatShortTime(Context ctx, long time, boolean shortFormat) {

		Calendar shortTime = Calendar.getInstance();
		shortTime.setTimeInMillis(time);
		return formatShortTime(ctx, shortTime, shortFormat);
	}
	
	
	
	/**
	 * Yesterday is tested first and shows the localized yesterday string. Today shows only the
	 * time: the fixed hh:mm:ssa pattern when shortFormat is set, else the locale time. Any other
	 * day, including future ones, shows an abbreviated-month date with no time.
	 */
	public static String formatShortTime(Context ctx, Calendar shortTime, boolean shortFormat) {

		String timeString = "";
		
		Calendar now = Calendar.getInstance();
		
		Calendar yesterdayCal = Calendar.getInstance();
		// A second copy of now, moved back one day and used only for its date in the first test.
		yesterdayCal.add(Calendar.DAY_OF_MONTH, -1);

      if (TimeUtil.isSameDate(yesterdayCal, shortTime)) {
      	timeString = ctx.getString(R.string.yesterday); 
		} else  if (TimeUtil.isSameDate(now, shortTime)) {
			if(shortFormat) {
				timeString = TimeUtil.format(shortTime, "hh:mm:ssa");
			} else {
		      int flags = DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_SHOW_TIME;
		      timeString = DateUtils.formatDateTime(ctx, shortTime.getTimeInMillis(), flags);
	      }
      } else {
      	int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | 
      	            DateUtils.FORMAT_NO_MIDNIGHT;
      	timeString = DateUtils.formatDateTime(ctx, shortTime.getTimeInMillis(), flags);
		}
		return timeString;
	}
	
	
	public static String formatTime(Context ctx, long time, boolean alwaysShowDate) {

		Calendar longTime = Calendar.getInstance();
		longTime.setTimeInMillis(time);
		return formatTime(ctx, longTime, alwaysShowDate);
	}

	/**
	 * The locale time of day is always formatted. When alwaysShowDate is set or the time isn't
	 * today, the abbreviated date is put in front with a comma separator, so today gives just the
	 * time and other days give date then time.
	 */
	public static String formatTime(Context ctx, Calendar time, boolean alwaysShowDate) {

		Calendar now = Calendar.getInstance();
		
		int flags1 = DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_SHOW_TIME;
		String timeString = DateUtils.formatDateTime(ctx, time.getTimeInMillis(), flags1);
		if(alwaysShowDate || TimeUtil.isSameDate(now, time) == false) {
			int flags2 = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | 
			             DateUtils.FORMAT_NO_MIDNIGHT;
			String dateString = DateUtils.formatDateTime(ctx, time.getTimeInMillis(), flags2);

			timeString = dateString + _TIME_SEPARATOR + timeString;
		}

		return timeString;
	}
	
	/**
	 * All-day ranges go through DateUtils.formatDateRange with weekday and date but no time. Timed
	 * ranges format each end's date and time separately. When both ends give the same date string,
	 * the date appears once as "date, t1 - t2"; otherwise the result is "date1, t1 - date2, t2".
	 */
	public static String formatTimeRange(Context ctx, long start, long end, boolean allday) {
		String timeString = "";
		
		if(allday) {
			int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | 
					      DateUtils.FORMAT_UTC;
			timeString = DateUtils.formatDateRange(ctx, start, end, flags);
		} else {
			// same date flags for both ends of the range
			int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE |
					      DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MIDNIGHT;
			String dateBeg = DateUtils.formatDateTime(ctx, start, flags);
			String dateEnd = DateUtils.formatDateTime(ctx, end, flags);
			
			flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_MIDNIGHT;
			 
			// The 24-hour flag goes only into the time strings and follows the user's system clock
			// setting.
			if(DateFormat.is24HourFormat(ctx)) {
				flags |= DateUtils.FORMAT_24HOUR;
			}
						
			String timeBeg = DateUtils.formatDateTime(ctx, start, flags);
			String timeEnd = DateUtils.formatDateTime(ctx, end, flags);
						
			// The formatted date strings are compared rather than the timestamps to decide whether
			// the range spans days.
			if(dateBeg.equals(dateEnd)) {
				timeString = dateBeg + _TIME_SEPARATOR + timeBeg + _RANGE_SEPARATOR + timeEnd;
			} else {
				timeString = dateBeg + _TIME_SEPARATOR + timeBeg 
						+ _RANGE_SEPARATOR + dateEnd + _TIME_SEPARATOR +  timeEnd;
			}
		}
		
		return timeString;
	}

	
	/**
	 * Uses timeFormat when the time is today and dateFormat otherwise; both SimpleDateFormats use
	 * the default locale and zone.
	 */
	private static String formatTime(Calendar time, String timeFormat, String dateFormat) {
		
		String timeString = new String();
		
		Calendar now = Calendar.getInstance();
		
		SimpleDateFormat timeFormater = new SimpleDateFormat(timeFormat);
		SimpleDateFormat dateFormater = new SimpleDateFormat(dateFormat);

		if (TimeUtil.isSameDate(now, time)) {
			timeString = timeFormater.format(time.getTime());
		} else {
			timeString = dateFormater.format(time.getTime());
		}

		return timeString;
	}

	/**
	 * Each call creates its own SimpleDateFormat, so no formatter instance is shared between
	 * threads.
	 */
	public static String formatTime(Calendar time, String timeFormat) {
		
		SimpleDateFormat timeFormater = new SimpleDateFormat(timeFormat);
		return timeFormater.format(time.getTime());
	}

	public static String formatTimeNow(String format) {
		
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat dateFormater = new SimpleDateFormat(format);
		return dateFormater.format(calendar.getTime());
	}	
	

	/**
	 * Binary multiples for byte sizes: 1024, 1024², 1024³ and 1024⁴, all well inside a long.
	 */
	public static final long _KILO = 1024L;
	public static final long _MEGA = _KILO * _KILO;
	public static final long _GIGA = _MEGA * _KILO;	
	public static final long _TERA = _GIGA * _KILO;	

	/**
	 * Decimal multiples for frequencies, from 10^3 to 10^12.
	 */
	public static final long _KILO_HZ = 1000L;
	public static final long _MEGA_HZ = _KILO_HZ  * _KILO_HZ;
	public static final long _GIGA_HZ = _MEGA_HZ * _KILO_HZ;	
	public static final long _TERA_HZ = _GIGA_HZ * _KILO_HZ;	

	public enum UnitType {
		HZ,
		BYTE
	}
	
	/**
	 * HZ formatting never yields Kilo, since anything below a giga step maps to Mega.
	 */
	public enum Unit {
		Tera,
		Giga,
		Mega,
		Kilo
	}
	
	/**
	 * A scaled value with the unit it was divided by; _Value may be below 1, e.g. 500 bytes gives
	 * 0.488 Kilo.
	 */
	public static class FormatedValue {
		public double _Value;
		public Unit _Unit; 
	}

	/**
	 * Casting m first keeps the fraction; an n of 0 gives Infinity or NaN rather than an
	 * exception.
	 */
	public static double divide(long m, long n) {
		return (double)m/n;
	}

	/**
	 * Keeps both values in one unit so they compare directly. Below 10% usage the unit comes from
	 * total: 500 MiB of 8 GiB is 6%, giving 0.488 and 8 Giga. Otherwise the unit comes from usage.
	 * A total of 0 takes the unit from usage.
	 */
	public static FormatedValue[] formatTwoValues(long usage, long total, UnitType type) {
		
		FormatedValue[] formatedPair = new FormatedValue[2];

		// usage below 10% of total: pick the unit from the total
		if(total != 0 && ((long)(100L * usage / total)) < 10) {
			
			formatedPair[1] = formatValue(total, type);
			formatedPair[0] = formatValue(usage, formatedPair[1]._Unit, type);

		}  else {
		
			// For example, 6 GiB of 8 GiB is 75%, so the unit comes from usage and the pair is 6
			// and 8 Giga; usage 0 with total 0 also lands here and gets Kilo.
			formatedPair[0] = formatValue(usage, type);
			formatedPair[1] = formatValue(total, formatedPair[0]._Unit, type);
		}
		
		return formatedPair;
	}
	
	/**
	 * Any type other than HZ, null included, is formatted as bytes.
	 */
	public static FormatedValue formatValue(long number, UnitType type) {
		if(type == UnitType.HZ) {
			return formatValueHZ(number);
		} else {
			return formatValue(number);
		}
	}
	
	/**
	 * Picks the largest binary unit the number reaches. The Mega test is strict, so exactly
	 * 1048576 falls to Kilo and shows 1024 Kilo. Anything below 1 KiB still uses Kilo, e.g. 512
	 * gives 0.5.
	 */
	private static FormatedValue formatValue(long number) {
		if(number >= _TERA) {
			return formatTValue(number);
		} else if(number >= _GIGA) {
			return formatGValue(number);
		} else if(number > _MEGA) {
			return formatMValue(number);
		} else {
			return formatKValue(number);
		}
	}

	/**
	 * Below 1 GHz everything uses Mega, so 500 Hz gives 0.0005 Mega.
	 */
	private static FormatedValue formatValueHZ(long number) {
		if(number >= _TERA_HZ) {
			return formatTValueHZ(number);
		} else if(number >= _GIGA_HZ) {
			return formatGValueHZ(number);
		} else {
			return formatMValueHZ(number);
		}
	}


	/**
	 * Forces number into refUnit so that both values of a pair share one unit.
	 */
	private static FormatedValue formatValue(long number, Unit refUnit, UnitType type) {
		if(type == UnitType.HZ) {
			return formatValueHZ(number, refUnit);
		} else {
			return formatValue(number, refUnit);
		}
	}

	/**
	 * Any refUnit other than Tera, Giga or Mega, null included, yields Kilo.
	 */
	private static FormatedValue formatValue(long number, Unit refUnit) {
		if(refUnit == Unit.Tera) {
			return formatTValue(number);
		} else	if(refUnit == Unit.Giga) {
			return formatGValue(number);
		} else if(refUnit == Unit.Mega) {
			return formatMValue(number);
		} else {
			return formatKValue(number);
		}    	
	}
	
	/**
	 * Anything other than Tera or Giga, Kilo included, yields Mega.
	 */
	private static FormatedValue formatValueHZ(long number, Unit refUnit) {
		if(refUnit == Unit.Tera) {
			return formatTValueHZ(number);
		} else	if(refUnit == Unit.Giga) {
			return formatGValueHZ(number);
		} else {
			return formatMValueHZ(number);
		}    	
	}

   /**
    * These builders divide by their unit's constant without checking range, so 3 GiB through
    * formatMValue gives 3072 Mega.
    */
   private static FormatedValue formatTValue(long number) {
   	FormatedValue fvalue = new FormatedValue();
      fvalue._Value = divide(number, _TERA);
      fvalue._Unit = Unit.Tera;
      return fvalue;
   }

   public static FormatedValue formatGValue(long number) {
   	FormatedValue fvalue = new FormatedValue();
      fvalue._Value = divide(number, _GIGA);
      fvalue._Unit = Unit.Giga;
      return fvalue;
   }

	public static FormatedValue formatMValue(long number) {
		FormatedValue fvalue = new FormatedValue();
		fvalue._Value = divide(number, _MEGA);
		fvalue._Unit = Unit.Mega;
		return fvalue;
	}

	public static FormatedValue formatKValue(long number) {
		FormatedValue fvalue = new FormatedValue();
		fvalue._Value = divide(number, _KILO);
		fvalue._Unit = Unit.Kilo;
		return fvalue;
	}

   private static FormatedValue formatTValueHZ(long number) {
   	FormatedValue fvalue = new FormatedValue();
      fvalue._Value = divide(number, _TERA_HZ);
      fvalue._Unit = Unit.Tera;
      return fvalue;
   }

   private static FormatedValue formatGValueHZ(long number) {
   	FormatedValue fvalue = new FormatedValue();
      fvalue._Value = divide(number, _GIGA_HZ);
      fvalue._Unit = Unit.Giga;
      return fvalue;
   }

	private static FormatedValue formatMValueHZ(long number) {
		FormatedValue fvalue = new FormatedValue();
		fvalue._Value = divide(number, _MEGA_HZ);
		fvalue._Unit = Unit.Mega;
		return fvalue;
	}

	/**
	 * Values under 0.1 go to formatSmallValue. Otherwise the value is rounded and the integer is
	 * kept when the relative error is below 5% (rounded value under 10) or below 10% (10 and up).
	 * Failing that, it prints one decimal and strips ".0". For example, 2.04 rounds to 2 with
	 * error 0.02, giving "2"; 2.4 has error 0.17, giving "2.4"; 10.8 rounds to 11 with error 0.02,
	 * giving "11".
	 */
	public static String formatValue(double value) {
		
		String result;
		
		if (value < 0.1) {
			result =  formatSmallValue(value);
		} else {
            long lvalue = Math.round(value);
			double error = (lvalue < 10) ? 0.05 : 0.1;
            double dif = 0;
            if (value != 0)
                dif = Math.abs(((double) value - (double) lvalue) / ((double)value));

			if (dif >= error)
                result = String.format("%.1f", value).replace(".0", "");
			else
				result = String.valueOf(lvalue);
		}
		
		return result;
	}

   /**
    * Values whose integer part is below intThreshold print one decimal with ".0" stripped, and
    * larger ones are rounded. With a threshold of 10, 3.46 gives "3.5" and 12.6 gives "13".
    */
   public static String formatValue(double value, long intThreshold) {
		
		String result;
		
		if (value < 0.1) {
			result =  formatSmallValue(value);
		} else if (((long)value) < intThreshold) {
				result = String.format("%.1f", value).replace(".0", "");
		} else {
         long lvalue = Math.round(value);
			result = String.valueOf(lvalue);
		}
		
		return result;
	}

   /**
    * Two-decimal form with no small-value branch. Below the threshold, ".00" is dropped only when
    * both decimals are zero, so 1.5 gives "1.50" and 2.0 gives "2". At or above the threshold the
    * value is rounded.
    */
   public static String formatValue2(double value, long intThreshold) {
		
		String result;
		if (((long)value) < intThreshold) {
				result = String.format("%.2f", value).replace(".00", "");
		} else {
         long lvalue = Math.round(value);
			result = String.valueOf(lvalue);
		}
		
		return result;
	}

	/**
	 * Prints two decimals and, when the result is longer than one character, drops the first one,
	 * turning 0.05 into ".05". A value of 0.004 becomes "0.00", then "0" after the strip, and
	 * stays "0".
	 */
	private static String formatSmallValue(double value) {

		String result = String.format("%.2f", value).replace(".00", "");;
		if(result.length() > 1) {
			// drop the leading character
			result = result.substring(1);
		}
		return result;
	}


	/**
	 * Returns a fraction, not a value scaled by 100: 250 of 1000 gives 0.25. A total of 0 gives 0
	 * instead of dividing.
	 */
	public static double toPercent(long used, long total) {
		return (total == 0) ? 0 : ((double)used)/total;
	}
}
