/*
 * Platform stand-in: the base of the services that the server starts from table MAXSERVICE and
 * hands out by name; each is an RMI remote object.
 */
package psdi.server;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class AppService extends UnicastRemoteObject
{
	private static final long serialVersionUID = 1L;
	private transient MXServer mxServer;
	private String name;

	public AppService() throws RemoteException
	{
		super();
	}

	public AppService(MXServer mxServer) throws RemoteException
	{
		super();
		this.mxServer = mxServer;
	}

	/**
	 * Takes the service's settings (name, class name) before init.
	 */
	public void configure(Properties configData)
	{
		name = configData.getProperty("name");
	}

	/**
	 * Starts the service; called once after configure.
	 */
	public void init()
	{
	}

	public String getName()
	{
		return name;
	}

	public MXServer getMXServer()
	{
		return mxServer;
	}

	/**
	 * Whether the user may call the method of this service: a method that is a signature option of the
	 * service (SIGOPTION: app = service name, optionname = method) needs a grant to one of the user's
	 * groups (APPLICATIONAUTH, GROUPUSER); other methods are open to any signed-in user.
	 */
	public boolean checkSecurity(String methodName, UserInfo userInfo) throws MXException, RemoteException
	{
		if (userInfo == null)
			return false;
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection())
		{
			if (count(conn, "select count(*) from sigoption where upper(app) = upper(?) and upper(optionname) = upper(?)", getName(), methodName) == 0)
				return true;
			return count(conn, "select count(*) from applicationauth a join groupuser g on a.groupname = g.groupname where upper(a.app) = upper(?) "
				+ "and upper(a.optionname) = upper(?) and upper(g.userid) = upper(?)", getName(), methodName, userInfo.getUserName()) > 0;
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	private static int count(Connection conn, String sql, String... params) throws SQLException
	{
		try (PreparedStatement ps = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getInt(1);
			}
		}
	}
}
