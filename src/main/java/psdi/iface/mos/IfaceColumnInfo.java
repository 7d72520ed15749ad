package psdi.iface.mos;

/**
 * A column of an object-structure node: its attribute name, the name it has in messages (its alias)
 * and whether it is a key of the object.
 */
public class IfaceColumnInfo
{
	private final String name;
	private final String aliasName;
	private final boolean key;

	public IfaceColumnInfo(String name, String aliasName, boolean key)
	{
		this.name = name;
		this.aliasName = aliasName == null ? name : aliasName;
		this.key = key;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The element name in messages.
	 */
	public String getAliasName()
	{
		return aliasName;
	}

	public boolean isKey()
	{
		return key;
	}
}
