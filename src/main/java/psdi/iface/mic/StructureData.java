package psdi.iface.mic;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mos.MboXMLUtil;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * An object-structure message (for example &lt;SyncMXASSET&gt;&lt;MXASSETSet&gt;&lt;ASSET action="Add"&gt;...)
 * (JSON bytes are only kept until the inbound exits make the structure's message of them)
 * with a cursor: the current primary object (one record of the structure's top object) and the
 * current level within it (the primary object or one of its child objects). Attribute values are
 * the text of the elements under a level that are no objects of the structure.
 */
public class StructureData extends StructureObject
{
	private static final Namespace XSI = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

	private Document document;
	private byte[] json;
	private Element setElement;
	private final List<Element> objects = new ArrayList<Element>();
	private List<MboRemote> mbos = Collections.emptyList();
	private int currentIndex;
	private Element current;
	private Set<String> objectNames;

	/**
	 * A message read from XML bytes.
	 */
	public StructureData(byte[] data) throws MXException
	{
		super(null);
		if (isJSON(data))
		{
			json = data;
			return;
		}
		this.document = XMLUtils.convertBytesToDocument(data);
		breakData();
	}

	/**
	 * Whether bytes hold JSON (an object or an array) rather than XML.
	 */
	public static boolean isJSON(byte[] data)
	{
		for (byte b : data)
		{
			if (!Character.isWhitespace(b))
				return b == '{' || b == '[';
		}
		return false;
	}

	/**
	 * A message over an XML document.
	 */
	public StructureData(Document document) throws MXException
	{
		super(null);
		this.document = document;
		breakData();
	}

	/**
	 * A new message of a structure with count empty primary objects, for example the result of a
	 * mapping (the root is messageType+mosName, the set mosName+Set, or mosName+Query for a query).
	 */
	public StructureData(String messageType, String mosName, String langCode, int count, boolean event, boolean query) throws MXException
	{
		super(null);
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
		Element root = new Element(messageType + mosName, ns);
		root.setAttribute("transLanguage", langCode == null ? "EN" : langCode);
		root.setAttribute("event", event ? "1" : "0");
		Element set = new Element(mosName + (query ? "Query" : "Set"), ns);
		root.addContent(set);
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(mosName);
		String primary = mosInfo == null ? mosName : mosInfo.getPrimaryMosDetailInfo().getObjectName();
		for (int i = 0; i < count; i++)
			set.addContent(new Element(primary, ns));
		document = new Document(root);
		breakData();
	}

	/**
	 * Reads the primary objects of the message anew and makes the first one current.
	 */
	public void breakData()
	{
		objects.clear();
		Element root = document.getRootElement();
		setElement = root.getChildren().isEmpty() ? root : (Element) root.getChildren().get(0);
		for (Object child : setElement.getChildren())
			objects.add((Element) child);
		currentIndex = 0;
		current = objects.isEmpty() ? null : objects.get(0);
	}

	public Document getData()
	{
		return document;
	}

	/**
	 * The message as bytes: XML, or the JSON it was made from while no service has read it.
	 */
	public byte[] getDataAsBytes() throws MXException
	{
		return json != null ? json : XMLUtils.convertDocumentToBytes(document);
	}

	/**
	 * The name of the root element (message type and structure name, for example SyncMXASSET).
	 */
	public String getRootName()
	{
		return document.getRootElement().getName();
	}

	/**
	 * The name of the object structure.
	 */
	public String getMosName()
	{
		return MboXMLUtil.getMosName(document);
	}

	/**
	 * The records a message was made from, one per primary object (outbound messages).
	 */
	public void setMboList(List<MboRemote> mbos)
	{
		this.mbos = mbos == null ? Collections.<MboRemote> emptyList() : mbos;
	}

	/**
	 * The record of the current primary object, or null.
	 */
	public MboRemote getCurrentMbo()
	{
		return currentIndex < mbos.size() ? mbos.get(currentIndex) : null;
	}

	/**
	 * Whether the message holds more than one primary object.
	 */
	public boolean isMultiObjectStructure()
	{
		return objects.size() > 1;
	}

	/**
	 * Makes the first primary object current; false when there is none.
	 */
	public boolean moveToFirstObjectStruture()
	{
		currentIndex = 0;
		current = objects.isEmpty() ? null : objects.get(0);
		return current != null;
	}

	/**
	 * Makes the next primary object current; false after the last.
	 */
	public boolean moveToNextObjectStructure()
	{
		if (currentIndex + 1 >= objects.size())
			return false;
		current = objects.get(++currentIndex);
		return true;
	}

	/**
	 * Adds an empty primary object at the end and makes it the current primary object.
	 */
	public void addObjectStructure()
	{
		Element object = new Element(getPrimaryObjectName(), setElement.getNamespace());
		setElement.addContent(object);
		objects.add(object);
		currentIndex = objects.size() - 1;
		current = object;
	}

	/**
	 * Removes the current primary object; the one before it becomes current.
	 */
	public void removeCurrentObjectStructure()
	{
		if (objects.isEmpty())
			return;
		objects.remove(currentIndex).detach();
		if (currentIndex < mbos.size())
		{
			mbos = new ArrayList<MboRemote>(mbos);
			mbos.remove(currentIndex);
		}
		if (currentIndex > 0)
			currentIndex--;
		current = objects.isEmpty() ? null : objects.get(currentIndex);
	}

	/**
	 * Removes the current level: a child object, or the current primary object.
	 */
	public void removeCurrentData()
	{
		if (current == null || objects.contains(current))
		{
			removeCurrentObjectStructure();
			return;
		}
		Element parent = current.getParentElement();
		current.detach();
		current = parent;
	}

	/**
	 * Removes the child objects of the current primary object.
	 */
	public void removeChildrenFromPrimaryObject()
	{
		Element primary = objects.get(currentIndex);
		for (Element child : childObjects(primary, null))
			child.detach();
		current = primary;
	}

	/**
	 * The name of the structure's top object.
	 */
	public String getPrimaryObjectName()
	{
		if (!objects.isEmpty())
			return objects.get(0).getName();
		try
		{
			MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(getMosName());
			return mosInfo == null ? null : mosInfo.getPrimaryMosDetailInfo().getObjectName();
		}
		catch (MXException e)
		{
			return null;
		}
	}

	/**
	 * The name of the current level's object.
	 */
	@Override
	public String getName()
	{
		return current == null ? null : current.getName();
	}

	/**
	 * The current level's element.
	 */
	@Override
	public Element getElement()
	{
		return current;
	}

	/**
	 * Makes the current primary object the current level.
	 */
	public void setAsCurrent()
	{
		current = objects.isEmpty() ? null : objects.get(currentIndex);
	}

	/**
	 * Makes a child object the current level.
	 */
	public void setAsCurrent(StructureObject level)
	{
		current = level.getElement();
	}

	/**
	 * Makes the parent of the current level the current level.
	 */
	public void setParentAsCurrent()
	{
		if (current != null && !objects.contains(current))
			current = current.getParentElement();
	}

	/**
	 * The child objects of a name under the current level.
	 */
	public List<StructureObject> getChildrenData(String objectName)
	{
		List<StructureObject> list = new ArrayList<StructureObject>();
		if (current != null)
			for (Element child : childObjects(current, objectName))
				list.add(new StructureObject(child));
		return list;
	}

	/**
	 * Adds an empty child object: under the nearest level (the current one or one above it) of the
	 * object that the structure names as its parent; with setAsCurrent it becomes the current level.
	 */
	public void createChildrenData(String objectName, boolean setAsCurrent) throws MXException
	{
		Element parent = current;
		String parentObject = parentObjectOf(objectName);
		while (parentObject != null && parent != null && !parent.getName().equalsIgnoreCase(parentObject) && !objects.contains(parent))
			parent = parent.getParentElement();
		Element child = new Element(objectName, setElement.getNamespace());
		parent.addContent(child);
		if (setAsCurrent)
			current = child;
	}

	private String parentObjectOf(String objectName) throws MXException
	{
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(getMosName());
		if (mosInfo != null)
			for (MosDetailInfo detail : mosInfo.getMosDetailList())
				if (detail.getObjectName().equalsIgnoreCase(objectName))
					return detail.getParentObjName();
		return null;
	}

	/**
	 * The action of the current level (Add, Change, AddChange, Replace, Delete), or null.
	 */
	public String getAction()
	{
		return current == null ? null : current.getAttributeValue("action");
	}

	/**
	 * Sets the action of the current primary object.
	 */
	public void setAction(String action)
	{
		objects.get(currentIndex).setAttribute("action", action);
	}

	/**
	 * Sets the action of the current level.
	 */
	public void setCurrentAction(String action)
	{
		current.setAttribute("action", action);
	}

	/**
	 * Whether the current level holds an attribute.
	 */
	public boolean isInCurrentData(String attr)
	{
		return attributeElement(attr) != null;
	}

	/**
	 * An attribute of the current level, null when absent or empty.
	 */
	public String getCurrentData(String attr)
	{
		Element e = attributeElement(attr);
		if (e == null || "true".equals(e.getAttributeValue("nil", XSI)) || e.getText().isEmpty())
			return null;
		return e.getText();
	}

	/**
	 * An attribute of the current level as a number, 0 when absent.
	 */
	public int getCurrentDataAsInt(String attr)
	{
		String value = getCurrentData(attr);
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * Sets an attribute of the current level.
	 */
	public void setCurrentData(String attr, String value)
	{
		Element e = attributeElement(attr);
		if (e == null)
		{
			e = new Element(attr.toUpperCase(), current.getNamespace());
			int firstChildObject = current.getContent().size();
			List<Element> children = childObjects(current, null);
			if (!children.isEmpty())
				firstChildObject = current.indexOf(children.get(0));
			current.addContent(firstChildObject, e);
		}
		e.removeAttribute("nil", XSI);
		e.setText(value == null ? "" : value);
	}

	public void setCurrentData(String attr, int value)
	{
		setCurrentData(attr, String.valueOf(value));
	}

	/**
	 * Sets an attribute of the current level to no value (xsi:nil).
	 */
	public void setCurrentDataNull(String attr)
	{
		setCurrentData(attr, "");
		attributeElement(attr).setAttribute("nil", "true", XSI);
	}

	/**
	 * The attribute elements of the current level by name (attribute name, as in the message).
	 */
	public List<Element> getCurrentAttributes()
	{
		List<Element> list = new ArrayList<Element>();
		if (current != null)
			for (Object o : current.getChildren())
				if (!isObject((Element) o))
					list.add((Element) o);
		return list;
	}

	private Set<String> objectNames()
	{
		if (objectNames == null)
		{
			objectNames = new HashSet<String>();
			try
			{
				MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(getMosName());
				if (mosInfo != null)
					for (MosDetailInfo detail : mosInfo.getMosDetailList())
						objectNames.add(detail.getObjectName());
			}
			catch (MXException e)
			{
				MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
			}
		}
		return objectNames;
	}

	private Element attributeElement(String attr)
	{
		if (current == null)
			return null;
		for (Object o : current.getChildren())
		{
			Element e = (Element) o;
			if (e.getName().equalsIgnoreCase(attr) && !isObject(e))
				return e;
		}
		return null;
	}

	private List<Element> childObjects(Element parent, String objectName)
	{
		List<Element> list = new ArrayList<Element>();
		for (Object o : parent.getChildren())
		{
			Element e = (Element) o;
			if (isObject(e) && (objectName == null || e.getName().equalsIgnoreCase(objectName)))
				list.add(e);
		}
		return list;
	}

	/**
	 * An element is an object (not an attribute) when it holds elements or an action, or when the
	 * structure has an object of its name.
	 */
	private boolean isObject(Element e)
	{
		if (!e.getChildren().isEmpty() || objectNames().contains(e.getName().toUpperCase()))
			return true;
		for (Object a : e.getAttributes())
			if (((Attribute) a).getName().equals("action"))
				return true;
		return false;
	}
}
