/*
 * Declares the remote calls of the action service bean. They match the local interface for all
 * methods but wsSecureAction, and each can throw RemoteException when the remote call fails.
 */
package psdi.iface.action;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** Remote interface of the standard (action) service session bean. */
public interface MAXActionServiceRemote extends EJBObject
{
	public byte[] action(byte[] actionData, String maxServiceName) throws RemoteException;

	public byte[] wsAction(byte[] actionData, String wsName) throws RemoteException;

	/**
	 * The credentials come as separate arguments ahead of the data; the other remote methods take
	 * none.
	 */
	public byte[] maxSecureAction(String loginid, String password, byte[] actionData, String maxServiceName) throws RemoteException;

	public byte[] wsMaxSecureAction(String loginid, String password, byte[] actionData, String wsName) throws RemoteException;

	public byte[] secureAction(byte[] actionData, String maxServiceName) throws RemoteException;
}
