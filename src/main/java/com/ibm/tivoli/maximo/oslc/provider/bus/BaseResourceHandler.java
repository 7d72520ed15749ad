package com.ibm.tivoli.maximo.oslc.provider.bus;

import java.rmi.RemoteException;
import java.util.Map;

import psdi.iface.mic.MicUtil;
import psdi.util.MXException;

/**
 * The handler of a bus resource (BUSRESOURCE.CLASSNAME).
 */
public abstract class BaseResourceHandler
{
	protected final BusResourceInfo resourceInfo;
	/** The URI of the handler's resource. */
	protected final String handlerResourceURI;

	public BaseResourceHandler(BusResourceInfo resourceInfo, String contextURI)
	{
		this.resourceInfo = resourceInfo;
		this.handlerResourceURI = contextURI;
	}

	/**
	 * Answers a request on the handler's resource or on a member of it.
	 */
	public abstract BusResource handleRequest(ResourceContext resCtx, BusRequest request) throws MXException, RemoteException;

	/**
	 * A new resource (a collection or not) with the handler's URI.
	 */
	protected Object createThisResource(boolean collection)
	{
		return collection ? new BusResourceCollection(handlerResourceURI) : new BusResource(handlerResourceURI);
	}

	/**
	 * Logs the properties of a resource (debug).
	 */
	protected void printProps(BusResource resource)
	{
		if (resource != null && MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
		{
			for (Map.Entry<String, Object> e : resource.getProperties().entrySet())
				MicUtil.INTEGRATIONLOGGER.debug(handlerResourceURI + " " + e.getKey() + "=" + e.getValue());
		}
	}
}
