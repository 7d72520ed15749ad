package com.ibm.tivoli.maximo.interaction.generate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Adds signature options (SIGOPTION) and application tool-bar entries for them (MAXMENU, menu
 * type APPTOOL) to an application, written in a caller's transaction.
 */
public class OptionGenerator
{
	/**
	 * Adds a signature option to an application, unless the application has it already.
	 */
	public void addSigOption(String app, String optionName, String description, String alsoGrants, String alsoRevokes, String prerequisite,
		UserInfo userInfo, MXTransaction txn) throws MXException
	{
		Connection conn = txn.getConnection();
		try (PreparedStatement find = conn.prepareStatement("select 1 from sigoption where app = ? and optionname = ?"))
		{
			find.setString(1, app);
			find.setString(2, optionName);
			try (ResultSet rs = find.executeQuery())
			{
				if (rs.next())
					return;
			}
			try (PreparedStatement add = conn.prepareStatement(
				"insert into sigoption (app, optionname, description, alsogrants, alsorevokes, prerequisite) values (?, ?, ?, ?, ?, ?)"))
			{
				add.setString(1, app);
				add.setString(2, optionName);
				add.setString(3, description);
				add.setString(4, alsoGrants);
				add.setString(5, alsoRevokes);
				add.setString(6, prerequisite);
				add.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * Adds a tool-bar entry for an option of an application at a position and returns the position
	 * it got: the one asked for, 10 beyond the application's last tool when that one is taken, or
	 * the position of the option's entry when the application has one already.
	 */
	public int addAppToolOption(String app, String optionName, String image, int position, UserInfo userInfo, MXTransaction txn) throws MXException
	{
		Connection conn = txn.getConnection();
		try (PreparedStatement find = conn.prepareStatement("select keyvalue, position from maxmenu where menutype = 'APPTOOL' and moduleapp = ?"))
		{
			find.setString(1, app);
			int last = 0;
			boolean taken = false;
			try (ResultSet rs = find.executeQuery())
			{
				while (rs.next())
				{
					if (optionName.equals(rs.getString(1)))
						return rs.getInt(2);
					last = Math.max(last, rs.getInt(2));
					taken |= rs.getInt(2) == position;
				}
			}
			if (taken)
				position = last + 10;
			try (PreparedStatement add = conn.prepareStatement("insert into maxmenu (menutype, moduleapp, keyvalue, elementtype, position, subposition, image, visible) "
				+ "values ('APPTOOL', ?, ?, 'OPTION', ?, 0, ?, 1)"))
			{
				add.setString(1, app);
				add.setString(2, optionName);
				add.setInt(3, position);
				add.setString(4, image);
				add.executeUpdate();
			}
			return position;
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
