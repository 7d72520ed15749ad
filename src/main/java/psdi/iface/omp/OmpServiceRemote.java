package psdi.iface.omp;

import java.rmi.Remote;
import java.rmi.RemoteException;

import psdi.iface.app.omp.OmpRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The launch-in-context service ("OMP"): the URLs that launch entries open for a record.
 */
public interface OmpServiceRemote extends Remote
{
	/**
	 * The product installations a launch entry may open on, or null when it names no product.
	 */
	public MboSetRemote getOMPList(String launchEntryName, MboRemote mainMbo) throws RemoteException, MXException;

	/**
	 * The URL of a launch entry for a record, on a product installation (or none), or null for an unknown entry.
	 */
	public String getURL(String launchEntryName, OmpRemote omp, MboRemote mainMbo) throws RemoteException, MXException;

	/**
	 * The launch entry of a name, or null.
	 */
	public MaxLaunchEntryInfo getLaunchEntry(String launchEntryName) throws RemoteException, MXException;
}
