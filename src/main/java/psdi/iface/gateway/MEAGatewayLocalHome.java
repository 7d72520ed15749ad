package psdi.iface.gateway;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/** Local home of the enterprise service gateway session bean. */
public interface MEAGatewayLocalHome extends EJBLocalHome
{
	public MEAGatewayLocal create() throws CreateException;
}
