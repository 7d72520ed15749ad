package com.ibm.tivoli.maximo.devicefeed;

/**
 * The map of the data feed of a device organization, device type or device (a row of
 * DEVICEFEEDMAPPER): the mapper, its type and the object structure the data goes into.
 */
public class DeviceFeedInfo
{
	private final String deviceOrg;
	private final String deviceType;
	private final String deviceId;
	private final String mapper;
	private final String mapperType;
	private final boolean active;
	private final String osName;

	public DeviceFeedInfo(String deviceOrg, String deviceType, String deviceId, String mapper, String mapperType, boolean active, String osName)
	{
		this.deviceOrg = deviceOrg;
		this.deviceType = deviceType;
		this.deviceId = deviceId;
		this.mapper = mapper;
		this.mapperType = mapperType;
		this.active = active;
		this.osName = osName;
	}

	/**
	 * The map of the feed.
	 */
	public String getMapper()
	{
		return mapper;
	}

	/**
	 * The kind of the map.
	 */
	public String getMapperType()
	{
		return mapperType;
	}

	/**
	 * Whether the map is in use.
	 */
	public boolean isActive()
	{
		return active;
	}

	/**
	 * The object structure the feed's data goes into.
	 */
	public String getOsName()
	{
		return osName;
	}
}
