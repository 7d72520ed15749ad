package psdi.iface.app.interror;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * The failed messages of the queues (MAXINTERROR), as the message reprocessing application lists
 * them.
 */
public class MaxIntErrorSet extends MboSet implements MaxIntErrorSetRemote
{
	public MaxIntErrorSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new MaxIntError(ms);
	}

	/**
	 * Deletes (delete true) or processes again every message of the set (see processSelected).
	 */
	public void processAll(boolean delete) throws MXException, RemoteException
	{
		Vector<MboRemote> all = new Vector<MboRemote>();
		MboRemote error;
		for (int i = 0; (error = getMbo(i)) != null; i++)
			all.add(error);
		processSelected(all, delete);
	}

	/**
	 * Deletes the messages (marks them handled), or processes them again, then saves. A message
	 * that fails again keeps its new error and the others are still tried; the last such error
	 * is thrown at the end.
	 */
	public void processSelected(Vector<MboRemote> selected, boolean delete) throws MXException, RemoteException
	{
		MXException failure = null;
		for (MboRemote error : selected)
		{
			if (delete)
				((MaxIntError) error).handled();
			else
			{
				try
				{
					((MaxIntError) error).process();
				}
				catch (MXException e)
				{
					failure = e;
				}
			}
		}
		save();
		if (failure != null)
			throw failure;
	}
}
