package com.ibm.tivoli.maximo.iotf;

import java.util.HashMap;
import java.util.Map;

/**
 * A device type of an IoT organization (a row of IOTFDEVICETYPECFG): the external system and
 * enterprise service its data goes in by, its JSON maps, whether its devices are assets or
 * locations, and the mappings of its meters.
 */
public class IoTFDeviceTypeInfo
{
	private final String org;
	private final String deviceType;
	private final String extSystem;
	private final String serviceName;
	private final String mapper;
	private final String histMapper;
	private final String useWith;
	private final Map<String, IoTFDeviceMappingInfo> mappings = new HashMap<String, IoTFDeviceMappingInfo>();

	public IoTFDeviceTypeInfo(String org, String deviceType, String extSystem, String serviceName, String mapper, String histMapper, String useWith)
	{
		this.org = org;
		this.deviceType = deviceType;
		this.extSystem = extSystem;
		this.serviceName = serviceName;
		this.mapper = mapper;
		this.histMapper = histMapper;
		this.useWith = useWith;
	}

	/**
	 * Adds the mapping of a meter.
	 */
	public void addDeviceMappingInfo(IoTFDeviceMappingInfo mappingInfo)
	{
		mappings.put(mappingInfo.getMeterName(), mappingInfo);
	}

	/**
	 * The mappings by meter name.
	 */
	public Map<String, IoTFDeviceMappingInfo> getDeviceMappingInfo()
	{
		return mappings;
	}

	public String getDeviceType()
	{
		return deviceType;
	}

	/**
	 * The JSON map of real-time data, or null.
	 */
	public String getMapper()
	{
		return mapper;
	}

	/**
	 * The JSON map of historian data, or null.
	 */
	public String getHistMapper()
	{
		return histMapper;
	}

	/**
	 * ASSETS or LOCATIONS: what the devices of the type are.
	 */
	public String getUseWith()
	{
		return useWith;
	}

	/**
	 * The enterprise service that takes the type's device data.
	 */
	public String getServiceName()
	{
		return serviceName;
	}

	/**
	 * The external system that sends the type's device data.
	 */
	public String getExtSystem()
	{
		return extSystem;
	}
}
