/*
 * Platform stand-in: the database-configuration utility that the export code extends. It holds the
 * object and attribute metadata (the data dictionary tables MAXOBJECT and MAXATTRIBUTE, completed by
 * the JDBC metadata of the tables), the SQL dialect rules of the three script targets and a few
 * statement helpers, all over the connection it is given.
 */
package psdi.configure;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import psdi.server.MXServer;
import psdi.util.MXApplicationException;

public class Util
{
	/** Native type name prefixes (lower case, most specific first) and their maxtypes; others are ALN. */
	private static final String[][] NATIVE_TYPES = { { "character large object", "CLOB" }, { "clob", "CLOB" },
		{ "binary large object", "BLOB" }, { "blob", "BLOB" }, { "varbinary", "BLOB" }, { "binary", "BLOB" },
		{ "smallint", "YORN" }, { "boolean", "YORN" }, { "bigint", "BIGINT" }, { "int", "INTEGER" },
		{ "numeric", "DECIMAL" }, { "decimal", "DECIMAL" }, { "number", "DECIMAL" }, { "double", "DECIMAL" },
		{ "float", "DECIMAL" }, { "real", "DECIMAL" }, { "timestamp", "DATETIME" }, { "datetime", "DATETIME" },
		{ "date", "DATE" }, { "time", "TIME" } };

	/** Maxtypes whose values are written without quotes. */
	private static final List<String> UNQUOTED = Arrays.asList("YORN", "INTEGER", "SMALLINT", "BIGINT", "DECIMAL", "FLOAT", "AMOUNT", "DURATION");

	/** Attribute flags that are "0" unless MAXATTRIBUTE says otherwise. */
	private static final String[] FLAGS = { "REQUIRED", "ISLDOWNER", "MUSTBE", "ISPOSITIVE", "CANAUTONUM", "LOCALIZABLE", "RESTRICTED" };

	/** The database the rows are read from: 1 Oracle-style, 2 SQL-Server-style, 3 DB2-style. */
	public int dbIn;

	/** The dialect of the statements written, as dbIn; the database's own until a caller sets it. */
	public int dbOut;

	private final Connection con;

	/**
	 * Works on the connection given. out would take messages (the stand-in writes none) and
	 * schemaOwner names the owner of the tables (the stand-in reads the connection's current
	 * schema). With requireDD the database must hold the data dictionary (MAXOBJECT).
	 */
	public Util(Connection con, PrintStream out, String schemaOwner, boolean requireDD) throws Exception
	{
		this.con = con;
		String product = con.getMetaData().getDatabaseProductName().toUpperCase();
		dbIn = product.contains("MICROSOFT") ? 2 : product.contains("DB2") ? 3 : 1;
		dbOut = dbIn;
		if (requireDD)
		{
			try (Statement s = con.createStatement())
			{
				s.executeQuery("select count(*) from maxobject").close();
			}
		}
	}

	/**
	 * A new statement on the connection.
	 */
	public Statement createStatement() throws SQLException
	{
		return con.createStatement();
	}

	/**
	 * True when the query gives at least one row.
	 */
	public boolean rowFound(String sql) throws SQLException
	{
		try (Statement s = con.createStatement(); ResultSet rs = s.executeQuery(sql))
		{
			return rs.next();
		}
	}

	/**
	 * True when the server of that name (null: the one of this JVM) is started in this JVM.
	 */
	public boolean mxServerIsUp(String serverName)
	{
		MXServer server = MXServer.getStartedServer();
		return server != null && (serverName == null || serverName.equalsIgnoreCase(server.getName()));
	}

	/**
	 * True when the platform runs with multi-tenancy.
	 */
	public boolean isMTEnabled()
	{
		return MXServer.isMTEnabled();
	}

