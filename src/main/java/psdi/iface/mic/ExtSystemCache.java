/*
 * Holds each row of MAXEXTSYSTEM as an ExtSystemInfo keyed by the exact system name. The table is
 * loaded on the first lookup and rebuilt in full on every reload. The singleton registers itself
 * with the server's cache registry when it is first requested, under the key that getName returns.
 * A new map is filled and then swapped into the volatile field, so readers never see a half-loaded
 * table.
 */
package psdi.iface.mic;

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

/**
 * Cache of the external systems (table MAXEXTSYSTEM).
 */
public class ExtSystemCache implements MaximoCache
{
	private static final String NAME = "EXTSYSTEM";
	private static ExtSystemCache instance;
	private volatile Map<String, ExtSystemInfo> systems;

	/**
	 * The cache, registered with the server on first use.
	 */
	public static synchronized ExtSystemCache getInstance() throws MXException
	{
		if (instance == null)
		{
			instance = new ExtSystemCache();
			try
			{
				MXServer.getMXServer().addToMaximoCache(NAME, instance);
			}
			catch (RemoteException e)
			{
				throw new MXSystemException("system", "remoteexception", e);
			}
		}
		return instance;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public void init() throws MXException
	{
		// Keys here are case-sensitive, unlike those of the enterprise-service cache.
		Map<String, ExtSystemInfo> loaded = new ConcurrentHashMap<String, ExtSystemInfo>();
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select extsysname, enabled, endpointname, outseqqueuename, inseqqueuename, incontqueuename, bidiconfig, jmsmsgencoding from maxextsystem"))
		{
			// Only an ENABLED value of 1 counts as enabled; 0 and NULL both give false.
			while (rs.next())
				loaded.put(rs.getString(1), new ExtSystemInfo(rs.getString(1), rs.getInt(2) == 1, rs.getString(3), rs.getString(4), rs.getString(5),
					rs.getString(6), rs.getString(7), rs.getString(8)));
		}
		catch (SQLException | RemoteException e)
		{
			// A failed load leaves the earlier map in place.
			throw new MXSystemException("system", "sql", e);
		}
		systems = loaded;
	}

	@Override
	public void reload() throws MXException
	{
		init();
	}

	@Override
	public void reload(String key) throws MXException
	{
		// Reloads every system, whatever the key.
		init();
	}

	/**
	 * Loads on first use; later calls return the map from the last successful load.
	 */
	private Map<String, ExtSystemInfo> systems() throws MXException
	{
		if (systems == null)
			init();
		return systems;
	}

	/**
	 * The external system of a name, or null.
	 */
	public ExtSystemInfo getExtSystemInfo(String extSysName) throws MXException
	{
		// Null is answered here because ConcurrentHashMap rejects null keys.
		return extSysName == null ? null : systems().get(extSysName);
	}

	public boolean isExtSystemEnabled(String extSysName) throws MXException
	{
		ExtSystemInfo info = getExtSystemInfo(extSysName);
		return info != null && info.isEnabled();
	}

	/**
	 * Returns false when the table is empty and stops at the first enabled system.
	 */
	public boolean isAnyExtSystemEnabled() throws MXException
	{
		for (ExtSystemInfo info : systems().values())
			if (info.isEnabled())
				return true;
		return false;
	}
}
