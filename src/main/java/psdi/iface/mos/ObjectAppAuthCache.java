package psdi.iface.mos;

import java.rmi.RemoteException;

import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The cache of the application authorizations of object structures, registered with the server
 * so that a change of the authorization rows reloads it by name.
 */
public class ObjectAppAuthCache implements MaximoCache
{
	private static final String NAME = "OBJECTAPPAUTH";
	private static ObjectAppAuthCache instance;

	/**
	 * The cache, registered with the server on first use.
	 */
	public static synchronized ObjectAppAuthCache getInstance() throws MXException
	{
		if (instance == null)
		{
			instance = new ObjectAppAuthCache();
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
	}

	/**
	 * Drops the object structures' authorizations together with the structures read from them.
	 */
	@Override
	public void reload() throws MXException
	{
		ObjectStructureCache.getInstance().reload();
	}

	@Override
	public void reload(String key) throws MXException
	{
		ObjectStructureCache.getInstance().reload(key);
	}
}