	/**
	 * The metadata of an object: a map from the object name (any case) to the object's values (the
	 * columns of its MAXOBJECT row, upper-case names, values as text). withAttributes adds
	 * "$ATTRIBUTES" → {"$MAXATTRIBUTES" → attribute name → attribute values}: the table's columns
	 * but ROWSTAMP (type, length, scale, nullability and primary key position from the database) completed or
	 * overridden by the MAXATTRIBUTE rows; an attribute without a column is not persistent.
	 * persistentOnly leaves the others out; withIndexes adds "$INDEXES" (see getIndexMeta). The
	 * stand-in's dictionary holds no views, relationships, sequences or configuration changes for
	 * the other flags.
	 */
	public TreeMap getObjectMeta(String objectName, boolean withViews, boolean persistentOnly, boolean withIndexes, boolean withAttributes, boolean withRelationships, boolean withSequences, boolean withConfigChanges) throws Exception
	{
		String name = objectName.toUpperCase();
		HashMap<String, Object> object = new HashMap<String, Object>();
		object.put("OBJECTNAME", name);
		object.put("ENTITYNAME", name);
		object.put("DESCRIPTION", name);
		object.put("SERVICENAME", "");
		object.put("CLASSNAME", "");
		object.put("SITEORGTYPE", "SYSTEM");
		object.put("PERSISTENT", "1");
		object.put("INTERNAL", "0");
		for (HashMap<String, Object> row : readRows("select * from maxobject where objectname = ?", name))
			object.putAll(row);
		String entity = ((String) object.get("ENTITYNAME")).toUpperCase();
		if (withAttributes)
		{
			TreeMap<String, HashMap<String, Object>> attributes = new TreeMap<String, HashMap<String, Object>>();
			DatabaseMetaData md = con.getMetaData();
			Map<String, String> keySeq = new HashMap<String, String>();
			try (ResultSet rs = md.getPrimaryKeys(null, con.getSchema(), entity))
			{
				while (rs.next())
					keySeq.put(rs.getString("COLUMN_NAME"), rs.getString("KEY_SEQ"));
			}
			try (ResultSet rs = md.getColumns(null, con.getSchema(), entity, null))
			{
				while (rs.next())
				{
					String column = rs.getString("COLUMN_NAME");
					if (column.equals("ROWSTAMP"))
						continue;
					HashMap<String, Object> attr = newAttribute(name, entity, column);
					attr.put("MAXTYPE", getMaxType(rs.getString("TYPE_NAME").toLowerCase()));
					attr.put("LENGTH", rs.getString("COLUMN_SIZE"));
					if (rs.getString("DECIMAL_DIGITS") != null)
						attr.put("SCALE", rs.getString("DECIMAL_DIGITS"));
					attr.put("REQUIRED", rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? "1" : "0");
					if (keySeq.containsKey(column))
						attr.put("PRIMARYKEYCOLSEQ", keySeq.get(column));
					attributes.put(column, attr);
				}
			}
			for (HashMap<String, Object> row : readRows("select * from maxattribute where objectname = ?", name))
			{
				String attrName = ((String) row.get("ATTRIBUTENAME")).toUpperCase();
				HashMap<String, Object> attr = attributes.remove(row.containsKey("COLUMNNAME") ? ((String) row.get("COLUMNNAME")).toUpperCase() : attrName);
				if (attr == null)
				{
					attr = newAttribute(name, entity, attrName);
					row.put("PERSISTENT", "0");
				}
				attr.putAll(row);
				attributes.put(attrName, attr);
			}
			if (persistentOnly)
				attributes.values().removeIf(attr -> !"1".equals(attr.get("PERSISTENT")));
			TreeMap<String, Object> attributeMeta = new TreeMap<String, Object>();
			attributeMeta.put("$MAXATTRIBUTES", attributes);
			object.put("$ATTRIBUTES", attributeMeta);
		}
		if (withIndexes)
			object.put("$INDEXES", getIndexMeta(entity, false));
		TreeMap<String, Object> objects = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		objects.put(objectName, object);
		return objects;
	}

	/**
	 * The values of an attribute that neither the table nor MAXATTRIBUTE gives.
	 */
	private HashMap<String, Object> newAttribute(String objectName, String entity, String attrName)
	{
		HashMap<String, Object> attr = new HashMap<String, Object>();
		for (String flag : FLAGS)
			attr.put(flag, "0");
		attr.put("OBJECTNAME", objectName);
		attr.put("ATTRIBUTENAME", attrName);
		attr.put("COLUMNNAME", attrName);
		attr.put("ENTITYNAME", entity);
		attr.put("MAXTYPE", "ALN");
		attr.put("LENGTH", "0");
		attr.put("SCALE", "0");
		attr.put("PERSISTENT", "1");
		attr.put("CHANGED", "N");
		attr.put("TITLE", attrName);
		attr.put("REMARKS", "");
		attr.put("SEARCHTYPE", "");
		return attr;
	}

