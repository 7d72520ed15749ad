/*
 * Handles SOAP payload requests for registered services. It sets up an IntegrationContext when the
 * thread has none, refuses calls while admin mode is on, takes credentials from a MAXAUTH or
 * apikey header, and hands the request bytes to a proxy built from the class named in
 * WSRegistryCache. The service name comes from the request path when that holds a slash, otherwise
 * from the WSDL service. Successful synchronous calls and every exception can be recorded through
 * the request logger with sizes, HTTP status and, if enabled, the request body. Errors are cut
 * down to a root cause before being rethrown as WebServiceException.
 */
package psdi.iface.webservices;

import com.ibm.tivoli.maximo.reqlog.RequestLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.BindingType;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.util.SecurityUtil;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Generic payload provider: on invocation the class registered for the
 * web service is called to fulfill the request, and its response is returned.
 */
@WebServiceProvider(wsdlLocation="WEB-INF/wsdl/wsprovider11.wsdl",serviceName="jaxws")
@ServiceMode(Service.Mode.PAYLOAD)
@BindingType(value = "SOAP_HTTP_BINDING")
public class WASJAXWSWebServiceProvider implements Provider<Source>
{
	@Resource
	private javax.xml.ws.WebServiceContext context;

	@Override
	public Source invoke(Source req)
	{
        // Set only when invoke creates the IntegrationContext, so finally destroys a context it
        // made and leaves a caller's existing context alone.
        boolean ctxOwner = false;        
		// Read before the try so the catch can name the service when recording a failure; reqXml
		// and reqSize stay null and 0 if the failure comes before the payload is read.
		String serviceName=getServiceName();        
        byte[] reqXml=null;
        long reqSize = 0;
        
		try
		{            
            if (IntegrationContext.getCurrentContext() == null)
            {
                IntegrationContext.createCurrentContext();
                ctxOwner = true;
            }            
            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("PATH_INFO="+context.getMessageContext().get(javax.xml.ws.handler.MessageContext.PATH_INFO));
                getLogger().debug("QUERY_STRING="+context.getMessageContext().get(javax.xml.ws.handler.MessageContext.QUERY_STRING));
                getLogger().debug("MESSAGE_OUTBOUND_PROPERTY="+context.getMessageContext().get(javax.xml.ws.handler.MessageContext.MESSAGE_OUTBOUND_PROPERTY));
                getLogger().debug("WSDL_SERVICE="+context.getMessageContext().get(javax.xml.ws.handler.MessageContext.WSDL_SERVICE));
                getLogger().debug("WSDL_PORT="+context.getMessageContext().get(javax.xml.ws.handler.MessageContext.WSDL_PORT));
                getLogger().debug("Admin mode="+ MXServer.getMXServer().isAdminModeOn(false));
            }
            // Admin mode rejects the call with NoLogin before headers or payload are read, and the
            // catch still records it as a failed request.
            if (MXServer.getMXServer().isAdminModeOn(false)) 
            {
                throw new MXApplicationException("system", "NoLogin");
            }          
			serviceName=getServiceName(); 
            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("web service "+serviceName+" invoked");
            }

			Map headers = (Map)context.getMessageContext().get(javax.xml.ws.handler.MessageContext.HTTP_REQUEST_HEADERS);
			String loginid = null;
			String password = null;
			String apikey = null;
			// Header values are lists and only their first element is used. The loop stops at the
			// first MAXAUTH or apikey header it meets, so when both are sent the map's iteration
			// order decides which applies. A MAXAUTH value decoding to admin:pa:ss splits at the
			// first colon into login admin and password pa:ss.
			for (Iterator itr = headers.keySet().iterator(); itr.hasNext();)
			{
				String key = (String)itr.next();
				if (getLogger().isDebugEnabled())
                {
                    // credentials are not written to the log
                    Object headerValue = (key.equalsIgnoreCase("MAXAUTH") || key.equalsIgnoreCase("apikey")) ? "********" : headers.get(key);
				    getLogger().debug("header="+key+" value="+headerValue+" value class="+headers.get(key).getClass());
                }
				if (key.equalsIgnoreCase("MAXAUTH"))
				{
					String maxAuth = (String)(((List)headers.get(key)).get(0));
					if (maxAuth != null && maxAuth.trim().length() > 0)
					{
                        if (getLogger().isDebugEnabled())
                        {
                            getLogger().debug("BaseWebServiceProvider invoked using MAXAUTH token");
                        }
						String authToken = null;
						authToken = new String(DatatypeConverter.parseBase64Binary(maxAuth),"UTF-8");
						int sep = authToken.indexOf(':');
						loginid = authToken.substring(0, sep);
						password = authToken.substring(sep + 1);
					}
					break;
				}
				else if (key.equalsIgnoreCase("apikey"))
                {
                    apikey = (String)((List)headers.get(key)).get(0);
                    loginid = "@@$$--APIKEY--$$@@";
                    password = apikey;
                    break;
                }
			}
		    reqXml=source2Bytes(req);  
            reqSize = reqXml == null ? 0 : reqXml.length;
			byte[] resp=null;           

