package psdi.iface.webservices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.soap.SOAPBinding;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.MicUtil;
import psdi.iface.util.XMLUtils;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class JAXWSClient
{
  /**
   * version supported in Soap1.1
   */
  public final static String SOAP11 = "SOAP11";
  /**
   * version supported in Soap1.2
   */
  public final static String SOAP12 = "SOAP12";
  /**
   * Mep support - Fire and Forget.
   * For this mep, the response bytes from the invoke() is always null
   */
  public final static String MEP_FIREANDFORGET = "fireandforget";

  /**
   * Mep support - Send Receive.
   * This mep denotes a synchronous request response style web service invocation, client sends a service request
   * and gets a response back.
   */
  public final static String MEP_SENDRECEIVE = "sendreceive";

  /**
   * Mep support - Send Robust
   * The response (if any) is returned from the invocation.
   */
  public final static String MEP_SENDROBUST = "sendrobust";

  /**
   * This method invokes a web service without custom request or response soap headers.
   * The connection timeout is set to 0.
   * 
   * @param payload
   * @param serviceName
   * @param epURL
   * @param action
   * @param soapVersion
   * @param httpUser
   * @param httpPassword
   * @param mep
   * @param httpHeaders
   * @param readTimeout timeout value in seconds.  < 0 means no value is to be set
   * @return
   * @throws WebServiceException
   * @throws TransformerFactoryConfigurationError
   * @throws TransformerException
   * @throws SecurityException
   * @throws NoSuchFieldException
   * @throws ClassNotFoundException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws RemoteException
   * @throws MXException
   */
  public byte[] invoke(byte[] payload, String serviceName, String epURL, String action,  String soapVersion, String httpUser, String httpPassword,
                         String mep, Map<String, List<String>> httpHeaders, int readTimeout) throws WebServiceException, TransformerFactoryConfigurationError, TransformerException, SecurityException, NoSuchFieldException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException, RemoteException, MXException
  {
    return invoke(payload, serviceName, epURL, action, soapVersion, httpUser, httpPassword, mep, httpHeaders, readTimeout, 0, null, null);

  }
  
  /**
   * This method invokes a web service with support for request and response soap headers.
   * The connection timeout is set to 0.
   * 
   * @param payload
   * @param serviceName
   * @param epURL
   * @param action
   * @param soapVersion
   * @param httpUser
   * @param httpPassword
   * @param mep
   * @param httpHeaders
   * @param readTimeout timeout value in seconds.  < 0 means no value is to be set
   * @param soapHeaders   custom request headers
   * @param responseSOAPHeaders   input map to receive the SOAP Headers of the response back 
   * @return
   * @throws WebServiceException
   * @throws TransformerFactoryConfigurationError
   * @throws TransformerException
   * @throws SecurityException
   * @throws NoSuchFieldException
   * @throws ClassNotFoundException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws RemoteException
   * @throws MXException
   */
  public byte[] invoke (byte[] payload, String serviceName, String epURL, String action, String soapVersion, String httpUser, String httpPassword,
                         String mep, Map<String, List<String>> httpHeaders, int readTimeout, Map<QName, List<String>> soapHeaders, Map<QName, List<String>> responseSOAPHeaders)
  throws WebServiceException, TransformerFactoryConfigurationError, TransformerException, SecurityException, NoSuchFieldException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException, RemoteException, MXException
  {
    return invoke (payload, serviceName, epURL, action, soapVersion, httpUser, httpPassword, mep, httpHeaders, readTimeout, 0, soapHeaders, responseSOAPHeaders);
  }
  
  /**
   * This method invokes a web service without custom request or response soap headers.
   * 
   * @param payload
   * @param serviceName
   * @param epURL
   * @param action
   * @param soapVersion
   * @param httpUser
   * @param httpPassword
   * @param mep
   * @param httpHeaders
   * @param readTimeout timeout value in seconds.  < 0 means no value is to be set
   * @param connTimeout  timeout value in seconds for connecting to the URL < 0 means no value is to be set
   * @return
   * @throws WebServiceException
   * @throws TransformerFactoryConfigurationError
   * @throws TransformerException
   * @throws SecurityException
   * @throws NoSuchFieldException
   * @throws ClassNotFoundException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws RemoteException
   * @throws MXException
   */
  public byte[] invoke (byte[] payload, String serviceName, String epURL, String action, String soapVersion, String httpUser, String httpPassword,
                         String mep, Map<String, List<String>> httpHeaders, int readTimeout, int connTimeout) throws WebServiceException, TransformerFactoryConfigurationError, TransformerException, SecurityException, NoSuchFieldException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException, RemoteException, MXException
  {
    return invoke(payload, serviceName, epURL, action, soapVersion, httpUser, httpPassword, mep, httpHeaders, readTimeout, connTimeout, null, null);
  }
  
  /**
   * This method invokes a web service.
   * 
   * @param payload
   * @param serviceName
   * @param epURL
   * @param action
   * @param soapVersion   either soap11 or soap12
   * @param httpUser
   * @param httpPassword
   * @param mep   fireandforget, sendreceive or sendrobust are supported
   * @param httpHeaders
   * @param readTimeout timeout value in seconds for reading from the URL.  < 0 means no value is to be set
   * @param connTimeout  timeout value in seconds for connecting to the URL < 0 means no value is to be set
   * @param soapHeaders   custom request headers
   * @param responseSOAPHeaders   input map to receive the SOAP Headers of the response back 
   * @return
   * @throws WebServiceException
   * @throws TransformerFactoryConfigurationError
   * @throws TransformerException
   * @throws SecurityException
   * @throws NoSuchFieldException
   * @throws ClassNotFoundException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   * @throws RemoteException
   * @throws MXException
   */
  public byte[] invoke(byte[] payload, String serviceName, String epURL, String action,  String soapVersion, String httpUser, String httpPassword,
  					String mep, Map<String, List<String>> httpHeaders, int readTimeout, int connTimeout, Map<QName, List<String>> soapHeaders , Map<QName, List<String>> responseSOAPHeaders) throws WebServiceException, TransformerFactoryConfigurationError, TransformerException, SecurityException, NoSuchFieldException, ClassNotFoundException, IllegalArgumentException, IllegalAccessException, RemoteException, MXException

  { 

	QName serviceQName = new QName("http://maximo/"+serviceName, serviceName);
    QName portQName = new QName("http://maximo/"+serviceName, serviceName+"Port");
    // CXF is assumed unless running on Weblogic or WebSphere; it determines
    // how custom soap headers are sent and received.
    boolean cxfImpl = isCXFImpl();
    if(MicUtil.INTEGRATIONLOGGER.isDebugEnabled()){
    	MicUtil.INTEGRATIONLOGGER.debug("cxf implementation "+cxfImpl);
    }


    Service svc = Service.create(serviceQName);
    if (soapVersion == null) soapVersion = SOAP11;
    boolean soap11 = soapVersion.equalsIgnoreCase(SOAP11);
    
    /**
     * Message mode is used when soap headers are available to be manipulated at runtime 
     * and soap body is going to handled as an xml dom.
     */
    boolean messageMode = false;
    
    
    
  
    svc.addPort(portQName, (soapVersion.equalsIgnoreCase(SOAP11) ? SOAPBinding.SOAP11HTTP_BINDING : SOAPBinding.SOAP12HTTP_BINDING), epURL);

   
    Dispatch<Source> dispatch = null;
    
    // With CXF and custom soap headers, the complete soap message is built
    // here and sent in message mode; otherwise only the payload is sent.
    if (cxfImpl && soapHeaders != null && soapHeaders.size() != 0){
    	messageMode = true;
        dispatch = svc.createDispatch(portQName, Source.class, Service.Mode.MESSAGE);
      }
    else{
    	dispatch = svc.createDispatch(portQName, Source.class, Service.Mode.PAYLOAD);
    }
    if (soapVersion.equalsIgnoreCase(SOAP11) && action == null) action = "";
    if (action != null) {
    	dispatch.getRequestContext().put(BindingProvider.SOAPACTION_USE_PROPERTY, true);
      	dispatch.getRequestContext().put(BindingProvider.SOAPACTION_URI_PROPERTY, action);
    }
    if (httpUser != null) dispatch.getRequestContext().put(BindingProvider.USERNAME_PROPERTY, httpUser);
    if (httpPassword != null) dispatch.getRequestContext().put(BindingProvider.PASSWORD_PROPERTY, httpPassword);
    
    String appServerName = MXServer.getMXServer().getAppServerNameandVersion();

    boolean connTimeOutSupport =  !appServerName.startsWith("Weblogic");
    
    if (connTimeOutSupport) {
    		if(readTimeout >= 0){
		    	if (!isCXFImpl())
		        {
		            dispatch.getRequestContext().put("timeout", readTimeout + "");
		        }
		        else
		        {
		            // CXF expects milliseconds
		            dispatch.getRequestContext().put("javax.xml.ws.client.receiveTimeout", readTimeout*1000L);
		        }
		}
		if(connTimeout >= 0){
    		if (!isCXFImpl())
    		{
    			dispatch.getRequestContext().put("connection_timeout", connTimeout + "");
    		}
    		else
    		{
    			dispatch.getRequestContext().put("javax.xml.ws.client.connectionTimeout", connTimeout*1000L);
    		}
		}
    	
    	
    	
    }
  
    if (connTimeOutSupport && soapHeaders!= null && soapHeaders.size() > 0 && !isCXFImpl()){
    	/**
    	 * For CXF the headers are added to the soap message itself instead,
    	 * see createSOAPMessage.
    	 */
    	dispatch.getRequestContext().put("jaxws.binding.soap.headers.outbound", soapHeaders);
    }
    if (httpHeaders != null && httpHeaders.size() > 0) dispatch.getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS, httpHeaders);
    Source input = null;
    if (soapHeaders != null &&  soapHeaders.size() != 0 && isCXFImpl()){
     input = createSOAPMessage(soapVersion.equalsIgnoreCase(SOAP11), payload, soapHeaders);
    }else{
    	input = bytes2Source(payload);
    }
    	
    if (mep != null && !mep.equals(MEP_SENDRECEIVE) && !mep.equals(MEP_SENDROBUST)) {
      // FIRE AND FORGET MEP
      if (mep.equals(MEP_FIREANDFORGET)) dispatch.invokeOneWay(input);
      return null;
    } 
    Source output = dispatch.invoke(input);
    byte[] response = source2Bytes(output);
  
    Document responseDoc = null;
    // in message mode the response is the complete soap message
	   String ns = (soap11 ? "http://schemas.xmlsoap.org/soap/envelope/" : "http://www.w3.org/2003/05/soap-envelope");
	    if (messageMode){
	    	responseDoc = XMLUtils.convertBytesToDocument(response);
	    }
	    if(responseSOAPHeaders != null){
	        if (!messageMode){
	        	Map<QName, List<String>> inboundMap = null;
	   			inboundMap = (Map<QName,List<String>>) dispatch.getResponseContext().get("jaxws.binding.soap.headers.inbound");
	   			if (inboundMap != null) responseSOAPHeaders.putAll(inboundMap);
	        }else{
	        	Element soapheaderElem = responseDoc.getRootElement().getChild("Header", Namespace.getNamespace(ns));
	    		List headerElems = soapheaderElem == null ? new ArrayList() : soapheaderElem.getChildren();
	    		for(int i=0;i<headerElems.size();i++){
	    			Element header = (Element)headerElems.get(i);
	    			String headerAsString = XMLUtils.convertElementToString(header);
	    			QName headerQName =  new QName(header.getNamespaceURI(), header.getName());
	    			List<String>list = new ArrayList<String>();
	    			list.add(headerAsString);
	    			responseSOAPHeaders.put(headerQName, list);
	    		}
	        }
	    }

	   
    if (responseDoc != null ){
    	org.jdom.Element soapbodyElem = responseDoc.getRootElement().getChild("Body", Namespace.getNamespace(ns));
    	if (soapbodyElem.getChildren().size() == 0) return null;
    	org.jdom.Element bodyChildElem = (org.jdom.Element)soapbodyElem.getChildren().get(0);
    	if (bodyChildElem.getName().equals("Fault")) 
        {
    	 // here we need to handle if its a fault
        	handleFault(bodyChildElem, soap11);
        }else{
        	response = XMLUtils.convertElementToBytes(bodyChildElem);
        }
    }
    
    return response;
  }

