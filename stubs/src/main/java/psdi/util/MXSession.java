/*
 * Platform stand-in: a client session with a running server, reached over RMI on the host given
 * ("host" or "host:port"; the port defaults to 13400).
 */
package psdi.util;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.MXServerRemote;

public class MXSession
{
	private String host = "localhost";
	private String userName;
	private String password;
	private String tenant;
	private MXServerRemote server;
	private UserInfo userInfo;

	public static MXSession getSession()
	{
		return new MXSession();
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setTenant(String tenant)
	{
		this.tenant = tenant;
	}

	/**
	 * Finds the server in the registry of the host and signs in.
	 */
	public void connect() throws MXException, RemoteException
	{
		String[] hostPort = host.split(":");
		int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 13400;
		try
		{
			server = (MXServerRemote) LocateRegistry.getRegistry(hostPort[0], port).lookup("MXServer");
		}
		catch (java.rmi.NotBoundException e)
		{
			throw new MXSystemException("system", "serverconnect", e);
		}
		userInfo = server.getUserInfo(userName, password);
	}

	/**
	 * The server: the running one when the session is in the server's own process.
	 */
	public MXServerRemote getMXServerRemote()
	{
		return MXServer.getStartedServer() != null ? MXServer.getStartedServer() : server;
	}

	/**
	 * A service of the server by name.
	 */
	public Object lookup(String name) throws MXException, RemoteException
	{
		return server.lookup(name);
	}

	/**
	 * A new record set of an object for the session's user (in the server's own process).
	 */
	public MboSetRemote getMboSet(String name) throws MXException, RemoteException
	{
		return MXServer.getMXServer().getMboSet(name, userInfo);
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}
}
