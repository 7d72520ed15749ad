/*
 * Serves an Axis2 operation that turns an XML request element into bytes, runs it through an
 * enterprise bean found by its remote or local JNDI name, and returns the bean's XML reply as an
 * element. The names it runs come from parameters of the current Axis2 message context, so these
 * helpers only work on the thread handling a request. Caller identity reaches the bean either
 * through container security or as a login and password, and any exception ends as a SOAP fault.
 */
package psdi.iface.webservices;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.xml.bind.DatatypeConverter;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;

import psdi.iface.gateway.MEAGatewayHome;
import psdi.iface.mic.MicUtil;
import psdi.iface.util.WebUtil;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.websession.WebAppEnv;

public class MOSWebService
{
	
    private static final MXLogger integrationLogger;
    static 
    {
   		integrationLogger = MicUtil.INTEGRATIONLOGGER;  
    }	


	/**
	 * Name from the MaximoService parameter of the current Axis2 service, passed to invokeMosEJB
	 * as the name to run.
	 */
	private String getMosName()
	{
		return (String)MessageContext.getCurrentMessageContext().getParameter("MaximoService").getValue();
	}

	private String getServiceName()
	{
		return (String)MessageContext.getCurrentMessageContext().getParameter("ServiceName").getValue();
	}

	/**
	 * Servlet configuration that the Axis2 HTTP transport stores on the axis configuration; handed
	 * to invokeMosEJB on every call.
	 */
	private ServletConfig getServletConfig()
	{
		return (ServletConfig)MessageContext.getCurrentMessageContext().getAxisService().getAxisConfiguration().getParameter(HTTPConstants.HTTP_SERVLETCONFIG).getValue();
	}

	public OMElement processDocument(OMElement element) throws RemoteException
	{
		try
		{
			integrationLogger.debug("Entering MOSWebService processDocument");

			Class homeClass = MEAGatewayHome.class;

			String mosName = getMosName();

			// With MXServer.isMTEnabled() on, the ServiceName parameter must match a registered
			// and deployed WSRegistryCache entry; otherwise wsdoesnotexists is thrown before any
			// bean is loaded.
			if (MXServer.isMTEnabled())
			{
				String wsName = getServiceName();

				WSRegistryInfo info = WSRegistryCache.getInstance().getWSRegistryInfo(wsName);
				if (info == null || info.isDeployed() == false)
				{
					String[] params = {wsName};
					throw new MXApplicationException("iface", "wsdoesnotexists", params);
				}
			}
			byte xmlData[] = WebServicesUtil.convertToBytes(element);

			WebServiceContext context = WebServiceContext.getCurrentContext();
			
			
			byte[] respXmlData = null;
			
			if (WebAppEnv.useAppServerSecurity())
			{
				integrationLogger.debug("MOSWebService processDocument useAppServerSecurity is true");

				Object ejbObject = null;
				InitialContext inictx = null;

				// With a user on the WebServiceContext, a JNDI context carrying that principal and
				// password is built, so the bean lookup runs as the caller.
				if (context == null || context.getUserName() == null)
				{
					ejbObject = WebUtil.loadEJBHandle(homeClass, "ejb/maximo/remote/mosservice", "ejb/maximo/local/mosservice");
				}
				else
				{
					
					Properties env = new Properties();
					
					env.put(javax.naming.Context.SECURITY_PRINCIPAL, context.getUserName());
					env.put(javax.naming.Context.SECURITY_CREDENTIALS, context.getPassword());
					
					inictx = new InitialContext(env);
					
					ejbObject = WebUtil.loadEJBHandle(inictx, homeClass, "ejb/maximo/remote/mosservice", "ejb/maximo/local/mosservice");
				}

				try
				{
					// Login and password stay null here because identity travels with the JNDI
					// context; the finally closes a context built above even if the call throws.
					respXmlData = WebUtil.invokeMosEJB(null, null, ejbObject, mosName, xmlData, getServletConfig());
				}
				finally
				{
					if (inictx != null)
						inictx.close();
				}
			}
			else
			{
				Object ejbObject = WebUtil.loadEJBHandle(homeClass, "ejb/maximo/remote/mosservice", "ejb/maximo/local/mosservice");
				String username = null;
				String password = null;
				//get MAXAUTH if it's there
				Map<String, String> map = (Map<String, String>)MessageContext.getCurrentMessageContext().getProperty("TRANSPORT_HEADERS");
				// MAXAUTH wins over the WebServiceContext user, and a present but blank MAXAUTH
				// leaves both null with no fallback. It holds Base64 of login:password split at
				// the first colon, so a token decoding to admin:pa:ss gives login admin and
				// password pa:ss.
				if(map.containsKey("MAXAUTH"))
				{
					String maxAuth = map.get("MAXAUTH");
					if (maxAuth != null && maxAuth.trim().length() > 0)
					{
						integrationLogger.debug("MOSWebService processDocument using MAXAUTH token");
						String authToken = new String(DatatypeConverter.parseBase64Binary(maxAuth),"UTF-8");
						int sep = authToken.indexOf(':');
						username = authToken.substring(0, sep);
						password = authToken.substring(sep + 1);
					}
				}
				else if (context != null && context.getUserName() != null)
				{
					username = context.getUserName();
					password = context.getPassword();
				}
				respXmlData = WebUtil.invokeMosEJB(username, password, ejbObject, mosName, xmlData, this.getServletConfig());

			}


			integrationLogger.debug("Leaving MOSWebService processDocument");
			// A null reply from the bean is returned as null, not as an empty element.
			return respXmlData == null ? null : WebServicesUtil.convertToOMElement(respXmlData);
		}
		catch (Exception e)
		{
			if (integrationLogger.isErrorEnabled())
			{
				integrationLogger.error("Error processing SOAP message:" + e.getMessage(), e);
			}

			throw SoapFault.makeSoapFault(e);
		}
	}

}
