/*
 * Serves the extended error document of one message: the path must read error, messages, id, and
 * the id goes to OslcErrorHandler, whose bytes and headers form the response.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Route error: /error/messages/&lt;message id&gt; answers the extended error document of a message.
 */
public class ErrorRouteHandler extends AbstractRouteHandler
{
	public OslcResourceResponse handleRequest(OslcRequest request) throws MXException, RemoteException
	{
		// Any path but exactly three segments with messages second (case ignored) is rejected.
		if (resPath.size() != 3 || !"messages".equalsIgnoreCase(resPath.get(1)))
			throw new MXApplicationException("oslc", "invaliduricontext", new String[] { resReqPath });
		Map<String, String> headers = new HashMap<String, String>();
		byte[] data = new OslcErrorHandler(request.getUserInfo()).serializeExtendedError(resPath.get(2), headers, request);
		return new OslcResourceResponse(data, null, headers);
	}
}
