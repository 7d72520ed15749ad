package com.ibm.tivoli.maximo.oslc.provider;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The HTTP status of errors (table OSLCERROR: message group and key, or the group alone for all its
 * keys) (cache OSLCERROR).
 */
public class OslcErrorCache implements MaximoCache
{
	private static OslcErrorCache instance;
	private final Map<String, Integer> codes = new ConcurrentHashMap<String, Integer>();

	private OslcErrorCache()
	{
	}

	/**
	 * The cache, loaded and registered with the server on first use.
	 */
	public static synchronized OslcErrorCache getInstance() throws MXException, RemoteException
	{
		if (instance == null)
		{
			OslcErrorCache cache = new OslcErrorCache();
			cache.init();
			MXServer.getMXServer().addToMaximoCache(cache.getName(), cache);
			instance = cache;
		}
		return instance;
	}

	public String getName()
	{
		return "OSLCERROR";
	}

	public void init() throws MXException
	{
		Map<String, Integer> loaded = new HashMap<String, Integer>();
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select msggroup, msgkey, httpcode from oslcerror"))
		{
			while (rs.next())
				loaded.put(rs.getString(1) + "|" + (rs.getString(2) == null ? "" : rs.getString(2)), rs.getInt(3));
			codes.putAll(loaded);
			codes.keySet().retainAll(loaded.keySet());
		}
		catch (SQLException | RemoteException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	public void reload() throws MXException
	{
		init();
	}

	public void reload(String key) throws MXException
	{
		init();
	}

	/**
	 * The HTTP status of an error (by group and key, else by group), -1 when none is set.
	 */
	public int getHttpErrorCode(MXException me)
	{
		Integer code = codes.get(me.getErrorGroup() + "|" + me.getErrorKey());
		if (code == null)
			code = codes.get(me.getErrorGroup() + "|");
		return code == null ? -1 : code;
	}
}
