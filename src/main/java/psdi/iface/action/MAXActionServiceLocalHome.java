package psdi.iface.action;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/** Local home of the standard (action) service session bean. */
public interface MAXActionServiceLocalHome extends EJBLocalHome
{
	public MAXActionServiceLocal create() throws CreateException;
}
