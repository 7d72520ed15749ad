/*
 * Platform stand-in: a kind of MXException (see MXException).
 */
package psdi.util;

/**
 * The shorter constructors hand null to the parent for absent parameters or cause.
 */
public class MXObjectNotFoundException extends MXApplicationException
{
	public MXObjectNotFoundException(String group, String key, Object[] params, Throwable cause)
	{
		super(group, key, params, cause);
	}

	public MXObjectNotFoundException(String group, String key)
	{
		super(group, key, null, null);
	}

	public MXObjectNotFoundException(String group, String key, Object[] params)
	{
		super(group, key, params, null);
	}

	public MXObjectNotFoundException(String group, String key, Throwable cause)
	{
		super(group, key, null, cause);
	}
}
