/*
 * Loads the end points into a case-insensitive map with two queries. The first makes one entry per
 * end point with its handler class; the left join keeps an end point whose handler has no
 * MAXHANDLER row, with a null class. The second query adds each detail row as a property of its
 * end point. The map is built aside and put in the volatile field only after both queries succeed,
 * so readers always see a complete map. Loading happens on first lookup, and both reloads rebuild
 * everything.
 */
package psdi.iface.mic;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Cache of the end points (tables MAXENDPOINT, MAXENDPOINTDTL and MAXHANDLER), by name in any case.
 */
public class EndPointCache implements MaximoCache
{
	private static final String NAME = "ENDPOINT";
	private static EndPointCache instance;
	private volatile Map<String, MaxEndPointInfo> endPoints;

	/**
	 * The cache, registered with the server on first use.
	 */
	public static synchronized EndPointCache getInstance() throws MXException
	{
		if (instance == null)
		{
			instance = new EndPointCache();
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
		// Case-insensitive ordering lets a lookup of "myep" find an end point stored as "MYEP",
		// for properties too.
		Map<String, MaxEndPointInfo> loaded = new TreeMap<String, MaxEndPointInfo>(String.CASE_INSENSITIVE_ORDER);
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); Statement st = conn.createStatement())
		{
			try (ResultSet rs = st.executeQuery("select e.endpointname, e.handlername, h.handlerclass from maxendpoint e left join maxhandler h on h.handlername = e.handlername"))
			{
				while (rs.next())
					loaded.put(rs.getString(1), new MaxEndPointInfo(rs.getString(1), rs.getString(2), rs.getString(3),
						new TreeMap<String, MaxEndPointPropInfo>(String.CASE_INSENSITIVE_ORDER)));
			}
			try (ResultSet rs = st.executeQuery("select endpointname, property, value from maxendpointdtl"))
			{
				while (rs.next())
				{
					MaxEndPointInfo info = loaded.get(rs.getString(1));
					// Detail rows whose end point name is not in MAXENDPOINT are dropped.
					if (info != null)
						info.getProperties().put(rs.getString(2), new MaxEndPointPropInfo(rs.getString(2), rs.getString(3)));
				}
			}
		}
		catch (SQLException | RemoteException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		// Assigned last, so an SQL failure leaves the previous map in use.
		endPoints = loaded;
	}

	@Override
	public void reload() throws MXException
	{
		init();
	}

	@Override
	public void reload(String key) throws MXException
	{
		// The key is ignored, so a single end point is never refreshed alone.
		init();
	}

	private Map<String, MaxEndPointInfo> endPoints() throws MXException
	{
		// getInstance does not call init, so the first lookup loads the map.
		if (endPoints == null)
			init();
		return endPoints;
	}

	/**
	 * The end point of a name, or null.
	 */
	public MaxEndPointInfo getEndPointInfo(String endPointName) throws MXException
	{
		// A null name gives null without loading the cache.
		return endPointName == null ? null : endPoints().get(endPointName);
	}

	/**
	 * The properties of an end point by name, or null for an unknown end point.
	 */
	public Map<String, MaxEndPointPropInfo> getEndPointProperties(String endPointName) throws MXException
	{
		MaxEndPointInfo info = getEndPointInfo(endPointName);
		return info == null ? null : info.getProperties();
	}
}
