/*
 * Platform stand-in for workflow: the set of WFINSTANCE records (registered in MAXOBJECT).
 */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class WFInstanceSet extends MboSet
{
	public WFInstanceSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new WFInstance(ms);
	}
}
