package com.ibm.tivoli.maximo.iotf.processor;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import com.ibm.tivoli.maximo.fdmbo.URLFormatter;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import psdi.iface.mic.EndPointCache;
import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.mic.MicUtil;
import psdi.iface.router.Router;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Talks to the IoT platform's REST API through the end point that property mxe.int.iotfep names:
 * its URL (with ctx:iotforg for the organization) is the API's base, the API key and token are
 * the basic credentials.
 */
public class IoTProcessor
{
	public IoTProcessor()
	{
	}

	/**
	 * Sends GET to a path of the API (the base itself when null) and gives the reply; a reply
	 * status of 400 or more is an error.
	 */
	public byte[] invokeIoTAPI(String org, String apiKey, String authToken, String apiURL) throws RemoteException, MXException
	{
		String endPointName = MicUtil.getProperty("mxe.int.iotfep");
		MaxEndPointInfo epInfo = EndPointCache.getInstance().getEndPointInfo(endPointName);
		if (epInfo == null || epInfo.getProperty("URL") == null || epInfo.getProperty("URL").getValue() == null)
			throw new MXApplicationException("iotf", "noep");
		URLFormatter uf = new URLFormatter();
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("iotforg", org);
		uf.setContext(ctx);
		String url = uf.format(epInfo.getProperty("URL").getValue(), null);
		if (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		if (apiURL != null)
			url = url + "/" + apiURL;

		Map<String, Object> metaData = new HashMap<String, Object>();
		metaData.put("URL", url);
		metaData.put("HTTPMETHOD", "GET");
		metaData.put("USERNAME", apiKey);
		metaData.put("PASSWORD", authToken);
		metaData.put("ERRORONSTATUS", false);
		Map<String, String> responseHeaders = new HashMap<String, String>();
		metaData.put("RESPONSE_HEADERS", responseHeaders);
		byte[] response = Router.getHandler(endPointName).invoke(metaData, null);
		String respStatus = responseHeaders.get("RESPONSE_STATUS");
		if (respStatus != null && Integer.parseInt(respStatus) >= 400)
			throw new MXApplicationException("iotf", "invalidresponse", new String[] { respStatus, responseHeaders.get("RESPONSE_STATUS_TEXT") });
		return response;
	}

	/**
	 * Checks the organization and credentials: the API's reply to its base, as a JSON object.
	 */
	public Map<String, Object> ping(String org, String apiKey, String authToken) throws RemoteException, MXException
	{
		return OslcUtils.bytesToJSONObject(invokeIoTAPI(org, apiKey, authToken, null));
	}
}
