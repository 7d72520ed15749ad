/*
 * Answers SOAP payload requests for registered services. It takes the service name from the WSDL
 * service of the current message, decodes optional MAXAUTH credentials from the HTTP headers, and
 * copies the request Source into bytes for a proxy object made from the class name held in
 * WSRegistryCache. When the registry has no entry, it replies with a getMXServerNameResponse
 * element holding the server name instead. The injected context only has a message context during
 * a call, so getServiceName and getLogger belong inside invoke.
 */
package psdi.iface.webservices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;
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
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.handler.MessageContext;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Generic payload provider: on invocation the class registered for the
 * web service is called to fulfill the request, and its response is returned.
 */
@WebServiceProvider(wsdlLocation="WEB-INF/wsdl/proxy.wsdl",serviceName="proxy")
@ServiceMode(Service.Mode.PAYLOAD)
public class MaxWebServiceProvider implements Provider<Source>
{
	/**
	 * Injected by the JAX-WS runtime; its message context is read per request for the service name
	 * and the HTTP headers.
	 */
	@Resource
	private javax.xml.ws.WebServiceContext context;

	@Override
	public Source invoke(Source req)
	{
		try
		{
			getLogger().debug("PATH_INFO="+context.getMessageContext().get(MessageContext.PATH_INFO));
			getLogger().debug("QUERY_STRING="+context.getMessageContext().get(MessageContext.QUERY_STRING));
			getLogger().debug("MESSAGE_OUTBOUND_PROPERTY="+context.getMessageContext().get(MessageContext.MESSAGE_OUTBOUND_PROPERTY));
			getLogger().debug("WSDL_SERVICE="+context.getMessageContext().get(MessageContext.WSDL_SERVICE));
			getLogger().debug("WSDL_PORT="+context.getMessageContext().get(MessageContext.WSDL_PORT));

			String serviceName=getServiceName();

			getLogger().debug("web service "+serviceName+" invoked");

			Map headers = (Map)context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
			String loginid = null;
			String password = null;
			// Every header is logged with MAXAUTH masked, and values are cast straight to String.
			// With no break, a later MAXAUTH key in other letter case would replace earlier
			// credentials. A value decoding to admin:pa:ss splits at the first colon into login
			// admin and password pa:ss.
			for (Iterator itr = headers.keySet().iterator(); itr.hasNext();)
			{
				String key = (String)itr.next();
				// credentials are not written to the log
				Object headerValue = key.equalsIgnoreCase("MAXAUTH") ? "********" : headers.get(key);
				getLogger().debug("header="+key+" value="+headerValue+" value class="+headers.get(key).getClass());
				if (key.equalsIgnoreCase("MAXAUTH"))
				{
					String maxAuth = (String)headers.get(key);
					if (maxAuth != null && maxAuth.trim().length() > 0)
					{
						getLogger().debug("BaseWebServiceProvider invoked using MAXAUTH token");
						String authToken = null;
						authToken = new String(DatatypeConverter.parseBase64Binary(maxAuth),"UTF-8");
						int sep = authToken.indexOf(':');
						loginid = authToken.substring(0, sep);
						password = authToken.substring(sep + 1);
					}
				}
			}
			byte[] reqXml=source2Bytes(req);
			byte[] resp=null;

			BaseWebServiceProxy proxy=getWebServiceProxy(serviceName);
			// With no registry entry there is no proxy, and the UTF-8 reply is built as
			// <getMXServerNameResponse xmlns="NS">NAME</getMXServerNameResponse>, where NS is the
			// mxe.int.xmlnamespace property and NAME the server name.
			if(proxy==null)
			{
				String currentNamespaceURI = MXServer.getMXServer().getProperty("mxe.int.xmlnamespace");
				resp = (getMXServerNameResponseXMLString1+currentNamespaceURI+getMXServerNameResponseXMLString2+MXServer.getMXServer().getName()+getMXServerNameResponseXMLString3).getBytes("UTF-8");				
			}
			else
			{
				resp=proxy.invokeService(loginid,password,reqXml);
			}
			return bytes2Source(resp);
		}
		catch(MXException me)
		{
			throw new WebServiceException(me);
		}
		catch(Exception e)
		{
			throw new WebServiceException(e);
		}
	}

	/**
	 * Returns null only when the registry has no entry for the name. Otherwise each call makes a
	 * fresh proxy by reflection, which needs a public no-argument constructor, and tells it which
	 * service it serves.
	 */
	protected BaseWebServiceProxy getWebServiceProxy(String serviceName) throws MXException, IllegalAccessException, InstantiationException, ClassNotFoundException
	{		
		WSRegistryInfo wsRegistryInfo=WSRegistryCache.getInstance().getWSRegistryInfo(serviceName);		
		if(wsRegistryInfo==null)
		{			
			return null;
		}

		String className=wsRegistryInfo.getServiceImplClassName();
		BaseWebServiceProxy proxy=(BaseWebServiceProxy)Class.forName(className).newInstance();
		proxy.setServiceName(serviceName);
		return proxy;
	}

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


	/**
	 * The logger name is the integration prefix followed by the service name, so each service logs
	 * under its own category.
	 */
	protected MXLogger getLogger()
	{
		return MXLoggerFactory.getLogger("maximo.integration."+getServiceName());
	}

	/**
	 * Local part of the WSDL service QName in the current message context.
	 */
	protected String getServiceName()
	{
		return ((QName)context.getMessageContext().get(MessageContext.WSDL_SERVICE)).getLocalPart();
	}

	private final static String getMXServerNameResponseXMLString1 = "<getMXServerNameResponse xmlns=\"";
	private final static String getMXServerNameResponseXMLString2 = "\">";
	private final static String getMXServerNameResponseXMLString3 = "</getMXServerNameResponse>";
}
