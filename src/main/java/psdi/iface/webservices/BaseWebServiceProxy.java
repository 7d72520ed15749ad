package psdi.iface.webservices;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;

import psdi.iface.util.WebUtil;
import psdi.server.MXServerInfo;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.websession.WebAppEnv;

/**
 * The class that serves the requests of a registered web service (the registry's class name) for
 * the JAX-WS provider endpoint: it passes the request to the session bean of its kind of service.
 */
public abstract class BaseWebServiceProxy
{
	/** The web service name, as registered. */
	protected String serviceName;

	public BaseWebServiceProxy()
	{
	}

	/**
	 * Sets the registered web service that the proxy serves.
	 */
	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	/**
	 * Processes a request of the web service.
	 * 
	 * @param loginid the caller's login id, the API-key marker, or null
	 * @param password the password, the API key, or null
	 * @param req the SOAP body's payload
	 * @return the payload of the reply
	 */
	protected abstract byte[] invokeService(String loginid, String password, byte[] req) throws MXException, RemoteException;

	/**
	 * The component-environment name of the session bean's local home.
	 */
	protected abstract String getEJBLocalRefName();

	/**
	 * The component-environment name of the session bean's remote home.
	 */
	protected abstract String getEJBRemoteRefName();

	/**
	 * The session bean: its local object in process, else its remote object.
	 */
	protected Object getEJBObject() throws MXException
	{
		return WebUtil.loadEJBHandle(EJBHome.class, getEJBRemoteRefName(), getEJBLocalRefName());
	}

	/**
	 * Whether the session beans run in this process (local interfaces).
	 */
	protected boolean isStartedInProcess()
	{
		return MXServerInfo.getMXServerInfo().isStartedInProcess();
	}

	/**
	 * Whether the application server authenticates the callers.
	 */
	protected boolean isUseAppServerSecurity()
	{
		return WebAppEnv.useAppServerSecurity();
	}

	/**
	 * The web service's logger.
	 */
	protected MXLogger getLogger()
	{
		return MXLoggerFactory.getLogger("maximo.integration." + serviceName);
	}
}
