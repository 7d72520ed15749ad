/*
 * Platform stand-in for the report engine: the report service ("BIRTREPORT" of MAXSERVICE).
 * Report rendering is not rebuilt: a run gives the report's data rows, the records of the
 * application's main table (MAXAPPS.MAINTBNAME, else the table named like the application) that
 * match the where parameter and the parameters named like columns, as CSV text (a header line of
 * column names, then one line a row), whatever format is asked for.
 */
package com.ibm.tivoli.maximo.report.birt.admin;

import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class ReportAdminService extends AppService implements ReportAdminServiceRemote
{
	private static final long serialVersionUID = 1L;

	public ReportAdminService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * Runs a report of an application and gives its output.
	 */
	@Override
	public byte[] runReport(UserInfo userInfo, String reportName, String appName, ReportParameterData parameters, String fileName, String format) throws MXException, RemoteException
	{
		String table = appName;
		try (Connection conn = getMXServer().getDBManager().getSystemConnection())
		{
			try (PreparedStatement ps = conn.prepareStatement("select maintbname from maxapps where app = ?"))
			{
				ps.setString(1, appName);
				try (ResultSet rs = ps.executeQuery())
				{
					if (rs.next() && rs.getString(1) != null)
						table = rs.getString(1);
				}
			}
			MboSetInfo info = getMXServer().getMaximoDD().getMboSetInfo(table);
			if (info == null)
				throw new MXApplicationException("reports", "noreporttable", new String[] { reportName, table });
			StringBuilder sql = new StringBuilder("select * from " + info.getEntityName() + " " + table.toLowerCase() + " where 1=1");
			List<String> values = new ArrayList<String>();
			for (Map.Entry<String, String> p : parameters.getParameters().entrySet())
			{
				MboValueInfo column = info.getMboValueInfo(p.getKey());
				if (p.getKey().equals("where"))
					sql.append(" and (").append(p.getValue()).append(")");
				else if (column != null && column.isPersistent())
				{
					sql.append(" and ").append(column.getName()).append(" = ?");
					values.add(p.getValue());
				}
			}
			try (PreparedStatement ps = conn.prepareStatement(sql.toString()))
			{
				for (int i = 0; i < values.size(); i++)
					ps.setString(i + 1, values.get(i));
				try (ResultSet rs = ps.executeQuery())
				{
					return toCsv(rs).getBytes(StandardCharsets.UTF_8);
				}
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	private static String toCsv(ResultSet rs) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		StringBuilder csv = new StringBuilder();
		for (int i = 1; i <= md.getColumnCount(); i++)
			csv.append(i > 1 ? "," : "").append(md.getColumnName(i));
		csv.append("\n");
		while (rs.next())
		{
			for (int i = 1; i <= md.getColumnCount(); i++)
			{
				String value = rs.getString(i);
				csv.append(i > 1 ? "," : "").append(value == null ? "" : "\"" + value.replace("\"", "\"\"") + "\"");
			}
			csv.append("\n");
		}
		return csv.toString();
	}

	/**
	 * Runs a report and writes its output to a file (in a new folder of java.io.tmpdir) whose path it gives;
	 * the records' attachments are not added.
	 */
	@Override
	public String runReportWithAttachments(UserInfo userInfo, String reportName, String appName, ReportParameterData parameters, String fileName, String format) throws MXException, RemoteException
	{
		File file;
		try
		{
			file = new File(Files.createTempDirectory("report").toFile(), new File(fileName).getName());
			Files.write(file.toPath(), runReport(userInfo, reportName, appName, parameters, fileName, format));
		}
		catch (IOException e)
		{
			throw new MXSystemException("system", "major", e);
		}
		return file.getPath();
	}
}