private void handleFault(org.jdom.Element faultElem, boolean soap11) throws MXException 
{
	List faultelems = faultElem.getChildren();
	//parse this in a loop
	
	String faultCode = null;
	String faultReason = null;
	for(int i=0;i<faultelems.size();i++){
		org.jdom.Element elem = (org.jdom.Element) faultelems.get(i);
		if (soap11){
			if (elem.getName().equals("faultcode")) {
				faultCode = elem.getText();
			}else if (elem.getName().equals("faultstring")) {
				faultReason = elem.getText();
			} 
		}else{
			if (elem.getName().equals("Code")) {
				faultCode = ((org.jdom.Element)elem.getChildren().get(0)).getText();
			}else if (elem.getName().equals("Reason")) {
				faultReason = ((org.jdom.Element)elem.getChildren().get(0)).getText();
			}
		}
	}
	throw new MXApplicationException("iface", "soapfault",new Exception(faultCode+"::"+faultReason));
}
  
	private boolean isCXFImpl(){
		String bea = System.getProperty("weblogic.Name");
		String wasRoot = System.getProperty("was.install.root");
		boolean cxfImpl = (bea== null || bea.isEmpty()) && (wasRoot == null || wasRoot.isEmpty());
		return cxfImpl;
	}
	
	private Source createSOAPMessage(boolean soap11, byte[] payload_d,
			Map<QName, List<String>> soapHeaders) throws MXException {
		// Builds a soap envelope with a Header holding the given soap headers
		// and a Body holding the payload.
		
		String ns = (soap11 ? "http://schemas.xmlsoap.org/soap/envelope/"
						// for soap1.2 set the envelope from 1.2 specs
						: "http://www.w3.org/2003/05/soap-envelope");
		Element soapEnv = new Element("Envelope", ns);
		
		soapEnv.addNamespaceDeclaration(Namespace.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema"));
		soapEnv.addNamespaceDeclaration(Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance"));
		Element soapHeader = new Element("Header",ns);
		Element soapBody = new Element("Body", ns);
		soapEnv.addContent(soapHeader);
		soapEnv.addContent(soapBody);
		
		org.jdom.Element payLoadElem = XMLUtils.convertBytesToElement(payload_d);
		soapBody.addContent(payLoadElem);
		
		Set<Entry<QName, List<String>>> hederSet = soapHeaders.entrySet();
		Iterator<Entry<QName, List<String>>> iterator = hederSet.iterator();
		while(iterator.hasNext()){
			Entry<QName, List<String>> entry = iterator.next();
			try {
				soapHeader.addContent(XMLUtils.convertBytesToElement(entry.getValue().get(0).getBytes(("utf-8"))));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				throw new MXSystemException("system","major", e);
			}
			
		}
		
		byte[] msg = XMLUtils.convertDocumentToBytes(new Document(soapEnv));
		return bytes2Source(msg);
	}

	/**
	 * convert a bytearray to a Streamsource
	 * @param payload
	 * @return
	 */
  private Source bytes2Source(byte[] payload) {
    ByteArrayInputStream bais = new ByteArrayInputStream(payload);
    return new StreamSource(bais);
  }

  /**
   * convert a source to a byte array
   * @param src
   * @return
   * @throws TransformerFactoryConfigurationError
   * @throws TransformerException
   */
  private byte[] source2Bytes(Source src) throws TransformerFactoryConfigurationError, TransformerException {
    if (src == null) return null;
    StreamResult result = new StreamResult(new ByteArrayOutputStream());
    TransformerFactory factory = TransformerFactory.newInstance();
    try {
      // do not resolve external DTDs or stylesheets from the response
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
    } catch (IllegalArgumentException e) {
      // attributes not supported by this transformer implementation
    }
    Transformer trans = factory.newTransformer();
    trans.transform(src, result);
    ByteArrayOutputStream baos = (ByteArrayOutputStream)result.getOutputStream();
    return baos.toByteArray();
  }

  /**
   * TEST CODE
   * @param args
   * @throws Exception
   */
  public static void main(String args[]) throws Exception {
	  	
	  
    File file = new File("C:\\max76\\testws.xml");
    FileInputStream fis = new FileInputStream(file);
    byte[] byteData = new byte[(int)file.length()];
    fis.read(byteData);
    fis.close();
    
    JAXWSClient cl = new JAXWSClient(); 
    Map map = new HashMap();
    List l = new ArrayList();
    l.add("d2lsc29uOndpbHNvbg==");
    map.put("maxauth", l);
    byte[] resp = cl.invoke(byteData,  "PRService", "http://testhost.example/meaweb/services/SYSTEM", "urn:action", SOAP11,null , null, null,map, -1);
    System.out.println(new String(resp));
  }

}
