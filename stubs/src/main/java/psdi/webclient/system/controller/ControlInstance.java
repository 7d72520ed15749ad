/*
 * Platform stand-in for the web client: a control of a screen, known by the properties of its
 * definition.
 */
package psdi.webclient.system.controller;

import java.util.HashMap;
import java.util.Map;

public class ControlInstance
{
	private final Map<String, String> properties;

	public ControlInstance(Map<String, String> properties)
	{
		this.properties = new HashMap<String, String>(properties);
	}

	/**
	 * A property of the control's definition, or null.
	 */
	public String getProperty(String name)
	{
		return properties.get(name);
	}
}
