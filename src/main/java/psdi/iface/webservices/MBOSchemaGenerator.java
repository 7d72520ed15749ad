package psdi.iface.webservices;

import java.rmi.RemoteException;

import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Names of the schema elements of a business object.
 */
public class MBOSchemaGenerator
{
	private final String objectName;

	public MBOSchemaGenerator(String objectName) throws MXException, RemoteException
	{
		if (MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName) == null)
			throw new MXApplicationException("system", "noobject", new String[] { objectName });
		this.objectName = objectName.toUpperCase();
	}

	/**
	 * The element that holds the key values of a record of the object (ASSETMboKey), as a
	 * query-by-example element.
	 */
	public String getMboKeyElementName()
	{
		return objectName + "MboKey";
	}
}
