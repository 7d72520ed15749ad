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

/**
 * This is the implementation of every Enterprise Service Web Service
 */
public class EnterpriseWebService
{

    // logger
    private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;

    /**
     * Obtains the ServletConfig info from the Axis2 Context.
     * 
     * @return the ServletConfig object
     */
    private ServletConfig getServletConfig ()
    {
        return (ServletConfig) ((MessageContext.getCurrentMessageContext().getAxisService()).getAxisConfiguration()
                .getParameter(HTTPConstants.HTTP_SERVLETCONFIG)).getValue();
    }

    /**
     * Obtains the Enterprise Service Name from the Axis2 Context. The
     * Enterprise Service Name serves to distinguish between the services
     * handled by this implementation.
     * 
     * @return the Enterprise Service Name
     */
    private String getEntServiceName ()
    {
        return (String) MessageContext.getCurrentMessageContext().getParameter("MaximoService").getValue();
    }

    /**
     * Obtains the External System Name from the Axis2 Context. The External
     * System Name serves to distinguish between messages from different
     * External Systems.
     * 
     * @return the External System Name
     */
    private String getExtSysName ()
    {
        return (String) MessageContext.getCurrentMessageContext().getParameter("ExternalSystem").getValue();
    }
    
    /**
     * Obtains the Service Name from the Axis2 Context. 
     * 
     * @return the Service Name
     */
    private String getServiceName ()
    {
        return (String) MessageContext.getCurrentMessageContext().getParameter("ServiceName").getValue();
    }

    /**
     * Finds out from the Axis2 Context artifacts whether the invocation of the
     * Enterprise Service should be asynchronous or not.
     * 
     * @return true if the invocation should be asynchronous.
     */
    private boolean isQueueingReqd ()
    {
        Boolean queueingReqd = (Boolean) (MessageContext.getCurrentMessageContext().getParameter("Queued").getValue());
        return queueingReqd != null ? queueingReqd.booleanValue() : false;
    }

    /**
     * This is the entry point for all Axis2 Enterprise Service web service
     * operations.
     * 
     * It invokes an online EJB method using the external system name and the
     * given xml, passed as a byte stream.
     * 
     * @param element
     *            generic OMElement that is wrapped from the document soap part
     * @return the document return value as an OMElement, or null if there is
     *         no response
     * @throws RemoteException
     */
    public OMElement processDocument (OMElement element) throws RemoteException
    {
        try
        {
            integrationLogger.debug("Entering EnterpriseWebService processDocument");

            Class homeClass = MEAGatewayHome.class;
            if (MXServer.isMTEnabled()) {
                String wsName = this.getServiceName();
                WSRegistryInfo info = WSRegistryCache.getInstance().getWSRegistryInfo(wsName);
                if (info == null || !info.isDeployed()) {
                    String [] params = new String [] {wsName};
                    throw new MXApplicationException("iface", "wsdoesnotexists", params);
                }
            }

            String entServiceName = getEntServiceName();
            String extSysName = getExtSysName();
            boolean queueingReqd = isQueueingReqd();

            // convert to bytestream
            byte[] xmlData = WebServicesUtil.convertToBytes(element);
            // synchronous?
            boolean synch = !queueingReqd;
            // check the authentication type.
            WebServiceContext context = WebServiceContext.getCurrentContext();
            byte[] respXmlData = null;
            if (WebAppEnv.useAppServerSecurity())
            {
                // we use appserver security, we are expecting a pre-authenticated user
                integrationLogger.debug("EnterpriseWebService processDocument useAppServerSecurity is true");

                Object ejbObject = null;
                InitialContext inictx = null;
                // check if user and password is present
                if (context == null || context.getUserName() == null)
                {
                    // no username or password
                    ejbObject = WebUtil.loadEJBHandle(homeClass, "ejb/maximo/remote/enterpriseservice",
                            "ejb/maximo/local/enterpriseservice");
                }
                else
                {
                    // authenticate via username and password
                    Properties env = new Properties();
                    env.put("java.naming.security.principal", context.getUserName());
                    env.put("java.naming.security.credentials", context.getPassword());
                    inictx = new InitialContext(env);
                    ejbObject = WebUtil.loadEJBHandle(inictx, homeClass, "ejb/maximo/remote/enterpriseservice",
                            "ejb/maximo/local/enterpriseservice");
                }
                // call invokeEnterpriseEJB without loginid and password
                try
                {
                    respXmlData = WebUtil.invokeEnterpriseEJB(null, null, ejbObject, extSysName, entServiceName, xmlData,
                            synch, getServletConfig());
                }
                finally
                {
                    if (inictx != null)
                    {
                        inictx.close();
                    }
                }
            }
            else
            {
                // not using app server security
                // get the EnterpriseService EJB Handle
                Object ejbObject = WebUtil.loadEJBHandle(homeClass, "ejb/maximo/remote/enterpriseservice",
                        "ejb/maximo/local/enterpriseservice");
                String loginid = null, password = null;

                // check if MAXAUTH basic authentication token was set
                Map<String, String> map = (Map<String, String>) MessageContext.getCurrentMessageContext().getProperty(
                        MessageContext.TRANSPORT_HEADERS);
                if (map.containsKey("MAXAUTH"))
                {
                    // MAXAUTH set, get Base64-encoded string
                    String maxAuth = map.get("MAXAUTH");
                    if (maxAuth != null && maxAuth.trim().length() > 0)
                    {
                        // decode to get loginid:password
                        integrationLogger.debug("EnterpriseWebService processDocument using MAXAUTH token");
                        String authToken = new String(DatatypeConverter.parseBase64Binary(maxAuth), "UTF-8");
                        // get the loginid and password
                        int sep = authToken.indexOf(':');
                        loginid = authToken.substring(0, sep);
                        password = authToken.substring(sep + 1);
                    }
                }
                else
                { // check if username token was set
                    if (context == null || context.getUserName() == null)
                    {
                        // no loginid or password available
                    }
                    else
                    {
                        // get the loginid and password
                        loginid = context.getUserName();
                        password = context.getPassword();
                    }
                }
                respXmlData = WebUtil.invokeEnterpriseEJB(loginid, password, ejbObject, extSysName, entServiceName,
                        xmlData, synch, getServletConfig());
            }
            integrationLogger.debug("Leaving EnterpriseWebService processDocument");

            // convert back to OMElement
            return (respXmlData == null) ? null : WebServicesUtil.convertToOMElement(respXmlData);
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
