/*
 * Platform stand-in for the JSON4J library: parses JSON text with the Jackson library into
 * JSONObject (objects), JSONArray (arrays), String, Boolean, null and numbers (Integer where the
 * value fits, else Long; Double for decimals).
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSON
{
	private static final ObjectMapper MAPPER = new ObjectMapper().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

	/**
	 * Parses a JSON object or array from a stream.
	 */
	public static JSONArtifact parse(InputStream is) throws IOException
	{
		return parse(is, false);
	}

	/**
	 * Parses a JSON object or array from a stream; objects always keep the order of their keys, so
	 * the order flag asks for nothing more.
	 */
	public static JSONArtifact parse(InputStream is, boolean order) throws IOException
	{
		Object value = convert(MAPPER.readTree(is));
		if (!(value instanceof JSONArtifact))
			throw new IOException("The text is not a JSON object or array");
		return (JSONArtifact) value;
	}

	private static Object convert(JsonNode node)
	{
		if (node.isObject())
		{
			JSONObject jo = new JSONObject();
			for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();)
			{
				Map.Entry<String, JsonNode> field = it.next();
				jo.put(field.getKey(), convert(field.getValue()));
			}
			return jo;
		}
		if (node.isArray())
		{
			JSONArray ja = new JSONArray();
			for (JsonNode item : node)
				ja.add(convert(item));
			return ja;
		}
		if (node.isTextual())
			return node.textValue();
		if (node.isBoolean())
			return node.booleanValue();
		if (node.isIntegralNumber())
			return node.canConvertToInt() ? (Object) node.intValue() : node.canConvertToLong() ? (Object) node.longValue() : node.numberValue();
		if (node.isNumber())
			return node.doubleValue();
		return null;
	}

	/**
	 * Writes a JSON object or array as JSON text in UTF-8; the stream stays open.
	 */
	static void write(Object artifact, OutputStream os) throws IOException
	{
		MAPPER.writeValue(os, artifact);
		os.flush();
	}

	/**
	 * A JSON object or array as JSON text.
	 */
	static String toText(Object artifact)
	{
		try
		{
			return MAPPER.writeValueAsString(artifact);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
