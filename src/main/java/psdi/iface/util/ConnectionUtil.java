/*
 * Tests whether a JDBC connection is usable by reading its database product name and running
 * "select 1" against a table, mea_dummy_table by default; a null connection or any SQLException
 * gives false.
 */
package psdi.iface.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class ConnectionUtil {

	public static boolean isValidConnection(Connection conn)
	{
		return isValidConnection(conn, "mea_dummy_table");
	}

	public static boolean isValidConnection(Connection conn, String tableName)
	{
		if( null == conn)
			return false;

		Statement st = null;
		try
		{
			st = conn.createStatement();
			conn.getMetaData().getDatabaseProductName();
			st.executeQuery("select 1 from "+tableName);
			return true;
		}
		catch (SQLException se)
		{
			return false;
		}
		finally
		{
			try
			{
				if( null != st )
					st.close();
			}
			catch(Exception e){}
		}
	}
}
