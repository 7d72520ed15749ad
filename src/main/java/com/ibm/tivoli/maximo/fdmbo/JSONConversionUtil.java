package com.ibm.tivoli.maximo.fdmbo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.ibm.json.java.JSONObject;

import psdi.iface.mos.ConversionUtil;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Converts dates between JSON and messages. A JSON date is a number of milliseconds (date format
 * type MILLIS, and any number when no type is set) or seconds (SECONDS) since 1970, or text in the
 * pattern of the date format, or ISO-8601 text when there is no pattern.
 */
public class JSONConversionUtil
{
	/**
	 * Returns the message text (ISO-8601) of a JSON date; text in the pattern of the date format is
	 * read in the user's time zone.
	 */
	public static String convertFromJSONDate(String value, String dateFormatType, String dateFormat, UserInfo userInfo) throws MXException
	{
		if (value == null)
			return null;
		value = value.trim();
		if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
			value = value.substring(1, value.length() - 1);
		Date date;
		if (dateFormat != null && !dateFormat.isEmpty()
				&& !(value.matches("-?\\d+") && ("MILLIS".equalsIgnoreCase(dateFormatType) || "SECONDS".equalsIgnoreCase(dateFormatType))))
		{
			try
			{
				date = userFormat(dateFormat, userInfo).parse(value);
			}
			catch (ParseException e)
			{
				throw new MXApplicationException("fdmbo", "invaliddate", new Object[] { value, dateFormat }, e);
			}
		}
		else if (value.matches("-?\\d+"))
		{
			long number = Long.parseLong(value);
			date = new Date("SECONDS".equalsIgnoreCase(dateFormatType) ? number * 1000 : number);
		}
		else
			return value;
		return ConversionUtil.dateToString(date);
	}

	/**
	 * Puts a date into a JSON object: as a number for the types MILLIS and SECONDS, else as text in
	 * the pattern of the date format (in the user's time zone), or ISO-8601 text.
	 */
	public static void convertToJSONDate(Date date, JSONObject jo, String propName, String dateFormatType, String dateFormat, UserInfo userInfo)
	{
		if ("MILLIS".equalsIgnoreCase(dateFormatType))
			jo.put(propName, date.getTime());
		else if ("SECONDS".equalsIgnoreCase(dateFormatType))
			jo.put(propName, date.getTime() / 1000);
		else if (dateFormat != null && !dateFormat.isEmpty())
			jo.put(propName, userFormat(dateFormat, userInfo).format(date));
		else
			jo.put(propName, ConversionUtil.dateToString(date));
	}

	/**
	 * The format of a date pattern in the user's time zone (the server's when the user has none).
	 */
	private static SimpleDateFormat userFormat(String dateFormat, UserInfo userInfo)
	{
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		if (userInfo != null && userInfo.getTimeZone() != null)
			format.setTimeZone(userInfo.getTimeZone());
		return format;
	}
}
