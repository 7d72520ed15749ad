/*
 * Platform stand-in: conversions between values and their text forms.
 */
package psdi.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MXFormat
{
	/**
	 * True for "Y", "1" or "true" in any case; false otherwise.
	 */
	public static boolean stringToBoolean(String value)
	{
		if (value == null)
			return false;
		String v = value.trim();
		return v.equalsIgnoreCase("Y") || v.equals("1") || v.equalsIgnoreCase("true");
	}

	/**
	 * "Y" or "N".
	 */
	public static String booleanToString(boolean value)
	{
		return value ? "Y" : "N";
	}

	public static String booleanToString(boolean value, Locale locale)
	{
		return booleanToString(value);
	}

	/**
	 * The date and time in the locale's medium form, in the time zone given.
	 */
	public static String dateTimeToString(Date date, Locale locale, TimeZone timeZone)
	{
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
