/*
 * Keeps every row of MAXIFACEIN in memory as EnterpriseServiceInfo objects, keyed by service name
 * without regard to case. The single instance is created and registered with the server's cache
 * registry on the first getInstance call. Rows are read on the first lookup and again on every
 * reload. Each load fills a fresh map before it replaces the field, so a lookup that runs during a
 * reload sees either the whole old map or the whole new one.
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
 * Cache of the enterprise services (table MAXIFACEIN), by name in any case.
 */
public class EnterpriseServiceCache implements MaximoCache
{
	private static final String NAME = "ENTERPRISESERVICE";
	private static EnterpriseServiceCache instance;
	/**
	 * Volatile, so a map loaded by one thread is visible to the others; null until the first load.
	 */
	private volatile Map<String, EnterpriseServiceInfo> services;

	/**
	 * The cache, registered with the server on first use.
	 */
	public static synchronized EnterpriseServiceCache getInstance() throws MXException
	{
		if (instance == null)
		{
			instance = new EnterpriseServiceCache();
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
		// CASE_INSENSITIVE_ORDER makes a lookup of "abc" find the entry stored as "ABC".
		Map<String, EnterpriseServiceInfo> loaded = new TreeMap<String, EnterpriseServiceInfo>(String.CASE_INSENSITIVE_ORDER);
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select ifacename, intobjectname, messagetype, ifaceexitclass, ifaceuserexitclass, ifacemapname, replyexitclass, "
				+ "replyuserexitclass, replymapname, ifacetbname, ifacetype, interpreter, msgtrkenabled, storemsg, extmsgidfield, searchfield from maxifacein"))
		{
			while (rs.next())
			{
				EnterpriseServiceInfo info = new EnterpriseServiceInfo(rs.getString(1), rs.getString(2), rs.getString(3));
				info.exitClass = rs.getString(4);
				info.userExitClass = rs.getString(5);
				info.mapName = rs.getString(6);
				info.replyExitClass = rs.getString(7);
				info.replyUserExitClass = rs.getString(8);
				info.replyMapName = rs.getString(9);
				info.ifaceTbName = rs.getString(10);
				// A null type leaves the default set by EnterpriseServiceInfo in place.
				if (rs.getString(11) != null)
					info.ifaceType = rs.getString(11);
				info.interpreterClass = rs.getString(12);
				// getInt reads SQL NULL as 0, so only a stored 1 turns the flag on.
				info.txnTrkEnabled = rs.getInt(13) == 1;
				info.storeMsg = rs.getInt(14) == 1;
				info.extMsgIDField = rs.getString(15);
				info.searchField = rs.getString(16);
				// Two names that differ only in case share one entry, and the later row's info
				// replaces the earlier one.
				loaded.put(info.getIfaceName(), info);
			}
		}
		catch (SQLException | RemoteException e)
		{
			// After a failure the field keeps its previous map.
			throw new MXSystemException("system", "sql", e);
		}
		services = loaded;
	}

	@Override
	public void reload() throws MXException
	{
		init();
	}

	@Override
	public void reload(String key) throws MXException
	{
		// The key is ignored and the whole table is reloaded.
		init();
	}

	/**
	 * The service of a name, or null.
	 */
	public EnterpriseServiceInfo getEnterpriseServiceInfo(String ifaceName) throws MXException
	{
		if (services == null)
			init();
		// Null is answered here because the case-insensitive comparator cannot compare a null
		// name.
		return ifaceName == null ? null : services.get(ifaceName);
	}
}
