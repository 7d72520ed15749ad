/*
 * Holds MAXQUEUE rows and builds each record as a MaxQueue object.
 */
package psdi.iface.app.extsystem;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The JMS queues and message-hub topics (object MAXQUEUE).
 */
public class MaxQueueSet extends MboSet
{
	public MaxQueueSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The set builds each record here, so the rows it creates are MaxQueue instances.
	 */
	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MaxQueue(ms);
	}
}
