package com.ibm.tivoli.maximo.iotf;

import java.util.HashMap;
import java.util.Map;

import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.router.HTTPHandler;
import psdi.util.MXException;

/**
 * The HTTP handler of the historian database's end point: documents go and come as JSON.
 */
public class IoTCloudantHTTPHandler extends HTTPHandler
{
	public IoTCloudantHTTPHandler()
	{
	}

	public IoTCloudantHTTPHandler(MaxEndPointInfo endPointInfo)
	{
		super(endPointInfo);
	}

	/**
	 * Sends the data as JSON (unless the metadata names another mimetype) and gives the reply.
	 */
	@Override
	public byte[] invoke(Map<String, ?> metaData, byte[] data) throws MXException
	{
		Map<String, Object> meta = new HashMap<String, Object>();
		if (metaData != null)
			meta.putAll(metaData);
		if (meta.get("mimetype") == null)
			meta.put("mimetype", "application/json");
		return super.invoke(meta, data);
	}
}
