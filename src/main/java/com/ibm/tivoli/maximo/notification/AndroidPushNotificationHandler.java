package com.ibm.tivoli.maximo.notification;

import com.ibm.json.java.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import psdi.iface.router.Router;
import psdi.iface.router.RouterHandler;
import psdi.util.MXException;

/**
 * Sends a push notification to an Android device through the push service of the end point
 * ANDROIDPUSH (an HTTP end point whose URL is the service's): the request is the JSON object
 * {"to": the device id (metadata DEVICEID), "data": the message text}.
 */
public class AndroidPushNotificationHandler implements RouterHandler
{
	public static final String ENDPOINT = "ANDROIDPUSH";

	/**
	 * Posts the message to the device of metadata DEVICEID and gives the service's reply.
	 */
	@Override
	public byte[] invoke(Map<String, ?> metaData, byte[] data) throws MXException
	{
		JSONObject push = new JSONObject();
		push.put("to", metaData.get("DEVICEID"));
		push.put("data", new String(data, StandardCharsets.UTF_8));
		return Router.getHandler(ENDPOINT).invoke(new HashMap<String, Object>(), push.toString().getBytes(StandardCharsets.UTF_8));
	}
}
