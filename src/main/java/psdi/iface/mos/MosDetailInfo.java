package psdi.iface.mos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of an object structure (a row of MAXINTOBJDETAIL): the business object, its parent node,
 * the relationship from the parent, its columns and keys, and its child nodes.
 */
public class MosDetailInfo
{
	private final String mosName;
	private final String objectName;
	private final int objectId;
	private final int parentObjId;
	private final String parentObjName;
	private final String relation;
	private final String hierarchyPath;
	private final int processOrder;
	final Map<String, IfaceColumnInfo> columns = new LinkedHashMap<String, IfaceColumnInfo>();
	final List<MosDetailInfo> children = new ArrayList<MosDetailInfo>();
	MosDetailInfo parent;
	Set<String> licenseKeys = Collections.emptySet();

	MosDetailInfo(String mosName, String objectName, int objectId, int parentObjId, String parentObjName, String relation, String hierarchyPath, int processOrder)
	{
		this.mosName = mosName;
		this.objectName = objectName;
		this.objectId = objectId;
		this.parentObjId = parentObjId;
		this.parentObjName = parentObjName;
		this.relation = relation;
		this.hierarchyPath = hierarchyPath;
		this.processOrder = processOrder;
	}

	public String getMosName()
	{
		return mosName;
	}

	public String getObjectName()
	{
		return objectName;
	}

	public int getObjectId()
	{
		return objectId;
	}

	public int getParentObjId()
	{
		return parentObjId;
	}

	public String getParentObjName()
	{
		return parentObjName;
	}

	/**
	 * The relationship from the parent's object to this node's object (null on the top node).
	 */
	public String getRelation()
	{
		return relation;
	}

	public String getHierarchyPath()
	{
		return hierarchyPath;
	}

	/**
	 * The node's path in the structure (its hierarchy path).
	 */
	public String getObjectPath()
	{
		return hierarchyPath;
	}

	public int getProcessOrder()
	{
		return processOrder;
	}

	public MosDetailInfo getParent()
	{
		return parent;
	}

	/**
	 * The child nodes, in processing order.
	 */
	public List<MosDetailInfo> getChildren()
	{
		return children;
	}

	/**
	 * The columns of the node by attribute name.
	 */
	public Map<String, IfaceColumnInfo> getColumns()
	{
		return columns;
	}

	/**
	 * The key columns, in key order.
	 */
	public List<String> getKeys()
	{
		List<String> keys = new ArrayList<String>();
		for (IfaceColumnInfo column : columns.values())
			if (column.isKey())
				keys.add(column.getName());
		return keys;
	}

	/**
	 * The column of a message element name (attribute name or alias), or null.
	 */
	public IfaceColumnInfo getColumnForElement(String elementName)
	{
		for (IfaceColumnInfo column : columns.values())
			if (column.getAliasName().equalsIgnoreCase(elementName))
				return column;
		return null;
	}

	/**
	 * The child node of an object name, or null.
	 */
	public MosDetailInfo getChild(String childObjectName)
	{
		for (MosDetailInfo child : children)
			if (child.getObjectName().equalsIgnoreCase(childObjectName))
				return child;
		return null;
	}

	/**
	 * The licence keys the object needs (MAXINTOBJDETAIL.LICENSEKEYS, comma separated; none when empty).
	 */
	public Set<String> getLicenseKeys()
	{
		return licenseKeys;
	}
}
