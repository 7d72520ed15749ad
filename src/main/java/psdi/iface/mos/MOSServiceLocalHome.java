package psdi.iface.mos;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/** Local home of the object structure service session bean. */
public interface MOSServiceLocalHome extends EJBLocalHome
{
	public MOSServiceLocal create() throws CreateException;
}
