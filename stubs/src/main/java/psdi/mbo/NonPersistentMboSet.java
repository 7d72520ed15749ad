/*
 * Platform stand-in: a set whose records live only in memory: nothing is read or written, the
 * hooks still run.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

public abstract class NonPersistentMboSet extends MboSet implements NonPersistentMboSetRemote
{
	public NonPersistentMboSet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	@Override
	public MboRemote setup() throws MXException, RemoteException
	{
		return isEmpty() ? add() : getMbo(0);
	}

	@Override
	public void execute() throws MXException, RemoteException
	{
	}
}
