package com.ibm.tivoli.maximo.notification;

/**
 * A device that a person has registered for push notifications: its id and its type (Android, ...).
 */
public class DeviceInfo
{
	private final String deviceId;
	private final String type;

	public DeviceInfo(String deviceId, String type)
	{
		this.deviceId = deviceId;
		this.type = type;
	}

	/**
	 * The id that the push service knows the device by.
	 */
	public String getDeviceId()
	{
		return deviceId;
	}

	/**
	 * The type of the device, such as Android.
	 */
	public String getType()
	{
		return type;
	}
}
