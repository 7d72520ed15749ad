/*
 * Platform stand-in: the sign-in service ("SECURITY"): checks a login id and password against
 * table MAXUSER and gives the system user.
 */
package psdi.security;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class SecurityService extends AppService
{
	private static final long serialVersionUID = 1L;

	public SecurityService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * The user of the server's own work (property mxe.adminuserloginid, default maxadmin).
	 */
	public UserInfo getSystemUserInfo() throws MXException, RemoteException
	{
		return findUser(getMXServer().getProperty("mxe.adminuserloginid", "maxadmin"), null);
	}

	/**
	 * Signs a user in: the login id must be an active user of MAXUSER with this password.
	 */
	public UserInfo getUserInfo(String loginID, String password) throws MXException, RemoteException
	{
		if (loginID == null || password == null)
			throw new MXAccessException("access", "invaliduser");
		return findUser(loginID, password);
	}

	/**
	 * A user known by login id alone, as given by a trusted caller (the application server's own sign-in).
	 */
	public UserInfo getUserInfo(String loginID) throws MXException, RemoteException
	{
		return findUser(loginID, null);
	}

	/**
	 * Checks the application server's sign-in of a request: the request must have a signed-in user.
	 */
	public void validateLtpaToken(HttpServletRequest request) throws MXException
	{
		if (request.getUserPrincipal() == null)
			throw new MXAccessException("access", "invaliduser");
	}

	/**
	 * Ends the application server's sign-in token of a request; this stand-in issues none.
	 */
	public void invalidateLtpaToken(HttpServletRequest request)
	{
	}

	private UserInfo findUser(String loginID, String password) throws MXException
	{
		String sql = "select loginid, userid, personid, defsite, password from maxuser where upper(loginid) = upper(?) and status = 'ACTIVE'";
		try (Connection conn = getMXServer().getDBManager().getSystemConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setString(1, loginID);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next() || (password != null && !password.equals(rs.getString(5))))
					throw new MXAccessException("access", "invaliduser");
				return new UserInfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), null);
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
