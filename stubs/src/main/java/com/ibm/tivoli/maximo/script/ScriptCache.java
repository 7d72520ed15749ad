/*
 * Platform stand-in for automation scripts: the scripts of table AUTOSCRIPT by name, read at the
 * first use and again when the cache "SCRIPT" is reloaded.
 */
package com.ibm.tivoli.maximo.script;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class ScriptCache implements MaximoCache
{
	private static ScriptCache instance;
	private volatile Map<String, ScriptInfo> scripts = new ConcurrentHashMap<String, ScriptInfo>();

	/**
	 * The cache, read and registered with the server at the first call.
	 */
	public static synchronized ScriptCache getInstance() throws MXException, RemoteException
	{
		if (instance == null)
		{
			ScriptCache cache = new ScriptCache();
			cache.init();
			MXServer.getMXServer().addToMaximoCache(cache.getName(), cache);
			instance = cache;
		}
		return instance;
	}

	/**
	 * The script of a name, or null when there is none.
	 */
	public ScriptInfo getScriptInfo(String name)
	{
		return scripts.get(name);
	}

	@Override
	public void init() throws MXException
	{
		Map<String, ScriptInfo> read = new ConcurrentHashMap<String, ScriptInfo>();
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select autoscript, scriptlanguage, source, active from autoscript"))
		{
			while (rs.next())
				read.put(rs.getString(1), new ScriptInfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4) == 1));
		}
		catch (SQLException | RemoteException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		scripts = read;
	}

	@Override
	public void reload() throws MXException
	{
		init();
	}

	@Override
	public void reload(String key) throws MXException
	{
		init();
	}

	@Override
	public String getName()
	{
		return "SCRIPT";
	}
}
