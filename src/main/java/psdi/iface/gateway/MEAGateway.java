/*
 * Declares the remote calls that hand raw message bytes to the gateway bean, by service name and
 * sender or by web-service name, and get bytes back; every call may fail with RemoteException.
 */
package psdi.iface.gateway;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** Remote interface of the enterprise service gateway session bean. */
public interface MEAGateway extends EJBObject
{
	public byte[] processExternalDataSync(byte[] extData, String serviceName, String sender) throws RemoteException;

	public byte[] secureProcessExternalDataSync(byte[] extData, String serviceName, String sender) throws RemoteException;

	/**
	 * The max variants also take a login id and password, ahead of the data.
	 */
	public byte[] maxSecureProcessExternalDataSync(String loginid, String password, byte[] extData, String serviceName, String sender) throws RemoteException;

	public byte[] secureProcessExternalDataAsync(byte[] extData, String serviceName, String sender) throws RemoteException;

	public byte[] maxSecureProcessExternalDataAsync(String loginid, String password, byte[] extData, String serviceName, String sender) throws RemoteException;

	public byte[] processExternalDataAsync(byte[] extData, String serviceName, String sender) throws RemoteException;

	/**
	 * The ws variants take only a web-service name, with no sender.
	 */
	public byte[] wsProcessExternalData(byte[] extData, String wsName) throws RemoteException;

	public byte[] wsSecureProcessExternalData(byte[] extData, String wsName) throws RemoteException;

	public byte[] wsMaxSecureProcessExternalData(String loginid, String password, byte[] extData, String wsName) throws RemoteException;
}