	/**
	 * The rows of a query with one text parameter, each as upper-case column name → value as text
	 * (null values left out).
	 */
	private List<HashMap<String, Object>> readRows(String sql, String value) throws SQLException
	{
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		try (PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setString(1, value);
			try (ResultSet rs = ps.executeQuery())
			{
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next())
				{
					HashMap<String, Object> row = new HashMap<String, Object>();
					for (int i = 1; i <= md.getColumnCount(); i++)
					{
						if (rs.getString(i) != null)
							row.put(md.getColumnLabel(i).toUpperCase(), rs.getString(i));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * The column names (lower case, comma separated) of the attributes of getObjectMeta, in the
	 * map's order: persistent ones only when persistentOnly, dropped ones (CHANGED "R") only when
	 * includeDropped, only those of columnList (comma separated) when it is given, each prefixed
	 * with its table when qualified.
	 */
	public String getColumnNames(TreeMap columns, boolean persistentOnly, boolean includeDropped, String columnList, boolean qualified)
	{
		List<String> wanted = columnList == null ? null : Arrays.asList(columnList.toUpperCase().split("\\s*,\\s*"));
		StringBuilder names = new StringBuilder();
		for (Object value : columns.values())
		{
			Map attr = (Map) value;
			String column = (String) attr.get("COLUMNNAME");
			if ((persistentOnly && !"1".equals(attr.get("PERSISTENT"))) || (!includeDropped && "R".equals(attr.get("CHANGED")))
				|| (wanted != null && !wanted.contains(column.toUpperCase())))
				continue;
			if (names.length() > 0)
				names.append(", ");
			if (qualified)
				names.append(((String) attr.get("ENTITYNAME")).toLowerCase()).append('.');
			names.append(column.toLowerCase());
		}
		return names.toString();
	}

	/**
	 * "insert into <table> (<persistent columns as getColumnNames>[, rowstamp][, tenantid])", table
	 * in lower case.
	 */
	public String buildInsertStatementPrefix(String tableName, TreeMap columns, boolean addRowstamp, boolean qualified, String columnList, boolean includeDropped, boolean addTenantID)
	{
		return "insert into " + tableName.toLowerCase() + " (" + getColumnNames(columns, true, includeDropped, columnList, qualified)
			+ (addRowstamp ? ", rowstamp" : "") + (addTenantID ? ", tenantid" : "") + ")";
	}

	/**
	 * True when values of the maxtype are written quoted: all but the numeric and yes/no types.
	 */
	public boolean useQuotes(String maxType)
	{
		return !UNQUOTED.contains(maxType);
	}

	/**
	 * The native column type (lower case) of a maxtype on a database kind (1 Oracle-style,
	 * 2 SQL-Server-style, 3 DB2-style).
	 */
	public String getNativeType(String maxType, String length, int db)
	{
		switch (maxType)
		{
			case "CLOB":
				return db == 2 ? "nvarchar(max)" : "clob";
			case "BLOB":
				return db == 2 ? "varbinary(max)" : "blob";
			case "YORN":
			case "SMALLINT":
				return "smallint";
			case "INTEGER":
				return "integer";
			case "BIGINT":
				return "bigint";
			case "DECIMAL":
			case "AMOUNT":
			case "FLOAT":
			case "DURATION":
				return db == 1 ? "number" : "decimal";
			case "DATE":
				return "date";
			case "TIME":
				return db == 1 ? "date" : "time";
			case "DATETIME":
				return db == 1 ? "date" : db == 2 ? "datetime" : "timestamp";
			case "CRYPTO":
			case "CRYPTOX":
				return db == 1 ? "raw(" + length + ")" : db == 2 ? "varbinary(" + length + ")" : "varchar(" + length + ") for bit data";
			default:
				return (db == 1 ? "varchar2(" : "varchar(") + length + ")";
		}
	}

	/**
	 * The maxtype of a native column type (any case); text types and unknown ones are ALN.
	 */
	public String getMaxType(String nativeType)
	{
		String type = nativeType.toLowerCase();
		for (String[] mapping : NATIVE_TYPES)
		{
			if (type.startsWith(mapping[0]))
				return mapping[1];
		}
		return "ALN";
	}

	/**
	 * The native type (lower case) of a column of a table, or null when there is no such column.
	 */
	public String getNativeTypeForColumn(String tableName, String columnName) throws SQLException
	{
		try (ResultSet rs = con.getMetaData().getColumns(null, con.getSchema(), tableName.toUpperCase(), columnName.toUpperCase()))
		{
			return rs.next() ? rs.getString("TYPE_NAME").toLowerCase() : null;
		}
	}

	/**
	 * The expression of the current date in the output dialect (dbOut).
	 */
	public String getNativeDateDefault() throws Exception
	{
		switch (dbOut)
		{
			case 1:
				return "sysdate";
			case 2:
				return "getdate()";
			case 3:
				return "current timestamp";
			default:
				throw new MXApplicationException("system", "nodatedefault", new Object[] { Integer.valueOf(dbOut) });
		}
	}

	/**
	 * The text with each single quote doubled, as a SQL string literal needs it.
	 */
	public String singleToDoubleQuotes(String text)
	{
		return text == null ? null : text.replace("'", "''");
	}

	/**
	 * The SQL text with the string concatenation operator from replaced by to, outside string
	 * literals.
	 */
	public String toggleStringConcat(String sql, String from, String to)
	{
		if (sql == null)
			return null;
		StringBuilder result = new StringBuilder();
		boolean literal = false;
		for (int i = 0; i < sql.length(); i++)
		{
			char c = sql.charAt(i);
			if (c == '\'')
				literal = !literal;
			if (!literal && sql.startsWith(from, i))
			{
				result.append(to);
				i += from.length() - 1;
			}
			else
				result.append(c);
		}
		return result.toString();
	}

	/**
	 * The unique id column of an object (MAXOBJECT.UNIQUECOLUMNNAME), or null.
	 */
	public String getUniqueColumnName(String objectName) throws SQLException
	{
		for (HashMap<String, Object> row : readRows("select uniquecolumnname from maxobject where objectname = ?", objectName.toUpperCase()))
			return (String) row.get("UNIQUECOLUMNNAME");
		return null;
	}

	/**
	 * The indexes of a table (unique ones only when uniqueOnly): index name → {"UNIQUE" → "1" or
	 * "0", "COLUMNS" → position → column name}.
	 */
	public TreeMap getIndexMeta(String tableName, boolean uniqueOnly) throws SQLException
	{
		TreeMap<String, HashMap<String, Object>> indexes = new TreeMap<String, HashMap<String, Object>>();
		try (ResultSet rs = con.getMetaData().getIndexInfo(null, con.getSchema(), tableName.toUpperCase(), uniqueOnly, true))
		{
			while (rs.next())
			{
				HashMap<String, Object> index = indexes.get(rs.getString("INDEX_NAME"));
				if (index == null)
				{
					index = new HashMap<String, Object>();
					index.put("UNIQUE", rs.getBoolean("NON_UNIQUE") ? "0" : "1");
					index.put("COLUMNS", new TreeMap<Integer, String>());
					indexes.put(rs.getString("INDEX_NAME"), index);
				}
				((TreeMap<Integer, String>) index.get("COLUMNS")).put(rs.getInt("ORDINAL_POSITION"), rs.getString("COLUMN_NAME"));
			}
		}
		return indexes;
	}

	/**
	 * Adds the columns (position → column name) of the named index of getIndexMeta, or with no name
	 * of its first unique index, to keyColumns (null: a new map) and returns that map.
	 */
	public TreeMap getKeyColumns(TreeMap indexes, String indexName, TreeMap keyColumns)
	{
		TreeMap result = keyColumns == null ? new TreeMap() : keyColumns;
		for (Object key : indexes.keySet())
		{
			Map index = (Map) indexes.get(key);
			if (indexName == null ? "1".equals(index.get("UNIQUE")) : indexName.equalsIgnoreCase((String) key))
			{
				result.putAll((Map) index.get("COLUMNS"));
				break;
			}
		}
		return result;
	}
}
