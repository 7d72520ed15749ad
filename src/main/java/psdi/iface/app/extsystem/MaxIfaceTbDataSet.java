package psdi.iface.app.extsystem;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import psdi.iface.mos.IfaceColumnInfo;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.NonPersistentMboSet;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The interface tables of an external system (MAXIFACETBDATA, the relationship of the external
 * system of that name): listed from its enterprise services and publish channels, and created in
 * the database for the selected rows.
 */
public class MaxIfaceTbDataSet extends NonPersistentMboSet implements MaxIfaceTbDataSetRemote
{
	public MaxIfaceTbDataSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MaxIfaceTbData(ms);
	}

	/**
	 * Lists the interface tables of an external system: a row per enterprise service and per
	 * publish channel of the system that has an interface table, with the system's end point.
	 */
	public void populateMboSet(MboRemote extSystem) throws MXException, RemoteException
	{
		clear();
		addTables(extSystem, extSystem.getMboSet("$IFACETBIN", "MAXIFACEIN",
			"ifacetbname is not null and ifacename in (select ifacename from maxextifacein where extsysname = :extsysname)"));
		addTables(extSystem, extSystem.getMboSet("$IFACETBOUT", "MAXIFACEOUT",
			"ifacetbname is not null and ifacename in (select ifacename from maxextifaceout where extsysname = :extsysname)"));
	}

	private void addTables(MboRemote extSystem, MboSetRemote services) throws MXException, RemoteException
	{
		services.reset();
		MboRemote service;
		for (int i = 0; (service = services.getMbo(i)) != null; i++)
		{
			MboRemote row = addAtEnd();
			row.setValue("ifacename", service.getString("ifacename"), MboConstants.NOACCESSCHECK);
			row.setValue("ifacetbname", service.getString("ifacetbname"), MboConstants.NOACCESSCHECK);
			row.setValue("intobjectname", service.getString("intobjectname"), MboConstants.NOACCESSCHECK);
			row.setValue("endpointname", extSystem.getString("endpointname"), MboConstants.NOACCESSCHECK);
		}
	}

	/**
	 * Creates the interface table of each selected row in the database, anew where it exists:
	 * the transaction id and sequence (its key), then the columns of the objects of the object
	 * structure; a column that an earlier object gave already is not repeated.
	 */
	public void createTable() throws MXException, RemoteException
	{
		MboRemote row;
		for (int i = 0; (row = getMbo(i)) != null; i++)
		{
			if (row.isSelected())
				createTable(row.getString("ifacetbname"), row.getString("intobjectname"));
		}
	}

	private void createTable(String table, String mosName) throws MXException, RemoteException
	{
		Map<String, String> columns = new LinkedHashMap<String, String>();
		columns.put("TRANSID", "bigint not null");
		columns.put("TRANSSEQ", "integer not null");
		for (MosDetailInfo detail : ObjectStructureCache.getInstance().getMosInfo(mosName).getMosDetailList())
		{
			MboSetInfo object = MXServer.getMXServer().getMaximoDD().getMboSetInfo(detail.getObjectName());
			for (IfaceColumnInfo column : detail.getColumns().values())
				columns.putIfAbsent(column.getName(), sqlType(object.getMboValueInfo(column.getName())));
		}
		StringBuilder ddl = new StringBuilder("create table ").append(table).append(" (");
		for (Map.Entry<String, String> column : columns.entrySet())
			ddl.append(column.getKey()).append(' ').append(column.getValue()).append(", ");
		ddl.append("primary key (transid, transseq))");
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); Statement st = conn.createStatement())
		{
			st.executeUpdate("drop table if exists " + table);
			st.executeUpdate(ddl.toString());
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	private static String sqlType(MboValueInfo attribute)
	{
		switch (attribute.getMaxType())
		{
			case "YORN":
			case "INTEGER":
			case "SMALLINT":
				return "integer";
			case "BIGINT":
				return "bigint";
			case "DECIMAL":
			case "FLOAT":
			case "AMOUNT":
			case "DURATION":
				return "double";
			case "DATE":
			case "DATETIME":
			case "TIME":
				return "timestamp";
			case "CLOB":
				return "clob";
			case "BLOB":
				return "blob";
			default:
				return "varchar(" + (attribute.getLength() > 0 ? attribute.getLength() : 254) + ")";
		}
	}
}
