/*
 * Platform stand-in: the ORB's RMI-IIOP delegate of javax.rmi.PortableRemoteObject. The beans of the
 * EJB container stand-in run in this process, so narrowing is a check that the object has the type.
 */
package psdi.server;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;

public class PortableRemoteObjectStandIn implements PortableRemoteObjectDelegate
{
	@Override
	public Object narrow(Object narrowFrom, Class narrowTo) throws ClassCastException
	{
		if (narrowFrom != null && !narrowTo.isInstance(narrowFrom))
			throw new ClassCastException(narrowFrom.getClass().getName() + " is no " + narrowTo.getName());
		return narrowFrom;
	}

	@Override
	public void exportObject(Remote obj)
	{
	}

	@Override
	public Remote toStub(Remote obj) throws NoSuchObjectException
	{
		return obj;
	}

	@Override
	public void unexportObject(Remote obj)
	{
	}

	@Override
	public void connect(Remote target, Remote source)
	{
	}
}
