package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;
import java.util.List;

import psdi.util.MXException;
import psdi.util.logging.MXCorrelator;
import psdi.util.logging.MXLogger;

/**
 * The handler of a route of the REST interface (APIROUTE.CLASSNAME, made with its no-argument
 * constructor): the servlet hands it the request's context and calls handleRequest.
 */
public abstract class AbstractRouteHandler
{
	protected MXCorrelator correlator;
	protected MaximoAuthenticator authHandler;
	protected MXLogger logger;
	protected String method;
	protected RouteInfo routeInfo;
	/** The request path after the context, e.g. os/mxasset/12. */
	protected String resReqPath;
	/** The segments of the request path; the first is the route. */
	protected List<String> resPath;
	/** The request body, null when none was read. */
	protected byte[] requestData;

	public void setCorrelator(MXCorrelator correlator)
	{
		this.correlator = correlator;
	}

	public void setAuthHandler(MaximoAuthenticator authHandler)
	{
		this.authHandler = authHandler;
	}

	public void setLogger(MXLogger logger)
	{
		this.logger = logger;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setRouteInfo(RouteInfo routeInfo)
	{
		this.routeInfo = routeInfo;
	}

	public void setResReqPath(String resReqPath)
	{
		this.resReqPath = resReqPath;
	}

	public void setPathTokens(List<String> pathTokens)
	{
		this.resPath = pathTokens;
	}

	public void setRequestData(byte[] requestData)
	{
		this.requestData = requestData;
	}

	/**
	 * Answers the request.
	 */
	public abstract OslcResourceResponse handleRequest(OslcRequest request) throws MXException, RemoteException;

	/**
	 * A 200 answer with a JSON array.
	 */
	protected OslcResourceResponse okJSONResponse(JSONArray ja)
	{
		return new OslcResourceResponse(OslcUtils.jsonarrayToBytes(ja), "application/json", null);
	}

	/**
	 * A 200 answer with a JSON object.
	 */
	protected OslcResourceResponse okJSONResponse(JSONObject jo)
	{
		return new OslcResourceResponse(jo);
	}
}
