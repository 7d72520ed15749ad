/*
 * Platform stand-in: unique ids from one database sequence per table (<table>SEQ), started above the
 * ids the table already holds.
 */
package psdi.mbo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MaxSequence
{
	/**
	 * The next id for a column of a table.
	 */
	public static synchronized long generateKey(Connection conn, String tableName, String columnName) throws MXException
	{
		String table = tableName.toUpperCase();
		try (Statement st = conn.createStatement(); PreparedStatement ps = conn.prepareStatement("select count(*) from information_schema.sequences where sequence_name = ?"))
		{
			ps.setString(1, table + "SEQ");
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				if (rs.getInt(1) == 0)
				{
					long start;
					try (ResultSet max = st.executeQuery("select coalesce(max(" + columnName + "), 0) + 1 from " + table))
					{
						max.next();
						start = max.getLong(1);
					}
					st.execute("create sequence if not exists " + table + "SEQ start with " + start);
				}
			}
			try (ResultSet rs = st.executeQuery("select next value for " + table + "SEQ"))
			{
				rs.next();
				return rs.getLong(1);
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
