package psdi.iface.webservices;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.iface.mic.MicUtil;
import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Cache of the web-service registry (table MAXWSREGISTRY) and the server's deployer of web
 * services.
 */
public class WSRegistryCache implements MaximoCache
{
	private static final String NAME = "WSREGISTRY";
	private static WSRegistryCache instance;
	private volatile Map<String, WSRegistryInfo> registry;
	private ServerDeployer serverDeployer;

	/**
	 * The cache, registered with the server on first use.
	 */
	public static synchronized WSRegistryCache getInstance() throws MXException
	{
		if (instance == null)
		{
			instance = new WSRegistryCache();
			try
			{
				MXServer.getMXServer().addToMaximoCache(NAME, instance);
			}
			catch (RemoteException e)
			{
				throw new MXSystemException("system", "remoteexception", e);
			}
		}
		return instance;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public void init() throws MXException
	{
		Map<String, WSRegistryInfo> loaded = new ConcurrentHashMap<String, WSRegistryInfo>();
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select wsname, source, servicename, extsysname, issynchronous, deployed, classname, soapversion, description, description_longdescription from maxwsregistry"))
		{
			while (rs.next())
				loaded.put(rs.getString(1), new WSRegistryInfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4),
					rs.getInt(5) == 1, rs.getInt(6) == 1, rs.getString(7), rs.getString(8), rs.getString(9), rs.getString(10)));
		}
		catch (SQLException | RemoteException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		registry = loaded;
	}

	@Override
	public void reload() throws MXException
	{
		init();
	}

	@Override
	public void reload(String key) throws MXException
	{
		init();
	}

	/**
	 * The registered web service of a name, or null.
	 */
	public WSRegistryInfo getWSRegistryInfo(String wsName) throws MXException
	{
		if (registry == null)
			init();
		return wsName == null ? null : registry.get(wsName);
	}

	/**
	 * The deployer of this server: web services are deployed into the JAX-WS container when
	 * property mxe.int.containerdeploy is 1. The other deployment type (Axis2) is not part of this
	 * program, so it fails with InvalidDeplType.
	 */
	public synchronized ServerDeployer getServerDeployer() throws MXException
	{
		if (serverDeployer == null)
		{
			if (!"1".equals(MicUtil.getProperty("mxe.int.containerdeploy")))
				throw new MXApplicationException("iface", "InvalidDeplType");
			serverDeployer = new JAXWSDynamicDeployer();
		}
		return serverDeployer;
	}

	/**
	 * Forgets the deployer, so that the next getServerDeployer follows a changed deployment type.
	 */
	public synchronized void resetServerDeployer()
	{
		serverDeployer = null;
	}
}
