/*
 * Platform stand-in: a field class whose valid values are the rows of another object found by a
 * where clause (its :attr binds take the record's values).
 */
package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MAXTableDomain extends MboValueAdapter
{
	private String objectName;
	private String relationWhere;
	private String listCriteria;
	private String listOrderBy;
	private String errorGroup = "system";
	private String errorKey = "notvalidvalue";
	private String[] targetAttrs;
	private String[] sourceAttrs;

	public MAXTableDomain(MboValue mbv)
	{
		super(mbv);
	}

	public void setRelationship(String objectName, String where)
	{
		this.objectName = objectName;
		this.relationWhere = where;
	}

	public void setListCriteria(String criteria)
	{
		this.listCriteria = criteria;
	}

	public void setListOrderBy(String orderBy)
	{
		this.listOrderBy = orderBy;
	}

	public void setErrorMessage(String group, String key)
	{
		errorGroup = group;
		errorKey = key;
	}

	/**
	 * The attributes of the record that a chosen row fills, and the attributes of the row they come from.
	 */
	public void setLookupKeyMapInOrder(String[] targetAttrs, String[] sourceAttrs)
	{
		this.targetAttrs = targetAttrs;
		this.sourceAttrs = sourceAttrs;
	}

	/**
	 * The rows of the relationship for the record's current values.
	 */
	public MboSetRemote getMboSet() throws MXException, RemoteException
	{
		MboSetRemote set = mboValue.getMbo().getMboSet("$" + mboValue.getName() + "_DOMAIN", objectName, relationWhere);
		set.reset();
		return set;
	}

	/**
	 * A value must have a row in the relationship.
	 */
	@Override
	public void validate() throws MXException, RemoteException
	{
		if (!mboValue.isNull() && objectName != null && getMboSet().isEmpty())
			throw new MXApplicationException(errorGroup, errorKey, new String[] { mboValue.getString() });
	}

	/**
	 * The rows of the object that meet the list criteria, in the list order.
	 */
	@Override
	public MboSetRemote getList() throws MXException, RemoteException
	{
		Mbo mbo = mboValue.getMbo();
		MboSet list = (MboSet) mbo.getMboServer().getMboSet(objectName, mbo.getUserInfo());
		list.setRelated(mbo, null, listCriteria == null ? "" : listCriteria);
		if (listOrderBy != null)
			list.setOrderBy(listOrderBy);
		return list;
	}

	@Override
	public boolean hasList()
	{
		return true;
	}

	/**
	 * Fills the record from the row chosen in the list.
	 */
	public void setValueFromLookup(MboRemote sourceMbo) throws MXException, RemoteException
	{
		if (targetAttrs == null)
		{
			mboValue.setValue(sourceMbo.getString(mboValue.getName()), 0L);
			return;
		}
		for (int i = 0; i < targetAttrs.length; i++)
			mboValue.getMbo().setValue(targetAttrs[i], sourceMbo.getString(sourceAttrs[i]));
	}
}
