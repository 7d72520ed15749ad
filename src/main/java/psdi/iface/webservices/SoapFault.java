package psdi.iface.webservices;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;

import psdi.util.MXApplicationException;

/**
 * Turns the errors of the SOAP services into SOAP faults.
 */
public class SoapFault
{
	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * The fault of an error: an application error (a wrong request) is the client's fault, any
	 * other the server's; the reason is the error's message.
	 */
	public static AxisFault makeSoapFault(Exception e)
	{
		if (e instanceof AxisFault)
			return (AxisFault) e;
		QName code = new QName(SOAP_ENV, e instanceof MXApplicationException ? "Client" : "Server");
		String reason = e.getMessage() != null ? e.getMessage() : e.getClass().getName();
		return new AxisFault(code, reason, e);
	}
}
