/*
 * Offers the local interface's six operations to remote callers, each declaring RemoteException;
 * all take request bytes with a structure or web service name and return bytes.
 */
package psdi.iface.mos;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** Remote interface of the object structure service session bean. */
public interface MOSServiceRemote extends EJBObject
{
	public byte[] processMOS(byte[] reqMosData, String mosName) throws RemoteException;

	public byte[] wsProcessMOS(byte[] reqMosData, String wsName) throws RemoteException;

	public byte[] secureProcessMOS(byte[] reqMosData, String mosName) throws RemoteException;

	public byte[] wsSecureProcessMOS(byte[] reqMosData, String wsName) throws RemoteException;

	/**
	 * Only the max-secure pair also takes a login id and password.
	 */
	public byte[] maxSecureProcessMOS(String loginid, String password, byte[] reqMosData, String mosName) throws RemoteException;

	public byte[] wsMaxSecureProcessMOS(String loginid, String password, byte[] reqMosData, String wsName) throws RemoteException;
}
