/*
 * Platform stand-in: the site service ("SITE" of MAXSERVICE), over table ORGANIZATION.
 */
package psdi.app.site;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class SiteService extends AppService implements SiteServiceRemote
{
	private static final long serialVersionUID = 1L;

	public SiteService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * The item set of an organization.
	 */
	@Override
	public String getItemSetIdForOrg(UserInfo userInfo, String orgId) throws MXException, RemoteException
	{
		try (Connection conn = getMXServer().getDBManager().getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("select itemsetid from organization where orgid = ?"))
		{
			ps.setString(1, orgId);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
					throw new MXApplicationException("system", "invalidorg", new String[] { orgId });
				return rs.getString(1);
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
