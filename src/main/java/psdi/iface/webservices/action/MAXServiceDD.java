package psdi.iface.webservices.action;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXObjectNotFoundException;
import psdi.util.MXSystemException;

/**
 * The web-service description of the standard services: for a service of table MAXSERVICE, the
 * web methods (annotated javax.jws.WebMethod) of its class.
 */
public class MAXServiceDD
{
	private static final Map<String, ServiceInfo> services = new ConcurrentHashMap<String, ServiceInfo>();

	/**
	 * The description of a standard service, read from its class once.
	 * 
	 * @param serviceName the service name of MAXSERVICE
	 * @return the service's web methods
	 * @throws MXException LookupNotFound when the service or its class does not exist
	 */
	public static ServiceInfo getServiceInfo(String serviceName) throws MXException
	{
		ServiceInfo info = services.get(serviceName);
		if (info == null)
		{
			info = new ServiceInfo(serviceName, getServiceClass(serviceName));
			services.put(serviceName, info);
		}
		return info;
	}

	private static Class<?> getServiceClass(String serviceName) throws MXException
	{
		String className = null;
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("select classname from maxservice where servicename = ?"))
		{
			ps.setString(1, serviceName);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
					className = rs.getString(1);
			}
		}
		catch (SQLException | RemoteException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		String[] params = { serviceName };
		if (className == null)
			throw new MXObjectNotFoundException("system", "LookupNotFound", params);
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new MXObjectNotFoundException("system", "LookupNotFound", params, e);
		}
	}
}
