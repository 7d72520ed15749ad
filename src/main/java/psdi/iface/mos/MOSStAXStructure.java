package psdi.iface.mos;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.RelationInfo;
import psdi.security.UserInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Writes records of an object structure as the structure's XML message:
 * &lt;msgType OS [Response] ...common attributes... event="0|1"&gt;&lt;OS Set&gt;&lt;OBJECT [action]&gt;
 * with the node's columns (by alias) and the child records of each child node, read through the
 * node's relationship, nested in their parent record. This is the shape StructureData reads.
 * The definition class decides record by record what is written (MosDefinitionImpl). The meta
 * data key FILTERMBO holds a where clause per child object (from the query's child criteria).
 * Without retainMbos the child sets read are released after use.
 */
public class MOSStAXStructure extends StAXStructure
{
	private final MosInfo mosInfo;
	private final MosDefinitionImpl definition;
	private final boolean event;
	private final boolean retainMbos;
	private final boolean response;
	private final String msgType;
	private final Map<String, String> filters;
	private final List<MboRemote> usedMbos = new ArrayList<MboRemote>();

	/**
	 * A serializer with the plain definition that keeps the records it reads.
	 */
	public MOSStAXStructure(Map<String, ?> metaData, String mosName, boolean event, String msgType, boolean response) throws MXException, RemoteException
	{
		this(null, metaData, mosName, event, true, msgType, response, false);
	}

	/**
	 * A serializer with a definition class (null for the plain definition) that keeps the records it reads.
	 */
	public MOSStAXStructure(String defClass, Map<String, ?> metaData, String mosName, boolean event, String msgType, boolean response) throws MXException, RemoteException
	{
		this(defClass, metaData, mosName, event, true, msgType, response, false);
	}

	/**
	 * A serializer with the plain definition.
	 */
	public MOSStAXStructure(Map<String, ?> metaData, String mosName, boolean event, boolean retainMbos, String msgType, boolean response, boolean includeNulls)
		throws MXException, RemoteException
	{
		this(null, metaData, mosName, event, retainMbos, msgType, response, includeNulls);
	}

	/**
	 * A serializer that writes records into another message (the StAXStructure methods); with
	 * asSet the records of an array, list or set go inside an &lt;OS&gt;Set element.
	 */
	public MOSStAXStructure(Map<String, ?> metaData, String mosName, boolean asSet, boolean includeNulls) throws MXException, RemoteException
	{
		this(null, metaData, mosName, false, true, null, false, includeNulls);
		this.asSet = asSet;
	}

	/**
	 * @param defClass the default definition class (the structure's DEFCLASS replaces it), null for the plain definition
	 * @param metaData meta data (FILTERMBO), may be null
	 * @param event whether the message comes from an event (records get an action)
	 * @param retainMbos whether the child sets read stay with their records
	 * @param msgType the message type (Publish, Query, Invoke, ...)
	 * @param response whether the message is a response (root name ends with Response)
	 * @param includeNulls whether null values are written as nil elements
	 */
	@SuppressWarnings("unchecked")
	public MOSStAXStructure(String defClass, Map<String, ?> metaData, String mosName, boolean event, boolean retainMbos, String msgType, boolean response,
		boolean includeNulls) throws MXException, RemoteException
	{
		mosInfo = ObjectStructureCache.getInstance().getMosInfo(mosName);
		if (mosInfo == null)
			throw new MXApplicationException("iface", "invalidmos", new String[] { mosName });
		try
		{
			// a caller's definition class is the default: the structure's own (DEFCLASS) goes first
			String className = defClass == null || mosInfo.getDefClass() == null ? defClass : mosInfo.getDefClass();
			definition = className == null ? new MosDefinitionImpl() : (MosDefinitionImpl) Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			throw new MXApplicationException("iface", "instclass", e);
		}
		definition.setMosName(mosInfo.getIntObjectName());
		definition.setEvent(event);
		this.event = event;
		this.retainMbos = retainMbos;
		this.msgType = msgType;
		this.response = response;
		this.includeNulls = includeNulls;
		this.filters = metaData == null ? null : (Map<String, String>) metaData.get("FILTERMBO");
	}

	/**
	 * The definition deciding what is written.
	 */
	public MosDefinitionImpl getMosDefinitionImpl()
	{
		return definition;
	}

	/**
	 * The primary records written, in message order.
	 */
	public List<MboRemote> getUsedMboList()
	{
		return usedMbos;
	}

	/**
	 * A message holding one record; null when the definition leaves it out.
	 */
	public byte[] serializeMboAsSet(MboRemote mbo) throws MXException, RemoteException
	{
		return serializeMessage(Collections.singletonList(mbo), mbo.getUserInfo(), null);
	}

	/**
	 * A message holding the records of a set; null when there are none to write (unless a response).
	 */
	public byte[] serializeMboSet(MboSetRemote mboSet) throws MXException, RemoteException
	{
		return serializeMboSet(mboSet, 0, Integer.MAX_VALUE);
	}

	/**
	 * A message holding count records of a set from position start (0 for the first); the root
	 * gets rsStart, rsCount (records in the message) and rsTotal (records of the set).
	 */
	public byte[] serializeMboSet(MboSetRemote mboSet, int start, int count) throws MXException, RemoteException
	{
		List<MboRemote> mbos = new ArrayList<MboRemote>();
		for (int i = Math.max(start, 0); mbos.size() < count && mboSet.getMbo(i) != null; i++)
			mbos.add(mboSet.getMbo(i));
		int[] paging = { start, mbos.size(), mboSet.count() };
		return serializeMessage(mbos, mboSet.getUserInfo(), paging);
	}

	private byte[] serializeMessage(List<MboRemote> mbos, UserInfo userInfo, int[] paging) throws MXException, RemoteException
	{
		String os = mosInfo.getIntObjectName();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = 0;
		try
		{
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			StAXUtil.createHeaderElements(writer, msgType + os + (response ? "Response" : ""));
			StAXUtil.setCommonContentAttributes(writer, userInfo);
			writer.writeAttribute("event", event ? "1" : "0");
			if (paging != null)
			{
				writer.writeAttribute("rsStart", String.valueOf(paging[0]));
				writer.writeAttribute("rsCount", String.valueOf(paging[1]));
				writer.writeAttribute("rsTotal", String.valueOf(paging[2]));
			}
			writer.writeStartElement(os + "Set");
			for (MboRemote mbo : mbos)
				if (writeMbo(writer, mbo))
					written++;
			writer.writeEndElement();
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.close();
		}
		catch (XMLStreamException e)
		{
			throw new MXSystemException("iface", "xmlstrm", e);
		}
		return written == 0 && !response ? null : out.toByteArray();
	}

	@Override
	protected String getSetElementName(MboRemote first)
	{
		return mosInfo.getIntObjectName() + "Set";
	}

	@Override
	protected boolean writeMbo(XMLStreamWriter writer, MboRemote mbo) throws XMLStreamException, MXException, RemoteException
	{
		if (!writeRecord(writer, mbo, mosInfo.getPrimaryMosDetailInfo(), true))
			return false;
		usedMbos.add(mbo);
		return true;
	}

	/**
	 * Writes a record of a node with its child records; false when the definition leaves it out.
	 */
	private boolean writeRecord(XMLStreamWriter writer, MboRemote mbo, MosDetailInfo detail, boolean primary) throws XMLStreamException, MXException, RemoteException
	{
		Map<String, Object> overrides = new HashMap<String, Object>();
		if (definition.checkBusinessRules(mbo, detail, overrides) == MosDefinitionImpl.SKIP)
			return false;
		writer.writeStartElement(detail.getObjectName());
		String action = primary ? definition.getAction(mbo) : null;
		if (action != null)
			writer.writeAttribute("action", action);
		MboSetInfo setInfo = mbo.getThisMboSet().getMboSetInfo();
		for (IfaceColumnInfo column : detail.getColumns().values())
		{
			String text;
			if (overrides.containsKey(column.getName()))
				text = objectText(overrides.get(column.getName()));
			else
				text = valueText(mbo, setInfo.getMboValueInfo(column.getName()));
			writeText(writer, column.getAliasName(), text);
		}
		for (MosDetailInfo child : detail.getChildren())
		{
			MboSetRemote childSet = childSet(mbo, setInfo, child);
			for (int i = 0; childSet.getMbo(i) != null; i++)
			{
				MboRemote childMbo = childSet.getMbo(i);
				if (!childMbo.toBeDeleted())
					writeRecord(writer, childMbo, child, false);
			}
			if (!retainMbos)
				childSet.close();
		}
		writer.writeEndElement();
		definition.mboSerialized(mbo, detail);
		return true;
	}

	/**
	 * The child records of a node: the relationship's set, narrowed by the node's filter if any.
	 */
	private MboSetRemote childSet(MboRemote mbo, MboSetInfo setInfo, MosDetailInfo child) throws MXException, RemoteException
	{
		String filter = filters == null ? null : filters.get(child.getObjectName());
		if (filter == null || filter.trim().isEmpty())
			return mbo.getMboSet(child.getRelation());
		RelationInfo relation = setInfo.getRelationInfo(child.getRelation());
		if (relation == null)
			throw new MXApplicationException("system", "norelationship", new String[] { child.getRelation(), mbo.getName() });
		String where = relation.getSqlExpr() == null || relation.getSqlExpr().trim().isEmpty() ? filter : "(" + relation.getSqlExpr() + ") and (" + filter + ")";
		return mbo.getMboSet("$filter_" + child.getRelation(), child.getObjectName(), where);
	}
}
