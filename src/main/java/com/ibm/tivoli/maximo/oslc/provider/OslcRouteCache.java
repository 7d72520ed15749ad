package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The routes of the REST interface (table APIROUTE) by route and HTTP method (cache OSLCROUTE).
 */
public class OslcRouteCache implements MaximoCache
{
	private static OslcRouteCache instance;
	private final Map<String, RouteInfo> routes = new ConcurrentHashMap<String, RouteInfo>();

	private OslcRouteCache()
	{
	}

	/**
	 * The cache, loaded and registered with the server on first use.
	 */
	public static synchronized OslcRouteCache getInstance() throws MXException, RemoteException
	{
		if (instance == null)
		{
			OslcRouteCache cache = new OslcRouteCache();
			cache.init();
			MXServer.getMXServer().addToMaximoCache(cache.getName(), cache);
			instance = cache;
		}
		return instance;
	}

	public String getName()
	{
		return "OSLCROUTE";
	}

	public void init() throws MXException
	{
		Map<String, RouteInfo> loaded = new HashMap<String, RouteInfo>();
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select route, httpmethod, classname, app, optionname from apiroute"))
		{
			while (rs.next())
			{
				RouteInfo info = new RouteInfo(rs.getString(1).toLowerCase(), rs.getString(2).toUpperCase(), rs.getString(3), rs.getString(4), rs.getString(5));
				loaded.put(info.getRoute() + "|" + info.getMethod(), info);
			}
			routes.putAll(loaded);
			routes.keySet().retainAll(loaded.keySet());
		}
		catch (SQLException | RemoteException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	public void reload() throws MXException
	{
		init();
	}

	public void reload(String key) throws MXException
	{
		init();
	}

	/**
	 * The route of a first path segment (any case) and an HTTP method, or null.
	 */
	public RouteInfo getRouteInfo(String route, String method)
	{
		return routes.get(route.toLowerCase() + "|" + method.toUpperCase());
	}

	/**
	 * The route that takes POST (and PUT) requests, or null.
	 */
	public RouteInfo getPOSTRouteInfo(String route)
	{
		return getRouteInfo(route, "POST");
	}

	/**
	 * All routes.
	 */
	public Collection<RouteInfo> getRoutes()
	{
		return routes.values();
	}
}
