/*
 * The invoke channels (MAXIFACEINVOKE).
 */
package psdi.iface.app.invoke;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class MaxIfaceInvokeSet extends MboSet
{
	public MaxIfaceInvokeSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Every channel row that this set loads or adds is built as a MaxIfaceInvoke; the set has no
	 * behavior of its own beyond this.
	 */
	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MaxIfaceInvoke(ms);
	}
}
