package com.ibm.tivoli.maximo.fdmbo;

/**
 * A property of an analysed JSON object: its name and its JSON type (string, datetime, integer,
 * number, boolean, object, array or null).
 */
public class JSONPropertyInfo
{
	private final String name;
	private final String type;

	public JSONPropertyInfo(String name, String type)
	{
		this.name = name;
		this.type = type;
	}

	/**
	 * Returns the name as written in the JSON.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the JSON type.
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Returns the type of a mapped value for a JSON type (DATETIME, INTEGER, DECIMAL, BOOLEAN, or
	 * ALN for the others).
	 */
	public String getMaxType(String jsonType)
	{
		switch (jsonType)
		{
			case "datetime":
				return "DATETIME";
			case "integer":
				return "INTEGER";
			case "number":
				return "DECIMAL";
			case "boolean":
				return "BOOLEAN";
			default:
				return "ALN";
		}
	}
}
