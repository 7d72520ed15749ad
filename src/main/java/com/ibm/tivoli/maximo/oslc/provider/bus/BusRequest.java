package com.ibm.tivoli.maximo.oslc.provider.bus;

import java.util.Map;

/**
 * A request on a bus resource: whether lean JSON is asked for, and the query parameters.
 */
public class BusRequest
{
	private final boolean leanJson;
	private final Map<String, String[]> where;

	public BusRequest(boolean leanJson, Map<String, String[]> where)
	{
		this.leanJson = leanJson;
		this.where = where;
	}

	public boolean isLeanJson()
	{
		return leanJson;
	}

	/**
	 * The query parameters, e.g. spi:count.
	 */
	public Map<String, String[]> getWhere()
	{
		return where;
	}
}
