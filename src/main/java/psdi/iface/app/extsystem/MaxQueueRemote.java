package psdi.iface.app.extsystem;

import java.rmi.RemoteException;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * A queue of MAXQUEUE as its callers see it.
 */
public interface MaxQueueRemote extends MboRemote
{
	List<String> viewQueue() throws MXException, RemoteException;

	void deleteQueue() throws MXException, RemoteException;

	void validateMoveQueue() throws MXException, RemoteException;
}
