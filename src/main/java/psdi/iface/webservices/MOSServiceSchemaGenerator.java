package psdi.iface.webservices;

import java.io.File;
import java.rmi.RemoteException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.MicUtil;
import psdi.iface.mos.ConversionUtil;
import psdi.iface.mos.IfaceColumnInfo;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.mos.StAXUtil;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The XML schema of the messages of an object structure service, in the integration namespace
 * (property mxe.int.xmlnamespace): the root elements Sync&lt;OS&gt;, Create&lt;OS&gt;, Update&lt;OS&gt;,
 * Delete&lt;OS&gt; (unless the structure is query only) and Query&lt;OS&gt;, each with its ...Response.
 * Messages hold an &lt;OS&gt;Set of records (a query an &lt;OS&gt;Query of criteria, each value with an
 * operator attribute). The schema file is &lt;global folder&gt;/schemas/&lt;OS&gt;Service.xsd.
 */
public class MOSServiceSchemaGenerator
{
	private static final Namespace XSD = Namespace.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
	private static final String[] UPDATE_TYPES = { "Sync", "Create", "Update", "Delete" };

	private final MosInfo mosInfo;
	private final String mosName;
	private final String tns;

	public MOSServiceSchemaGenerator(String mosName) throws MXException, RemoteException
	{
		mosInfo = ObjectStructureCache.getInstance().getMosInfo(mosName);
		if (mosInfo == null)
			throw new MXApplicationException("iface", "invalidmos", new String[] { mosName });
		this.mosName = mosInfo.getIntObjectName();
		String ns = StAXUtil.getNamespace();
		this.tns = ns == null ? "" : ns;
	}

	/**
	 * The name of the root element of a kind of message: a message type (Sync, Create, Update,
	 * Delete, Query, Publish, Invoke, ...) or a message type followed by Response.
	 */
	public String getSchemaElementFor(String kind)
	{
		if (kind.endsWith("Response"))
			return kind.substring(0, kind.length() - "Response".length()) + mosName + "Response";
		return kind + mosName;
	}

	/**
	 * Writes the schema to its file.
	 */
	public void generateSchema() throws MXException, RemoteException
	{
		XMLUtils.writeDocumentToXMLFile(generateSchemaAsDcoument(), getSchemaFile().getPath());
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
		return new File(new File(MicUtil.getMeaGlobalDir(), "schemas"), mosName + "Service.xsd");
	}

	/**
	 * The location of the schema file, as a URL.
	 */
	public String getSchemaUrl() throws MXException
	{
		return getSchemaFile().toURI().toString();
	}

	/**
	 * The schema.
	 */
	public Document generateSchemaAsDcoument() throws MXException, RemoteException
	{
		Namespace mx = tns.isEmpty() ? null : Namespace.getNamespace("mx", tns);
		Element schema = new Element("schema", XSD);
		if (mx != null)
			schema.addNamespaceDeclaration(mx);
		if (!tns.isEmpty())
			schema.setAttribute("targetNamespace", tns);
		schema.setAttribute("elementFormDefault", "qualified");
		Element common = xsd("attributeGroup", "CommonContentAttributes");
		for (String name : new String[] { "creationDateTime", "transLanguage", "baseLanguage", "messageID", "event" })
			common.addContent(xsd("attribute", name).setAttribute("type", name.equals("creationDateTime") ? "xsd:dateTime" : "xsd:string"));
		schema.addContent(common);
		Element queryValue = xsd("complexType", "QueryValueType");
		Element extension = new Element("extension", XSD).setAttribute("base", "xsd:string");
		extension.addContent(xsd("attribute", "operator").setAttribute("type", "xsd:string"));
		queryValue.addContent(new Element("simpleContent", XSD).addContent(extension));
		schema.addContent(queryValue);
		MosDetailInfo primary = mosInfo.getPrimaryMosDetailInfo();
		addNodeTypes(schema, primary);
		schema.addContent(sequenceType(mosName + "SetType", element(primary.getObjectName(), typeName(primary, false), "0", "unbounded")));
		schema.addContent(sequenceType(mosName + "QueryType", element(primary.getObjectName(), typeName(primary, true), "0", "1")));
		if (!mosInfo.isQueryOnly())
		{
			for (String msgType : UPDATE_TYPES)
			{
				schema.addContent(message(getSchemaElementFor(msgType), mosName + "Set", mosName + "SetType", "1"));
				schema.addContent(message(getSchemaElementFor(msgType + "Response"), mosName + "Set", mosName + "SetType", "0"));
			}
		}
		Element query = message(getSchemaElementFor("Query"), mosName + "Query", mosName + "QueryType", "1");
		Element queryResponse = message(getSchemaElementFor("QueryResponse"), mosName + "Set", mosName + "SetType", "0");
		for (String name : new String[] { "uniqueResult", "maxItems", "rsStart" })
			query.getChild("complexType", XSD).addContent(xsd("attribute", name).setAttribute("type", "xsd:int"));
		for (String name : new String[] { "rsStart", "rsCount", "rsTotal" })
			queryResponse.getChild("complexType", XSD).addContent(xsd("attribute", name).setAttribute("type", "xsd:int"));
		schema.addContent(query);
		schema.addContent(queryResponse);
		return new Document(schema);
	}

