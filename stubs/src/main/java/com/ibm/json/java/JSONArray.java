/*
 * Platform stand-in for the JSON4J library: a JSON array, a list of JSON values. Parsing and
 * writing are done by JSON (Jackson).
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> implements JSONArtifact
{
	private static final long serialVersionUID = 1L;

	@Override
	public void serialize(OutputStream os) throws IOException
	{
		JSON.write(this, os);
	}

	/**
	 * The array as JSON text.
	 */
	@Override
	public String toString()
	{
		return JSON.toText(this);
	}
}
