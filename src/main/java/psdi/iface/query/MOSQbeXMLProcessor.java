package psdi.iface.query;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Reads a query message of an object structure, for example
 * &lt;QueryMXASSET&gt;&lt;MXASSETQuery&gt;&lt;ASSET&gt;&lt;ASSETNUM operator="="&gt;A1&lt;/ASSETNUM&gt;&lt;ASSETMETER&gt;...&lt;/ASSETMETER&gt;&lt;/ASSET&gt;&lt;/MXASSETQuery&gt;,
 * into the set of the primary records it selects. Criteria are those of MboQbeXMLProcessor, named
 * by the node's column aliases. Criteria of child nodes select the child records written with each primary
 * record (getChildFilterMap), they do not narrow the primary records.
 */
public class MOSQbeXMLProcessor
{
	private final MosInfo mosInfo;
	private final UserInfo userInfo;
	private final Map<String, String> childFilterMap = new HashMap<String, String>();

	public MOSQbeXMLProcessor(String mosName, UserInfo userInfo) throws MXException
	{
		this.mosInfo = ObjectStructureCache.getInstance().getMosInfo(mosName);
		if (mosInfo == null)
			throw new MXApplicationException("iface", "invalidmos", new String[] { mosName });
		this.userInfo = userInfo;
	}

	/**
	 * The set of the primary records that the query selects.
	 */
	public MboSetRemote getMboSet(Document query) throws MXException, RemoteException
	{
		childFilterMap.clear();
		Element root = query.getRootElement();
		Element queryElem = MboQbeXMLProcessor.getChild(root, mosInfo.getIntObjectName() + "Query");
		if (queryElem == null)
			queryElem = root.getChildren().isEmpty() ? root : (Element) root.getChildren().get(0);
		MosDetailInfo primary = mosInfo.getPrimaryMosDetailInfo();
		String where = MboQbeXMLProcessor.buildWhere(primary.getObjectName(), queryElem, primary, false);
		Element primaryElem = MboQbeXMLProcessor.getChild(queryElem, primary.getObjectName());
		if (primaryElem != null)
		{
			String primaryWhere = MboQbeXMLProcessor.buildWhere(primary.getObjectName(), primaryElem, primary, false);
			if (!primaryWhere.isEmpty())
				where = where.isEmpty() ? primaryWhere : where + " and " + primaryWhere;
			addChildFilters(primaryElem, primary);
		}
		MboSetRemote set = MXServer.getMXServer().getMboSet(primary.getObjectName(), userInfo);
		set.setWhere(where);
		return set;
	}

	/**
	 * The where clauses of the child nodes' criteria by child object name.
	 */
	public Map<String, String> getChildFilterMap()
	{
		return childFilterMap;
	}

	private void addChildFilters(Element parentElem, MosDetailInfo parent) throws MXException, RemoteException
	{
		for (MosDetailInfo child : parent.getChildren())
		{
			Element childElem = MboQbeXMLProcessor.getChild(parentElem, child.getObjectName());
			if (childElem == null)
				continue;
			String where = MboQbeXMLProcessor.buildWhere(child.getObjectName(), childElem, child, false);
			if (!where.isEmpty())
				childFilterMap.put(child.getObjectName(), where);
			addChildFilters(childElem, child);
		}
	}
}