	/**
	 * A sample message of a kind (see getSchemaElementFor): every column of every node once, its
	 * text the name of its schema type.
	 */
	public String generateSampleXml(String kind) throws MXException, RemoteException
	{
		Namespace ns = Namespace.getNamespace(tns);
		Element root = new Element(getSchemaElementFor(kind), ns);
		boolean query = kind.equals("Query");
		Element set = new Element(mosName + (query ? "Query" : "Set"), ns);
		root.addContent(set);
		set.addContent(sampleRecord(mosInfo.getPrimaryMosDetailInfo(), ns, query));
		return new String(XMLUtils.convertDocumentToBytes(new Document(root)), java.nio.charset.StandardCharsets.UTF_8);
	}

	private Element sampleRecord(MosDetailInfo detail, Namespace ns, boolean query) throws MXException, RemoteException
	{
		Element record = new Element(detail.getObjectName(), ns);
		MboSetInfo setInfo = MXServer.getMXServer().getMaximoDD().getMboSetInfo(detail.getObjectName());
		for (IfaceColumnInfo column : detail.getColumns().values())
		{
			Element value = new Element(column.getAliasName(), ns).setText(xsdType(setInfo.getMboValueInfo(column.getName())).substring(4));
			if (query)
				value.setAttribute("operator", "=");
			record.addContent(value);
		}
		for (MosDetailInfo child : detail.getChildren())
			record.addContent(sampleRecord(child, ns, query));
		return record;
	}

	/**
	 * The record type and the query type of a node and of its child nodes.
	 */
	private void addNodeTypes(Element schema, MosDetailInfo detail) throws MXException, RemoteException
	{
		MboSetInfo setInfo = MXServer.getMXServer().getMaximoDD().getMboSetInfo(detail.getObjectName());
		Element record = sequenceType(typeName(detail, false));
		Element query = sequenceType(typeName(detail, true));
		for (IfaceColumnInfo column : detail.getColumns().values())
		{
			record.getChild("sequence", XSD).addContent(element(column.getAliasName(), xsdType(setInfo.getMboValueInfo(column.getName())), "0", "1").setAttribute("nillable", "true"));
			query.getChild("sequence", XSD).addContent(element(column.getAliasName(), "mx:QueryValueType", "0", "unbounded"));
		}
		for (MosDetailInfo child : detail.getChildren())
		{
			record.getChild("sequence", XSD).addContent(element(child.getObjectName(), typeName(child, false), "0", "unbounded"));
			query.getChild("sequence", XSD).addContent(element(child.getObjectName(), typeName(child, true), "0", "1"));
		}
		record.addContent(xsd("attribute", "action").setAttribute("type", "xsd:string"));
		schema.addContent(record);
		schema.addContent(query);
		for (MosDetailInfo child : detail.getChildren())
			addNodeTypes(schema, child);
	}

	/**
	 * The type name of a node: the structure and the node's hierarchy path (MXASSET_ASSET_ASSETMETERType).
	 */
	private String typeName(MosDetailInfo detail, boolean query)
	{
		return "mx:" + mosName + "_" + detail.getHierarchyPath().replace('/', '_') + (query ? "QueryType" : "Type");
	}

	private static String xsdType(MboValueInfo info)
	{
		int type = info.getTypeAsInt();
		if (ConversionUtil.isMaxTypeDate(type))
			return "xsd:dateTime";
		if (ConversionUtil.isMaxTypeLong(type))
			return "xsd:long";
		if (ConversionUtil.isMaxTypeDouble(type))
			return "xsd:double";
		if ("YORN".equals(info.getMaxType()))
			return "xsd:boolean";
		return "BLOB".equals(info.getMaxType()) ? "xsd:base64Binary" : "xsd:string";
	}

	/**
	 * A root element: a complex type of one content element and the common attributes.
	 */
	private Element message(String name, String content, String contentType, String minOccurs)
	{
		Element type = new Element("complexType", XSD);
		type.addContent(new Element("sequence", XSD).addContent(element(content, "mx:" + contentType, minOccurs, "1")));
		type.addContent(new Element("attributeGroup", XSD).setAttribute("ref", "mx:CommonContentAttributes"));
		return xsd("element", name).addContent(type);
	}

	private static Element sequenceType(String name, Element... elements)
	{
		Element sequence = new Element("sequence", XSD);
		for (Element e : elements)
			sequence.addContent(e);
		return xsd("complexType", name.startsWith("mx:") ? name.substring(3) : name).addContent(sequence);
	}

	private static Element element(String name, String type, String minOccurs, String maxOccurs)
	{
		return xsd("element", name).setAttribute("type", type).setAttribute("minOccurs", minOccurs).setAttribute("maxOccurs", maxOccurs);
	}

	private static Element xsd(String kind, String name)
	{
		return new Element(kind, XSD).setAttribute("name", name);
	}
}
