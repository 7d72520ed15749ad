package com.ibm.tivoli.maximo.interaction.obp;

import java.util.ArrayList;
import java.util.List;

/**
 * One XML element (or XML attribute) of a web-service request or response, with the elements
 * below it. A level with children may name the object whose records it carries (one element per
 * record); a level without an object only wraps its children. A leaf names the attribute whose
 * value it carries.
 */
public class WSIO
{
	private final String name;
	private final String namespace;
	private final int minOccurs;
	private final int maxOccurs;
	private final boolean xmlAttribute;
	private String objectName;
	private String attributeName;
	private final List<WSIO> children = new ArrayList<WSIO>();

	WSIO(String name, String namespace, int minOccurs, int maxOccurs, boolean xmlAttribute)
	{
		this.name = name;
		this.namespace = namespace == null ? "" : namespace;
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
		this.xmlAttribute = xmlAttribute;
	}

	/**
	 * The local name of the element.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * The namespace of the element, "" for none.
	 */
	public String getNamespace()
	{
		return namespace;
	}

	public int getMinOccurs()
	{
		return minOccurs;
	}

	/**
	 * The most times the element occurs, -1 for no limit.
	 */
	public int getMaxOccurs()
	{
		return maxOccurs;
	}

	/**
	 * True when the element may occur more than once.
	 */
	public boolean isArray()
	{
		return maxOccurs != 1;
	}

	/**
	 * True for an XML attribute of the level above.
	 */
	public boolean isXmlAttribute()
	{
		return xmlAttribute;
	}

	/**
	 * The object whose records this level carries, or null.
	 */
	public String getObjectName()
	{
		return objectName;
	}

	void setObjectName(String objectName)
	{
		this.objectName = objectName;
	}

	/**
	 * The attribute whose value this leaf carries, or null.
	 */
	public String getAttributeName()
	{
		return attributeName;
	}

	void setAttributeName(String attributeName)
	{
		this.attributeName = attributeName;
	}

	/**
	 * The elements and XML attributes below this one.
	 */
	public List<WSIO> getChildren()
	{
		return children;
	}
}
