/*
 * Platform stand-in for conditions: the conditions of table CONDITION by number, read when first
 * asked for. The server hands it out (MXServer.getConditionCache()).
 */
package psdi.common.condition;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class ConditionCache implements MaximoCache
{
	private final Map<String, MaxCondition> conditions = new ConcurrentHashMap<String, MaxCondition>();

	/**
	 * The condition of a number, or null when there is none.
	 */
	public MaxCondition get(String conditionNum) throws MXException
	{
		MaxCondition condition = conditions.get(conditionNum);
		if (condition != null)
			return condition;
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("select expression, classname from condition where conditionnum = ?"))
		{
			ps.setString(1, conditionNum);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
					return null;
				condition = new MaxCondition(rs.getString(1), rs.getString(2));
			}
		}
		catch (SQLException | RemoteException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		conditions.put(conditionNum, condition);
		return condition;
	}

	@Override
	public void init()
	{
	}

	@Override
	public void reload()
	{
		conditions.clear();
	}

	@Override
	public void reload(String key)
	{
		conditions.remove(key);
	}

	@Override
	public String getName()
	{
		return "CONDITION";
	}
}
