package psdi.iface.router;

import java.util.Map;

import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.webservices.JAXWSClient;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Calls a SOAP web service through JAXWSClient: the data is the content of the SOAP body, sent to
 * ENDPOINTURL with SOAPACTION and SOAPVERSION (SOAP11 by default), the service name SERVICENAME,
 * basic credentials USERNAME/PASSWORD, the exchange pattern MEP and the READTIMEOUT in seconds.
 * The metadata's values of these names replace the end point's.
 */
public class WebServiceHandler extends BaseRouterHandler
{
	public WebServiceHandler()
	{
	}

	public WebServiceHandler(MaxEndPointInfo endPointInfo)
	{
		super(endPointInfo);
	}

	/**
	 * Calls the web service and gives the content of the reply's SOAP body (null for none).
	 */
	@Override
	public byte[] invoke(Map<String, ?> metaData, byte[] data) throws MXException
	{
		data = super.invoke(metaData, data);
		String url = getValue(metaData, "ENDPOINTURL");
		if (url == null)
			throw new MXApplicationException("iface", "nourl");
		String timeout = getValue(metaData, "READTIMEOUT");
		String service = getValue(metaData, "SERVICENAME");
		try
		{
			return new JAXWSClient().invoke(data, service == null ? "service" : service, url, getValue(metaData, "SOAPACTION"), getValue(metaData, "SOAPVERSION"),
				getValue(metaData, "USERNAME"), getValue(metaData, "PASSWORD"), getValue(metaData, "MEP"), null, timeout == null ? -1 : Integer.parseInt(timeout));
		}
		catch (MXException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new MXSystemException("iface", "httpfailed", new String[] { url }, e);
		}
	}

	/**
	 * The metadata's value of a name, else the end point's property.
	 */
	private String getValue(Map<String, ?> metaData, String name)
	{
		Object value = metaData == null ? null : metaData.get(name);
		return value == null || value.toString().trim().isEmpty() ? getPropertyValue(name) : value.toString().trim();
	}
}
