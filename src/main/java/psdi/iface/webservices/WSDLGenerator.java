package psdi.iface.webservices;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Generates the WSDL of a web service.
 */
public interface WSDLGenerator
{
	/**
	 * Generates the WSDL (and the schema it uses).
	 */
	void generateWsdl() throws MXException, RemoteException;

	/**
	 * The web service name.
	 */
	String getServiceName();

	/**
	 * The target namespace of the WSDL.
	 */
	String getWsdlNSUri();

	/**
	 * Where clients read the WSDL.
	 */
	String getWsdlUrl() throws MXException;

	String getServiceDescription();
}
