package psdi.iface.workflow;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/** Local home of the workflow service session bean. */
public interface WorkFlowServiceLocalHome extends EJBLocalHome
{
	public WorkFlowServiceLocal create() throws CreateException;
}
