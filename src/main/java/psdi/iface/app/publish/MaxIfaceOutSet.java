package psdi.iface.app.publish;

import java.rmi.RemoteException;

import psdi.iface.listener.IntListenerCache;
import psdi.iface.mic.PublishChannelCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The publish channels (MAXIFACEOUT).
 */
public class MaxIfaceOutSet extends MboSet
{
	public MaxIfaceOutSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MaxIfaceOut(ms);
	}

	/**
	 * The saved channels take effect: the channel cache and the listeners are loaded again.
	 */
	public void commit() throws MXException, RemoteException
	{
		super.commit();
		MXServer.getMXServer().reloadMaximoCache(PublishChannelCache.getInstance().getName(), true);
		MXServer.getMXServer().reloadMaximoCache(IntListenerCache.NAME, true);
	}
}