			BaseWebServiceProxy proxy=getWebServiceProxy(serviceName);
			if(proxy==null)
			{
				String currentNamespaceURI = MXServer.getMXServer().getProperty("mxe.int.xmlnamespace");
				resp = (getMXServerNameResponseXMLString1+currentNamespaceURI+getMXServerNameResponseXMLString2+MXServer.getMXServer().getName()+getMXServerNameResponseXMLString3).getBytes("UTF-8");				
			}
			else
			{
				resp=proxy.invokeService(loginid,password,reqXml);
			}
            // Only synchronous services are recorded as successes, with HTTP 200 and the request
            // and response byte counts. A null response counts as 0 bytes and is returned as a
            // null Source.
            WSRegistryInfo info = WSRegistryCache.getInstance().getWSRegistryInfo(serviceName);
            boolean sync = info.isSynchronous();
            long respSize = resp == null ? 0 : resp.length;
            if (sync)
            {
                trackSuccessRequest(reqXml, serviceName, HttpURLConnection.HTTP_OK, reqSize, respSize);
            }
			return resp == null ? null : bytes2Source(resp);
		}
		catch(Exception e)
		{
            // Every exception is recorded as HTTP 400 with the root cause's message, and that
            // cause becomes the message and cause of the WebServiceException.
            Throwable rootCause = getRootCause(e);
            trackFailedRequest(reqXml, rootCause.getMessage(), serviceName, HttpURLConnection.HTTP_BAD_REQUEST, reqSize);
			throw new WebServiceException(rootCause.getMessage(), rootCause);
		}
		finally
		{
            if (ctxOwner)
            {
                IntegrationContext.destroyCurrentContext();
            }
		}
	}
    
    /**
     * Walks the cause chain to its deepest throwable but stops at an MXException whose cause is
     * not an MXException, keeping the application message. A RuntimeException wrapping an
     * MXException that wraps an SQLException yields that MXException. An MXException wrapping only
     * another MXException yields the inner one. The cause != e test stops recursion on a throwable
     * that names itself as its cause.
     */
    protected Throwable getRootCause(Throwable e)
    {
        // an MXException wrapping a non-MX cause is reported as is
        if (e instanceof MXException && e.getCause() != null && !(e.getCause() instanceof MXException))
        {
            return e;
        }
        else if (e.getCause() != null && e.getCause() != e)
        {
            return getRootCause(e.getCause());
        }
        else
        {
            return e;
        }
    }
    
    /**
     * Does nothing unless mxe.int.tracksoaprequests is true, and an error reading that property
     * also skips tracking. The user id comes from the current IntegrationContext, so this runs
     * before invoke's finally can destroy a context it made. The body is stored only when
     * mxe.int.storesoapmsg is true, and logging errors are printed without reaching the caller.
     */
    private void trackSuccessRequest(byte[] data, String serviceName, int status, Long reqSize, Long respSize)
    {
        try 
        {
            boolean track = MicUtil.getBooleanProperty("mxe.int.tracksoaprequests",false);
            if (!track) 
            {
                return;
            }
        } 
        catch (MXApplicationException e) 
        {
            return;
        }
        try 
        {
    		RequestLoggerFactory.getRequestLogger().logRequest(SecurityUtil.getNewUserInfo(),"SOAP",
                IntegrationContext.getCurrentContext().getStringProperty("userid"),
                MXServer.getMXServer().getDate(),serviceName,"POST",reqSize,respSize,
                null,null,status, isStoreMessages() ? data : null);
    	} 
        catch (RemoteException | MXException e) 
    	{
    		e.printStackTrace();
    	}
    }

    private boolean isStoreMessages() throws MXApplicationException 
    {
        return MicUtil.getBooleanProperty("mxe.int.storesoapmsg",false);
    }

    /**
     * Same gating and body rules as trackSuccessRequest, but it records the error message and a
     * response size of 0; data is null when the failure came before the request was read.
     */
    private void trackFailedRequest(byte[] data, String errorMessage, String serviceName, int status, Long reqSize)
	{
        try 
        {
            boolean track = MicUtil.getBooleanProperty("mxe.int.tracksoaprequests",false);
            if (!track) 
            {
                return;
            }
        } 
        catch (MXApplicationException e) 
        {
            return;
        }
	    try 
	    {
	        RequestLoggerFactory.getRequestLogger().logRequest(SecurityUtil.getNewUserInfo(),"SOAP",
	            		IntegrationContext.getCurrentContext().getStringProperty("userid"),
	            		MXServer.getMXServer().getDate(),serviceName,"POST",reqSize,0L,
	            		errorMessage,null,status, isStoreMessages() ? data : null);
	    } 
	    catch (RemoteException | MXException e) 
	    {
	    	e.printStackTrace();
	    }
	}

	/**
	 * A missing registry entry fails with wsdoesnotexists and an undeployed one with
	 * ws_not_deployed, so any other outcome is a fresh proxy made by reflection from the
	 * registered class name.
	 */
	protected BaseWebServiceProxy getWebServiceProxy(String serviceName) throws MXException, IllegalAccessException, InstantiationException, ClassNotFoundException
	{		
		WSRegistryInfo wsRegistryInfo=WSRegistryCache.getInstance().getWSRegistryInfo(serviceName);		
		if(wsRegistryInfo==null)
		{		
		    String[] params = {serviceName};
		    throw new MXApplicationException("iface","wsdoesnotexists", params);
		}
		
		if(!wsRegistryInfo.isDeployed())
		{
			throw new MXApplicationException("iface","ws_not_deployed");
		}

		String className=wsRegistryInfo.getServiceImplClassName();
		BaseWebServiceProxy proxy=(BaseWebServiceProxy)Class.forName(className).newInstance();
		proxy.setServiceName(serviceName);
		return proxy;
	}

	/**
	 * Wraps the bytes as a stream source; invoke calls it only with a non-null response.
	 */
	protected Source bytes2Source(byte[] payload)
	{
		ByteArrayInputStream bais=new ByteArrayInputStream(payload);
		return new StreamSource(bais);
	}

	/**
	 * Serialises the Source into a byte array through an identity Transformer, with a new
	 * TransformerFactory made on each call.
	 */
	protected byte[] source2Bytes(Source src) throws TransformerFactoryConfigurationError, TransformerException
	{
		StreamResult result = new StreamResult(new ByteArrayOutputStream());
		Transformer trans = TransformerFactory.newInstance().newTransformer();
		trans.transform(src, result);
		ByteArrayOutputStream baos=(ByteArrayOutputStream)result.getOutputStream();
		return baos.toByteArray();
	}


	protected MXLogger getLogger()
	{
		return MXLoggerFactory.getLogger("maximo.integration."+getServiceName());
	}

	/**
	 * A path with a slash wins, because slashes become spaces and the ends are trimmed: /MYSVC
	 * becomes MYSVC, and /a/b becomes a b. A missing path or one without a slash falls back to the
	 * local part of the WSDL service QName.
	 */
	protected String getServiceName()
	{
		// prefer the service name taken from the request path
		String pathInfo = (String)(context.getMessageContext().get(javax.xml.ws.handler.MessageContext.PATH_INFO));
		if (pathInfo != null && pathInfo.indexOf('/') >= 0)
		{
			return (pathInfo.replace('/',' ')).trim();
		}
		return (((QName)context.getMessageContext().get(javax.xml.ws.handler.MessageContext.WSDL_SERVICE)).getLocalPart());
	}

	/**
	 * Pieces of the fallback reply, joined around the namespace property and the server name.
	 */
	private final static String getMXServerNameResponseXMLString1 = "<getMXServerNameResponse xmlns=\"";
	private final static String getMXServerNameResponseXMLString2 = "\">";
	private final static String getMXServerNameResponseXMLString3 = "</getMXServerNameResponse>";
	
}
