/*
 * Platform stand-in: the cache "MAXPROP" of the system properties (table MAXPROPVALUE).
 */
package psdi.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import psdi.mbo.MaximoCache;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MaxPropCache implements MaximoCache
{
	private final MXServer server;
	private volatile Properties properties = new Properties();

	MaxPropCache(MXServer server)
	{
		this.server = server;
	}

	@Override
	public void init() throws MXException
	{
		Properties loaded = new Properties();
		try (Connection conn = server.getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select propname, propvalue from maxpropvalue where propvalue is not null"))
		{
			while (rs.next())
				loaded.setProperty(rs.getString(1), rs.getString(2));
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		properties = loaded;
	}

	@Override
	public void reload() throws MXException
	{
		init();
	}

	@Override
	public void reload(String key) throws MXException
	{
		// The key is ignored and every property is read again, whereas Maximo's cache reloads only
		// the entry for the given key.
		init();
	}

	@Override
	public String getName()
	{
		return "MAXPROP";
	}

	/**
	 * The properties by name.
	 */
	public Properties getProperties()
	{
		return properties;
	}
}
