package psdi.iface.mic;

import java.util.Map;

/**
 * An end point (a row of MAXENDPOINT): its handler, the handler's class (MAXHANDLER) and its
 * properties (MAXENDPOINTDTL).
 */
public class MaxEndPointInfo
{
	private final String endPointName;
	private final String handlerName;
	private final String handlerClass;
	private final Map<String, MaxEndPointPropInfo> properties;

	public MaxEndPointInfo(String endPointName, String handlerName, String handlerClass, Map<String, MaxEndPointPropInfo> properties)
	{
		this.endPointName = endPointName;
		this.handlerName = handlerName;
		this.handlerClass = handlerClass;
		this.properties = properties;
	}

	public String getEndPointName()
	{
		return endPointName;
	}

	public String getHandlerName()
	{
		return handlerName;
	}

	/**
	 * The class that delivers the data of this end point.
	 */
	public String getHandlerClass()
	{
		return handlerClass;
	}

	/**
	 * The property of a name (any case), or null when the end point does not have it.
	 */
	public MaxEndPointPropInfo getProperty(String name)
	{
		return properties.get(name);
	}

	/**
	 * The properties by name.
	 */
	public Map<String, MaxEndPointPropInfo> getProperties()
	{
		return properties;
	}
}
