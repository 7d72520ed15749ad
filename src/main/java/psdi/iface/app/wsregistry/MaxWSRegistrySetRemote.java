package psdi.iface.app.wsregistry;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * Remote interface of the web-service registry's record set (MaxWSRegistrySet).
 */
public interface MaxWSRegistrySetRemote extends MboSetRemote
{
	/**
	 * Fills the set with a candidate web service per service of a source (Enterprise Service,
	 * Object Structure Service or Standard Service).
	 */
	void fillNewRegistry(String source) throws MXException, RemoteException;

	/**
	 * Deploys the selected web services.
	 */
	void deployWebService(boolean jaxwsDeploy) throws MXException, RemoteException;

	/**
	 * Undeploys the selected web services.
	 */
	void undeployWebService(boolean forJaxws) throws MXException, RemoteException;

	/**
	 * Makes every web service of the set one of the JAX-WS container.
	 */
	void convertToJAXWS() throws MXException, RemoteException;

	/**
	 * The unique id of the first selected new registry entry that was saved.
	 */
	long getNewRowID() throws MXException, RemoteException;

	/**
	 * Whether web services are deployed into the JAX-WS container.
	 */
	boolean isJaxws() throws MXException, RemoteException;
}
