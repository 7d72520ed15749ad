package psdi.iface.mic;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.migexits.ExitProcessor;
import psdi.iface.migexits.UserExit;
import psdi.iface.mos.IfaceColumnInfo;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * The default inbound processing of an object-structure message: each record of the message is
 * found by its keys (or added), its values are set through the business objects and its child
 * records are processed through the structure's relationships, in the caller's transaction.
 * Actions: Add, Change (Update), AddChange (Sync), Replace and Delete, from the record's action
 * attribute or from the message type. Under AddChange and Replace the child records that the
 * message does not hold are removed.
 */
public class MicSetIn
{
	/** checkBusinessRules: process the set's records. */
	public static final int PROCESS = 1;
	/** checkBusinessRules: leave the set alone. */
	public static final int SKIP = 2;
	/** checkBusinessRules: process the message's records and keep the set's other records. */
	public static final int KEEP_OTHERS = 3;
	/** checkBusinessRules: remove all the set's records, then add the message's records. */
	public static final int REPLACE_ALL = 5;

	protected static final MXLogger INTEGRATIONLOGGER = MicUtil.INTEGRATIONLOGGER;

	/** The record being processed. */
	protected MboRemote mbo;
	/** The message being processed, its current level being the record's. */
	protected StructureData struc;
	private UserInfo userInfo;
	private MXTransaction mxTrans;
	private String messageType;
	private final List<MboRemote> primaryMbos = new ArrayList<MboRemote>();

	public MicSetIn() throws MXException, RemoteException
	{
	}

	/**
	 * Processes the records of a message; gives the keys of the records as the reply when the message
	 * creates records or a key response is asked for (context property syncresponse), else null.
	 */
	public byte[] processExternalData(StructureData irData, EnterpriseServiceInfo info, UserInfo userInfo, MXTransaction mxTrans, String extSystem)
		throws MXException, RemoteException
	{
		this.struc = irData;
		this.userInfo = userInfo;
		this.mxTrans = mxTrans;
		this.messageType = info.getMessageType();
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(info.getMosName());
		if (mosInfo == null)
			throw new MXApplicationException("iface", "invalidmos", new String[] { info.getMosName() });
		IntegrationContext context = IntegrationContext.getCurrentContext();
		MosDetailInfo primary = mosInfo.getPrimaryMosDetailInfo();
		try
		{
			int num = 0;
			for (boolean more = struc.moveToFirstObjectStruture(); more; more = struc.moveToNextObjectStructure(), num++)
			{
				struc.setAsCurrent();
				if (context != null)
				{
					context.setProperty("currentobjnum", num);
					context.setProperty("primaryobject", primary.getObjectName());
					context.setProperty("currentkey", keyText(primary));
				}
				MboSetRemote set = createMboSet(true, null, primary, primary.getObjectName());
				if (checkBusinessRules(set, primary.getObjectName()) == SKIP)
					continue;
				MboRemote record = processRecord(set, primary, defaultAction(), false);
				if (record != null)
					primaryMbos.add(record);
				if (record != null && context != null)
					context.setProperty("uniqueid", record.getUniqueIDValue());
				set.save();
			}
			return reply(info, mosInfo, context);
		}
		finally
		{
			cleanup();
		}
	}

	private String defaultAction()
	{
		if ("Create".equals(messageType))
			return "Add";
		if ("Update".equals(messageType))
			return "Change";
		if ("Delete".equals(messageType))
			return "Delete";
		return "AddChange";
	}

	/**
	 * The reply: the keys of the primary records (and their unique ids) in a response message.
	 */
	private byte[] reply(EnterpriseServiceInfo info, MosInfo mosInfo, IntegrationContext context) throws MXException, RemoteException
	{
		boolean keyResponse = context != null && "1".equals(context.getStringProperty("syncresponse"));
		if (!"Create".equals(messageType) && !keyResponse)
			return null;
		Element root = struc.getData().getRootElement();
		Namespace ns = root.getNamespace();
		Element response = new Element(messageType + mosInfo.getIntObjectName() + "Response", ns);
		Element set = new Element(mosInfo.getIntObjectName() + "Set", ns);
		response.addContent(set);
		MosDetailInfo primary = mosInfo.getPrimaryMosDetailInfo();
		for (MboRemote record : primaryMbos)
		{
			Element object = new Element(primary.getObjectName(), ns);
			set.addContent(object);
			List<String> attrs = new ArrayList<String>(primary.getKeys());
			String idName = MXServer.getMXServer().getMaximoDD().getMboSetInfo(primary.getObjectName()).getUniqueIDName();
			if (idName != null && !attrs.contains(idName))
				attrs.add(idName);
			for (String attr : attrs)
				object.addContent(new Element(primary.getColumns().get(attr) == null ? attr : primary.getColumns().get(attr).getAliasName(), ns).setText(record.getString(attr)));
		}
		byte[] bytes = XMLUtils.convertDocumentToBytes(new Document(response));
		if (context != null && keyResponse)
			context.setProperty("internalresponse", bytes);
		return bytes;
	}

