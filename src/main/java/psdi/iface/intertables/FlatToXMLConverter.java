package psdi.iface.intertables;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.util.XMLUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Turns flat rows into an object-structure message (root &lt;message type&gt;&lt;structure&gt;,
 * then &lt;structure&gt;Set): each row becomes a primary record; a column goes to the node
 * (the primary first) that has a column of that name, and the records of child nodes are nested
 * in their parent record. Columns that no node has are left out.
 */
public class FlatToXMLConverter
{
	private final List<FlatRowSet> rows;
	private final String mosName;
	private final String msgType;
	private final String action;
	private final String transLanguage;

	/**
	 * Rows for an enterprise service: its object structure and message type.
	 * @param action the action of each record (none when null)
	 * @param transLanguage the language of the message (none when null)
	 */
	public FlatToXMLConverter(List<FlatRowSet> rows, String ifaceName, String action, String transLanguage) throws MXException
	{
		this.rows = rows;
		this.action = action;
		this.transLanguage = transLanguage;
		EnterpriseServiceInfo info = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(ifaceName);
		if (info == null)
			throw new MXApplicationException("iface", "invalid_interface", new String[] { ifaceName });
		this.mosName = info.getMosName();
		this.msgType = info.getMessageType();
	}

	/**
	 * Rows for an object structure with a message type (Sync, Create, ...).
	 */
	public FlatToXMLConverter(List<FlatRowSet> rows, String mosName, String msgType, String action, String transLanguage)
	{
		this.rows = rows;
		this.mosName = mosName;
		this.msgType = msgType;
		this.action = action;
		this.transLanguage = transLanguage;
	}

	/**
	 * The message as XML bytes.
	 */
	public byte[] convert() throws MXException
	{
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(mosName);
		if (mosInfo == null)
			throw new MXApplicationException("iface", "invalidmos", new String[] { mosName });
		String uri = MicUtil.getProperty("mxe.int.xmlnamespace");
		Namespace ns = uri == null ? Namespace.NO_NAMESPACE : Namespace.getNamespace(uri);
		Element root = new Element(msgType + mosName, ns);
		if (transLanguage != null)
			root.setAttribute("transLanguage", transLanguage);
		Element set = new Element(mosName + "Set", ns);
		root.addContent(set);
		MosDetailInfo primary = mosInfo.getPrimaryMosDetailInfo();
		for (FlatRowSet row : rows)
		{
			Element record = new Element(primary.getObjectName(), ns);
			if (action != null && !action.isEmpty())
				record.setAttribute("action", action);
			set.addContent(record);
			Map<MosDetailInfo, Element> records = new HashMap<MosDetailInfo, Element>();
			records.put(primary, record);
			for (Map.Entry<String, String> value : row.getColumnValues().entrySet())
			{
				MosDetailInfo node = primary.getColumnForElement(value.getKey()) != null ? primary : null;
				for (int i = 0; node == null && i < mosInfo.getMosDetailList().size(); i++)
				{
					if (mosInfo.getMosDetailList().get(i).getColumnForElement(value.getKey()) != null)
						node = mosInfo.getMosDetailList().get(i);
				}
				if (node != null)
					recordOf(node, records, ns).addContent(new Element(node.getColumnForElement(value.getKey()).getAliasName(), ns).setText(value.getValue()));
			}
		}
		return XMLUtils.convertDocumentToBytes(new Document(root));
	}

	/**
	 * The record element of a node in the row's message, made (in its parent's) when missing.
	 */
	private static Element recordOf(MosDetailInfo node, Map<MosDetailInfo, Element> records, Namespace ns)
	{
		Element record = records.get(node);
		if (record == null)
		{
			record = new Element(node.getObjectName(), ns);
			recordOf(node.getParent(), records, ns).addContent(record);
			records.put(node, record);
		}
		return record;
	}
}
