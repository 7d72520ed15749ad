/*
 * Platform stand-in: what the data dictionary knows of an attribute (table columns, completed by
 * MAXATTRIBUTE rows).
 */
package psdi.mbo;

import java.util.Arrays;
import java.util.List;

public class MboValueInfo
{
	/** The data types; getTypeAsInt gives the index. */
	static final List<String> TYPES = Arrays.asList("ALN", "UPPER", "LOWER", "DATE", "DATETIME", "TIME", "INTEGER", "SMALLINT",
		"FLOAT", "DECIMAL", "AMOUNT", "YORN", "GL", "DURATION", "LONGALN", "BLOB", "BIGINT", "CRYPTO", "CLOB");

	final String name;
	String maxType;
	int length;
	boolean required;
	boolean persistent;
	String className;
	String defaultValue;
	String title;

	MboValueInfo(String name, String maxType, int length, boolean persistent)
	{
		this.name = name;
		this.maxType = maxType;
		this.length = length;
		this.persistent = persistent;
		this.title = name;
	}

	public String getName()
	{
		return name;
	}

	public String getAttributeName()
	{
		return name;
	}

	public String getTitle()
	{
		return title;
	}

	public int getLength()
	{
		return length;
	}

	public String getMaxType()
	{
		return maxType;
	}

	public int getTypeAsInt()
	{
		return typeAsInt(maxType);
	}

	/**
	 * The number of a data type, -1 for an unknown one.
	 */
	public static int typeAsInt(String maxType)
	{
		return maxType == null ? -1 : TYPES.indexOf(maxType.toUpperCase());
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	boolean isYORN()
	{
		return "YORN".equals(maxType);
	}

	boolean isDate()
	{
		return maxType.startsWith("DATE") || maxType.equals("TIME");
	}

	boolean isNumber()
	{
		return Arrays.asList("INTEGER", "SMALLINT", "BIGINT", "FLOAT", "DECIMAL", "AMOUNT", "DURATION").contains(maxType);
	}
}
