package com.ibm.tivoli.maximo.fdmbo;

/**
 * An external JSON resource (a row of JSONRESOURCE): read through an end point, with the URL
 * (placeholders as URLFormatter fills them; the end point's URL when not set) and HTTP method.
 */
public class JSONResourceInfo
{
	private final String name;
	private final String endPointName;
	private final String url;
	private final String httpMethod;

	public JSONResourceInfo(String name, String endPointName, String url, String httpMethod)
	{
		this.name = name;
		this.endPointName = endPointName;
		this.url = url;
		this.httpMethod = httpMethod;
	}

	/**
	 * Returns the name of the resource.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the end point the resource is read through.
	 */
	public String getEndPointName()
	{
		return endPointName;
	}

	/**
	 * Returns the URL, or null for the end point's URL.
	 */
	public String getURL()
	{
		return url;
	}

	/**
	 * Returns the HTTP method, or null for GET.
	 */
	public String getHttpMethod()
	{
		return httpMethod;
	}
}
