package psdi.iface.mic;

/**
 * A property of an end point (a row of MAXENDPOINTDTL): its name and value.
 */
public class MaxEndPointPropInfo
{
	private final String property;
	private final String value;

	public MaxEndPointPropInfo(String property, String value)
	{
		this.property = property;
		this.value = value;
	}

	public String getProperty()
	{
		return property;
	}

	/**
	 * The value of the property, or null.
	 */
	public String getValue()
	{
		return value;
	}
}
