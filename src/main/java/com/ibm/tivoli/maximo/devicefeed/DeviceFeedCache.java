package com.ibm.tivoli.maximo.devicefeed;

import java.rmi.RemoteException;

import psdi.iface.mic.MicUtil;
import psdi.mbo.AbstractMaximoMTEnabledCache;
import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Cache of the device feed maps (table DEVICEFEEDMAPPER), one DeviceFeedCacheImpl per tenant,
 * registered as DEVFEEDMAP.
 */
public class DeviceFeedCache extends AbstractMaximoMTEnabledCache
{
	private static DeviceFeedCache deviceFeedCache = null;

	static
	{
		try
		{
			deviceFeedCache = new DeviceFeedCache();
		}
		catch (Exception e)
		{
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
		}
	}

	private DeviceFeedCache() throws MXException, RemoteException
	{
		super();
		init();
		MXServer.getMXServer().addToMaximoCache(getName(), this);
	}

	/**
	 * Returns the instance of the cache.
	 */
	public static DeviceFeedCache getInstance()
	{
		return deviceFeedCache;
	}

	/**
	 * Returns the name of the cache.
	 */
	public String getName()
	{
		return "DEVFEEDMAP";
	}

	/**
	 * The map of a device: of the device, else of its type, else of its organization; or null.
	 */
	public DeviceFeedInfo getDeviceFeedInfo(String deviceOrg, String deviceType, String deviceId)
	{
		return ((DeviceFeedCacheImpl) getCache()).getDeviceFeedInfo(deviceOrg, deviceType, deviceId);
	}

	/**
	 * Returns a new, empty unit of the cache.
	 */
	@Override
	protected MaximoCache getCachedUnit()
	{
		return new DeviceFeedCacheImpl();
	}
}
