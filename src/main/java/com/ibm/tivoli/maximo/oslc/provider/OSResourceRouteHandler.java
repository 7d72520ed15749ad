/*
 * Serves an object structure as a REST resource. handleRequest checks the structure name, its
 * use-with value and its license, then resolves the rest of the path to a set or one record. A GET
 * serializes that result as JSON; with the action parameter, an action handler runs instead. The
 * handler's class is found by action name in OSLCACTION and created by reflection. It is then
 * given the structure name and the set, and called with the request body.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MboSetIterator;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Route os: /os/&lt;structure&gt;[/&lt;id&gt;...]. GET answers the JSON of the collection (the request's
 * page) or of the record; with parameter action (GET or POST) it runs the action's handler (table
 * OSLCACTION) on the addressed records.
 */
public class OSResourceRouteHandler extends AbstractRouteHandler
{
	public OslcResourceResponse handleRequest(OslcRequest request) throws MXException, RemoteException
	{
		if (resPath.size() < 2)
			throw new MXApplicationException("oslc", "invaliduricontext", new String[] { resReqPath });
		// Names are upper-cased, so os/abc and os/ABC address the same structure.
		String osName = resPath.get(1).toUpperCase();
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName);
		if (mosInfo == null)
			throw new MXApplicationException("system", "unknownobject", new String[] { osName });
		String useWith = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("INTUSEWITH", mosInfo.getUseWithApp());
		// Only OSLC structures are served; INTEGRATION ones pass only when the resource cache
		// allows them, the value being compared after translation to its internal form.
		if (!useWith.equalsIgnoreCase("OSLC") && (!useWith.equalsIgnoreCase("INTEGRATION") || !OslcResourceCache.getInstance().isAllowIntegrationOSAsResource()))
			throw new MXApplicationException("iface", "mosusewith", new String[] { useWith });
		if (!MicUtil.checkLicense(mosInfo.getPrimaryMosDetailInfo().getLicenseKeys()))
			throw new MXApplicationException("oslc", "notlicense");
		// The sub-list drops the route name, so the resolver sees the structure name first.
		LocalURIResolver.ResolvedResource resource = new LocalURIResolver().resolvePath(osName, resPath.subList(1, resPath.size()), request);
		String action = request.getQueryParam("action");
		// The action is checked before the method, so it runs on GET or POST as its handler
		// requires.
		if (action != null)
			return runAction(action, osName, resource, request);
		if (!"GET".equalsIgnoreCase(method))
			throw new MXApplicationException("oslc", "invalidaction", new String[] { method });
		OSOslcJsonSerializer serializer = new OSOslcJsonSerializer(osName, request, OslcResourceCache.getInstance().getOslcResourceInfo(osName));
		if (resource.isCollection())
			return serializer.serializeResource(new MboSetIterator(resource.getMboSet()));
		return serializer.serializeResource(resource.getMbo());
	}

	private OslcResourceResponse runAction(String action, String osName, LocalURIResolver.ResolvedResource resource, OslcRequest request) throws MXException, RemoteException
	{
		RESTActionHandler handler;
		try
		{
			handler = (RESTActionHandler) Class.forName(getActionClass(action)).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			throw new MXApplicationException("oslc", "invalidaction", new String[] { action }, e);
		}
		// The handler states whether it expects GET; a mismatch either way is rejected.
		if (handler.isGET() != "GET".equalsIgnoreCase(method))
			throw new MXApplicationException("oslc", "invalidaction", new String[] { action });
		handler.osName = osName;
		handler.mboSet = resource.getMboSet();
		// A request without a body passes an empty array, never null.
		return handler.action(request, requestData == null ? new byte[0] : requestData);
	}

	private static String getActionClass(String action) throws MXException, RemoteException
	{
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("select classname from oslcaction where actionname = ?"))
		{
			// The name is lower-cased before the lookup, so Foo and foo select the same row.
			ps.setString(1, action.toLowerCase());
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
					throw new MXApplicationException("oslc", "invalidaction", new String[] { action });
				return rs.getString(1);
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
