package psdi.iface.workflow;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/** Remote home of the workflow service session bean. */
public interface WorkFlowServiceHome extends EJBHome
{
	public WorkFlowServiceRemote create() throws CreateException, RemoteException;
}
