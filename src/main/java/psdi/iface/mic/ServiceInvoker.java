package psdi.iface.mic;

import java.rmi.RemoteException;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Calls an external service with a record or a set of records and gives the reply, or writes the
 * reply into a target record or set.
 */
public interface ServiceInvoker
{
	/**
	 * Sends a record; the reply goes into the response record.
	 */
	byte[] invoke(Map<String, Object> metaData, MboRemote invocationMbo, MboRemote responseMbo, String endPointName) throws MXException, RemoteException;

	/**
	 * Sends a record; the reply goes into the response set with the given action.
	 */
	byte[] invoke(Map<String, Object> metaData, MboRemote invocationMbo, MboSetRemote responseSet, int responseSetIfaceAction, String endPointName) throws MXException, RemoteException;

	/**
	 * Sends a set; the reply goes into the response record.
	 */
	byte[] invoke(Map<String, Object> metaData, MboSetRemote invocationSet, MboRemote responseMbo, String endPointName) throws MXException, RemoteException;

	/**
	 * Sends a set; the reply goes into the response set with the given action.
	 */
	byte[] invoke(Map<String, Object> metaData, MboSetRemote invocationSet, MboSetRemote responseSet, int responseSetIfaceAction, String endPointName) throws MXException, RemoteException;
}
