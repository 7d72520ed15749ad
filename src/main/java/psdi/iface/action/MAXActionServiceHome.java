package psdi.iface.action;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** Remote home of the standard (action) service session bean. */
public interface MAXActionServiceHome extends EJBHome
{
	public MAXActionServiceRemote create() throws CreateException, RemoteException;
}
