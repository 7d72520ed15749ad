/*
 * Remote EJB view of the workflow session bean: each method takes request structure bytes and a
 * workflow name, returns reply bytes, and may throw RemoteException.
 */
package psdi.iface.workflow;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/** Remote interface of the workflow service session bean. */
public interface WorkFlowServiceRemote extends EJBObject
{
	public byte[] maxSecureProcessWorkflow(String loginid, String password, byte[] reqMosData, String wfName) throws RemoteException;

	public byte[] processWorkflow(byte[] reqMosData, String wfName) throws RemoteException;

	public byte[] secureProcessWorkflow(byte[] reqMosData, String wfName) throws RemoteException;
}