	/**
	 * Processes the current level of the message as a record of a node in a set; gives the record
	 * (null when it was deleted).
	 */
	private MboRemote processRecord(MboSetRemote set, MosDetailInfo detail, String inherited, boolean exclusive) throws MXException, RemoteException
	{
		String action = struc.getAction() == null ? inherited : struc.getAction();
		MboRemote found = exclusive ? null : find(set, detail);
		if ("Delete".equals(action))
		{
			if (found == null)
				throw new MXApplicationException("iface", "recordnotfound", new String[] { detail.getObjectName(), keyText(detail) });
			found.delete();
			return null;
		}
		if ("Add".equals(action) && found != null)
			throw new MXApplicationException("iface", "recordexists", new String[] { detail.getObjectName(), keyText(detail) });
		if (("Change".equals(action) || "Update".equals(action)) && found == null)
			throw new MXApplicationException("iface", "recordnotfound", new String[] { detail.getObjectName(), keyText(detail) });
		mbo = found == null ? set.add() : found;
		setValues(detail, found == null);
		setAdditionalData(set, detail.getObjectName());
		MboRemote record = mbo;
		IntegrationContext context = IntegrationContext.getCurrentContext();
		if (context != null && context.getProperty(ExitProcessor.USER_EXIT_IN) instanceof UserExit)
			((UserExit) context.getProperty(ExitProcessor.USER_EXIT_IN)).setUserMboIn(record);
		boolean replace = "AddChange".equals(action) || "Replace".equals(action) || "Sync".equals(action);
		for (MosDetailInfo child : detail.getChildren())
			processChildren(record, child, "Replace".equals(action) ? "AddChange" : action, replace);
		mbo = record;
		return record;
	}

	/**
	 * Processes the child records of one child node under the current level.
	 */
	private void processChildren(MboRemote parent, MosDetailInfo child, String action, boolean replace) throws MXException, RemoteException
	{
		MboSetRemote set = createMboSet(false, parent, child, child.getObjectName());
		int rule = checkBusinessRules(set, child.getObjectName());
		if (rule == SKIP)
			return;
		Set<MboRemote> kept = new HashSet<MboRemote>();
		if (rule == REPLACE_ALL)
		{
			for (int i = 0; set.getMbo(i) != null; i++)
				afterReplace(set.getMbo(i));
		}
		for (StructureObject level : struc.getChildrenData(child.getObjectName()))
		{
			struc.setAsCurrent(level);
			MboRemote record = processRecord(set, child, action, rule == REPLACE_ALL);
			if (record != null)
				kept.add(record);
			struc.setParentAsCurrent();
		}
		if (replace && rule == PROCESS)
		{
			for (int i = 0; set.getMbo(i) != null; i++)
			{
				MboRemote other = set.getMbo(i);
				if (!kept.contains(other) && !other.toBeDeleted())
					afterReplace(other);
			}
		}
	}

	/**
	 * The record of the set with the key values of the current level, or null.
	 */
	private MboRemote find(MboSetRemote set, MosDetailInfo detail) throws MXException, RemoteException
	{
		List<String> keys = detail.getKeys();
		if (keys.isEmpty())
			return null;
		MboRemote owner = set.getOwner();
		for (int i = 0; set.getMbo(i) != null; i++)
		{
			MboRemote candidate = set.getMbo(i);
			if (candidate.toBeDeleted())
				continue;
			boolean match = true;
			for (String key : keys)
			{
				String value = struc.getCurrentData(detail.getColumns().get(key).getAliasName());
				// a key that a child node leaves out is the parent's, which the relationship binds
				if (value == null && owner != null && owner.getThisMboSet().getMboSetInfo().getMboValueInfo(key) != null)
					value = owner.getString(key);
				if (value == null ? !candidate.isNull(key) : !value.equalsIgnoreCase(candidate.getString(key)))
					match = false;
			}
			if (match)
				return candidate;
		}
		return null;
	}

