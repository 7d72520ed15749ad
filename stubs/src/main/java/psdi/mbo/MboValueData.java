/*
 * Platform stand-in: a copy of an attribute's value at one moment.
 */
package psdi.mbo;

import java.io.Serializable;

import psdi.util.MXFormat;

public class MboValueData implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final Object data;
	private final String text;

	MboValueData(Object data, String text)
	{
		this.data = data;
		this.text = text;
	}

	/**
	 * The value itself (String, Long, Double, Boolean, Date or byte[]), null when empty.
	 */
	public Object getData()
	{
		return data;
	}

	public boolean isNull()
	{
		return data == null;
	}

	public String asString()
	{
		return text;
	}

	public boolean asBoolean()
	{
		return data instanceof Boolean ? (Boolean) data : MXFormat.stringToBoolean(text);
	}

	@Override
	public String toString()
	{
		return text;
	}
}
