/*
 * Platform stand-in: what the data dictionary knows of an object: its row of MAXOBJECT (set class,
 * table, persistence, unique id column), its attributes (the table's columns completed by
 * MAXATTRIBUTE) and its relationships (MAXRELATIONSHIP).
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MboSetInfo
{
	private static final List<String> SITEORGTYPES = java.util.Arrays.asList("SYSTEM", "SITE", "ORG", "ITEMSET", "COMPANYSET", "SYSTEMORG", "SYSTEMORGSITE",
		"ORGAPPFILTER", "SITEAPPFILTER", "SYSTEMAPPFILTER", "ORGSITE", "SYSTEMSITE");

	private final String name;
	private String className;
	private String entityName;
	private boolean persistent;
	private boolean view;
	private boolean rowStamp;
	private String siteOrgType = "SYSTEM";
	private String uniqueIDName;
	final Map<String, MboValueInfo> attributes = new LinkedHashMap<String, MboValueInfo>();
	private final Map<Integer, String> keys = new TreeMap<Integer, String>();
	private final Map<String, RelationInfo> relations = new LinkedHashMap<String, RelationInfo>();

	/**
	 * Reads the object's definition; null where neither a MAXOBJECT row nor a table exists.
	 */
	static MboSetInfo load(Connection conn, String name) throws SQLException
	{
		MboSetInfo info = new MboSetInfo(name);
		boolean defined = false;
		try (PreparedStatement ps = conn.prepareStatement("select classname, entityname, persistent, isview, siteorgtype, uniquecolumnname from maxobject where objectname = ?"))
		{
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					defined = true;
					info.className = rs.getString(1);
					info.entityName = rs.getString(2) == null ? name : rs.getString(2).toUpperCase();
					info.persistent = rs.getInt(3) == 1;
					info.view = rs.getInt(4) == 1;
					info.siteOrgType = rs.getString(5) == null ? "SYSTEM" : rs.getString(5);
					info.uniqueIDName = rs.getString(6);
				}
			}
		}
		if (!defined)
			info.entityName = name;
		DatabaseMetaData md = conn.getMetaData();
		try (ResultSet rs = md.getColumns(null, null, info.entityName, null))
		{
			while (rs.next())
			{
				String column = rs.getString("COLUMN_NAME");
				if (!column.equals("ROWSTAMP"))
					info.attributes.put(column, new MboValueInfo(column, typeOf(rs.getInt("DATA_TYPE")), rs.getInt("COLUMN_SIZE"), true));
			}
		}
		if (!defined && info.attributes.isEmpty())
			return null;
		// the row stamp (invisible on the platform's tables) is no attribute
		try (PreparedStatement ps = conn.prepareStatement("select 1 from information_schema.columns where table_name = ? and column_name = 'ROWSTAMP'"))
		{
			ps.setString(1, info.entityName);
			try (ResultSet rs = ps.executeQuery())
			{
				info.rowStamp = rs.next();
			}
		}
		// Key attributes come from the table's primary key constraint, ordered by KEY_SEQ. The
		// platform takes them from the primary key sequence numbers in MAXATTRIBUTE instead. A
		// table without such a constraint gives no keys in this stub.
		try (ResultSet rs = md.getPrimaryKeys(null, null, info.entityName))
		{
			while (rs.next())
				info.keys.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
		}
		if (!defined)
			info.persistent = true;
		if (info.uniqueIDName == null && info.attributes.containsKey(name + "ID"))
			info.uniqueIDName = name + "ID";
		// The PERSISTENT column is selected but never applied here. An attribute counts as
		// persistent only when the table has its column, and the MAXATTRIBUTE length is used only
		// for attributes with no column. The platform takes both from MAXATTRIBUTE.
		try (PreparedStatement ps = conn.prepareStatement("select attributename, maxtype, length, required, persistent, classname, defaultvalue, title from maxattribute where objectname = ?"))
		{
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					String attr = rs.getString(1).toUpperCase();
					MboValueInfo vi = info.attributes.get(attr);
					if (vi == null)
					{
						vi = new MboValueInfo(attr, rs.getString(2) == null ? "ALN" : rs.getString(2), rs.getInt(3), false);
						info.attributes.put(attr, vi);
					}
					else if (rs.getString(2) != null)
						vi.maxType = rs.getString(2);
					vi.required = rs.getInt(4) == 1;
					vi.className = rs.getString(6);
					vi.defaultValue = rs.getString(7);
					if (rs.getString(8) != null)
						vi.title = rs.getString(8);
				}
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("select name, child, whereclause, cardinality, dbjoinrequired from maxrelationship where parent = ?"))
		{
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					info.relations.put(rs.getString(1).toUpperCase(), new RelationInfo(rs.getString(1).toUpperCase(), name,
						rs.getString(2).toUpperCase(), rs.getString(3), rs.getString(4), rs.getInt(5) == 1));
			}
		}
		return info;
	}

	private static String typeOf(int sqlType)
	{
		switch (sqlType)
		{
			case Types.SMALLINT:
			case Types.BOOLEAN:
				return "YORN";
			case Types.INTEGER:
				return "INTEGER";
			case Types.BIGINT:
				return "BIGINT";
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return "DECIMAL";
			case Types.TIMESTAMP:
				return "DATETIME";
			case Types.DATE:
				return "DATE";
			case Types.TIME:
				return "TIME";
			case Types.CLOB:
				return "CLOB";
			case Types.BLOB:
			case Types.VARBINARY:
			case Types.BINARY:
				return "BLOB";
			default:
				return "ALN";
		}
	}

	private MboSetInfo(String name)
	{
		this.name = name;
	}

	/**
	 * A new set of this object: of the MAXOBJECT class, else a plain (or non-persistent) set.
	 */
	public MboSet createMboSet(MboServerInterface server, UserInfo userInfo) throws MXException, RemoteException
	{
		MboSet set;
		try
		{
			if (className != null)
				set = (MboSet) Class.forName(className).getConstructor(MboServerInterface.class).newInstance(server);
			else if (persistent)
				set = new MboSet(server)
				{
					@Override
					protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
					{
						return new Mbo(ms);
					}
				};
			else
				set = new NonPersistentMboSet(server)
				{
					@Override
					protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
					{
						return new NonPersistentMbo(ms);
					}
				};
		}
		catch (ReflectiveOperationException e)
		{
			throw new MXSystemException("system", "mboset", new Object[] { name }, e);
		}
		set.setup(this, userInfo);
		return set;
	}

	public String getName()
	{
		return name;
	}

	public String getEntityName()
	{
		return entityName;
	}

	public Entity getEntity()
	{
		return new Entity(rowStamp);
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public boolean isView()
	{
		return view;
	}

	/**
	 * The level of the object's records as a number: SYSTEM 0, SITE 1, ORG 2, ITEMSET 3,
	 * COMPANYSET 4, SYSTEMORG 5, SYSTEMORGSITE 6, ORGAPPFILTER 7, SITEAPPFILTER 8,
	 * SYSTEMAPPFILTER 9, ORGSITE 10, SYSTEMSITE 11.
	 */
	public int getSiteOrgType()
	{
		int type = SITEORGTYPES.indexOf(siteOrgType.toUpperCase());
		return type < 0 ? 0 : type;
	}

	public String getSiteOrgTypeAsString()
	{
		return siteOrgType;
	}

	public String getUniqueIDName()
	{
		return uniqueIDName;
	}

	/**
	 * The attribute of a name (any case), or null.
	 */
	public MboValueInfo getMboValueInfo(String attribute)
	{
		return attributes.get(attribute.toUpperCase());
	}

	/**
	 * All attributes, in column order.
	 */
	public Iterator<MboValueInfo> getAttributeIterator()
	{
		return attributes.values().iterator();
	}

	/**
	 * The key attributes: the table's primary key columns, in order.
	 */
	public Iterator<MboValueInfo> getKeyAttributeIterator()
	{
		List<MboValueInfo> list = new ArrayList<MboValueInfo>();
		for (String key : keys.values())
			list.add(attributes.get(key));
		return list.iterator();
	}

	public RelationInfo getRelationInfo(String relation)
	{
		return relations.get(relation.toUpperCase());
	}

	public Iterator<RelationInfo> getRelationsInfo()
	{
		return relations.values().iterator();
	}
}
