package psdi.iface.app.extsystem;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The enterprise services of the external systems (object MAXEXTIFACEIN).
 */
public class MaxExtIfaceInSet extends MboSet
{
	public MaxExtIfaceInSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MaxExtIfaceIn(ms);
	}

	/**
	 * The saved services of the systems take effect: their cache is loaded again.
	 */
	@Override
	public void commit() throws MXException, RemoteException
	{
		super.commit();
		MXServer.getMXServer().reloadMaximoCache(psdi.iface.mic.MaxExtIfaceIn.getMaxExtIfaceIn().getName(), true);
	}
}
