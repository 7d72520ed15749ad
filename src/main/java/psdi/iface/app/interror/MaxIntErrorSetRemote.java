package psdi.iface.app.interror;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The failed messages of the queues (MAXINTERROR).
 */
public interface MaxIntErrorSetRemote extends MboSetRemote
{
	/**
	 * Deletes (delete true) or processes again every message of the set.
	 */
	void processAll(boolean delete) throws MXException, RemoteException;

	/**
	 * Deletes (delete true) or processes again the selected messages.
	 */
	void processSelected(Vector<MboRemote> selected, boolean delete) throws MXException, RemoteException;
}
