/*
 * Declares six operations, each taking request bytes plus an object structure name (or, for the ws
 * ones, a web service name) and returning bytes; none declares RemoteException, unlike the remote
 * interface.
 */
package psdi.iface.mos;

import javax.ejb.EJBLocalObject;

/** Local interface of the object structure service session bean. */
public interface MOSServiceLocal extends EJBLocalObject
{
	public byte[] processMOS(byte[] reqMosData, String mosName);

	public byte[] wsProcessMOS(byte[] reqMosData, String wsName);

	public byte[] secureProcessMOS(byte[] reqMosData, String mosName);

	public byte[] wsSecureProcessMOS(byte[] reqMosData, String wsName);

	public byte[] maxSecureProcessMOS(String loginid, String password, byte[] reqMosData, String mosName);

	public byte[] wsMaxSecureProcessMOS(String loginid, String password, byte[] reqMosData, String wsName);
}
