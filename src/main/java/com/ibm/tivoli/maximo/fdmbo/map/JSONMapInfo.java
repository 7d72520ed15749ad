package com.ibm.tivoli.maximo.fdmbo.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON map (a row of JSONMAPPING) with its details.
 */
public class JSONMapInfo
{
	private final String intObjectName;
	private final String direction;
	private List<JSONMapDetailInfo> mapDetailList = null;
	private JSONMapDetailInfo primaryMapDetailInfo;
	private final Map<String, List<JSONMapDetailInfo>> siblings = new LinkedHashMap<String, List<JSONMapDetailInfo>>();
	private final Map<Integer, Map<String, JSONMapDetailInfo>> parentMap = new HashMap<Integer, Map<String, JSONMapDetailInfo>>();

	public JSONMapInfo(String mapName, String intObjectName, String objectName, String mapType, String direction, String scriptName)
	{
		this.intObjectName = intObjectName;
		this.direction = direction;
	}

	/**
	 * Returns the object structure of the map.
	 */
	public String getIntObjectName()
	{
		return intObjectName;
	}

	/**
	 * Returns the direction (Inbound or Outbound).
	 */
	public String getDirection()
	{
		return direction;
	}

	/**
	 * Returns the details in process order, or null when there is none.
	 */
	public List<JSONMapDetailInfo> getMapDetailList()
	{
		return mapDetailList;
	}

	/**
	 * Adds a detail.
	 */
	public void addToMapDetailList(JSONMapDetailInfo info)
	{
		if (mapDetailList == null)
			mapDetailList = new ArrayList<JSONMapDetailInfo>();
		mapDetailList.add(info);
	}

	/**
	 * Returns the primary detail.
	 */
	public JSONMapDetailInfo getPrimaryMapDetailInfo()
	{
		return primaryMapDetailInfo;
	}

	/**
	 * Sets the primary detail.
	 */
	public void setPrimaryMapDetailInfo(JSONMapDetailInfo info)
	{
		primaryMapDetailInfo = info;
	}

	/**
	 * Adds a detail to the siblings of a key.
	 */
	public void addSibling(String key, JSONMapDetailInfo info)
	{
		List<JSONMapDetailInfo> list = siblings.get(key);
		if (list == null)
		{
			list = new ArrayList<JSONMapDetailInfo>();
			siblings.put(key, list);
		}
		list.add(info);
	}

	/**
	 * Returns the details by sibling key.
	 */
	public Map<String, List<JSONMapDetailInfo>> getSiblings()
	{
		return siblings;
	}

	/**
	 * Returns the details by object id and JSON path (changeable).
	 */
	public Map<Integer, Map<String, JSONMapDetailInfo>> getParentMap()
	{
		return parentMap;
	}
}
