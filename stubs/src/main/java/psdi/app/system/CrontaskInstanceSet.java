/*
 * Platform stand-in: the set of CRONTASKINSTANCE (registered in MAXOBJECT).
 */
package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class CrontaskInstanceSet extends MboSet
{
	public CrontaskInstanceSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	@Override
	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new CrontaskInstance(ms);
	}
}
