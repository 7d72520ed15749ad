/*
 * Builds object structure descriptions from the integration tables and keeps them by upper-cased
 * name. getMosInfo looks a name up and, on a miss, load reads the structure row and then its
 * detail rows in process order. It links each detail to its parent by object id and has
 * loadColumns pick each node's columns, aliases and keys. The single instance is registered with
 * the server under its name, so the server's reload calls clear the map or drop one entry, and the
 * next lookup reads the tables again.
 */
package psdi.iface.mos;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import psdi.mbo.MaximoCache;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Cache of the object structures (tables MAXINTOBJECT, MAXINTOBJDETAIL, MAXINTOBJCOLS,
 * MAXINTOBJALIAS), read when first asked for and dropped on reload.
 */
public class ObjectStructureCache implements MaximoCache
{
	private static final String NAME = "INTOBJECT";
	private static ObjectStructureCache instance;
	/**
	 * Keyed by the upper-cased structure name. Two callers missing the same name at once each load
	 * it, and the later put replaces the earlier.
	 */
	private final Map<String, MosInfo> mosInfos = new ConcurrentHashMap<String, MosInfo>();

	/**
	 * The cache, registered with the server on first use.
	 */
	public static synchronized ObjectStructureCache getInstance() throws MXException
	{
		if (instance == null)
		{
			instance = new ObjectStructureCache();
			try
			{
				// Registering under NAME is what lets the server's reload by name reach reload and
				// reload(key).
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
	}

	@Override
	public void reload() throws MXException
	{
		mosInfos.clear();
	}

	@Override
	public void reload(String key) throws MXException
	{
		// Upper-cased to match the keys that getMosInfo stores.
		mosInfos.remove(key.toUpperCase());
	}

	/**
	 * The object structure of a name (any case), or null for an unknown one.
	 */
	public MosInfo getMosInfo(String mosName) throws MXException
	{
		if (mosName == null)
			return null;
		String name = mosName.toUpperCase();
		MosInfo info = mosInfos.get(name);
		if (info == null)
		{
			info = load(name);
			// Unknown names are not stored, so each lookup of one queries the database again.
			if (info != null)
				mosInfos.put(name, info);
		}
		return info;
	}

	private MosInfo load(String name) throws MXException
	{
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection())
		{
			MosInfo info;
			// Matched on the upper-cased column, so a name in any case finds the row. Each flag
			// column counts as true only when it holds 1.
			try (PreparedStatement ps = conn.prepareStatement("select intobjectname, usewith, procclass, defclass, authapp, selfreferencing, queryonly, flatsupported, aliasconflict from maxintobject where upper(intobjectname) = ?"))
			{
				ps.setString(1, name);
				try (ResultSet rs = ps.executeQuery())
				{
					if (!rs.next())
						return null;
					info = new MosInfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getInt(6) == 1, rs.getInt(7) == 1,
						rs.getInt(8) == 1, rs.getInt(9) == 1);
				}
			}
			Map<Integer, MosDetailInfo> byId = new HashMap<Integer, MosDetailInfo>();
			Map<String, String> altKeys = new HashMap<String, String>();
			// Queried with the name as stored, not the upper-cased one. Rows come in process
			// order, then object order, and that fixes the order of the details.
			try (PreparedStatement ps = conn.prepareStatement("select objectname, objectid, parentobjid, parentobjname, relation, hierarchypath, processorder, altkey, licensekeys from maxintobjdetail where intobjectname = ? order by processorder, objectorder"))
			{
				ps.setString(1, info.getIntObjectName());
				try (ResultSet rs = ps.executeQuery())
				{
					while (rs.next())
					{
						MosDetailInfo detail = new MosDetailInfo(info.getIntObjectName(), rs.getString(1).toUpperCase(), rs.getInt(2), rs.getInt(3), rs.getString(4),
							rs.getString(5), rs.getString(6), rs.getInt(7));
						if (rs.getString(9) != null)
							detail.licenseKeys = new HashSet<String>(Arrays.asList(rs.getString(9).split(",")));
						info.details.add(detail);
						byId.put(detail.getObjectId(), detail);
						// Alternate keys are kept by hierarchy path until the columns are loaded
						// below.
						altKeys.put(detail.getHierarchyPath(), rs.getString(8));
					}
				}
			}
			for (MosDetailInfo detail : info.details)
			{
				// A detail with parent id 0, or whose parent id matches no row, becomes the
				// primary node. If several do, the last one in process order is kept.
				MosDetailInfo parent = detail.getParentObjId() == 0 ? null : byId.get(detail.getParentObjId());
				if (parent == null)
					info.primary = detail;
				else
				{
					detail.parent = parent;
					parent.children.add(detail);
				}
				// All reads for one structure share this single system connection.
				loadColumns(conn, info.getIntObjectName(), detail, altKeys.get(detail.getHierarchyPath()));
			}
			return info;
		}
		catch (SQLException | RemoteException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * The node's columns: the object's persistent attributes, less those excluded (EXCLUDE) and with
	 * the non-persistent ones included (NONPERSISTENT) in MAXINTOBJCOLS, named by their aliases (MAXINTOBJALIAS); the keys are the alternate
	 * keys of the node, else the object's primary key.
	 */
	private void loadColumns(Connection conn, String mosName, MosDetailInfo detail, String altKey) throws SQLException, MXException, RemoteException
	{
		MboSetInfo setInfo = MXServer.getMXServer().getMaximoDD().getMboSetInfo(detail.getObjectName());
		Set<String> include = new HashSet<String>();
		Set<String> exclude = new HashSet<String>();
		try (PreparedStatement ps = conn.prepareStatement("select name, intobjfldtype from maxintobjcols where intobjectname = ? and hierarchypath = ?"))
		{
			ps.setString(1, mosName);
			ps.setString(2, detail.getHierarchyPath());
			try (ResultSet rs = ps.executeQuery())
			{
				// Any field type other than EXCLUDE counts as an include.
				while (rs.next())
					("EXCLUDE".equalsIgnoreCase(rs.getString(2)) ? exclude : include).add(rs.getString(1).toUpperCase());
			}
		}
		Map<String, String> aliases = new HashMap<String, String>();
		try (PreparedStatement ps = conn.prepareStatement("select name, aliasname from maxintobjalias where intobjectname = ? and hierarchypath = ?"))
		{
			ps.setString(1, mosName);
			ps.setString(2, detail.getHierarchyPath());
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
					aliases.put(rs.getString(1).toUpperCase(), rs.getString(2).toUpperCase());
			}
		}
		Set<String> keys = new HashSet<String>();
		// A null or blank alternate key falls back to the object's primary key attributes. A list
		// such as " a, b " gives the keys A and B.
		if (altKey != null && !altKey.trim().isEmpty())
		{
			for (String key : altKey.split(","))
				keys.add(key.trim().toUpperCase());
		}
		else
		{
			for (Iterator<MboValueInfo> it = setInfo.getKeyAttributeIterator(); it.hasNext();)
				keys.add(it.next().getName());
		}
		for (Iterator<MboValueInfo> it = setInfo.getAttributeIterator(); it.hasNext();)
		{
			MboValueInfo attr = it.next();
			String attrName = attr.getName();
			// A column is kept when it is persistent or listed as included, and when it is not
			// excluded unless it is a key. So an excluded key attribute stays, and an included
			// non-persistent one is added.
			if ((attr.isPersistent() || include.contains(attrName)) && (!exclude.contains(attrName) || keys.contains(attrName)))
				detail.columns.put(attrName, new IfaceColumnInfo(attrName, aliases.get(attrName), keys.contains(attrName)));
		}
	}
}
