/*
 * Platform stand-in: conversions between values and their text forms.
 */
package psdi.util;

import java.text.SimpleDateFormat;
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
	 * The date and time as yyyy-MM-dd HH:mm:ss in the time zone given (the form QBE values take).
	 */
	public static String dateTimeToString(Date date, Locale locale, TimeZone timeZone)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
		format.setTimeZone(timeZone);
		return format.format(date);
	}

	/**
	 * The number of a data type (its index among the types of MboValueInfo), -1 for an unknown one.
	 */
	public static int getMaxTypeAsInt(String maxType)
	{
		return psdi.mbo.MboValueInfo.typeAsInt(maxType);
	}
}
