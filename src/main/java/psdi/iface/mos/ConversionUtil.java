package psdi.iface.mos;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Conversions between attribute values and their text in messages. The int types are those of
 * MboValueInfo.getTypeAsInt(): 3 DATE, 4 DATETIME, 5 TIME, 6 INTEGER, 7 SMALLINT, 8 FLOAT,
 * 9 DECIMAL, 10 AMOUNT, 13 DURATION, 16 BIGINT.
 */
public class ConversionUtil
{
	private static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

	/**
	 * Whether a type holds dates (DATE, DATETIME, TIME).
	 */
	public static boolean isMaxTypeDate(int type)
	{
		return type == 3 || type == 4 || type == 5;
	}

	/**
	 * Whether a type holds decimal numbers (FLOAT, DECIMAL, AMOUNT, DURATION).
	 */
	public static boolean isMaxTypeDouble(int type)
	{
		return type == 8 || type == 9 || type == 10 || type == 13;
	}

	/**
	 * Whether a type holds whole numbers (INTEGER, SMALLINT, BIGINT).
	 */
	public static boolean isMaxTypeLong(int type)
	{
		return type == 6 || type == 7 || type == 16;
	}

	/**
	 * A date in ISO-8601 form with its time zone offset (2024-05-01T13:45:00+02:00); null for null.
	 */
	public static String dateToString(Date date)
	{
		return date == null ? null : new SimpleDateFormat(ISO_DATE_FORMAT).format(date);
	}

	/**
	 * A whole number from its text; null for null or empty text.
	 */
	public static Long stringToLong(String value)
	{
		if (value == null || value.trim().isEmpty())
			return null;
		return Long.valueOf(value.trim());
	}
}
