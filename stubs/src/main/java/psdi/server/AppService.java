/*
 * Platform stand-in: the base of the services that the server starts from table MAXSERVICE and
 * hands out by name; each is an RMI remote object.
 */
package psdi.server;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

import psdi.security.UserInfo;
import psdi.util.MXException;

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
	 * Whether the user may call the method of this service: any signed-in user may.
	 */
	public boolean checkSecurity(String methodName, UserInfo userInfo) throws MXException, RemoteException
	{
		return userInfo != null;
	}
}
