package com.ibm.tivoli.maximo.fdmbo.map;

import java.rmi.RemoteException;

import psdi.iface.mic.MicUtil;
import psdi.mbo.AbstractMaximoMTEnabledCache;
import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Cache of the JSON maps (tables JSONMAPPING, JSONMAPDETAIL, JSONMAPPROPS and
 * JSONMAPPROPVALUES), one JSONMapperCacheImpl per tenant, registered as JSONMAP.
 */
public class JSONMapperCache extends AbstractMaximoMTEnabledCache
{
	private static JSONMapperCache jsonMapperCache = null;

	static
	{
		try
		{
			jsonMapperCache = new JSONMapperCache();
		}
		catch (Exception e)
		{
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
		}
	}

	private JSONMapperCache() throws MXException, RemoteException
	{
		super();
		init();
		MXServer.getMXServer().addToMaximoCache(getName(), this);
	}

	/**
	 * Returns the instance of the cache.
	 */
	public static JSONMapperCache getInstance()
	{
		return jsonMapperCache;
	}

	/**
	 * Reloads the maps.
	 */
	@Override
	public void reload() throws MXException
	{
		getCache().reload();
	}

	/**
	 * Reloads the maps.
	 */
	@Override
	public void reload(String key) throws MXException
	{
		reload();
	}

	/**
	 * Returns the name of the cache.
	 */
	public String getName()
	{
		return JSONMapperCacheImpl.NAME;
	}

	/**
	 * Returns the map of a name, or null.
	 */
	public JSONMapInfo getMapInfo(String mapName)
	{
		return ((JSONMapperCacheImpl) getCache()).getMapInfo(mapName);
	}

	/**
	 * Returns a new, empty unit of the cache.
	 */
	@Override
	protected MaximoCache getCachedUnit()
	{
		return new JSONMapperCacheImpl();
	}
}
