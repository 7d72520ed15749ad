/*
 * Platform stand-in: the message texts of table MAXMESSAGES by group and key.
 */
package psdi.mbo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.server.MXServer;

public class MaxMessageCache
{
	private final MXServer server;

	public MaxMessageCache(MXServer server)
	{
		this.server = server;
	}

	/**
	 * The message of a group and key (its text is null where no row exists).
	 */
	public MaxMessage getMaxMessage(String group, String key)
	{
		String text = null;
		String id = null;
		int options = 0;
		try (Connection conn = server.getDBManager().getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("select value, msgid, options from maxmessages where msggroup = ? and msgkey = ?"))
		{
			ps.setString(1, group);
			ps.setString(2, key);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					text = rs.getString(1);
					id = rs.getString(2);
					options = rs.getInt(3);
				}
			}
		}
		catch (SQLException e)
		{
			// no text: the message shows group and key
		}
		return new MaxMessage(group, key, text, id, options);
	}
}
