/*
 * Answers /bus requests. It finds the top resource named by the second path segment and builds the
 * parent member from the encoded key. For a fourth segment, it loads the handler named in
 * BUSRESOURCE by reflection and renders that handler's result. resPath and resReqPath are
 * inherited from AbstractRouteHandler.
 */
package com.ibm.tivoli.maximo.oslc.provider.bus;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.provider.AbstractRouteHandler;
import com.ibm.tivoli.maximo.oslc.provider.OslcRequest;
import com.ibm.tivoli.maximo.oslc.provider.OslcResourceResponse;

import java.rmi.RemoteException;
import java.util.Map;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Route bus: /bus/&lt;top resource&gt;/&lt;encoded key&gt;[/&lt;resource&gt;[/&lt;member&gt;...]] (table
 * BUSRESOURCE), e.g. /bus/jmsqueue/&lt;encoded queue name&gt;/messages. The member of the top resource
 * is the parent resource, holding its key; the resource under it is answered by its handler, as JSON
 * (lean: href, member; otherwise rdf:about, rdfs:member, links as rdf:resource) or, for plain data,
 * as application/octet-stream.
 */
public class BusRouteHandler extends AbstractRouteHandler
{
	public OslcResourceResponse handleRequest(OslcRequest request) throws MXException, RemoteException
	{
		// For /bus/jmsqueue/KEY/messages, index 1 is jmsqueue, index 2 is KEY and index 3 is
		// messages. Fewer than three segments means no key, so the lookup is skipped and
		// invaliduricontext is thrown.
		BusResourceInfo top = resPath.size() < 3 ? null : BusResourceInfo.find(resPath.get(1), null);
		if (top == null)
			throw new MXApplicationException("oslc", "invaliduricontext", new String[] { resReqPath });
		boolean lean = request.isLeanJSON();
		// Uses the name as stored in the table and keeps the key segment still encoded.
		String base = OslcUtils.getResourceBaseURI() + "bus/" + top.getName() + "/" + resPath.get(2);
		BusResource parent = new BusResource(base);
		// Lean JSON uses the bare key property name and otherwise adds the spi: prefix; the value
		// is the decoded key.
		parent.setProperty(lean ? top.getKeyProperty() : "spi:" + top.getKeyProperty(), OslcUtils.recoverResourceId(resPath.get(2)));
		// A path that ends at the key answers only the parent member.
		if (resPath.size() == 3)
			return new OslcResourceResponse(toJSON(parent, lean));
		BusResourceInfo info = BusResourceInfo.find(resPath.get(3), top.getName());
		if (info == null)
			throw new MXApplicationException("oslc", "resourcenotfound", new String[] { resPath.get(3) });
		BaseResourceHandler handler;
		try
		{
			// The class needs a public (BusResourceInfo, String) constructor. Any reflective
			// failure, or a class that is not a BaseResourceHandler, becomes invalidrouteclass.
			handler = (BaseResourceHandler) Class.forName(info.getHandlerClass()).getConstructor(BusResourceInfo.class, String.class)
				.newInstance(info, base + "/" + resPath.get(3));
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			throw new MXApplicationException("oslc", "invalidrouteclass", e);
		}
		// rootRequest is true only when the path ends at the resource (four segments); longer
		// paths address a member.
		BusResource resource = handler.handleRequest(new ResourceContext(resPath, resPath.size() == 4, parent), new BusRequest(lean, request.getQueryParams()));
		// Plain data goes out as raw bytes. An unstructured resource without data, or a null
		// result, is resourcenotfound, never JSON.
		if (resource instanceof UnstructuredBusResource && ((UnstructuredBusResource) resource).getData() != null)
			return new OslcResourceResponse(((UnstructuredBusResource) resource).getData(), "application/octet-stream", null);
		if (resource == null || resource instanceof UnstructuredBusResource)
			throw new MXApplicationException("oslc", "resourcenotfound", new String[] { resReqPath });
		return new OslcResourceResponse(toJSON(resource, lean));
	}

	/**
	 * Writes the URI when it is not null. A property whose value is a BusResource becomes an
	 * object holding only that resource's URI, and collections recurse into their members.
	 */
	private static JSONObject toJSON(BusResource resource, boolean lean)
	{
		JSONObject jo = new JSONObject();
		if (resource.getURI() != null)
			jo.put(lean ? "href" : "rdf:about", resource.getURI());
		for (Map.Entry<String, Object> e : resource.getProperties().entrySet())
		{
			Object value = e.getValue();
			if (value instanceof BusResource)
			{
				JSONObject link = new JSONObject();
				link.put(lean ? "href" : "rdf:resource", ((BusResource) value).getURI());
				value = link;
			}
			jo.put(e.getKey(), value);
		}
		if (resource instanceof BusResourceCollection)
		{
			JSONArray members = new JSONArray();
			for (BusResource member : ((BusResourceCollection) resource).getResources())
				members.add(toJSON(member, lean));
			jo.put(lean ? "member" : "rdfs:member", members);
		}
		return jo;
	}
}
