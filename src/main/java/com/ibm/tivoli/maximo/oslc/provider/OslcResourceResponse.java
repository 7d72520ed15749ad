/*
 * Holds one REST answer: a byte array or a stream, plus an optional file to remove after sending,
 * with headers, cookies and a status that starts at 200 (SC_OK). Each constructor sets exactly one
 * body kind and then calls init, which merges the caller's headers before the content type. The
 * JSON constructor serializes the object through OslcUtils and passes no extra headers. getHeaders
 * returns the live map, so addHeader and changes made through that map both reach the response.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * The answer of a REST request: bytes or a stream (with a file to delete after sending), the
 * headers (Content-Type among them), cookies and the status.
 */
public class OslcResourceResponse
{
	private byte[] resourceData;
	private InputStream resourceStream;
	private File fileToDelete;
	/**
	 * Filled by copying the caller's entries, so later changes to the caller's map do not reach
	 * this response.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();
	private Map<String, String> cookies;
	private int responseCode = HttpServletResponse.SC_OK;

	public OslcResourceResponse(byte[] data, String contentType, Map<String, String> headers)
	{
		this.resourceData = data;
		init(contentType, headers);
	}

	public OslcResourceResponse(InputStream stream, String contentType, Map<String, String> headers, File fileToDelete)
	{
		this.resourceStream = stream;
		this.fileToDelete = fileToDelete;
		init(contentType, headers);
	}

	/**
	 * A JSON answer.
	 */
	public OslcResourceResponse(JSONObject jo)
	{
		this(OslcUtils.jsonToBytes(jo), "application/json", null);
	}

	private void init(String contentType, Map<String, String> headers)
	{
		// The content type goes in after the copied headers so that it wins. For example, a map
		// holding Content-Type text/plain with contentType "application/json" ends as
		// application/json. Keys are case-sensitive, so a "content-type" entry would stay beside
		// it.
		if (headers != null)
			this.headers.putAll(headers);
		if (contentType != null)
			this.headers.put("Content-Type", contentType);
	}

	public byte[] getResourceData()
	{
		return resourceData;
	}

	public InputStream getResourceStream()
	{
		return resourceStream;
	}

	public File getFileToDelete()
	{
		return fileToDelete;
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public void addHeader(String name, String value)
	{
		headers.put(name, value);
	}

	public Map<String, String> getCookies()
	{
		return cookies;
	}

	public void setCookies(Map<String, String> cookies)
	{
		this.cookies = cookies;
	}

	public int getResponseCode()
	{
		return responseCode;
	}
}