	/**
	 * Sets the values of the current level on the record: keys first when it is new, then the
	 * others in message order; columns that the node does not have are left out.
	 */
	private void setValues(MosDetailInfo detail, boolean added) throws MXException, RemoteException
	{
		List<Element> attributes = struc.getCurrentAttributes();
		List<Element> ordered = new ArrayList<Element>();
		for (Element e : attributes)
		{
			IfaceColumnInfo column = detail.getColumnForElement(e.getName());
			if (column == null)
				continue;
			if (column.isKey())
			{
				if (added)
					ordered.add(0, e);
			}
			else
				ordered.add(e);
		}
		for (Element e : ordered)
		{
			String attr = detail.getColumnForElement(e.getName()).getName();
			String value = struc.getCurrentData(e.getName());
			if (value == null)
				mbo.setValueNull(attr);
			else
				mbo.setValue(attr, value);
		}
	}

	/**
	 * The key values of the current level, as text.
	 */
	private String keyText(MosDetailInfo detail)
	{
		StringBuilder sb = new StringBuilder();
		for (String key : detail.getKeys())
			sb.append(sb.length() == 0 ? "" : ",").append(key).append('=').append(struc.getCurrentData(detail.getColumns().get(key).getAliasName()));
		return sb.toString();
	}

	/**
	 * The set a node's records are processed in: for the top node a new set in the transaction,
	 * selected by the record's keys; for a child node the parent record's set of the node's relationship.
	 */
	public MboSetRemote createMboSet(boolean primaryMbo, MboRemote parentMbo, MosDetailInfo mdi, String processTable) throws MXException, RemoteException
	{
		if (!primaryMbo)
			return parentMbo.getMboSet(mdi.getRelation());
		MboSetRemote set = getMboServer().getMboSet(mdi.getObjectName(), getUserInfo());
		set.setMXTransaction(mxTrans);
		StringBuilder where = new StringBuilder();
		for (String key : mdi.getKeys())
		{
			String value = struc.getCurrentData(mdi.getColumns().get(key).getAliasName());
			SqlFormat sqf = new SqlFormat(getUserInfo(), key + (value == null ? " is null" : " = :1"));
			if (value != null)
				sqf.setObject(1, mdi.getObjectName(), key, value);
			where.append(where.length() == 0 ? "" : " and ").append(sqf.format());
		}
		set.setWhere(where.length() == 0 ? "1=0" : where.toString());
		return set;
	}

	/**
	 * Hook: how the records of a set are processed (PROCESS, SKIP, KEEP_OTHERS, REPLACE_ALL).
	 */
	public int checkBusinessRules(MboSetRemote mboSet, String tableName) throws MXException, RemoteException
	{
		return PROCESS;
	}

	/**
	 * Hook: more values for the record just processed (field mbo).
	 */
	public void setAdditionalData(MboSetRemote mboSet, String objectName) throws MXException, RemoteException
	{
	}

	/**
	 * Hook: a child record that the message replaces; it is deleted.
	 */
	public void afterReplace(MboRemote child) throws MXException, RemoteException
	{
		child.delete();
	}

	/**
	 * Hook: the end of processing a message.
	 */
	public void cleanup() throws MXException, RemoteException
	{
		primaryMbos.clear();
	}

	public MboServerInterface getMboServer() throws MXException, RemoteException
	{
		return (MicService) MXServer.getMXServer().lookup("MIC");
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	/**
	 * Processes the reply of an invoke channel into the target: a record (its values are set from
	 * the reply's first record) or a set (action 1 adds the reply's records, otherwise the records
	 * with the reply's keys are changed, or added when missing).
	 */
	public void processResponse(StructureData irData, String channelName, Object target, int action, UserInfo userInfo, MXTransaction mxTrans, Map<String, ?> metaData)
		throws MXException, RemoteException
	{
		this.struc = irData;
		this.userInfo = userInfo;
		this.mxTrans = mxTrans;
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(irData.getMosName());
		if (mosInfo == null)
			throw new MXApplicationException("iface", "invalidmos", new String[] { irData.getMosName() });
		MosDetailInfo primary = mosInfo.getPrimaryMosDetailInfo();
		for (boolean more = struc.moveToFirstObjectStruture(); more; more = struc.moveToNextObjectStructure())
		{
			struc.setAsCurrent();
			if (target instanceof MboRemote)
			{
				mbo = (MboRemote) target;
				setValues(primary, false);
				return;
			}
			MboSetRemote set = (MboSetRemote) target;
			processRecord(set, primary, action == 1 ? "Add" : "AddChange", action == 1);
		}
	}
}
