package psdi.iface.webservices;

import java.io.File;
import java.rmi.RemoteException;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.MicUtil;
import psdi.iface.util.XMLUtils;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Builds the WSDL 1.1 document of a web service from the operations, elements, SOAP actions and
 * schemas that a subclass gives: a document/literal port type, a SOAP 1.1 or 1.2 binding and a
 * service whose address is the web application's /services/&lt;web service&gt;.
 */
public abstract class DefaultWSDLGenerator implements WSDLGenerator
{
	private static final Namespace WSDL = Namespace.getNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");
	private static final Namespace SOAP11 = Namespace.getNamespace("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
	private static final Namespace SOAP12 = Namespace.getNamespace("soap12", "http://schemas.xmlsoap.org/wsdl/soap12/");
	private static final Namespace XSD = Namespace.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema");

	private final String serviceName;
	private final String serviceDesc;
	private final String serviceLongDesc;
	private final String soapVersion;
	private final String xmlNamespace;
	private boolean persistWSDL;
	private Document wsdlDoc;

	public DefaultWSDLGenerator(String serviceName, String serviceDesc, String serviceLongDesc, String soapVersion)
		throws MXException, RemoteException
	{
		this.serviceName = serviceName;
		this.serviceDesc = serviceDesc;
		this.serviceLongDesc = serviceLongDesc;
		this.soapVersion = soapVersion == null || soapVersion.isEmpty() ? "SOAP11" : soapVersion;
		String ns = MXServer.getMXServer().getProperty("mxe.int.xmlnamespace");
		this.xmlNamespace = ns == null ? "" : ns;
	}

	public DefaultWSDLGenerator(WSRegistryInfo wsRegInfo) throws MXException, RemoteException
	{
		this(wsRegInfo.getWsName(), wsRegInfo.getDescription(), wsRegInfo.getLongDescription(), wsRegInfo.getSoapVersion());
	}

	/** The URLs of the schema files that the WSDL's messages use. */
	protected abstract List<String> getAllImportSchemaUrl() throws MXException;

	/** The operation names. */
	protected abstract List<String> getOperationNames() throws MXException;

	/** The (mx: prefixed) request element of an operation. */
	protected abstract String getRequestElementName(String opName) throws MXException;

	/** The (mx: prefixed) response element of an operation, or null for a one-way operation. */
	protected abstract String getResponseElementName(String opName) throws MXException;

	protected abstract String getSoapAction(String opName) throws MXException;

	/** The schemas put into the WSDL's types. */
	protected abstract List<Element> getAllSchemas() throws MXException;

	/**
	 * Whether the WSDL and its schema are written to files (the deployer asks for it); otherwise
	 * they are only built in memory.
	 */
	protected boolean isPersisWSDL()
	{
		return persistWSDL;
	}

	void setPersistWSDL(boolean persistWSDL)
	{
		this.persistWSDL = persistWSDL;
	}

	/**
	 * Builds the WSDL document, and writes it to its file when persisting.
	 */
	protected void genDefaultWsdl() throws MXException, RemoteException
	{
		boolean soap12 = soapVersion.equalsIgnoreCase("SOAP12");
		Namespace soap = soap12 ? SOAP12 : SOAP11;
		Namespace tns = Namespace.getNamespace("tns", getWsdlNSUri());
		Element defs = new Element("definitions", WSDL);
		defs.setAttribute("name", serviceName);
		defs.setAttribute("targetNamespace", tns.getURI());
		defs.addNamespaceDeclaration(tns);
		defs.addNamespaceDeclaration(soap);
		defs.addNamespaceDeclaration(XSD);
		if (!xmlNamespace.isEmpty())
			defs.addNamespaceDeclaration(Namespace.getNamespace("mx", xmlNamespace));
		String doc = serviceLongDesc != null && !serviceLongDesc.isEmpty() ? serviceLongDesc : serviceDesc;
		if (doc != null && !doc.isEmpty())
			defs.addContent(new Element("documentation", WSDL).setText(doc));
		Element types = new Element("types", WSDL);
		for (Element schema : getAllSchemas())
			types.addContent(schema);
		defs.addContent(types);
		List<String> ops = getOperationNames();
		Element portType = named("portType", serviceName + "PortType");
		Element binding = named("binding", serviceName + soapVersion.toUpperCase() + "Binding");
		binding.setAttribute("type", "tns:" + portType.getAttributeValue("name"));
		binding.addContent(new Element("binding", soap).setAttribute("style", "document").setAttribute("transport",
			"http://schemas.xmlsoap.org/soap/http"));
		for (String op : ops)
		{
			String response = getResponseElementName(op);
			defs.addContent(message(op + "Request", getRequestElementName(op)));
			Element portOp = named("operation", op).addContent(new Element("input", WSDL).setAttribute("message", "tns:" + op + "Request"));
			Element bindOp = named("operation", op);
			bindOp.addContent(new Element("operation", soap).setAttribute("soapAction", getSoapAction(op)).setAttribute("style", "document"));
			bindOp.addContent(new Element("input", WSDL).addContent(new Element("body", soap).setAttribute("use", "literal")));
			if (response != null)
			{
				defs.addContent(message(op + "Response", response));
				portOp.addContent(new Element("output", WSDL).setAttribute("message", "tns:" + op + "Response"));
				bindOp.addContent(new Element("output", WSDL).addContent(new Element("body", soap).setAttribute("use", "literal")));
			}
			portType.addContent(portOp);
			binding.addContent(bindOp);
		}
		defs.addContent(portType);
		defs.addContent(binding);
		Element port = named("port", serviceName + soapVersion.toUpperCase() + "Port");
		port.setAttribute("binding", "tns:" + binding.getAttributeValue("name"));
		port.addContent(new Element("address", soap).setAttribute("location",
			WebServicesUtil.getResourceURL(WebServicesUtil.getMEAWebAPPURL(), "services/" + serviceName)));
		defs.addContent(named("service", serviceName).addContent(port));
		wsdlDoc = new Document(defs);
		if (isPersisWSDL())
			XMLUtils.writeBytesToXMLFile(XMLUtils.convertDocumentToBytes(wsdlDoc), getWsdlFile().getPath());
	}

	private static Element named(String kind, String name)
	{
		return new Element(kind, WSDL).setAttribute("name", name);
	}

	private static Element message(String name, String element)
	{
		return named("message", name).addContent(new Element("part", WSDL).setAttribute("name", "parameters").setAttribute("element", element));
	}

	/**
	 * The WSDL built by generateWsdl, or null before.
	 */
	public Document getWsdlDocument()
	{
		return wsdlDoc;
	}

	/**
	 * The file of a persisted WSDL: &lt;global folder&gt;/wsdl/&lt;WSDL file name&gt;.
	 */
	public File getWsdlFile() throws MXException
	{
		return new File(new File(MicUtil.getMeaGlobalDir(), "wsdl"), getWsdlFileName());
	}

	/**
	 * The WSDL file name: the web service name with .wsdl.
	 */
	public String getWsdlFileName()
	{
		return serviceName + ".wsdl";
	}

	public String getServiceName()
	{
		return serviceName;
	}

	/**
	 * The WSDL's target namespace: the integration namespace followed by the web service name.
	 */
	public String getWsdlNSUri()
	{
		return xmlNamespace.isEmpty() ? "urn:" + serviceName : xmlNamespace + "/" + serviceName;
	}

	public String getWsdlUrl() throws MXException
	{
		return WebServicesUtil.getResourceURL(WebServicesUtil.getMEAWebAPPURL(), "services/" + serviceName + "?wsdl");
	}

	public String getServiceDescription()
	{
		return serviceDesc;
	}

	/**
	 * SOAP11 or SOAP12.
	 */
	public String getSoapVersion()
	{
		return soapVersion;
	}
}
