/*
 * Converts between date and time strings and Date, Calendar and epoch values, using the
 * SimpleDateFormat patterns held in the fields below. Each method builds fresh SimpleDateFormat
 * instances, so no formatter is shared between calls, and all parsing and formatting use the
 * default time zone and locale. Most string conversions parse with one pattern and write with
 * another. On a parse failure most of them print the stack trace and return null, false or 0
 * instead of throwing. The compare and difference methods parse both strings with one pattern and
 * compare the resulting instants.
 */
package com.lorriro.ui.pump.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateConversion {

	/**
	 * Pattern strings passed to SimpleDateFormat; the methods below read them on every call, so
	 * their letters decide every result: HH is hour 0–23, while hh and h are 1–12 and depend on an
	 * a marker.
	 */
	public static String FORMAT_DATE_24 = "yyyy/MM/dd HH:mm:ss";
	public static String FORMAT_TRENDS_STABILIZER = "yyyy-MM-dd hh:mm:ss";
	public static String FORMAT_DATE_LEADING_MONTH = "MM/dd/yyyy";
	public static String FORMAT_DATE_HOLIDAY = "yyyy/MM/dd";
	public static String FORMAT_DATE = "dd/MM/yyyy";
	public static final String FORMAT_DATE_TIME_12= "dd/MM/yyyy, h:mm a";
	public static String FORMAT_DATE_12 = "h:mm a";
	/**
	 * K counts hours 0–11, so midnight formats as 0:30 AM with this pattern, while h in
	 * FORMAT_DATE_12 gives 12:30 AM.
	 */
	public static String FORMAT_AM = "K:mm a";	
	public static String FORMAT_HOUR = "HH:mm";
	public static String FORMAT_TRENDS = "yyyy-MM-dd";
	public static String FORMAT_INSTALLATION_DATE = "yyyyMMdd";
	/**
	 * kk counts hours 1–24, so midnight formats as 24:00 rather than 00:00.
	 */
	public static String FORMAT_DATE_PUBLISH = "kk:mm";
	public static String FORMAT_TRENDS_MONTH = "MMM";
	public static String FORMAT_TRENDS_DAY = "dd";
	public static String FORMAT_TRENDS_YEAR = "yyyy";
	/**
	 * Fourteen digits from year through second with no separators; getConvertedDate(String) reads
	 * it.
	 */
	public static String FORMAT_VG008 = "yyyyMMddHHmmss";
	public static String FORMAT_HOLIDAY_NEW = "dd-MMM-yyyy";

	

	/**
	 * <p>
	 * Format the hour, minutes into human readable form. Assuming all values are
	 * correct and hourOfDay is between 0-23 and minute is between 0-59
	 * </p>
	 * 
	 * @param hourOfDay
	 *            Should be between 0-23
	 * @param minute
	 *            Should be between 0-59
	 * @param dayOfMonth
	 *            dayOfMonth between 1-31
	 * @param month
	 *            0-11
	 * @param year
	 *            2012
	 * @return the date and time in dd/MM/yyyy, h:mm a form, upper-cased. Eg:
	 *         20/01/2012, 10:10 AM when hourOfDay = 10, minute=10,
	 *         dayOfMonth = 20, month = 0, year = 2012
	 */
	public static String getFormattedDateAndTime(int hourOfDay, int minute, int dayOfMonth, int month, int year) {
		// Calendar.set only records fields and defers recomputation until getTime, so the order of
		// these calls does not matter; seconds keep the current time, but the pattern omits them.
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCalendar.set(Calendar.MINUTE, minute);
		mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		mCalendar.set(Calendar.MONTH, month);
		mCalendar.set(Calendar.YEAR, year);
		SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT_DATE_TIME_12);
		// Upper-casing with Locale.ROOT affects only the AM/PM marker, the single lettered field
		// in this pattern, whatever the device language.
		String formatDate = dateFormat.format(mCalendar.getTime()).toUpperCase(Locale.ROOT);

		return formatDate;
	}

	/**
	 * @param hourOfDay
	 *            Should be between 0-23
	 * @param minute
	 *            Should be between 0-59
	 * @param dayOfMonth
	 *            dayOfMonth between 1-31
	 * @param month
	 *            0-11
	 * @param year
	 *            2012
	 * @return the time in milliseconds since the epoch, with seconds and
	 *         milliseconds set to zero
	 */
	public static long getUnixTime(int hourOfDay, int minute, int dayOfMonth, int month, int year) {
		Calendar mCalendar = Calendar.getInstance();
		// Zeroing seconds and milliseconds makes equal inputs give equal results; otherwise both
		// would carry over from the current time.
		mCalendar.set(Calendar.MILLISECOND, 0);
		mCalendar.set(Calendar.SECOND, 0);
		mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCalendar.set(Calendar.MINUTE, minute);
		mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		mCalendar.set(Calendar.MONTH, month);
		mCalendar.set(Calendar.YEAR, year);
		// Fields resolve in the default time zone and the Calendar is lenient, so an out-of-range
		// value rolls over: dayOfMonth 31 with month 1 lands in early March.
		return mCalendar.getTimeInMillis();
	}

	/**
	 * Parses a 24-hour HH:mm string and rewrites it with K:mm a, so 13:05 becomes 1:05 PM and
	 * 00:30 becomes 0:30 AM; returns null on a parse failure.
	 */
	public static String convertTo24Hrs(String startTime) {
		String time = null;
		try {
			final SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_HOUR);
			final Date dt = sdf.parse(startTime);
			final SimpleDateFormat sdfs = new SimpleDateFormat(FORMAT_AM);
			time = sdfs.format(dt);
			
		} catch (final ParseException e) {
			e.printStackTrace();
		}
		return time;
	}
	
	/**
	 * Same parse as convertTo24Hrs but written with h:mm a, so 00:30 becomes 12:30 AM and 13:05
	 * becomes 1:05 PM.
	 */
	public static String convertTo12Hrs(String startTime) {
		String time = null;
		try {
			final SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_HOUR);
			final Date dt = sdf.parse(startTime);
			final SimpleDateFormat sdfs = new SimpleDateFormat(FORMAT_DATE_12);
			time = sdfs.format(dt);
		} catch (final ParseException e) {
			e.printStackTrace();
		}
		return time;
	}
	
	/**
	 * Formats the calendar's instant in the default time zone, not in the calendar's own zone.
	 */
	public static String convertDate(String format,Calendar calendar){
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		return sdf.format(calendar.getTime());
	}

	/**
	 * True when endDate is the same instant as startDate or later, so equal strings give true; a
	 * null argument or a parse failure gives false.
	 */
	public static boolean isGreaterDate(String startDate, String endDate, String format) {
		final SimpleDateFormat sdf = new SimpleDateFormat(format);
		boolean result = false;
		if (endDate != null && startDate != null) {
			try {
				final Date d1 = sdf.parse(endDate);
				final Date d2 = sdf.parse(startDate);
				result = !d1.before(d2);
			} catch (final ParseException e) {
				e.printStackTrace();
			}

		}
		return result;
	}

	/**
	 * True only when startDate is strictly earlier than endDate; equal instants or a parse failure
	 * give false.
	 */
	public static boolean isLesserDate(String startDate, String endDate, String format) {
		final SimpleDateFormat sdf = new SimpleDateFormat(format);
		boolean result = false;
		try {
			final Date d1 = sdf.parse(startDate);
			final Date d2 = sdf.parse(endDate);
			result = d1.before(d2);
		} catch (final ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Date.equals compares milliseconds, so fields absent from the pattern take the same epoch
	 * defaults on both sides and only the patterned fields decide equality.
	 */
	public static boolean isEqualDate(String startDate, String endDate, String format) {
		final SimpleDateFormat sdf = new SimpleDateFormat(format);
		boolean result = false;
		if (endDate != null && startDate != null) {
			try {
				final Date d1 = sdf.parse(endDate);
				final Date d2 = sdf.parse(startDate);
				result = d1.equals(d2);
			} catch (final ParseException e) {
				e.printStackTrace();
			}

		}
		return result;
	}

	/**
	 * Both strings are parsed with hh:mm a regardless of the parameter names, so each lands on the
	 * same epoch day: 09:15 AM to 11:45 AM gives 150, and swapping them gives -150.
	 */
	public static long timeDifferenceInMinutes(String format24hours, String format24hoursAfter) {
		final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
		try {
			final Date d1 = sdf.parse(format24hours);
			final Date d2 = sdf.parse(format24hoursAfter);

		
			final long diff = d2.getTime() - d1.getTime();
			final long diffMinutes = diff / (60 * 1000);
			return diffMinutes;
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// A parse failure also returns 0, which callers cannot tell apart from two equal times.
		return 0;

	}

	/**
	 * Returns true only when starttime is later in the day than endTime under hh:mm a; equal
	 * times, an earlier start or a parse failure return false.
	 */
	public static boolean timeDifferenceBetweenDates(String starttime, String endTime) {
		final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
		boolean result = false;
		try {
			final Date d1 = sdf.parse(starttime);
			final Date d2 = sdf.parse(endTime);

		
			final long diff = d2.getTime() - d1.getTime();

			final int diffDays = (int) (diff / (24 * 60 * 60 * 1000));
			final long temp = diff - ((long) diffDays * 24 * 60 * 60 * 1000);
			final int diffhours = ((int) (temp / (60 * 60 * 1000)));
			final long temp1 = temp - ((long) diffhours * 60 * 60 * 1000);
			final int diffMinutes = (int) (temp1 / (60 * 1000));

			if (d1.getTime() > d2.getTime()) {
				result = true;
			} else {
				
				result =  false;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;

	}

	/**
	 * Reparses timeString with fromFormat and writes it with toFormat; any exception thrown by
	 * parse or format yields null.
	 */
	public static String getConvertedTime(String timeString, String fromFormat, String toFormat) {
		final SimpleDateFormat fromSdf = new SimpleDateFormat(fromFormat);
		final SimpleDateFormat toSdf = new SimpleDateFormat(toFormat);
		String newTime = null;
		try {
			final Date d = fromSdf.parse(timeString);
			newTime = toSdf.format(d);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return newTime;
	}
	

	/**
	 * Returns the current system date.
	 * 
	 * @return the current system date, in the given format.
	 */
	public static String getCurrentDate(String dformat) {

		final Calendar c = Calendar.getInstance();
		final Date todaysDate = c.getTime();
		return new SimpleDateFormat(dformat).format(todaysDate);

	}
	
	/**
	 * Same conversion as getConvertedTime, but only a ParseException is caught and turned into a
	 * null result.
	 */
	public static String getConvertedDate(String sDate,String fDate,String tDate){
		SimpleDateFormat formatter = new SimpleDateFormat(fDate);
		//this converts our string into a Date and assigns it to the Date called myDate.
		Date myDate;
		String s2=null;
		try {
			myDate = formatter.parse(sDate);
			SimpleDateFormat formatter2 = new SimpleDateFormat(tDate);
		    s2 = formatter2.format(myDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s2;
		
	}
	
	/**
	 * Returns a Calendar set to iDate as parsed with iFormat. Returns null when iDate does not
	 * parse.
	 */
	public static Calendar setTime(String iDate, String iFormat){
		SimpleDateFormat sdf = new SimpleDateFormat(iFormat);
		Date date = null;
		try {
			date = sdf.parse(iDate);
		}catch (ParseException e) {
			return null;
		}
		// Fields absent from iFormat keep the epoch defaults the parser starts from, and the
		// Calendar uses the default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}
	

	public static java.util.Date getConvertedDate(String vg008) {
		Date d = null;
		// Any exception, a parse failure included, leads to null after the stack trace is printed.
		final SimpleDateFormat date = new SimpleDateFormat(FORMAT_VG008);
		try {
			d = date.parse(vg008);
			return d;
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Parses h:mm a and writes HH:mm, so 1:05 PM becomes 13:05 and 12:30 AM becomes 00:30; the
	 * AM/PM text must match the default locale's markers.
	 */
	public static String twelveTo24HourConversion(String shiftCompTime) {
		try {
			// Create SimpleDateFormat instances specifying input and out date
			// formats
			SimpleDateFormat sdf24Hour = new SimpleDateFormat(DateConversion.FORMAT_HOUR); // 24
																						// hour
																						// date
																						// format
																						// without
																						// a.m./p.m.
			SimpleDateFormat sdf12Hour = new SimpleDateFormat(DateConversion.FORMAT_DATE_12); // 12
																					// hour
																					// date
																					// format
																					// with
																					// a.m./p.m.

			// Parse the input date string into a Date object
			Date Date12hr = sdf12Hour.parse(shiftCompTime);

			// Format the output date according to specified format and print the
			// output
			System.out.println(sdf12Hour.format(Date12hr) + " = " + sdf24Hour.format(Date12hr));
			// The same conversion is printed to standard output before this formatted string is
			// returned.
			return sdf24Hour.format(Date12hr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	

	public static String getOneYearBackDate(String dformat) {

		final Calendar c = Calendar.getInstance();
		// Calendar.add clamps the day when the target month is shorter, so a February 29 start
		// gives February 28.
		c.add(Calendar.YEAR, -1);
		final Date todaysDate = c.getTime();
		return new SimpleDateFormat(dformat).format(todaysDate);

	}
	
	
	public static String getOneMonthBackDate(String dformat) {

		final Calendar c = Calendar.getInstance();
		// add clamps rather than rolls over: day 31 becomes the last day of the previous month,
		// such as 30 or 28.
		c.add(Calendar.MONTH, -1);
		final Date todaysDate = c.getTime();
		return new SimpleDateFormat(dformat).format(todaysDate);

	}
	
	
	
	/**
	 * Reads yyyy-MM-dd and returns the short month name, a space and the last two year digits, so
	 * year 2012 ends in 12; null on a parse failure.
	 */
	public static String getConvertedDateForTrends(String trendDate) {
		
		SimpleDateFormat sdf24Hour = new SimpleDateFormat(FORMAT_TRENDS);
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_TRENDS_MONTH);
		SimpleDateFormat sdfY = new SimpleDateFormat(FORMAT_TRENDS_YEAR);
		Date d = null;
		try {
			d = sdf24Hour.parse(trendDate);
		} catch (Exception e2) {
			e2.printStackTrace();
			return null;
		}
		// substring(2, 4) requires the formatted year to have at least four characters.
		return sdf.format(d)+" "+sdfY.format(d).substring(2, 4);

	}
	
	/**
	 * Reads yyyy-MM-dd and returns the two-digit day, a hyphen and the short month name in the
	 * default locale, so day 5 gives 05 first; null on a parse failure.
	 */
	public static String getConvertedDateForMonthTrends(String trendDate) {
		
		SimpleDateFormat sdf24Hour = new SimpleDateFormat(FORMAT_TRENDS);
		SimpleDateFormat sdfD = new SimpleDateFormat(FORMAT_TRENDS_DAY);
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_TRENDS_MONTH);
		Date d = null;
		try {
			d = sdf24Hour.parse(trendDate);
		} catch (Exception e2) {
			e2.printStackTrace();
			return null;
		}
		return sdfD.format(d)+"-"+sdf.format(d);

	}
	
	/**
	 * Reverse of convertTo24Hrs: parses K:mm a and writes HH:mm, so 1:05 PM becomes 13:05 and 0:30
	 * AM becomes 00:30.
	 */
	public static String convertTo24HrsFrom12(String startTime) {
		String time = null;
		try {
			final SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_AM);
			final Date dt = sdf.parse(startTime);
			final SimpleDateFormat sdfs = new SimpleDateFormat(FORMAT_HOUR);
			time = sdfs.format(dt);
			
		} catch (final ParseException e) {
			e.printStackTrace();
		}
		return time;
	}


}
