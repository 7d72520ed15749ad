package psdi.iface.webservices;

import java.rmi.RemoteException;

import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The WSDL of an enterprise-service web service: one operation, the enterprise service's message
 * type on its object structure (SyncMXASSET), with the object structure's schema.
 */
public class EnterpriseServiceWSDLGenerator extends MOSServiceWSDLGenerator
{
	/**
	 * @param serviceName the web service name
	 * @param extSysName the external system that sends the messages (the registry resolves it at call time)
	 * @param ifaceName the enterprise service
	 * @param synchronous whether the messages are processed at once (else through the inbound
	 *            queue); the reply is the message type's response either way
	 */
	public EnterpriseServiceWSDLGenerator(String serviceName, String extSysName, String ifaceName, boolean synchronous,
		String serviceDesc, String serviceLongDesc, String soapVersion) throws MXException, RemoteException
	{
		super(serviceName, getServiceInfo(ifaceName).getMosName(), getServiceInfo(ifaceName).getMessageType(), serviceDesc,
			serviceLongDesc, soapVersion);
	}

	private static EnterpriseServiceInfo getServiceInfo(String ifaceName) throws MXException
	{
		EnterpriseServiceInfo info = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(ifaceName);
		if (info == null)
			throw new MXApplicationException("iface", "invalid_interface", new String[] { ifaceName });
		return info;
	}
}
