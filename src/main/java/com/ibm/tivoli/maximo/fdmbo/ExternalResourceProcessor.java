package com.ibm.tivoli.maximo.fdmbo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;

import psdi.iface.mic.EndPointCache;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MaxEndPointPropInfo;
import psdi.iface.router.Router;
import psdi.mbo.MboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Reads an external JSON resource for a record through the resource's end point.
 */
public class ExternalResourceProcessor
{
	private final JSONResourceInfo resourceInfo;
	private final MboRemote owner;

	public ExternalResourceProcessor(JSONResourceInfo resourceInfo, MboRemote owner)
	{
		this.resourceInfo = resourceInfo;
		this.owner = owner;
	}

	/**
	 * Reads a page of the resource: the URL's placeholders are filled with ctx:pagesize,
	 * ctx:page and the record's attributes; a POST or PUT sends the integration context's
	 * postdata (else an empty JSON object). Returns the JSON of the reply, or null when it is
	 * empty.
	 */
	public JSONArtifact processResource(int pageSize, int currentPage) throws MXException, RemoteException
	{
		String endPoint = resourceInfo.getEndPointName();
		String url = resourceInfo.getURL();
		if (url == null)
		{
			MaxEndPointPropInfo prop = EndPointCache.getInstance().getEndPointInfo(endPoint).getProperty("URL");
			url = prop == null ? null : prop.getValue();
		}
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("pagesize", pageSize);
		context.put("page", currentPage);
		URLFormatter formatter = new URLFormatter();
		formatter.setContext(context);
		String method = resourceInfo.getHttpMethod() == null ? "GET" : resourceInfo.getHttpMethod().toUpperCase();
		Map<String, Object> metaData = new HashMap<String, Object>();
		if (url != null)
			metaData.put("URL", formatter.format(url, owner));
		metaData.put("HTTPMETHOD", method);
		metaData.put("mimetype", "application/json");
		byte[] data = null;
		if (method.equals("POST") || method.equals("PUT"))
		{
			IntegrationContext ctx = IntegrationContext.getCurrentContext();
			Object postData = ctx == null ? null : ctx.getProperty("postdata");
			data = (postData == null ? "{}" : postData.toString()).getBytes(StandardCharsets.UTF_8);
		}
		byte[] reply = Router.getHandler(endPoint).invoke(metaData, data);
		if (reply == null || new String(reply, StandardCharsets.UTF_8).trim().isEmpty())
			return null;
		try
		{
			return JSON.parse(new ByteArrayInputStream(reply));
		}
		catch (IOException e)
		{
			throw new MXApplicationException("iface", "ioerror", new Object[] { e.getMessage() }, e);
		}
	}
}
