package com.ibm.tivoli.maximo.iotf;

import java.util.HashMap;
import java.util.Map;

import com.ibm.tivoli.maximo.iotf.processor.IoTProcessor;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * An IoT organization (a row of IOTFCFG): its credentials, its historian, the IoTProcessor class
 * that talks to the IoT platform, and its device types.
 */
public class IoTFInfo
{
	private final String org;
	private final String apiKey;
	private final String authToken;
	private final String historian;
	private final String processor;
	private final Map<String, IoTFDeviceTypeInfo> deviceTypes = new HashMap<String, IoTFDeviceTypeInfo>();
	private IoTProcessor connector;

	public IoTFInfo(String org, String apiKey, String authToken, String historian, String processor)
	{
		this.org = org;
		this.apiKey = apiKey;
		this.authToken = authToken;
		this.historian = historian;
		this.processor = processor;
	}

	/**
	 * Adds a device type.
	 */
	public void addDeviceTypeInfo(IoTFDeviceTypeInfo deviceTypeInfo)
	{
		deviceTypes.put(deviceTypeInfo.getDeviceType(), deviceTypeInfo);
	}

	/**
	 * The device types by name.
	 */
	public Map<String, IoTFDeviceTypeInfo> getDeviceTypeInfo()
	{
		return deviceTypes;
	}

	/**
	 * The device type of a name, or null.
	 */
	public IoTFDeviceTypeInfo getDeviceTypeInfo(String deviceType)
	{
		return deviceTypes.get(deviceType);
	}

	/**
	 * The end point of the organization's historian, or null when it has none.
	 */
	public String getHistorianEndPoint()
	{
		IoTFHistorianInfo info = historian == null ? null : IoTFCache.getInstance().getIoTFHistorianInfo(historian);
		return info == null ? null : info.getEndPointName();
	}

	/**
	 * The processor that talks to the IoT platform for the organization: of the configured class,
	 * else the default one.
	 */
	public synchronized IoTProcessor getIoTConnector() throws MXException
	{
		if (connector == null)
		{
			try
			{
				connector = processor == null || processor.trim().isEmpty() ? new IoTProcessor() : (IoTProcessor) Class.forName(processor.trim()).newInstance();
			}
			catch (Exception e)
			{
				throw new MXApplicationException("fdmbo", "noclass", new String[] { processor }, e);
			}
		}
		return connector;
	}

	public String getOrg()
	{
		return org;
	}

	public String getApiKey()
	{
		return apiKey;
	}

	public String getAuthToken()
	{
		return authToken;
	}
}
