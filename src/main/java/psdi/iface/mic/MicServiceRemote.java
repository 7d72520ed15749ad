/*
 * Declares the four operations the integration service offers over RMI; as a Remote interface,
 * each method must declare RemoteException, and each also throws MXException.
 */
package psdi.iface.mic;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * The integration service ("MIC") as remote callers and the session beans reach it.
 */
public interface MicServiceRemote extends Remote
{
	byte[] processExternalData(byte[] data, String sender, String ifaceName, UserInfo userInfo, MXTransaction trans) throws MXException, RemoteException;

	byte[] query(byte[] data, String serviceName, String extSystem, UserInfo userInfo) throws MXException, RemoteException;

	/**
	 * The wildcard value type lets callers pass a map with any type of value, but this method
	 * cannot put values into it.
	 */
	byte[] routeData(byte[] data, String endPointName, Map<String, ?> metaData) throws MXException, RemoteException;

	void tryObjectStructure(String mosName, String where, UserInfo userInfo) throws MXException, RemoteException;
}
