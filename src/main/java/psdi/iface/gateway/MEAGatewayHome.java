package psdi.iface.gateway;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** Remote home of the enterprise service gateway session bean. */
public interface MEAGatewayHome extends EJBHome
{
	public MEAGateway create() throws CreateException, RemoteException;
}
