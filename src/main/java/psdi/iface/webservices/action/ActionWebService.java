/*
 * Takes a SOAP request body, converts it to bytes and hands it to the action-service EJB through
 * WebUtil.invokeActionEJB, then turns the byte response back into an element. With
 * application-server security on, any SOAP-header credentials are used only to build the JNDI
 * context for the bean lookup, and the invoke call gets no login. Otherwise the bean comes from
 * the default lookup, and the login id and password come from a MAXAUTH transport header or,
 * failing that, the SOAP header. Every helper reads the current Axis2 MessageContext, so these
 * methods work only on a thread that is handling a request.
 */
package psdi.iface.webservices.action;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.xml.bind.DatatypeConverter;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;

import psdi.iface.action.MAXActionServiceHome;
import psdi.iface.mic.MicUtil;
import psdi.iface.util.WebUtil;
import psdi.iface.webservices.SoapFault;
import psdi.iface.webservices.WSRegistryCache;
import psdi.iface.webservices.WSRegistryInfo;
import psdi.iface.webservices.WebServiceContext;
import psdi.iface.webservices.WebServicesUtil;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.websession.WebAppEnv;

public class ActionWebService {

	private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;

	/**
	 * Reads a parameter of the current Axis2 message context, so the value is per request and per
	 * service.
	 */
	private String getMaxServiceName() {
		return (String) MessageContext.getCurrentMessageContext().getParameter("MaximoService").getValue();
	}

	private String getServiceName() {
		return (String) MessageContext.getCurrentMessageContext().getParameter("ServiceName").getValue();
	}

	/**
	 * The servlet config is stored on the Axis configuration under HTTP_SERVLETCONFIG; both invoke
	 * paths pass it on to invokeActionEJB.
	 */
	private ServletConfig getServletConfig() {
		return (ServletConfig) MessageContext.getCurrentMessageContext().getAxisService().getAxisConfiguration()
				.getParameter(HTTPConstants.HTTP_SERVLETCONFIG).getValue();
	}

	public OMElement action(OMElement element) throws RemoteException {
		Object ejbObject = null;
		try {
			integrationLogger.debug("Entering ActionWebService action");

			// actionservice home class
			Class homeClass = MAXActionServiceHome.class;

			// When MXServer.isMTEnabled() is true, the name from getServiceName must be in
			// WSRegistryCache and deployed; otherwise the request is rejected with
			// iface/wsdoesnotexists before any bean lookup.
			if(MXServer.isMTEnabled()) {
				String wsName=getServiceName();
				WSRegistryInfo info=WSRegistryCache.getInstance().getWSRegistryInfo(wsName);
				if(info==null || !info.isDeployed()){
					String[] params={wsName};
					 throw new MXApplicationException("iface", "wsdoesnotexists", params);
				}
			}
			
			// the service will be invoked based on this MaximoService
			String appServiceName = getMaxServiceName();

			// convert to byte array
			byte[] xmlData = WebServicesUtil.convertToBytes(element);

			// needed in case login info is placed in soap header
			WebServiceContext context = WebServiceContext.getCurrentContext();

			byte[] respXmlData = null;

			if (WebAppEnv.useAppServerSecurity()) {
				integrationLogger.debug("ActionWebService action useAppServerSecurity is true");
				InitialContext inictx = null;
				// check to see if credentials were put into the soap header
				if (context != null && context.getUserName() != null) {
					// Principal and credentials go into the JNDI environment, so the lookup on
					// this InitialContext is made as the header user rather than the default one.
					Properties env = new Properties();

					env.put(Context.SECURITY_PRINCIPAL, context.getUserName());

					// Set the password
					env.put(Context.SECURITY_CREDENTIALS, context.getPassword());

					// Get a context
					inictx = new InitialContext(env);

					// get access to the bean class so the method can be invoked
					ejbObject = WebUtil.loadEJBHandle(inictx, homeClass, "ejb/maximo/remote/actionservice",
							"ejb/maximo/local/actionservice");
				} else {

					// bean access using default user
					ejbObject = WebUtil.loadEJBHandle(homeClass, "ejb/maximo/remote/actionservice",
							"ejb/maximo/local/actionservice");
				}

				// do not pass in credentials
				try {
					// The finally block closes inictx whether or not the invoke throws; inictx
					// stays null, and nothing is closed, on the default-user path.
					respXmlData = WebUtil.invokeActionEJB(null, null, ejbObject, appServiceName, xmlData,
							getServletConfig());
				} finally {
					if (inictx != null)
						inictx.close();
				}

			} else {

				// get EJBobject from actionservicehome
				ejbObject = WebUtil.loadEJBHandle(homeClass, "ejb/maximo/remote/actionservice",
						"ejb/maximo/local/actionservice");

				String loginid = null;
				String password = null;

				// Transport headers come back as a raw map from the message context, hence the
				// unchecked cast to Map<String, String>.
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) MessageContext.getCurrentMessageContext()
						.getProperty(MessageContext.TRANSPORT_HEADERS);

				// check for MAXAUTH token
				if (map.containsKey("MAXAUTH")) {

					// A MAXAUTH header takes precedence over SOAP-header credentials even when it
					// is blank; a blank value leaves both loginid and password null.
					String maxAuth = map.get("MAXAUTH");

					if (maxAuth != null && maxAuth.trim().length() > 0) {
						integrationLogger.debug("ActionWebService action using MAXAUTH token");
						// The header is base64-decoded as UTF-8 into a "login:password" string.
						String authToken = new String(DatatypeConverter.parseBase64Binary(maxAuth), "UTF-8");

						// The split is at the first colon, so the password may contain colons,
						// e.g. "bob:a:b" gives loginid "bob" and password "a:b".
						int sep = authToken.indexOf(':');

						loginid = authToken.substring(0, sep);
						password = authToken.substring(sep + 1);
					}

				} else if (context != null && context.getUserName() != null) {// needed only
																				// if user
																				// credentials
																				// are in the
																				// soap header
					loginid = context.getUserName();
					password = context.getPassword();
				}

				// loginid and password are both still null here when neither the header nor the
				// SOAP context supplied them.
				respXmlData = WebUtil.invokeActionEJB(loginid, password, ejbObject, appServiceName, xmlData,
						getServletConfig());
			}

			integrationLogger.debug("Leaving ActionWebService action");
			// A null response byte array yields a null result rather than an empty element.
			return respXmlData == null ? null : WebServicesUtil.convertToOMElement(respXmlData);
		} catch (Exception e) {
			// Every exception, including the wsdoesnotexists rejection, is logged with its stack
			// and rethrown as a SOAP fault for the client.
			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error("Error processing SOAP message:" + e.getMessage(), e);
			}
			throw SoapFault.makeSoapFault(e);
		}
	}
}
