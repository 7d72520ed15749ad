package psdi.iface.app.extsystem;

import java.rmi.RemoteException;

import psdi.iface.mic.MaxExtIfaceOut;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The publish channels of the external systems (MAXEXTIFACEOUT).
 */
public class MaxExtIfaceOutSet extends MboSet
{
	public MaxExtIfaceOutSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new Mbo(ms);
	}

	/**
	 * The saved channels of the systems take effect: their cache is loaded again.
	 */
	@Override
	public void commit() throws MXException, RemoteException
	{
		super.commit();
		MXServer.getMXServer().reloadMaximoCache(MaxExtIfaceOut.getMaxExtIfaceOut().getName(), true);
	}
}
