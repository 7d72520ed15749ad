package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.StructureData;
import psdi.iface.mos.IfaceColumnInfo;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * An inbound object-structure message read from the JSON of records (a record or an array of
 * records, as OslcUtils writes them): a Sync message of the structure whose records are the JSON
 * records. Properties named like a column of the node (alias, any case) become attribute values
 * (true/false as 1/0, null as nil), arrays or objects named like a child object become child records,
 * "_action" becomes the record's action; other properties (href, ...) are left out.
 */
public class OslcJSONStructureData extends StructureData
{
	private static final Namespace XSI = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

	/**
	 * @param jsonData the records
	 * @param resourceName the resource (structure) the JSON came from
	 * @param objectPath hierarchy path of the node of the records (null for the top node)
	 * @param userInfo the user, whose language the message carries (may be null)
	 * @param mosName the structure
	 * @param lean whether property names are plain; otherwise a name prefix up to ':' is dropped
	 */
	public OslcJSONStructureData(JSONArtifact jsonData, String resourceName, String objectPath, UserInfo userInfo, String mosName, boolean lean) throws MXException
	{
		super(toDocument(jsonData, objectPath, userInfo, mosName, lean));
	}

	private static Document toDocument(JSONArtifact jsonData, String objectPath, UserInfo userInfo, String mosName, boolean lean) throws MXException
	{
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(mosName);
		if (mosInfo == null)
			throw new MXApplicationException("iface", "invalidmos", new String[] { mosName });
		MosDetailInfo detail = objectPath == null ? null : mosInfo.getMosDetailInfo(objectPath);
		if (detail == null)
			detail = mosInfo.getPrimaryMosDetailInfo();
		Namespace ns;
		try
		{
			String uri = MXServer.getMXServer().getProperty("mxe.int.xmlnamespace");
			ns = uri == null ? Namespace.NO_NAMESPACE : Namespace.getNamespace(uri);
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
		Element root = new Element("Sync" + mosInfo.getIntObjectName(), ns);
		root.setAttribute("transLanguage", userInfo == null || userInfo.getLangCode() == null ? "EN" : userInfo.getLangCode());
		Element set = new Element(mosInfo.getIntObjectName() + "Set", ns);
		root.addContent(set);
		for (Object record : asList(jsonData))
			set.addContent(toElement((JSONObject) record, detail, ns, lean));
		return new Document(root);
	}

	private static List<?> asList(Object json)
	{
		return json instanceof JSONArray ? (JSONArray) json : Collections.singletonList(json);
	}

	private static Element toElement(JSONObject record, MosDetailInfo detail, Namespace ns, boolean lean)
	{
		Element element = new Element(detail.getObjectName(), ns);
		List<Element> children = new ArrayList<Element>();
		for (Map.Entry<String, Object> property : record.entrySet())
		{
			String name = lean ? property.getKey() : property.getKey().substring(property.getKey().indexOf(':') + 1);
			Object value = property.getValue();
			MosDetailInfo child = detail.getChild(name);
			IfaceColumnInfo column = detail.getColumnForElement(name);
			if ("_action".equals(name) && value != null)
			{
				element.setAttribute("action", value.toString());
			}
			else if (child != null && value instanceof JSONArtifact)
			{
				for (Object childRecord : asList(value))
					children.add(toElement((JSONObject) childRecord, child, ns, lean));
			}
			else if (column != null && !(value instanceof JSONArtifact))
			{
				Element attr = new Element(column.getAliasName(), ns);
				if (value == null)
					attr.setAttribute("nil", "true", XSI);
				else
					attr.setText(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString());
				element.addContent(attr);
			}
		}
		for (Element child : children)
			element.addContent(child);
		return element;
	}
}
