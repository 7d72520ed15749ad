package com.ibm.tivoli.maximo.fdmbo.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A detail of a JSON map (a row of JSONMAPDETAIL): an object of the object structure (its
 * hierarchy path) and the JSON it maps from or to (relproppath from the root of the JSON,
 * relpropname from the JSON of the parent detail), with its properties, its siblings (details of
 * the same object, or of the same JSON for outbound maps) and its children.
 */
public class JSONMapDetailInfo
{
	private final String mapName;
	private final String objectName;
	private final String hierPath;
	private final String relPropPath;
	private final String parentPropPath;
	private final String relPropName;
	private final int objectId;
	private final int parentObjId;
	private final int processOrder;
	private final String condition;
	private final String relation;
	private final boolean isArray;
	private final int relPropIndex;
	private boolean isPrimary;
	private final List<JSONMapPropertyInfo> properties = new ArrayList<JSONMapPropertyInfo>();
	private List<JSONMapDetailInfo> siblings = null;
	private final List<JSONMapDetailInfo> children = new ArrayList<JSONMapDetailInfo>();

	public JSONMapDetailInfo(String mapName, String objectName, String hierPath, String relPropPath, String parentPropPath, String relPropName,
		int objectId, int parentObjId, int processOrder, String condition, String relation, boolean isArray, int relPropIndex)
	{
		this.mapName = mapName;
		this.objectName = objectName;
		this.hierPath = hierPath;
		this.relPropPath = relPropPath;
		this.parentPropPath = parentPropPath;
		this.relPropName = relPropName;
		this.objectId = objectId;
		this.parentObjId = parentObjId;
		this.processOrder = processOrder;
		this.condition = condition;
		this.relation = relation;
		this.isArray = isArray;
		this.relPropIndex = relPropIndex;
	}

	/**
	 * Marks the detail as the primary one of its map.
	 */
	public void setIsPrimary(boolean isPrimary)
	{
		this.isPrimary = isPrimary;
	}

	/**
	 * Takes the details of a sibling list, except itself, as its siblings.
	 */
	public void setSibling(List<JSONMapDetailInfo> siblingList, String direction)
	{
		siblings = new ArrayList<JSONMapDetailInfo>(siblingList);
		siblings.remove(this);
	}

	/**
	 * Wires the children of all details of a map (outbound): the parent of a detail is the detail
	 * of its parent object id, the one of its parent JSON path where there are several.
	 */
	public void setChild(List<JSONMapDetailInfo> objectList, String direction)
	{
		Map<Integer, Map<String, JSONMapDetailInfo>> parentMap = new HashMap<Integer, Map<String, JSONMapDetailInfo>>();
		for (JSONMapDetailInfo info : objectList)
		{
			parentMap.computeIfAbsent(info.objectId, k -> new HashMap<String, JSONMapDetailInfo>()).putIfAbsent(info.relPropPath, info);
		}
		setChildInbound(objectList, parentMap);
	}

	/**
	 * Wires the children of all details of a map from the details by object id and JSON path.
	 */
	public void setChildInbound(List<JSONMapDetailInfo> objectList, Map<Integer, Map<String, JSONMapDetailInfo>> parentMap)
	{
		for (JSONMapDetailInfo child : objectList)
		{
			Map<String, JSONMapDetailInfo> hier = parentMap.get(child.parentObjId);
			if (child.parentObjId == 0 || hier == null)
				continue;
			JSONMapDetailInfo parent = child.parentPropPath == null ? null : hier.get(child.parentPropPath);
			if (parent == null)
			{
				for (JSONMapDetailInfo info : hier.values())
				{
					if (parent == null || info.processOrder < parent.processOrder)
						parent = info;
				}
			}
			if (parent == child || (parent.siblings != null && parent.siblings.contains(child)))
				continue;
			parent.children.add(child);
		}
	}

	/**
	 * Returns the name of the map.
	 */
	public String getMapName()
	{
		return mapName;
	}

	/**
	 * Returns the object of the object structure.
	 */
	public String getObjectName()
	{
		return objectName;
	}

	/**
	 * Returns the hierarchy path of the object in the object structure.
	 */
	public String getObjectPath()
	{
		return hierPath;
	}

	/**
	 * Returns the path of the JSON from the root.
	 */
	public String getRelpropPath()
	{
		return relPropPath;
	}

	/**
	 * Returns the path of the JSON from the JSON of the parent detail.
	 */
	public String getRelpropName()
	{
		return relPropName;
	}

	/**
	 * Returns the index of the element taken where the JSON is an array, -1 for all.
	 */
	public int getPropertyIndex()
	{
		return relPropIndex;
	}

	/**
	 * Returns the id of the object in the map.
	 */
	public int getObjectId()
	{
		return objectId;
	}

	/**
	 * Returns the process order of the detail.
	 */
	public int getProcessOrder()
	{
		return processOrder;
	}

	/**
	 * Returns the condition (a script expression) that the JSON or record must meet, or null.
	 */
	public String getCondition()
	{
		return condition;
	}

	/**
	 * Returns the relationship from the parent record to the records of this detail.
	 */
	public String getRelation()
	{
		return relation;
	}

	/**
	 * Returns whether the JSON of the detail is an array.
	 */
	public boolean isArray()
	{
		return isArray;
	}

	/**
	 * Returns the mapped properties (changeable).
	 */
	public List<JSONMapPropertyInfo> getProperties()
	{
		return properties;
	}

	/**
	 * Returns the siblings, or null.
	 */
	public List<JSONMapDetailInfo> getSiblingsHier()
	{
		return siblings;
	}

	/**
	 * Returns the children.
	 */
	public List<JSONMapDetailInfo> getChildren()
	{
		return children;
	}
}
