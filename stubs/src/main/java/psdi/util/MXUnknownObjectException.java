/*
 * Platform stand-in: a kind of MXException (see MXException).
 */
package psdi.util;

/**
 * Every shorter constructor fills in null for the omitted parameters or cause.
 */
public class MXUnknownObjectException extends MXApplicationException
{
	public MXUnknownObjectException(String group, String key, Object[] params, Throwable cause)
	{
		super(group, key, params, cause);
	}

	public MXUnknownObjectException(String group, String key)
	{
		super(group, key, null, null);
	}

	public MXUnknownObjectException(String group, String key, Object[] params)
	{
		super(group, key, params, null);
	}

	public MXUnknownObjectException(String group, String key, Throwable cause)
	{
		super(group, key, null, cause);
	}
}
