/*
 * Platform stand-in: the value of one attribute of a record, with its field classes (from
 * MAXATTRIBUTE.CLASSNAME), flags and the value it had when read.
 */
package psdi.mbo;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXFormat;

public class MboValue
{
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

	private final Mbo mbo;
	private final MboValueInfo info;
	private Object value;
	private Object initial;
	private Object previous;
	private long flags;
	private boolean modified;
	final List<MboValueAdapter> fieldClasses = new ArrayList<MboValueAdapter>();

	MboValue(Mbo mbo, MboValueInfo info)
	{
		this.mbo = mbo;
		this.info = info;
		this.flags = info.required ? MboConstants.REQUIRED : 0L;
	}

	public Mbo getMbo()
	{
		return mbo;
	}

	public String getName()
	{
		return info.getName();
	}

	public String getAttributeName()
	{
		return info.getName();
	}

	public MboValueInfo getMboValueInfo()
	{
		return info;
	}

	/**
	 * The value as text: "" when empty, Y or N for a yes/no value, ISO-8601 for a date.
	 */
	public String getString()
	{
		// The platform formats dates and numbers for the user's locale. This stub instead writes
		// ISO-8601 dates with an offset and plain decimals, so 2.50 gives 2.5.
		return format(value);
	}

	public boolean isNull()
	{
		return value == null;
	}

	public int getInt()
	{
		return (int) getLong();
	}

	public long getLong()
	{
		return value == null ? 0 : value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) convert(value, "BIGINT")).longValue();
	}

	public double getDouble()
	{
		return value == null ? 0 : ((Number) convert(value, "DECIMAL")).doubleValue();
	}

	public boolean getBoolean()
	{
		return value != null && (Boolean) convert(value, "YORN");
	}

	public Date getDate()
	{
		return value == null ? null : (Date) convert(value, "DATETIME");
	}

	public byte[] getBytes()
	{
		return value == null ? null : (byte[]) convert(value, "BLOB");
	}

	public boolean isModified()
	{
		return modified;
	}

	public MboValueData getInitialValue()
	{
		return new MboValueData(initial, format(initial));
	}

	public MboValueData getPreviousValue()
	{
		return new MboValueData(previous, format(previous));
	}

	public MboValueData getCurrentValue()
	{
		return new MboValueData(value, format(value));
	}

	public void setValue(String v, long accessModifier) throws MXException, RemoteException
	{
		set(v, accessModifier);
	}

	public void setValue(boolean v, long accessModifier) throws MXException, RemoteException
	{
		set(v, accessModifier);
	}

	public void setValue(long v, long accessModifier) throws MXException, RemoteException
	{
		set(v, accessModifier);
	}

	public void setValue(double v, long accessModifier) throws MXException, RemoteException
	{
		set(v, accessModifier);
	}

	public void setValue(Date v, long accessModifier) throws MXException, RemoteException
	{
		set(v, accessModifier);
	}

	public void setValue(byte[] v, long accessModifier) throws MXException, RemoteException
	{
		set(v, accessModifier);
	}

	public void setValueNull(long accessModifier) throws MXException, RemoteException
	{
		set(null, accessModifier);
	}

	/**
	 * Sets a value: an unchanged value does nothing; else checks that the field may be changed, runs the field classes' validate (undoing the
	 * change when one fails) and action, as the flags allow.
	 */
	void set(Object newValue, long accessModifier) throws MXException, RemoteException
	{
		Object v;
		try
		{
			// Only the type is converted here. Unlike the platform, no length check is made, so
			// text longer than the attribute's length is accepted.
			v = convert(newValue, info.maxType);
		}
		catch (IllegalArgumentException e)
		{
			throw new MXApplicationException("system", "invalidvalue", new String[] { String.valueOf(newValue), getName() });
		}
		if (Objects.deepEquals(v, value))
			return;
		if ((accessModifier & MboConstants.NOACCESSCHECK) == 0 && (isReadOnly() || mbo.isReadOnlyMbo()))
			throw new MXAccessException("system", "readonly", new String[] { getName() });
		previous = value;
		value = v;
		if ((accessModifier & MboConstants.NOVALIDATION) == 0)
		{
			try
			{
				for (MboValueAdapter fieldClass : fieldClasses)
					fieldClass.validate();
			}
			catch (MXException | RemoteException | RuntimeException e)
			{
				value = previous;
				throw e;
			}
		}
		modified = true;
		mbo.valueChanged();
		if ((accessModifier & MboConstants.NOACTION) == 0)
		{
			try
			{
				for (MboValueAdapter fieldClass : fieldClasses)
					fieldClass.action();
			}
			catch (MXApplicationYesNoCancelException e)
			{
				// a question: the value is set again with the answer
				value = previous;
				throw e;
			}
		}
	}

	/**
	 * Takes a value read from the database, without any rule.
	 */
	void load(Object raw)
	{
		value = convert(raw, info.maxType);
		initial = value;
		previous = value;
		modified = false;
	}

	/**
	 * The saved value becomes the initial one.
	 */
	void saved()
	{
		initial = value;
		modified = false;
	}

	Object getObject()
	{
		return value;
	}

	void setFlag(long flag, boolean on)
	{
		flags = on ? flags | flag : flags & ~flag;
	}

	boolean isReadOnly()
	{
		return (flags & MboConstants.READONLY) == MboConstants.READONLY;
	}

	boolean isRequired()
	{
		return (flags & MboConstants.REQUIRED) != 0;
	}

	private static String format(Object v)
	{
		if (v == null)
			return "";
		if (v instanceof Boolean)
			return MXFormat.booleanToString((Boolean) v);
		if (v instanceof Double)
			return BigDecimal.valueOf((Double) v).stripTrailingZeros().toPlainString();
		if (v instanceof Date)
			return new SimpleDateFormat(DATE_FORMATS[1]).format((Date) v);
		if (v instanceof byte[])
			return new String((byte[]) v, StandardCharsets.UTF_8);
		return v.toString();
	}

	/**
	 * The value in the Java type of a data type (Boolean, Long, Double, Date, byte[] or String); empty text is null.
	 * Text that is no value of the type throws an IllegalArgumentException.
	 */
	static Object convert(Object v, String maxType)
	{
		if (v instanceof MboValueData)
			v = ((MboValueData) v).getData();
		if (v == null || (v instanceof String && ((String) v).isEmpty()))
			return null;
		switch (maxType)
		{
			case "YORN":
				return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0 : MXFormat.stringToBoolean(v.toString());
			case "INTEGER":
			case "SMALLINT":
			case "BIGINT":
				return v instanceof Number ? ((Number) v).longValue() : v instanceof Boolean ? ((Boolean) v ? 1L : 0L) : new BigDecimal(v.toString().trim()).longValue();
			case "FLOAT":
			case "DECIMAL":
			case "AMOUNT":
			case "DURATION":
				return v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
			case "DATE":
			case "DATETIME":
			case "TIME":
				return v instanceof Date ? new Date(((Date) v).getTime()) : parseDate(v.toString().trim());
			case "BLOB":
				return v instanceof byte[] ? v : v.toString().getBytes(StandardCharsets.UTF_8);
			case "UPPER":
				return v.toString().toUpperCase();
			case "LOWER":
				return v.toString().toLowerCase();
			default:
				return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v instanceof Date ? format(v) : v.toString();
		}
	}

	private static Date parseDate(String text)
	{
		for (String pattern : DATE_FORMATS)
		{
			try
			{
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				format.setLenient(false);
				return format.parse(text);
			}
			catch (ParseException e)
			{
				// try the next form
			}
		}
		throw new IllegalArgumentException(text);
	}
}
