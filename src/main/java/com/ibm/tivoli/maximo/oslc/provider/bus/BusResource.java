package com.ibm.tivoli.maximo.oslc.provider.bus;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A resource of the integration bus: its URI and properties (values are texts, numbers, booleans or
 * links to other resources).
 */
public class BusResource
{
	private final String uri;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public BusResource()
	{
		this(null);
	}

	public BusResource(String uri)
	{
		this.uri = uri;
	}

	/**
	 * The URI, or null.
	 */
	public String getURI()
	{
		return uri;
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	public Map<String, Object> getProperties()
	{
		return properties;
	}
}
