package com.ibm.tivoli.maximo.fdmbo;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.tivoli.maximo.fdmbo.map.app.FldJSONPropertyName;

/**
 * The properties of an analysed JSON object, by key: the name without ':' (as '_') and blanks,
 * in upper case, with the characters that are no letters, digits, '_' or '$' replaced.
 */
public class JSONObjectInfo
{
	private final Map<String, JSONPropertyInfo> propertyMap = new LinkedHashMap<String, JSONPropertyInfo>();

	/**
	 * Adds a property.
	 */
	public void addProperty(JSONPropertyInfo property)
	{
		String key = property.getName().replace(':', '_').replaceAll("\\s", "").toUpperCase();
		propertyMap.put(FldJSONPropertyName.replaceInvalidChar(key), property);
	}

	/**
	 * Returns the properties by key, in the order of the JSON.
	 */
	public Map<String, JSONPropertyInfo> getPropertyMap()
	{
		return propertyMap;
	}
}
