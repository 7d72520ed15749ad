package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;
import java.util.Set;
import java.util.TreeSet;

import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * The service root document of the REST interface: its link, the signed-in user and the routes
 * (lean names: href, userid, routes with name and href; otherwise rdf:about, spi:userid,
 * spi:routes with spi:name and rdf:resource).
 */
public class JSONSystemResourceGenerator
{
	private final OslcRequest request;

	public JSONSystemResourceGenerator(OslcRequest request)
	{
		this.request = request;
	}

	public byte[] generateResource() throws MXException, RemoteException
	{
		boolean lean = request.isLeanJSON();
		String base = OslcUtils.getResourceBaseURI();
		JSONObject jo = new JSONObject();
		jo.put(lean ? "href" : "rdf:about", base);
		UserInfo userInfo = request.getUserInfo();
		if (userInfo != null)
		{
			jo.put(lean ? "userid" : "spi:userid", userInfo.getUserName());
			jo.put(lean ? "loginid" : "spi:loginid", userInfo.getLoginID());
		}
		Set<String> names = new TreeSet<String>();
		for (RouteInfo route : OslcRouteCache.getInstance().getRoutes())
			names.add(route.getRoute());
		names.add("os");
		JSONArray routes = new JSONArray();
		for (String name : names)
		{
			JSONObject route = new JSONObject();
			route.put(lean ? "name" : "spi:name", name);
			route.put(lean ? "href" : "rdf:resource", base + name);
			routes.add(route);
		}
		jo.put(lean ? "routes" : "spi:routes", routes);
		return OslcUtils.jsonToBytes(jo);
	}
}
