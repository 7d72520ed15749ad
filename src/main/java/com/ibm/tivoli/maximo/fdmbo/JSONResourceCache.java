package com.ibm.tivoli.maximo.fdmbo;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.mbo.MaximoCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Cache of the external JSON resources (table JSONRESOURCE), registered as JSONRESOURCE.
 */
public class JSONResourceCache implements MaximoCache
{
	public static final String NAME = "JSONRESOURCE";

	private static JSONResourceCache instance = null;

	private volatile Map<String, JSONResourceInfo> resources = new ConcurrentHashMap<String, JSONResourceInfo>();

	/**
	 * Returns the cache, loaded and registered on first use.
	 */
	public static synchronized JSONResourceCache getInstance() throws MXException, RemoteException
	{
		if (instance == null)
		{
			JSONResourceCache cache = new JSONResourceCache();
			cache.init();
			MXServer.getMXServer().addToMaximoCache(NAME, cache);
			instance = cache;
		}
		return instance;
	}

	/**
	 * Returns the resource of a name, or null.
	 */
	public JSONResourceInfo getResourceInfo(String name)
	{
		return resources.get(name);
	}

	/**
	 * Loads the resources.
	 */
	public void init() throws MXException
	{
		try
		{
			MXServer server = MXServer.getMXServer();
			MboSetRemote set = server.getMboSet("JSONRESOURCE", server.getSystemUserInfo());
			try
			{
				Map<String, JSONResourceInfo> loaded = new ConcurrentHashMap<String, JSONResourceInfo>();
				for (MboRemote mbo = set.moveFirst(); mbo != null; mbo = set.moveNext())
				{
					String name = mbo.getString("resourcename");
					loaded.put(name, new JSONResourceInfo(name, mbo.getString("endpointname"), mbo.isNull("url") ? null : mbo.getString("url"),
						mbo.isNull("httpmethod") ? null : mbo.getString("httpmethod")));
				}
				resources = loaded;
			}
			finally
			{
				set.close();
			}
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	/**
	 * Loads the resources anew.
	 */
	public void reload() throws MXException
	{
		init();
	}

	/**
	 * Loads the resources anew.
	 */
	public void reload(String key) throws MXException
	{
		reload();
	}

	/**
	 * Returns the name of the cache.
	 */
	public String getName()
	{
		return NAME;
	}
}
