package psdi.iface.app.wsregistry;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboSet;
import psdi.util.MXException;

/**
 * A web service of the registry (MAXWSREGISTRY): which service it offers (source and service
 * name), the class that serves its requests and its SOAP version.
 */
public class MaxWSRegistry extends Mbo
{
	public MaxWSRegistry(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * A new web service: SOAP 1.1, synchronous, not deployed.
	 */
	@Override
	public void add() throws MXException, RemoteException
	{
		setValue("soapversion", "SOAP11", MboConstants.NOACCESSCHECK);
		setValue("issynchronous", true, MboConstants.NOACCESSCHECK);
		setValue("deployed", false, MboConstants.NOACCESSCHECK);
	}

	/**
	 * Before it is written, a web service without a class gets the one of its source and of the
	 * server's deployment type.
	 */
	@Override
	public void save() throws MXException, RemoteException
	{
		if (isNull("classname") && !isNull("source"))
			setValue("classname", getServiceClassName(((MaxWSRegistrySet) getThisMboSet()).isJaxws()), MboConstants.NOACCESSCHECK);
	}

	/**
	 * Makes the web service one of the JAX-WS container: its class becomes the provider endpoint's
	 * proxy of its source, and it is to be deployed again.
	 */
	public void convertToJAXWS() throws MXException, RemoteException
	{
		String className = getServiceClassName(true);
		if (className != null && !className.equals(getString("classname")))
		{
			setValue("classname", className, MboConstants.NOACCESSCHECK);
			setValue("deployed", false, MboConstants.NOACCESSCHECK);
		}
	}

	/**
	 * The class that serves the web service's requests: the JAX-WS proxy or the Axis2 service class
	 * of its source; null for an unknown source.
	 */
	private String getServiceClassName(boolean jaxws) throws MXException, RemoteException
	{
		String source = getString("source");
		if (source.equals("Enterprise Service"))
			return jaxws ? "psdi.iface.webservices.ESWebServiceProxy" : "psdi.iface.webservices.EnterpriseWebService";
		if (source.equals("Object Structure Service"))
			return jaxws ? "psdi.iface.webservices.OSWebServiceProxy" : "psdi.iface.webservices.MOSWebService";
		if (source.equals("Standard Service"))
			return jaxws ? "psdi.iface.webservices.ActionWebServiceProxy" : "psdi.iface.webservices.action.ActionWebService";
		return null;
	}
}
