package psdi.iface.router;

/**
 * A property that a handler reads from its end point; a secure one holds a secret (a password).
 */
public class RouterPropsInfo
{
	private final String name;
	private final boolean secure;

	public RouterPropsInfo(String name)
	{
		this(name, false);
	}

	public RouterPropsInfo(String name, boolean secure)
	{
		this.name = name;
		this.secure = secure;
	}

	public String getName()
	{
		return name;
	}

	public boolean isSecure()
	{
		return secure;
	}
}
