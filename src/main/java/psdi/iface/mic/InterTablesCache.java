package psdi.iface.mic;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The interface tables: which object structure an interface table (IFACETBNAME of MAXIFACEIN or MAXIFACEOUT) holds.
 */
public class InterTablesCache
{
	private static final InterTablesCache instance = new InterTablesCache();

	public static InterTablesCache getInstance()
	{
		return instance;
	}

	/**
	 * The object structure of an interface table, or null.
	 */
	public String getMosNameForTable(String ifaceTbName) throws MXException, RemoteException
	{
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("select intobjectname from maxifacein where upper(ifacetbname) = upper(?) union select intobjectname from maxifaceout where upper(ifacetbname) = upper(?)"))
		{
			ps.setString(1, ifaceTbName);
			ps.setString(2, ifaceTbName);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
