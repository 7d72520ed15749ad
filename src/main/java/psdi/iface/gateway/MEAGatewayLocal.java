/*
 * Declares the same nine calls as the remote interface for callers in the same container, without
 * RemoteException.
 */
package psdi.iface.gateway;

import javax.ejb.EJBLocalObject;

/** Local interface of the enterprise service gateway session bean. */
public interface MEAGatewayLocal extends EJBLocalObject
{
	/**
	 * Each call takes the message as bytes and returns bytes.
	 */
	public byte[] processExternalDataSync(byte[] extData, String serviceName, String sender);

	public byte[] secureProcessExternalDataSync(byte[] extData, String serviceName, String sender);

	/**
	 * The max variants add a login id and password before the data.
	 */
	public byte[] maxSecureProcessExternalDataSync(String loginid, String password, byte[] extData, String serviceName, String sender);

	public byte[] secureProcessExternalDataAsync(byte[] extData, String serviceName, String sender);

	public byte[] maxSecureProcessExternalDataAsync(String loginid, String password, byte[] extData, String serviceName, String sender);

	public byte[] processExternalDataAsync(byte[] extData, String serviceName, String sender);

	public byte[] wsProcessExternalData(byte[] extData, String wsName);

	public byte[] wsSecureProcessExternalData(byte[] extData, String wsName);

	public byte[] wsMaxSecureProcessExternalData(String loginid, String password, byte[] extData, String wsName);
}
