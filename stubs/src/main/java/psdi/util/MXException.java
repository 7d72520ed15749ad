/*
 * Platform stand-in: the checked base exception of the platform, carrying a message group, key and
 * parameters; its text comes from the MAXMESSAGES table where a row exists.
 */
package psdi.util;

import psdi.mbo.MaxMessage;

public class MXException extends Exception
{
	private final String group;
	private final String key;
	private final Object[] params;

	/**
	 * An exception for a message group and key, with parameters and a cause (each may be null).
	 */
	public MXException(String group, String key, Object[] params, Throwable cause)
	{
		super(group + "#" + key, cause);
		this.group = group;
		this.key = key;
		this.params = params;
	}

	public MXException(String group, String key)
	{
		this(group, key, null, null);
	}

	public MXException(String group, String key, Object[] params)
	{
		this(group, key, params, null);
	}

	public MXException(String group, String key, Throwable cause)
	{
		this(group, key, null, cause);
	}

	public String getErrorGroup()
	{
		return group;
	}

	public String getErrorKey()
	{
		return key;
	}

	public Object[] getParameters()
	{
		return params;
	}

	/**
	 * The attribute the error is about (none is recorded here).
	 */
	public String getErrorAttr()
	{
		return null;
	}

	/**
	 * The object the error is about (none is recorded here).
	 */
	public String getErrorObjectName()
	{
		return null;
	}

	/**
	 * The correlation id of the request that failed (none is recorded here).
	 */
	public String getErrorCorrelationId()
	{
		return null;
	}

	/**
	 * The message in the language of a set's user: the message text.
	 */
	public String getMessage(psdi.mbo.MboSetRemote set)
	{
		return getMessage();
	}

	/**
	 * The message text of MAXMESSAGES with the parameters filled in, else group, key and parameters.
	 */
	@Override
	public String getMessage()
	{
		return MaxMessage.find(group, key).getMessage(params);
	}
}
