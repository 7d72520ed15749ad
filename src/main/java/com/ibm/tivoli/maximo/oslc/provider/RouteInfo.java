package com.ibm.tivoli.maximo.oslc.provider;

/**
 * A route of the REST interface (a row of APIROUTE): the first path segment and HTTP method, the
 * handler class, and the application and signature option the route needs.
 */
public class RouteInfo
{
	private final String route;
	private final String method;
	private final String implClass;
	private final String sigApp;
	private final String sigOption;

	public RouteInfo(String route, String method, String implClass, String sigApp, String sigOption)
	{
		this.route = route;
		this.method = method;
		this.implClass = implClass;
		this.sigApp = sigApp;
		this.sigOption = sigOption;
	}

	public String getRoute()
	{
		return route;
	}

	public String getMethod()
	{
		return method;
	}

	/**
	 * The AbstractRouteHandler class of the route.
	 */
	public String getImplClass()
	{
		return implClass;
	}

	public String getSigApp()
	{
		return sigApp;
	}

	public String getSigOption()
	{
		return sigOption;
	}
}
