/*
 * Platform stand-in: hands out connections to the platform's database (H2). A connection taken
 * under a key is kept for that key and thread until it is freed as often as it was taken; with
 * multi-tenancy on it is a tenant connection. A unit of work (MXTransaction) that ends on the thread
 * commits or rolls back what was written through it.
 */
package psdi.server;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.IdentityHashMap;
import java.util.Map;

import com.ibm.tivoli.maximo.dbmanage.connection.MTConnection;

import psdi.security.ConnectionKey;

public class DBManager
{
	private final String url;
	private final ConnectionKey systemKey = new ConnectionKey("SYSTEM");
	private final ThreadLocal<Map<ConnectionKey, Connection>> held = ThreadLocal.withInitial(IdentityHashMap::new);
	private final ThreadLocal<Map<ConnectionKey, Integer>> counts = ThreadLocal.withInitial(IdentityHashMap::new);
	private static final ThreadLocal<Connection> saving = new ThreadLocal<Connection>();

	DBManager(String url)
	{
		this.url = url;
	}

	/**
	 * While a transaction saves on this thread, the connection of any key is the transaction's own
	 * (given back by freeConnection untouched), so that what is written there is committed with it.
	 */
	public static void setSavingConnection(Connection conn)
	{
		saving.set(conn);
	}

	/**
	 * The connection of a key on this thread, not in auto-commit mode.
	 */
	public Connection getConnection(ConnectionKey key)
	{
		if (saving.get() != null)
			return saving.get();
		try
		{
			Connection conn = held.get().get(key);
			if (conn == null)
			{
				conn = getSystemConnection();
				conn.setAutoCommit(false);
				if (MXServer.isMTEnabled())
					conn = MTConnection.forTenants(conn);
				held.get().put(key, conn);
			}
			counts.get().merge(key, 1, Integer::sum);
			return conn;
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("No database connection", e);
		}
	}

	/**
	 * Gives back the connection of a key; the last give-back rolls back what was not committed and closes it.
	 */
	public void freeConnection(ConnectionKey key)
	{
		Integer count = counts.get().remove(key);
		if (count != null && count > 1)
			counts.get().put(key, count - 1);
		else if (count != null)
		{
			try (Connection conn = held.get().remove(key))
			{
				conn.rollback();
			}
			catch (SQLException e)
			{
				// the connection is gone either way
			}
		}
	}

	/**
	 * Commits (or rolls back) what was written through the connections that keys hold on this thread.
	 */
	public void endHeldWork(boolean commit) throws SQLException
	{
		for (Connection conn : held.get().values())
		{
			if (commit)
				conn.commit();
			else
				conn.rollback();
		}
	}

	public ConnectionKey getSystemConnectionKey()
	{
		return systemKey;
	}

	/**
	 * A new connection in auto-commit mode that the caller closes.
	 */
	public Connection getSystemConnection() throws SQLException
	{
		return DriverManager.getConnection(url, "sa", "");
	}
}
