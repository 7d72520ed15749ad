package com.ibm.tivoli.maximo.fdmbo.map;

import java.util.ArrayList;
import java.util.List;

/**
 * A mapped property of a map detail (a row of JSONMAPPROPS): an attribute of the object and a
 * property expression of the JSON, with its date format and type and its conditional values.
 */
public class JSONMapPropertyInfo
{
	private final String attributeName;
	private final String propertyName;
	private final String dateFormatType;
	private final String dateFormat;
	private final String type;
	private final List<JSONMapPropertyValuesInfo> propertyValues = new ArrayList<JSONMapPropertyValuesInfo>();

	public JSONMapPropertyInfo(String attributeName, String propertyName, String dateFormatType, String dateFormat, String type)
	{
		this.attributeName = attributeName;
		this.propertyName = propertyName;
		this.dateFormatType = dateFormatType;
		this.dateFormat = dateFormat;
		this.type = type;
	}

	/**
	 * Returns the attribute (an expression over the attributes for outbound maps).
	 */
	public String getAttributeName()
	{
		return attributeName;
	}

	/**
	 * Returns the JSON property (an expression over the JSON for inbound maps).
	 */
	public String getPropertyName()
	{
		return propertyName;
	}

	/**
	 * Returns how dates are written in the JSON (MILLIS, SECONDS, or null for text).
	 */
	public String getDateFormatType()
	{
		return dateFormatType;
	}

	/**
	 * Returns the pattern of dates written as text, or null for ISO-8601.
	 */
	public String getDateFormat()
	{
		return dateFormat;
	}

	/**
	 * Returns the type of the value (DATETIME, BLOB, INTEGER, BIGINT, BOOLEAN, ALN, ...).
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Returns the conditional values (changeable).
	 */
	public List<JSONMapPropertyValuesInfo> getPropertyValues()
	{
		return propertyValues;
	}
}
