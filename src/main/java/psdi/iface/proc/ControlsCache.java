package psdi.iface.proc;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Cache of the list controls of the external systems (table MAXEXTSYSCONTROL): per system and
 * control, the values set for the whole system, for an organization or for a site.
 */
public class ControlsCache implements MaximoCache
{
	private static final String NAME = "INTCONTROLS";
	private static ControlsCache instance;
	/** Rows (orgid, siteid, value) by system and control ("EXTSYS/CONTROL"). */
	private volatile Map<String, List<String[]>> controls;

	/**
	 * The cache, registered with the server on first use.
	 */
	public static synchronized ControlsCache getInstance() throws MXException
	{
		if (instance == null)
		{
			instance = new ControlsCache();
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
		Map<String, List<String[]>> loaded = new HashMap<String, List<String[]>>();
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select extsysname, ifacecontrol, orgid, siteid, value from maxextsyscontrol"))
		{
			while (rs.next())
				loaded.computeIfAbsent(key(rs.getString(1), rs.getString(2)), k -> new ArrayList<String[]>())
					.add(new String[] { rs.getString(3), rs.getString(4), rs.getString(5) });
		}
		catch (SQLException | RemoteException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		controls = loaded;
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

	private static String key(String extSys, String control)
	{
		return (extSys + "/" + control).toUpperCase();
	}

	/**
	 * The values of a list control of an external system for a site of an organization: the site's
	 * values if it has any, else the organization's, else the system-wide ones (an empty list if none).
	 */
	public List<String> getListControl(String extSys, String control, String orgId, String siteId) throws MXException
	{
		if (controls == null)
			init();
		List<String[]> rows = controls.get(key(extSys, control));
		List<String> values = new ArrayList<String>();
		if (rows == null)
			return values;
		for (int level = 0; level < 3 && values.isEmpty(); level++)
		{
			for (String[] row : rows)
			{
				boolean match = level == 0 ? siteId != null && siteId.equalsIgnoreCase(row[1]) && (row[0] == null || row[0].equalsIgnoreCase(orgId))
					: level == 1 ? row[1] == null && orgId != null && orgId.equalsIgnoreCase(row[0])
					: row[0] == null && row[1] == null;
				if (match)
					values.add(row[2]);
			}
		}
		return values;
	}
}
