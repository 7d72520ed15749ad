/*
 * Platform stand-in: a record of an object: its attribute values with their field classes, the
 * life-cycle hooks that subclasses override (init, add, modify, canDelete, save, ...) and the
 * related sets that its relationships give.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class Mbo implements MboRemote
{
	private static final Pattern BIND = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");

	private final MboSet set;
	final Map<String, MboValue> values = new LinkedHashMap<String, MboValue>();
	private final Map<String, MboSet> related = new HashMap<String, MboSet>();
	private long flags;
	private boolean added;
	private boolean deleted;
	private boolean modified;
	private boolean selected;

	public Mbo(MboSet ms) throws RemoteException
	{
		set = ms;
		for (MboValueInfo info : ms.getMboSetInfo().attributes.values())
			values.put(info.getName(), new MboValue(this, info));
	}

	/**
	 * Takes the values of the current row, then starts the field classes and runs init; what they set
	 * is the record's state as read.
	 */
	void fetched(ResultSet rs) throws MXException, RemoteException, SQLException
	{
		for (MboValue value : values.values())
		{
			MboValueInfo info = value.getMboValueInfo();
			if (info.isPersistent())
				value.load(info.getMaxType().equals("CLOB") ? rs.getString(info.getName())
					: info.getMaxType().equals("BLOB") ? rs.getBytes(info.getName()) : rs.getObject(info.getName()));
		}
		modified = true; // values set while the record is read do not make it changed
		startFieldClasses();
		init();
		saved();
	}

	/**
	 * A new record: default values, a unique id and the owner's keys, then the field classes, init and add.
	 */
	void added(long uniqueId) throws MXException, RemoteException
	{
		added = true;
		for (MboValue value : values.values())
		{
			String defaultValue = value.getMboValueInfo().defaultValue;
			value.load(defaultValue == null ? null : defaultValue.equals("&SYSDATE&") ? (Object) new Date() : defaultValue);
		}
		String idName = set.getMboSetInfo().getUniqueIDName();
		if (idName != null && uniqueId > 0)
			values.get(idName).load(uniqueId);
		set.takeInsertValues(this);
		set.takeOwnerKeys(this);
		startFieldClasses();
		init();
		add();
	}

	private void startFieldClasses() throws MXException, RemoteException
	{
		for (MboValue value : values.values())
		{
			String className = value.getMboValueInfo().className;
			if (className == null)
				continue;
			try
			{
				value.fieldClasses.add((MboValueAdapter) Class.forName(className).getConstructor(MboValue.class).newInstance(value));
			}
			catch (ReflectiveOperationException e)
			{
				throw new MXSystemException("system", "fieldclass", new Object[] { className }, e);
			}
		}
		for (MboValue value : values.values())
			for (MboValueAdapter fieldClass : value.fieldClasses)
				fieldClass.initValue();
	}

	/**
	 * Called when a value changed: an existing record runs modify once.
	 */
	void valueChanged() throws MXException, RemoteException
	{
		if (!added && !modified)
		{
			modified = true;
			modify();
		}
		modified = true;
	}

	/** Hook: the record was read or added. */
	public void init() throws MXException
	{
	}

	/** Hook: the record was added to its set. */
	public void add() throws MXException, RemoteException
	{
	}

	/** Hook: the first value of an existing record changed. */
	public void modify() throws MXException, RemoteException
	{
	}

	/** Hook: may the record be deleted? Throws when not. */
	public void canDelete() throws MXException, RemoteException
	{
	}

	/** Hook: the record is about to be written. */
	public void save() throws MXException, RemoteException
	{
	}

	/** Hook: checks of the whole record before it is written. */
	public void appValidate() throws MXException, RemoteException
	{
	}

	public void undelete() throws MXException, RemoteException
	{
		deleted = false;
	}

	/**
	 * Whether copy leaves an attribute out.
	 */
	protected boolean skipCopyField(MboValueInfo info) throws MXException, RemoteException
	{
		return false;
	}

	public MboRemote duplicate() throws MXException, RemoteException
	{
		return copy();
	}

	MboValue value(String attr) throws MXException
	{
		MboValue value = values.get(attr.toUpperCase());
		if (value == null)
			throw new MXApplicationException("system", "noattribute", new String[] { attr, getName() });
		return value;
	}

	public MboValue getMboValue(String attr) throws MXException
	{
		return value(attr);
	}

	@Override
	public String getName()
	{
		return set.getName();
	}

	@Override
	public String getString(String attr) throws MXException
	{
		return value(attr).getString();
	}

	@Override
	public int getInt(String attr) throws MXException
	{
		return value(attr).getInt();
	}

	@Override
	public long getLong(String attr) throws MXException
	{
		return value(attr).getLong();
	}

	@Override
	public double getDouble(String attr) throws MXException
	{
		return value(attr).getDouble();
	}

	@Override
	public boolean getBoolean(String attr) throws MXException, RemoteException
	{
		return value(attr).getBoolean();
	}

	@Override
	public Date getDate(String attr) throws MXException
	{
		return value(attr).getDate();
	}

	@Override
	public byte[] getBytes(String attr) throws MXException
	{
		return value(attr).getBytes();
	}

	@Override
	public boolean isNull(String attr) throws MXException
	{
		return value(attr).isNull();
	}

	@Override
	public boolean isModified(String attr) throws MXException
	{
		return value(attr).isModified();
	}

	@Override
	public void setValue(String attr, String value) throws MXException, RemoteException
	{
		value(attr).set(value, 0L);
	}

	@Override
	public void setValue(String attr, String value, long accessModifier) throws MXException, RemoteException
	{
		value(attr).set(value, accessModifier);
	}

	@Override
	public void setValue(String attr, boolean value) throws MXException, RemoteException
	{
		value(attr).set(value, 0L);
	}

	@Override
	public void setValue(String attr, boolean value, long accessModifier) throws MXException, RemoteException
	{
		value(attr).set(value, accessModifier);
	}

	@Override
	public void setValue(String attr, long value) throws MXException, RemoteException
	{
		value(attr).set(value, 0L);
	}

	@Override
	public void setValue(String attr, long value, long accessModifier) throws MXException, RemoteException
	{
		value(attr).set(value, accessModifier);
	}

	@Override
	public void setValue(String attr, double value, long accessModifier) throws MXException, RemoteException
	{
		value(attr).set(value, accessModifier);
	}

	@Override
	public void setValue(String attr, Date value, long accessModifier) throws MXException, RemoteException
	{
		value(attr).set(value, accessModifier);
	}

	@Override
	public void setValue(String attr, byte[] value) throws MXException, RemoteException
	{
		value(attr).set(value, 0L);
	}

	@Override
	public void setValue(String attr, byte[] value, long accessModifier) throws MXException, RemoteException
	{
		value(attr).set(value, accessModifier);
	}

	@Override
	public void setValue(String attr, MboValueData value, long accessModifier) throws MXException, RemoteException
	{
		value(attr).set(value, accessModifier);
	}

	@Override
	public void setValueNull(String attr) throws MXException, RemoteException
	{
		value(attr).set(null, 0L);
	}

	@Override
	public void setValueNull(String attr, long accessModifier) throws MXException, RemoteException
	{
		value(attr).set(null, accessModifier);
	}

	/**
	 * Sets or clears a flag (READONLY, REQUIRED) of an attribute.
	 */
	@Override
	public void setFieldFlag(String attr, long flag, boolean state)
	{
		MboValue value = values.get(attr.toUpperCase());
		if (value != null)
			value.setFlag(flag, state);
	}

	@Override
	public void setFieldFlag(String[] attrs, long flag, boolean state)
	{
		for (String attr : attrs)
			setFieldFlag(attr, flag, state);
	}

	/**
	 * Sets or clears a flag of the whole record (READONLY).
	 */
	public void setFlag(long flag, boolean state)
	{
		flags = state ? flags | flag : flags & ~flag;
	}

	boolean isReadOnlyMbo()
	{
		return (flags & MboConstants.READONLY) == MboConstants.READONLY;
	}

	@Override
	public MboValueData getMboInitialValue(String attr) throws MXException
	{
		return value(attr).getInitialValue();
	}

	@Override
	public MboValueData[] getMboValueData(String[] attrs) throws MXException
	{
		MboValueData[] data = new MboValueData[attrs.length];
		for (int i = 0; i < attrs.length; i++)
			data[i] = value(attrs[i]).getCurrentValue();
		return data;
	}

	@Override
	public MboValueInfo getMboValueInfoStatic(String attr) throws MXException
	{
		return value(attr).getMboValueInfo();
	}

	/**
	 * The set that a relationship of MAXRELATIONSHIP gives for this record (kept for later calls).
	 */
	@Override
	public MboSetRemote getMboSet(String relationName) throws MXException, RemoteException
	{
		RelationInfo relation = set.getMboSetInfo().getRelationInfo(relationName);
		if (relation == null)
			throw new MXApplicationException("system", "norelationship", new String[] { relationName, getName() });
		return getMboSet(relationName, relation.getDest(), relation.getSqlExpr());
	}

	/**
	 * The set of an object with a where clause (its :attr binds take this record's values), kept
	 * under its name for later calls.
	 */
	@Override
	public MboSetRemote getMboSet(String name, String objectName, String where) throws MXException, RemoteException
	{
		String key = name.toUpperCase();
		MboSet child = related.get(key);
		if (child == null)
		{
			child = (MboSet) getMboServer().getMboSet(objectName, getUserInfo());
			child.setRelated(this, key, where);
			related.put(key, child);
		}
		return child;
	}

	/**
	 * A where clause with each :attr replaced by this record's value as an SQL literal.
	 */
	String bind(String where) throws MXException
	{
		if (where == null)
			return null;
		Matcher m = BIND.matcher(where);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			MboValue value = values.get(m.group(1).toUpperCase());
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : SqlFormat.literal(value.getObject())));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	Iterable<MboSet> relatedSets()
	{
		return related.values();
	}

	@Override
	public MboRemote getOwner()
	{
		return set.getOwner();
	}

	@Override
	public MboSetRemote getThisMboSet()
	{
		return set;
	}

	public MboServerInterface getMboServer()
	{
		return set.getMboServer();
	}

	@Override
	public UserInfo getUserInfo()
	{
		return set.getUserInfo();
	}

	public String getUserName()
	{
		return getUserInfo().getUserName();
	}

	@Override
	public MXTransaction getMXTransaction()
	{
		return set.getMXTransaction();
	}

	public Translator getTranslator() throws RemoteException
	{
		return MXServer.getMXServer().getMaximoDD().getTranslator();
	}

	/**
	 * The tenant of the record (its TENANTID), else the thread's tenant.
	 */
	public int getTenantId(String objectName) throws MXException
	{
		MboValue tenant = values.get("TENANTID");
		return tenant == null || tenant.isNull() ? MXServer.getTenantContext() : tenant.getInt();
	}

	public MXLogger getMboLogger()
	{
		return MXLoggerFactory.getLogger("maximo.mbo." + getName());
	}

	@Override
	public long getUniqueIDValue() throws MXException
	{
		String idName = set.getMboSetInfo().getUniqueIDName();
		return idName == null ? 0 : value(idName).getLong();
	}

	@Override
	public boolean toBeAdded()
	{
		return added;
	}

	@Override
	public boolean toBeDeleted()
	{
		return deleted;
	}

	@Override
	public boolean toBeSaved()
	{
		return added || deleted || modified;
	}

	/**
	 * After the write was committed the record is as read.
	 */
	void saved()
	{
		added = false;
		modified = false;
		for (MboValue value : values.values())
			value.saved();
	}

	@Override
	public boolean isSelected()
	{
		return selected;
	}

	@Override
	public void select()
	{
		selected = true;
	}

	@Override
	public boolean isZombie()
	{
		return false;
	}

	@Override
	public void delete() throws MXException, RemoteException
	{
		delete(0L);
	}

	/**
	 * Marks the record to be deleted at save, after the canDelete hook.
	 */
	@Override
	public void delete(long accessModifier) throws MXException, RemoteException
	{
		if ((accessModifier & MboConstants.NOACCESSCHECK) == 0 && isReadOnlyMbo())
			throw new MXAccessException("system", "readonly", new String[] { getName() });
		canDelete();
		deleted = true;
	}

	/**
	 * A new record of this set with this record's values (not the unique id, nor what skipCopyField leaves out).
	 */
	@Override
	public MboRemote copy() throws MXException, RemoteException
	{
		return copyInto(set);
	}

	@Override
	public MboRemote blindCopy(MboSetRemote targetSet) throws MXException, RemoteException
	{
		return copyInto((MboSet) targetSet);
	}

	private MboRemote copyInto(MboSet target) throws MXException, RemoteException
	{
		Mbo copy = (Mbo) target.add();
		String idName = set.getMboSetInfo().getUniqueIDName();
		for (MboValue value : values.values())
		{
			MboValueInfo info = value.getMboValueInfo();
			MboValue to = copy.values.get(info.getName());
			if (to != null && !info.getName().equals(idName) && !skipCopyField(info))
				to.set(value.getObject(), MboConstants.NOACCESSCHECK | MboConstants.NOVALIDATION | MboConstants.NOACTION);
		}
		return copy;
	}
}
