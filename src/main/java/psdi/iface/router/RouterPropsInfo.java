package psdi.iface.router;

/**
 * A property that a handler reads from its end point; a secure one holds a secret (a password),
 * a mark that nothing here reads.
 */
public class RouterPropsInfo
{
	private final String name;

	public RouterPropsInfo(String name)
	{
		this(name, false);
	}

	public RouterPropsInfo(String name, boolean secure)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
