/*
 * Platform stand-in for the report engine: the parameters of a report run (name and value).
 */
package com.ibm.tivoli.maximo.report.birt.runtime;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReportParameterData implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public ReportParameterData()
	{
	}

	public void addParameter(String name, String value)
	{
		parameters.put(name, value);
	}

	/**
	 * The parameters in the order added.
	 */
	public Map<String, String> getParameters()
	{
		return parameters;
	}
}
