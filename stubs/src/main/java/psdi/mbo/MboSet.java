/*
 * Platform stand-in: a set of records of one object, read by SQL with its where clause, QBE and
 * order; added, changed and deleted records are written at save in one transaction with the
 * set's MXTransaction, together with the sets related to its records.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.txn.Transactable;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public abstract class MboSet implements MboSetRemote, Transactable
{
	private static final Pattern QBE_OPERATOR = Pattern.compile("(>=|<=|!=|<>|=|>|<|)(.*)", Pattern.DOTALL);
	private static final Pattern OWNER_KEY = Pattern.compile("(\\w+)\\s*=\\s*:(\\w+)");

	private final MboServerInterface server;
	private MboSetInfo info;
	private UserInfo userInfo;
	private Mbo owner;
	private String relationName;
	private String relationWhere;
	private String where = "";
	private String userWhere;
	private String orderBy;
	private final Map<String, String> qbe = new LinkedHashMap<String, String>();
	private boolean qbeExactMatch;
	private String app;
	private long flags;
	private MXTransaction txn;
	private boolean externalTxn;
	List<Mbo> mbos;
	private String fetchedWhere;
	private int current = -1;
	private final Set<Mbo> written = Collections.newSetFromMap(new IdentityHashMap<Mbo, Boolean>());
	private final Map<String, String> insertValues = new LinkedHashMap<String, String>();

	public MboSet(MboServerInterface ms) throws RemoteException
	{
		server = ms;
	}

	/**
	 * A new record of this set's class.
	 */
	protected abstract Mbo getMboInstance(MboSet ms) throws MXException, RemoteException;

	void setup(MboSetInfo info, UserInfo userInfo) throws MXException, RemoteException
	{
		this.info = info;
		this.userInfo = userInfo;
		init();
	}

	/**
	 * Makes this the set of a relationship of a record: its where clause binds that record's values.
	 */
	void setRelated(Mbo owner, String relationName, String relationWhere)
	{
		this.owner = owner;
		this.relationName = relationName;
		this.relationWhere = relationWhere;
	}

	/**
	 * A new record of a relationship's set takes the owner's values that the relationship's
	 * "attr = :ownerattr" terms name.
	 */
	void takeOwnerKeys(Mbo mbo) throws MXException
	{
		if (owner == null || relationWhere == null)
			return;
		Matcher m = OWNER_KEY.matcher(relationWhere);
		while (m.find())
		{
			MboValue to = mbo.values.get(m.group(1).toUpperCase());
			MboValue from = owner.values.get(m.group(2).toUpperCase());
			if (to != null && from != null)
				to.load(from.getObject());
		}
	}

	/**
	 * A new record takes the site, organization, item set and company set given for inserts.
	 */
	void takeInsertValues(Mbo mbo)
	{
		for (Map.Entry<String, String> value : insertValues.entrySet())
			if (value.getValue() != null && mbo.values.containsKey(value.getKey()))
				mbo.values.get(value.getKey()).load(value.getValue());
	}

	/** Hook: the set was made. */
	public void init() throws MXException, RemoteException
	{
	}

	/** Hook: may a record be added? Throws when not. */
	public void canAdd() throws MXException
	{
		if ((flags & MboConstants.READONLY) == MboConstants.READONLY)
			throw new MXApplicationException("system", "readonly", new String[] { getName() });
	}

	/** Hook: the set's work was committed. */
	@Override
	public void commit() throws MXException, RemoteException
	{
	}

	public void setFlag(long flag, boolean state)
	{
		flags = state ? flags | flag : flags & ~flag;
	}

	@Override
	public String getName()
	{
		return info.getName();
	}

	@Override
	/**
	 * The relationship the set was made from ("" for a set made without one).
	 */
	public String getRelationName()
	{
		return relationName == null ? "" : relationName;
	}

	/**
	 * The text of a message of MAXMESSAGES (group and key when there is none).
	 */
	@Override
	public String getMessage(String group, String key)
	{
		return MaxMessage.find(group, key).getMessage();
	}

	@Override
	public String getApp()
	{
		return app;
	}

	@Override
	public void setApp(String app)
	{
		this.app = app;
	}

	@Override
	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	public MboServerInterface getMboServer()
	{
		return server;
	}

	@Override
	public MboRemote getOwner()
	{
		return owner;
	}

	@Override
	public MboSetInfo getMboSetInfo()
	{
		return info;
	}

	/**
	 * The transaction the set saves in: its own, the one handed in, or its owner's.
	 */
	@Override
	public MXTransaction getMXTransaction()
	{
		if (txn == null && owner != null)
			return owner.getMXTransaction();
		if (txn == null)
			txn = new MXTransaction();
		return txn;
	}

	/**
	 * Saves in a transaction of the caller's, who commits it.
	 */
	@Override
	public void setMXTransaction(MXTransaction txn)
	{
		this.txn = txn;
		externalTxn = true;
		txn.add(this);
	}

	private boolean isExternalTxn()
	{
		return txn == null && owner != null ? ((MboSet) owner.getThisMboSet()).isExternalTxn() : externalTxn;
	}

	@Override
	public void setWhere(String where)
	{
		this.where = where == null ? "" : where;
	}

	@Override
	public String getWhere()
	{
		return where;
	}

	@Override
	public void setUserWhere(String where)
	{
		userWhere = where;
	}

	@Override
	public void setOrderBy(String orderBy)
	{
		this.orderBy = orderBy;
	}

	@Override
	public void setQbe(String attr, String value)
	{
		if (value == null || value.isEmpty())
			qbe.remove(attr.toUpperCase());
		else
			qbe.put(attr.toUpperCase(), value);
	}

	@Override
	public void setQbeExactMatch(boolean exact)
	{
		qbeExactMatch = exact;
	}

	public void resetQbe()
	{
		qbe.clear();
	}

	/**
	 * The relationship's clause (bound to the owner), the set's where clause, the user's and the QBE,
	 * joined by and. A QBE value may start with an operator (=, !=, &lt;, &lt;=, &gt;, &gt;=); without one
	 * text matches what contains it (exactly with setQbeExactMatch), other types equal it.
	 */
	@Override
	public String getCompleteWhere() throws MXException
	{
		List<String> parts = new ArrayList<String>();
		if (owner != null && relationWhere != null && !relationWhere.trim().isEmpty())
			parts.add(owner.bind(relationWhere));
		if (!where.trim().isEmpty())
			parts.add(where);
		if (userWhere != null && !userWhere.trim().isEmpty())
			parts.add(userWhere);
		for (Map.Entry<String, String> e : qbe.entrySet())
		{
			MboValueInfo vi = info.getMboValueInfo(e.getKey());
			String value = e.getValue();
			Matcher op = QBE_OPERATOR.matcher(value);
			op.matches();
			String operator = op.group(1).isEmpty() ? null : op.group(1);
			value = op.group(2);
			if (operator == null && (qbeExactMatch || vi == null || vi.isYORN() || vi.isNumber() || vi.isDate()))
				operator = "=";
			try
			{
				if (operator != null)
					parts.add(e.getKey() + " " + operator + " " + SqlFormat.literal(vi == null ? value : MboValue.convert(value, vi.getMaxType())));
			}
			catch (IllegalArgumentException ex)
			{
				throw new MXApplicationException("system", "invalidvalue", new String[] { value, e.getKey() });
			}
			if (operator != null)
				continue;
			parts.add("upper(" + e.getKey() + ") like " + SqlFormat.quote("%" + value.toUpperCase() + "%"));
		}
		return parts.isEmpty() ? "" : "(" + String.join(") and (", parts) + ")";
	}

	/**
	 * The records, read when first needed; a relationship's set reads them again when its owner's
	 * values have changed its where clause (unless it holds changes).
	 */
	private List<Mbo> rows() throws MXException, RemoteException
	{
		if (mbos != null && owner != null && fetchedWhere != null && !fetchedWhere.equals(getCompleteWhere()) && !toBeSaved())
			mbos = null;
		if (mbos == null)
		{
			mbos = new ArrayList<Mbo>();
			if (info.isPersistent())
			{
				fetchedWhere = getCompleteWhere();
				fetch(null);
			}
		}
		return mbos;
	}

	private void fetch(String extra) throws MXException, RemoteException
	{
		String complete = getCompleteWhere();
		if (extra != null)
			complete = complete.isEmpty() ? extra : complete + " and " + extra;
		String sql = "select * from " + info.getEntityName() + (complete.isEmpty() ? "" : " where " + complete)
			+ (orderBy == null || orderBy.trim().isEmpty() ? "" : " order by " + orderBy);
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql))
		{
			while (rs.next())
			{
				Mbo mbo = getMboInstance(this);
				mbos.add(mbo);
				mbo.fetched(rs);
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", new Object[] { sql }, e);
		}
	}

	/**
	 * Forgets the records read; the next access reads them again.
	 */
	@Override
	public void reset() throws MXException
	{
		mbos = null;
		current = -1;
	}

	@Override
	public int count() throws MXException, RemoteException
	{
		int n = 0;
		for (Mbo mbo : rows())
			if (!mbo.toBeDeleted())
				n++;
		return n;
	}

	@Override
	public int getSize() throws MXException, RemoteException
	{
		return rows().size();
	}

	@Override
	public boolean isEmpty() throws MXException, RemoteException
	{
		return rows().isEmpty();
	}

	@Override
	public MboRemote getMbo()
	{
		return mbos == null || current < 0 || current >= mbos.size() ? null : mbos.get(current);
	}

	@Override
	public MboRemote getMbo(int index) throws MXException, RemoteException
	{
		List<Mbo> list = rows();
		return index < 0 || index >= list.size() ? null : list.get(index);
	}

	@Override
	public MboRemote getMboForUniqueId(long id) throws MXException, RemoteException
	{
		for (Mbo mbo : rows())
			if (mbo.getUniqueIDValue() == id)
				return mbo;
		int size = mbos.size();
		fetch(info.getUniqueIDName() + " = " + id);
		return mbos.size() > size ? mbos.get(size) : null;
	}

	@Override
	public MboRemote moveFirst() throws MXException, RemoteException
	{
		current = 0;
		return getMbo(0);
	}

	@Override
	public MboRemote moveNext() throws MXException, RemoteException
	{
		return getMbo(++current);
	}

	/**
	 * Adds a new record at the top of the set.
	 */
	@Override
	public MboRemote add() throws MXException, RemoteException
	{
		return add(0);
	}

	@Override
	public MboRemote addAtEnd() throws MXException, RemoteException
	{
		return add(rows().size());
	}

	private MboRemote add(int index) throws MXException, RemoteException
	{
		canAdd();
		List<Mbo> list = rows();
		Mbo mbo = getMboInstance(this);
		long id = 0;
		if (info.isPersistent() && info.getUniqueIDName() != null)
		{
			try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection())
			{
				id = MaxSequence.generateKey(conn, info.getEntityName(), info.getUniqueIDName());
			}
			catch (SQLException e)
			{
				throw new MXSystemException("system", "sql", e);
			}
		}
		list.add(index, mbo);
		current = index;
		try
		{
			mbo.added(id);
		}
		catch (MXException | RemoteException | RuntimeException e)
		{
			list.remove(mbo);
			throw e;
		}
		return mbo;
	}

	@Override
	public void deleteAll() throws MXException, RemoteException
	{
		for (Mbo mbo : rows())
			mbo.delete();
	}

	/**
	 * Writes the set's changes: at once, unless the transaction was handed in by a caller who commits
	 * it; for a user in preview the changes are checked and written at once in that transaction, which
	 * the caller rolls back.
	 */
	@Override
	public void save() throws MXException, RemoteException
	{
		MXTransaction t = getMXTransaction();
		t.add(this);
		if (!isExternalTxn())
			t.commit();
		else if (userInfo.isPreview())
		{
			validateTransaction(t);
			fireEventsBeforeDB(t);
			saveTransaction(t);
			fireEventsAfterDB(t);
		}
	}

	@Override
	public boolean toBeSaved()
	{
		if (mbos != null)
			for (Mbo mbo : mbos)
				if (mbo.toBeSaved())
					return true;
		return false;
	}

	@Override
	public void clear()
	{
		mbos = new ArrayList<Mbo>();
		current = -1;
	}

	@Override
	public void close()
	{
		if (!toBeSaved())
			mbos = null;
		current = -1;
	}

	@Override
	public void cleanup()
	{
		close();
	}

	@Override
	public void selectAll() throws MXException, RemoteException
	{
		for (Mbo mbo : rows())
			mbo.select();
	}

	@Override
	public Vector<MboRemote> getSelection() throws MXException, RemoteException
	{
		Vector<MboRemote> selection = new Vector<MboRemote>();
		for (Mbo mbo : rows())
			if (mbo.isSelected())
				selection.add(mbo);
		return selection;
	}

	/**
	 * The largest value of an attribute in the table for the set's where clause.
	 */
	@Override
	public double max(String attr) throws MXException, RemoteException
	{
		String complete = getCompleteWhere();
		String sql = "select max(" + attr + ") from " + info.getEntityName() + (complete.isEmpty() ? "" : " where " + complete);
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql))
		{
			rs.next();
			return rs.getDouble(1);
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * Whether warnings are kept for the set's user.
	 */
	@Override
	public boolean hasWarnings() throws RemoteException
	{
		return MXServer.getMXServer().takeWarnings(userInfo.getConnectionKey(), false).length > 0;
	}

	/**
	 * The warnings kept for the set's user; they are given once.
	 */
	@Override
	public MXException[] getWarnings() throws RemoteException
	{
		return MXServer.getMXServer().takeWarnings(userInfo.getConnectionKey(), true);
	}

	@Override
	public void setInsertSite(String siteId)
	{
		insertValues.put("SITEID", siteId);
	}

	@Override
	public void setInsertOrg(String orgId)
	{
		insertValues.put("ORGID", orgId);
	}

	@Override
	public void setInsertItemSet(String itemSetId)
	{
		insertValues.put("ITEMSETID", itemSetId);
	}

	@Override
	public void setInsertCompanySet(String companySetId)
	{
		insertValues.put("COMPANYSETID", companySetId);
	}

	/**
	 * The values of some attributes of count records from start.
	 */
	public MboValueData[][] getMboValueData(int start, int count, String[] attrs) throws MXException, RemoteException
	{
		List<MboValueData[]> data = new ArrayList<MboValueData[]>();
		for (int i = start; i < start + count && getMbo(i) != null; i++)
			data.add(getMbo(i).getMboValueData(attrs));
		return data.toArray(new MboValueData[0][]);
	}

	private List<MboSet> children()
	{
		List<MboSet> children = new ArrayList<MboSet>();
		if (mbos != null)
			for (Mbo mbo : mbos)
				for (MboSet child : mbo.relatedSets())
					children.add(child);
		return children;
	}

	/**
	 * Runs appValidate and checks the required values of each record to be written.
	 */
	@Override
	public boolean validateTransaction(MXTransaction t) throws MXException, RemoteException
	{
		if (mbos != null)
		{
			for (Mbo mbo : mbos)
			{
				if (!mbo.toBeSaved() || mbo.toBeDeleted())
					continue;
				mbo.appValidate();
				for (MboValue value : mbo.values.values())
					if (value.isRequired() && value.isNull())
						throw new MXApplicationException("system", "null", new String[] { value.getMboValueInfo().getTitle(), getName() });
			}
		}
		for (MboSet child : children())
			child.validateTransaction(t);
		return true;
	}

	/**
	 * Tells the listeners of the event hook (MboEventRegistry) of each record to be written, then the related sets.
	 */
	@Override
	public void fireEventsBeforeDB(MXTransaction t) throws MXException, RemoteException
	{
		List<MboSet> children = children();
		if (mbos != null && info.isPersistent())
			for (Mbo mbo : new ArrayList<Mbo>(mbos))
				MboEventRegistry.fire(getName(), mbo);
		for (MboSet child : children)
			child.fireEventsBeforeDB(t);
	}

	/**
	 * Writes the deletes, then the inserts and updates, of this set and of the sets related to its records.
	 */
	@Override
	public void saveTransaction(MXTransaction t) throws MXException, RemoteException
	{
		if (mbos != null)
		{
			List<Mbo> ordered = new ArrayList<Mbo>();
			for (Mbo mbo : mbos)
				if (mbo.toBeSaved() && !written.contains(mbo))
					ordered.add(mbo.toBeDeleted() ? 0 : ordered.size(), mbo);
			for (Mbo mbo : ordered)
			{
				if (!mbo.toBeDeleted())
					mbo.save();
				if (info.isPersistent())
					write(t.getConnection(), mbo);
				written.add(mbo);
			}
		}
		for (MboSet child : children())
			child.saveTransaction(t);
	}

	private void write(Connection conn, Mbo mbo) throws MXException
	{
		String idName = info.getUniqueIDName();
		List<Object> params = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder();
		if (mbo.toBeDeleted())
		{
			if (mbo.toBeAdded())
				return;
			sql.append("delete from ").append(info.getEntityName());
		}
		else if (mbo.toBeAdded())
		{
			StringBuilder marks = new StringBuilder();
			for (MboValue value : mbo.values.values())
			{
				if (!value.getMboValueInfo().isPersistent() || value.isNull())
					continue;
				sql.append(sql.length() == 0 ? "" : ", ").append(value.getName());
				marks.append(marks.length() == 0 ? "?" : ", ?");
				params.add(value.getObject());
			}
			sql.insert(0, "insert into " + info.getEntityName() + " (").append(") values (").append(marks).append(")");
			idName = null;
		}
		else
		{
			for (MboValue value : mbo.values.values())
			{
				if (!value.getMboValueInfo().isPersistent() || !value.isModified())
					continue;
				sql.append(sql.length() == 0 ? "update " + info.getEntityName() + " set " : ", ").append(value.getName()).append(" = ?");
				params.add(value.getObject());
			}
			if (sql.length() == 0)
				return;
		}
		if (idName != null)
		{
			sql.append(" where ").append(idName).append(" = ?");
			params.add(mbo.getUniqueIDValue());
		}
		try (PreparedStatement ps = conn.prepareStatement(sql.toString()))
		{
			for (int i = 0; i < params.size(); i++)
			{
				Object p = params.get(i);
				ps.setObject(i + 1, p instanceof Boolean ? ((Boolean) p ? 1 : 0) : p instanceof Date ? new Timestamp(((Date) p).getTime()) : p);
			}
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", new Object[] { sql.toString() }, e);
		}
	}

	@Override
	public void fireEventsAfterDB(MXTransaction t) throws MXException, RemoteException
	{
	}

	/**
	 * The written records become as read (deleted ones leave the set); then the commit hook runs.
	 */
	@Override
	public void commitTransaction(MXTransaction t) throws MXException, RemoteException
	{
		boolean wrote = !written.isEmpty();
		for (Mbo mbo : written)
		{
			if (mbo.toBeDeleted())
				mbos.remove(mbo);
			else
				mbo.saved();
		}
		written.clear();
		for (MboSet child : children())
			child.commitTransaction(t);
		if (wrote)
			commit();
	}

	@Override
	public void fireEventsAfterDBCommit(MXTransaction t) throws MXException, RemoteException
	{
	}

	@Override
	public void rollbackTransaction(MXTransaction t) throws MXException, RemoteException
	{
		written.clear();
		for (MboSet child : children())
			child.rollbackTransaction(t);
	}

	@Override
	public void undoTransaction(MXTransaction t) throws MXException, RemoteException
	{
		rollbackTransaction(t);
	}
}
