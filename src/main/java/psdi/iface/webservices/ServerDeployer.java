package psdi.iface.webservices;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Deploys and undeploys the web services of registry records (MAXWSREGISTRY) on the server.
 */
public interface ServerDeployer
{
	/**
	 * Deploys the web services of the given registry records.
	 */
	void deployWebService(Vector<MboRemote> allRegisterWebServices) throws MXException, RemoteException;

	/**
	 * Undeploys the web services of the given registry records.
	 */
	void undeployWebService(Vector<MboRemote> allRegisterWebServices) throws MXException, RemoteException;
}
