/*
 * Platform stand-in: a participant of an MXTransaction, called in each phase of its save.
 */
package psdi.txn;

import java.rmi.RemoteException;

import psdi.util.MXException;

public interface Transactable
{
	boolean validateTransaction(MXTransaction txn) throws MXException, RemoteException;

	void fireEventsBeforeDB(MXTransaction txn) throws MXException, RemoteException;

	void saveTransaction(MXTransaction txn) throws MXException, RemoteException;

	void fireEventsAfterDB(MXTransaction txn) throws MXException, RemoteException;

	void commitTransaction(MXTransaction txn) throws MXException, RemoteException;

	void fireEventsAfterDBCommit(MXTransaction txn) throws MXException, RemoteException;

	void rollbackTransaction(MXTransaction txn) throws MXException, RemoteException;

	void undoTransaction(MXTransaction txn) throws MXException, RemoteException;
}
