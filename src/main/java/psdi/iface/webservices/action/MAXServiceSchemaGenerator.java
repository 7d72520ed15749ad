package psdi.iface.webservices.action;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.MicUtil;
import psdi.iface.util.XMLUtils;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The XML schema of the messages of a standard service, in the integration namespace (property
 * mxe.int.xmlnamespace): for each web method a request element named by the method's global name
 * (micloadSystemData) holding one element per parameter, and its ...Response holding the return
 * value. The schema file is &lt;global folder&gt;/schemas/&lt;service&gt;Service.xsd.
 */
public class MAXServiceSchemaGenerator
{
	private static final Namespace XSD = Namespace.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema");

	private final String serviceName;
	private final ServiceInfo serviceInfo;

	public MAXServiceSchemaGenerator(String serviceName) throws MXException
	{
		this.serviceName = serviceName;
		this.serviceInfo = MAXServiceDD.getServiceInfo(serviceName);
	}

	/**
	 * The request element of a web method, by its global name.
	 */
	public String getOpRequestElementName(String globalMethodName)
	{
		return globalMethodName;
	}

	/**
	 * The response element of a web method, by its global name.
	 */
	public String getOpResponseElementName(String globalMethodName)
	{
		return globalMethodName + "Response";
	}

	/**
	 * Writes the schema to its file.
	 */
	public void generateSchema() throws MXException, RemoteException
	{
		XMLUtils.writeBytesToXMLFile(XMLUtils.convertDocumentToBytes(generateSchemaAsDcoument()), getSchemaFile().getPath());
	}

	/**
	 * The schema file written earlier, or null when there is none.
	 */
	public Document getSchemaDocument() throws MXException
	{
		File file = getSchemaFile();
		return file.exists() ? XMLUtils.readXMLFileToDocument(file.getPath()) : null;
	}

	/**
	 * The schema file.
	 */
	public File getSchemaFile() throws MXException
	{
		return new File(new File(MicUtil.getMeaGlobalDir(), "schemas"), serviceName + "Service.xsd");
	}

	/**
	 * The location of the schema file, as a URL.
	 */
	public String getSchemaUrl() throws MXException
	{
		return getSchemaFile().toURI().toString();
	}

	/**
	 * The schema of the web methods that are not excluded from the web service.
	 */
	public Document generateSchemaAsDcoument() throws MXException, RemoteException
	{
		String tns = MXServer.getMXServer().getProperty("mxe.int.xmlnamespace");
		Element schema = new Element("schema", XSD);
		if (tns != null && !tns.isEmpty())
			schema.setAttribute("targetNamespace", tns);
		schema.setAttribute("elementFormDefault", "qualified");
		for (Map.Entry<String, MethodInfo> entry : serviceInfo.getMethodInfoMap().entrySet())
		{
			MethodInfo method = entry.getValue();
			if (method.isExcludeWS())
				continue;
			Element request = new Element("sequence", XSD);
			for (ParamInfo param : method.getParameters())
			{
				if (!param.isParamUserInfo() && !param.isParamMXTransaction())
					request.addContent(valueElement(param));
			}
			Element requestType = new Element("complexType", XSD).addContent(request);
			requestType.addContent(xsd("attribute", "transLanguage").setAttribute("type", "xsd:string"));
			schema.addContent(xsd("element", getOpRequestElementName(entry.getKey())).addContent(requestType));
			Element response = new Element("sequence", XSD);
			if (!method.isVoidReturnType())
				response.addContent(valueElement(method.getReturnTypeInfo()));
			Element responseType = new Element("complexType", XSD).addContent(response);
			responseType.addContent(new Element("anyAttribute", XSD).setAttribute("processContents", "lax"));
			schema.addContent(xsd("element", getOpResponseElementName(entry.getKey())).addContent(responseType));
		}
		return new Document(schema);
	}

	/**
	 * The element of a parameter or return value: repeated for arrays and lists, any content for records.
	 */
	private static Element valueElement(ParamInfo param)
	{
		boolean many = !param.isParamByteArray() && (param.isParamArray() || param.isParamList());
		Class<?> type = many ? param.getParamCompType() : param.getParamType();
		String xsdType = param.isParamByteArray() ? "xsd:base64Binary" : param.isParamMbo() || param.isParamMboSet() ? "xsd:anyType" : xsdType(type);
		Element element = xsd("element", param.getParamName()).setAttribute("type", xsdType);
		element.setAttribute("minOccurs", type.isPrimitive() && !many ? "1" : "0");
		if (many)
			element.setAttribute("maxOccurs", "unbounded");
		return element;
	}

	private static String xsdType(Class<?> type)
	{
		if (type == String.class || type == char.class || type == Character.class)
			return "xsd:string";
		if (type == int.class || type == Integer.class)
			return "xsd:int";
		if (type == long.class || type == Long.class)
			return "xsd:long";
		if (type == short.class || type == Short.class)
			return "xsd:short";
		if (type == byte.class || type == Byte.class)
			return "xsd:byte";
		if (type == float.class || type == Float.class)
			return "xsd:float";
		if (type == double.class || type == Double.class)
			return "xsd:double";
		if (type == boolean.class || type == Boolean.class)
			return "xsd:boolean";
		if (type == BigDecimal.class)
			return "xsd:decimal";
		if (type == BigInteger.class)
			return "xsd:integer";
		if (Date.class.isAssignableFrom(type) || Calendar.class.isAssignableFrom(type))
			return "xsd:dateTime";
		return "xsd:anyType";
	}

	private static Element xsd(String kind, String name)
	{
		return new Element(kind, XSD).setAttribute("name", name);
	}
}
