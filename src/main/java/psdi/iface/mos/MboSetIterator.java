package psdi.iface.mos;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Goes through the records of a set, first to last.
 */
public class MboSetIterator
{
	private final MboSetRemote mboSet;
	private int index;

	public MboSetIterator(MboSetRemote mboSet)
	{
		this.mboSet = mboSet;
	}

	/**
	 * The set gone through.
	 */
	public MboSetRemote getMboSet()
	{
		return mboSet;
	}

	/**
	 * Whether a record follows.
	 */
	public boolean hasNext() throws MXException, RemoteException
	{
		return mboSet.getMbo(index) != null;
	}

	/**
	 * The next record, or null after the last.
	 */
	public MboRemote next() throws MXException, RemoteException
	{
		MboRemote mbo = mboSet.getMbo(index);
		if (mbo != null)
			index++;
		return mbo;
	}
}
