/*
 * Platform stand-in: a set whose records live only in memory (dialogs, work lists).
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface NonPersistentMboSetRemote extends MboSetRemote
{
	/**
	 * The set's one record, added when there is none.
	 */
	MboRemote setup() throws MXException, RemoteException;

	/**
	 * Does the set's work.
	 */
	void execute() throws MXException, RemoteException;
}
