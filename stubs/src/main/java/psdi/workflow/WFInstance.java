/*
 * Platform stand-in for workflow: a workflow instance, a record of WFINSTANCE (process, revision,
 * owner table and id, active). There are no process nodes here: a started instance waits until it
 * is woken, and then it is complete.
 */
package psdi.workflow;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class WFInstance extends Mbo implements WFInstanceRemote
{
	public WFInstance(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Completes the instance: it is no longer active (saved at once).
	 */
	@Override
	public void waitComplete() throws MXException, RemoteException
	{
		setValue("active", false, MboConstants.NOACCESSCHECK);
		getThisMboSet().save();
	}
}
