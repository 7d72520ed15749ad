package psdi.iface.app.publish;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface MaxIfaceOutRemote extends MboRemote {
	
	public static final String MAXIFACEOUTPROCMBO = "MAXIFACEOUTPROCMBO";
	/** Create an XML Document for the Publish Source
	 * 
	 * @throws MXException
	 */
	public void createPublishXML() throws MXException, RemoteException;
	
	/** Sets the Enterprise Service Listener based on the values in the enterprise service instance.
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void enableListner() throws MXException, RemoteException;
	
	/** Stops the Enterprise Service Listener based on the values in the enterprise service instance.
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */	
	public void disableListner() throws MXException, RemoteException;	

}
