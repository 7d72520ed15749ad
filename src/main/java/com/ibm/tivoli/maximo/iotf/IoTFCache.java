package com.ibm.tivoli.maximo.iotf;

import java.rmi.RemoteException;
import java.util.Map;

import psdi.iface.mic.MicUtil;
import psdi.mbo.AbstractMaximoMTEnabledCache;
import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Cache of the IoT configuration (tables IOTFHISTORIAN, IOTFCFG, IOTFDEVICETYPECFG and
 * IOTFDEVICEMAPPING), one IoTFCacheImpl per tenant, registered as IOTF.
 */
public class IoTFCache extends AbstractMaximoMTEnabledCache
{
	private static IoTFCache iotfCache = null;

	static
	{
		try
		{
			iotfCache = new IoTFCache();
		}
		catch (Exception e)
		{
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
		}
	}

	private IoTFCache() throws MXException, RemoteException
	{
		super();
		init();
		MXServer.getMXServer().addToMaximoCache(getName(), this);
	}

	/**
	 * Returns the instance of the cache.
	 */
	public static IoTFCache getInstance()
	{
		return iotfCache;
	}

	/**
	 * Returns the name of the cache.
	 */
	public String getName()
	{
		return "IOTF";
	}

	/**
	 * The organization of a name, or null.
	 */
	public IoTFInfo getIoTFInfo(String org)
	{
		return impl().getIoTFInfo(org);
	}

	/**
	 * The historian of a name, or null.
	 */
	public IoTFHistorianInfo getIoTFHistorianInfo(String historian)
	{
		return impl().getIoTFHistorianInfo(historian);
	}

	/**
	 * The name of the default historian, or null.
	 */
	public String getDefaultHistorian()
	{
		return impl().getDefaultHistorian();
	}

	/**
	 * The historians by name.
	 */
	public Map<String, IoTFHistorianInfo> getAllHistorians()
	{
		return impl().getAllHistorians();
	}

	private IoTFCacheImpl impl()
	{
		return (IoTFCacheImpl) getCache();
	}

	/**
	 * Returns a new, empty unit of the cache.
	 */
	@Override
	protected MaximoCache getCachedUnit()
	{
		return new IoTFCacheImpl();
	}
}
