package psdi.iface.app.extsystem;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.util.MXException;

/**
 * The interface tables of an external system that can be created (MAXIFACETBDATA).
 */
public interface MaxIfaceTbDataSetRemote extends NonPersistentMboSetRemote
{
	/**
	 * Lists the interface tables of an external system.
	 */
	void populateMboSet(MboRemote extSystem) throws MXException, RemoteException;
}
