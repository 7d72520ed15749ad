package psdi.iface.app.extsystem;

import java.rmi.RemoteException;

import psdi.iface.mic.ExtSystemCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The external systems (MAXEXTSYSTEM).
 */
public class MaxExtSystemSet extends MboSet
{
	public MaxExtSystemSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new Mbo(ms);
	}

	/**
	 * The saved systems take effect: the system cache is loaded again.
	 */
	@Override
	public void commit() throws MXException, RemoteException
	{
		super.commit();
		MXServer.getMXServer().reloadMaximoCache(ExtSystemCache.getInstance().getName(), true);
	}
}
