package psdi.iface.mos;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** Remote home of the object structure service session bean. */
public interface MOSServiceHome extends EJBHome
{
	public MOSServiceRemote create() throws CreateException, RemoteException;
}
