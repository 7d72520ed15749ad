package com.ibm.tivoli.maximo.fdmbo.analyze;

import java.util.Map;
import java.util.regex.Pattern;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.fdmbo.JSONObjectInfo;
import com.ibm.tivoli.maximo.fdmbo.JSONPropertyInfo;

/**
 * Analyses JSON: the properties of an object with their JSON types.
 */
public class JSONAnalyzer
{
	private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}([T ]\\d{2}:\\d{2}.*)?");

	/**
	 * Returns the properties of an object, or of the first element of an array; null for
	 * anything else.
	 */
	public JSONObjectInfo analyze(Object json)
	{
		if (json instanceof JSONArray && !((JSONArray) json).isEmpty())
			json = ((JSONArray) json).get(0);
		if (!(json instanceof JSONObject))
			return null;
		JSONObjectInfo info = new JSONObjectInfo();
		for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet())
			info.addProperty(new JSONPropertyInfo(e.getKey(), typeOf(e.getValue())));
		return info;
	}

	private static String typeOf(Object value)
	{
		if (value instanceof String)
			return DATE.matcher((String) value).matches() ? "datetime" : "string";
		if (value instanceof Integer || value instanceof Long)
			return "integer";
		if (value instanceof Number)
			return "number";
		if (value instanceof Boolean)
			return "boolean";
		if (value instanceof JSONObject)
			return "object";
		if (value instanceof JSONArray)
			return "array";
		return "null";
	}
}
