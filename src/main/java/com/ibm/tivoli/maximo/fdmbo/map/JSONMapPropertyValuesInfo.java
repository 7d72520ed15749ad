package com.ibm.tivoli.maximo.fdmbo.map;

/**
 * A conditional value of a mapped property (a row of JSONMAPPROPVALUES): the value is taken when
 * the condition holds.
 */
public class JSONMapPropertyValuesInfo
{
	private final String condition;
	private final String value;

	public JSONMapPropertyValuesInfo(String condition, String value)
	{
		this.condition = condition;
		this.value = value;
	}

	/**
	 * Returns the condition (a script expression).
	 */
	public String getCondition()
	{
		return condition;
	}

	/**
	 * Returns the value (a script expression).
	 */
	public String getValue()
	{
		return value;
	}
}
