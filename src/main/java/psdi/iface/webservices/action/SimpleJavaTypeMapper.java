package psdi.iface.webservices.action;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Converts the simple Java values of standard-service web methods from and to their XML text
 * (XML schema lexical forms: dateTime, boolean, base64Binary, ...).
 */
public class SimpleJavaTypeMapper
{
	private static final Set<Class<?>> SIMPLE = new HashSet<Class<?>>(Arrays.asList(String.class, Character.class,
		Boolean.class, Byte.class, Short.class, Integer.class, Long.class, Float.class, Double.class, BigDecimal.class,
		BigInteger.class, Date.class, Calendar.class));

	/**
	 * Whether values of the type are written as element text.
	 */
	public static boolean isSimpleJavaType(Class type)
	{
		return type.isPrimitive() || SIMPLE.contains(type) || Calendar.class.isAssignableFrom(type);
	}

	/**
	 * Whether values of the type are bytes, written as base64 text.
	 */
	public static boolean isByteArrayType(Class type)
	{
		return type == byte[].class;
	}

	/**
	 * The element text of a value: base64 for bytes, dateTime for dates, else its string form.
	 */
	public static String getStringValue(Object value)
	{
		if (value == null)
			return "";
		if (value instanceof byte[])
			return DatatypeConverter.printBase64Binary((byte[]) value);
		if (value instanceof Date)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) value);
			return DatatypeConverter.printDateTime(cal);
		}
		if (value instanceof Calendar)
			return DatatypeConverter.printDateTime((Calendar) value);
		return value.toString();
	}

	/**
	 * The value of a type from its element text.
	 * 
	 * @throws MXException when the text is not a value of the type, or the type is not simple
	 */
	public static Object createObject(Class type, String text) throws MXException
	{
		if (type == String.class || type == Object.class)
			return text;
		String v = text.trim();
		try
		{
			if (type == int.class || type == Integer.class)
				return Integer.valueOf(v);
			if (type == long.class || type == Long.class)
				return Long.valueOf(v);
			if (type == short.class || type == Short.class)
				return Short.valueOf(v);
			if (type == byte.class || type == Byte.class)
				return Byte.valueOf(v);
			if (type == float.class || type == Float.class)
				return Float.valueOf(v);
			if (type == double.class || type == Double.class)
				return Double.valueOf(v);
			if (type == boolean.class || type == Boolean.class)
				return Boolean.valueOf(v.equals("1") || v.equalsIgnoreCase("true"));
			if (type == char.class || type == Character.class)
				return Character.valueOf(v.charAt(0));
			if (type == BigDecimal.class)
				return new BigDecimal(v);
			if (type == BigInteger.class)
				return new BigInteger(v);
			if (type == Date.class)
				return DatatypeConverter.parseDateTime(v).getTime();
			if (Calendar.class.isAssignableFrom(type))
				return DatatypeConverter.parseDateTime(v);
		}
		catch (IllegalArgumentException | IndexOutOfBoundsException e)
		{
			throw new MXApplicationException("iface", "invalidvalue", new String[] { text, type.getName() }, e);
		}
		throw new MXApplicationException("iface", "Unsupported_ClassType", new String[] { type.getName() });
	}
}
