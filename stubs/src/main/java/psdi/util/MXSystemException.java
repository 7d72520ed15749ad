/*
 * Platform stand-in: a kind of MXException (see MXException).
 */
package psdi.util;

/**
 * Shorter constructors pass null for absent parameters or cause.
 */
public class MXSystemException extends MXException
{
	public MXSystemException(String group, String key, Object[] params, Throwable cause)
	{
		super(group, key, params, cause);
	}

	public MXSystemException(String group, String key)
	{
		super(group, key, null, null);
	}

	public MXSystemException(String group, String key, Object[] params)
	{
		super(group, key, params, null);
	}

	public MXSystemException(String group, String key, Throwable cause)
	{
		super(group, key, null, cause);
	}
}
