/*
 * Platform stand-in: the data dictionary: the definitions of the objects, read from the database
 * when first asked for.
 */
package psdi.mbo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MaximoDD
{
	private final MXServer server;
	private final Map<String, MboSetInfo> infos = new ConcurrentHashMap<String, MboSetInfo>();
	private final Translator translator;

	public MaximoDD(MXServer server)
	{
		this.server = server;
		this.translator = new Translator(server);
	}

	/**
	 * The definition of an object (any case), or null for an unknown one.
	 */
	public MboSetInfo getMboSetInfo(String objectName) throws MXException
	{
		String name = objectName.toUpperCase();
		MboSetInfo info = infos.get(name);
		if (info == null)
		{
			try (Connection conn = server.getDBManager().getSystemConnection())
			{
				info = MboSetInfo.load(conn, name);
			}
			catch (SQLException e)
			{
				throw new MXSystemException("system", "sql", e);
			}
			if (info != null)
				infos.put(name, info);
		}
		return info;
	}

	/**
	 * The definitions of all tables of the database.
	 */
	public Iterator<MboSetInfo> getMboSetsInfo() throws MXException
	{
		// Unlike Maximo, whose iterator covers the objects of its data dictionary (non-persistent
		// ones too), this stub lists only the tables of schema PUBLIC, so objects without a table
		// are left out; a table for which MboSetInfo.load gives no definition yields a null entry.
		List<MboSetInfo> list = new ArrayList<MboSetInfo>();
		try (Connection conn = server.getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select table_name from information_schema.tables where table_schema = 'PUBLIC' order by table_name"))
		{
			while (rs.next())
				list.add(getMboSetInfo(rs.getString(1)));
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		return list.iterator();
	}

	/**
	 * The organization of a site (table SITE), or null.
	 */
	public String getOrgId(String siteId) throws MXException
	{
		try (Connection conn = server.getDBManager().getSystemConnection(); PreparedStatement ps = conn.prepareStatement("select orgid from site where siteid = ?"))
		{
			ps.setString(1, siteId);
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

	public boolean isSiteInOrganization(String siteId, String orgId) throws MXException
	{
		return orgId != null && orgId.equals(getOrgId(siteId));
	}

	public Translator getTranslator()
	{
		return translator;
	}
}
