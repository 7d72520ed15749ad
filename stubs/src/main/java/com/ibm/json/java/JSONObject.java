/*
 * Platform stand-in for the JSON4J library: a JSON object, a map of keys to JSON values that keeps
 * the order in which its keys were put. Parsing and writing are done by JSON (Jackson).
 */
package com.ibm.json.java;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

public class JSONObject extends LinkedHashMap<String, Object> implements JSONArtifact
{
	private static final long serialVersionUID = 1L;

	/**
	 * Parses a JSON object from its text; anything else (bad text, an array) is an IOException.
	 */
	public static JSONObject parse(String str) throws IOException
	{
		JSONArtifact artifact = JSON.parse(new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8)));
		if (!(artifact instanceof JSONObject))
			throw new IOException("The text is not a JSON object");
		return (JSONObject) artifact;
	}

	@Override
	public void serialize(OutputStream os) throws IOException
	{
		JSON.write(this, os);
	}

	/**
	 * The object as JSON text.
	 */
	@Override
	public String toString()
	{
		return JSON.toText(this);
	}
}
