package psdi.iface.app.intsrv;

import java.rmi.RemoteException;

import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.MaxExtIfaceIn;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The enterprise services (MAXIFACEIN).
 */
public class MaxIfaceInSet extends MboSet
{
	public MaxIfaceInSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new Mbo(ms);
	}

	/**
	 * The saved services take effect: the service cache and the services of the external systems are loaded again.
	 */
	@Override
	public void commit() throws MXException, RemoteException
	{
		super.commit();
		MXServer.getMXServer().reloadMaximoCache(EnterpriseServiceCache.getInstance().getName(), true);
		MXServer.getMXServer().reloadMaximoCache(MaxExtIfaceIn.getMaxExtIfaceIn().getName(), true);
	}
}
