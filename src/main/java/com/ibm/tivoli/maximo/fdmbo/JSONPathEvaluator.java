package com.ibm.tivoli.maximo.fdmbo;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

/**
 * Finds the JSON of a path of a JSON map: property names separated by dots, from the given
 * object; an optional leading $ names the object itself ("", "$", "$.asset.meters", "meters").
 */
public class JSONPathEvaluator
{
	/**
	 * Returns the object or array at a path; an array on the way is entered at its first element;
	 * where the path ends at an array and index is not negative, the element at index. Null where
	 * the path leads to nothing or to a plain value.
	 */
	public static JSONArtifact parseObjectPath(JSONObject jo, String path, int index)
	{
		Object node = jo;
		String rest = path == null ? "" : path.trim();
		if (rest.startsWith("$"))
			rest = rest.substring(1);
		for (String name : rest.split("\\."))
		{
			if (name.isEmpty())
				continue;
			if (node instanceof JSONArray)
				node = ((JSONArray) node).isEmpty() ? null : ((JSONArray) node).get(0);
			if (!(node instanceof JSONObject))
				return null;
			node = ((JSONObject) node).get(name);
		}
		if (node instanceof JSONArray && index >= 0)
			node = index < ((JSONArray) node).size() ? ((JSONArray) node).get(index) : null;
		return node instanceof JSONArtifact ? (JSONArtifact) node : null;
	}

	/**
	 * Returns a value as text: text as it is, objects and arrays as JSON, null as null.
	 */
	public static String objectToString(Object value)
	{
		return value == null ? null : value.toString();
	}
}
