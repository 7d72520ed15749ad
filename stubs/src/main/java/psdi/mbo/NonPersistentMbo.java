/*
 * Platform stand-in: a record that lives only in memory.
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

public class NonPersistentMbo extends Mbo implements NonPersistentMboRemote
{
	public NonPersistentMbo(MboSet ms) throws MXException, RemoteException
	{
		super(ms);
	}
}
