/*
 * A node of an object structure (a row of MAXINTOBJDETAIL): one business object, under a parent
 * node through a relationship. A new node gets the next object id of its structure. Its column
 * lists (non-persistent sets of INTOBJCOLNP rows, one per attribute of the object) are where
 * columns are chosen: EXCLUDENP (persistent attributes to leave out), NONPERSISTENTNP
 * (non-persistent attributes to take in), RESSETTINGNP (attributes a message may not set) and
 * MAXINTOBJALIASNP (alias names). handleNP turns a list into rows of the set of the same name
 * without NP (EXCLUDE, NONPERSISTENT, RESSETTING column rows; MAXINTOBJALIAS alias rows).
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.RelationInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MaxIntObjectDetail extends Mbo implements MaxIntObjectDetailRemote
{
	public MaxIntObjectDetail(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * A new node gets the next object id of the nodes in its set; the structure is changed.
	 */
	@Override
	public void add() throws MXException, RemoteException
	{
		MboSetRemote details = getThisMboSet();
		int objectId = 0;
		for (int i = 0; details.getMbo(i) != null; i++)
			objectId = Math.max(objectId, details.getMbo(i).getInt("objectid"));
		setValue("objectid", objectId + 1, 11L);
		modify();
	}

	/**
	 * A change of the node is a change of its structure.
	 */
	@Override
	public void modify() throws MXException, RemoteException
	{
		if (getOwner() instanceof MaxIntObject)
			((Mbo) getOwner()).modify();
	}

	/**
	 * Deletes the node with its column and alias rows.
	 */
	@Override
	public void delete(long accessModifier) throws MXException, RemoteException
	{
		super.delete(accessModifier);
		getMboSet(MaxIntObjectDetailSetRemote.MAXINTOBJCOLS).deleteAll();
		getMboSet(MaxIntObjectDetailSetRemote.MAXINTOBJALIAS).deleteAll();
	}

	/**
	 * Fills the include list with the non-persistent attributes of the object, chosen where the
	 * node includes them.
	 */
	public void createNPIncludeColumns(String objectName) throws MXException, RemoteException
	{
		fillNP("NONPERSISTENTNP", objectName, false, false);
	}

	/**
	 * Fills the exclude list with the persistent attributes of the object, chosen where the node
	 * excludes them (all when it excludes by default); returns the list rows by attribute.
	 */
	public Map createNPExcludeColumns(String objectName) throws MXException, RemoteException
	{
		return fillNP("EXCLUDENP", objectName, true, getBoolean("excludebydefault"));
	}

	/**
	 * Fills the alias list with the persistent attributes of the node's object and their aliases.
	 */
	public void createNPAlias() throws MXException, RemoteException
	{
		Map<String, MboRemote> rows = fillNP("MAXINTOBJALIASNP", getString("objectname"), true, false);
		MboSetRemote aliases = getMboSet(MaxIntObjectDetailSetRemote.MAXINTOBJALIAS);
		for (int i = 0; aliases.getMbo(i) != null; i++)
		{
			MboRemote row = rows.get(aliases.getMbo(i).getString("name").toUpperCase());
			if (row != null && !aliases.getMbo(i).toBeDeleted())
				row.setValue("aliasname", aliases.getMbo(i).getString("aliasname"), 11L);
		}
	}

	/**
	 * Fills all column lists of the node for an object.
	 */
	public void npTOpFillUp(String objectName) throws MXException, RemoteException
	{
		createNPExcludeColumns(objectName);
		createNPIncludeColumns(objectName);
		fillNP("RESSETTINGNP", objectName, true, false);
		createNPAlias();
	}

	/**
	 * Lists the relationships of the node's object, for choosing a child node.
	 */
	public void handleShowRelation() throws MXException, RemoteException
	{
		if (isNull("objectname"))
			throw new MXApplicationException("iface", "entertbnamefirst");
		fillRelations();
	}

	/**
	 * Fills the INTOBJRELATION list with the relationships of the node's object, by child object.
	 */
	public void fillRelations() throws MXException, RemoteException
	{
		MboSetRemote relations = getMboSet("INTOBJRELATION");
		relations.clear();
		List<RelationInfo> list = new ArrayList<RelationInfo>();
		for (Iterator<RelationInfo> it = MXServer.getMXServer().getMaximoDD().getMboSetInfo(getString("objectname")).getRelationsInfo(); it.hasNext();)
			list.add(it.next());
		Collections.sort(list, new RelationDestComparator());
		for (RelationInfo relation : list)
		{
			MboRemote row = relations.addAtEnd();
			row.setValue("relation", relation.getName(), 11L);
			row.setValue("relsqlwhere", relation.getSqlExpr(), 11L);
		}
	}

	/**
	 * Puts the node under the node of an object id and object name.
	 */
	public void setParent(int parentObjId, String objectName) throws MXException, RemoteException
	{
		setValue("parentobjid", parentObjId, 11L);
		setValue("parentobjname", objectName, 11L);
		MboSetRemote details = getThisMboSet();
		for (int i = 0; details.getMbo(i) != null; i++)
		{
			MboRemote parent = details.getMbo(i);
			if (parent != this && parent.getInt("objectid") == parentObjId)
			{
				setValue("hierarchypath", parent.getString("hierarchypath") + "/" + getString("objectname"), 11L);
				break;
			}
		}
	}

	/**
	 * Fills a column list with the persistent or non-persistent attributes of an object, each
	 * chosen when all are or when the node's set of the list's name without NP holds it.
	 */
	private Map<String, MboRemote> fillNP(String npRelation, String objectName, boolean persistent, boolean all) throws MXException, RemoteException
	{
		MboSetRemote np = getMboSet(npRelation);
		np.clear();
		MboSetRemote chosen = getMboSet(npRelation.substring(0, npRelation.length() - 2));
		Map<String, MboRemote> rows = new LinkedHashMap<String, MboRemote>();
		MboSetInfo info = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName);
		for (Iterator<MboValueInfo> it = info.getAttributeIterator(); it.hasNext();)
		{
			MboValueInfo attr = it.next();
			if (attr.isPersistent() != persistent)
				continue;
			MboRemote row = np.addAtEnd();
			row.setValue("name", attr.getName(), 11L);
			row.setValue("selected", all || find(chosen, attr.getName()) != null, 11L);
			rows.put(attr.getName(), row);
		}
		return rows;
	}

	/**
	 * Turns a filled column list into rows of the node's set of the list's name without NP: a
	 * chosen column gets a row (of that type), one no longer chosen loses it; for the alias list
	 * a column with an alias name gets an alias row with it, one without loses it. Whether rows
	 * changed.
	 */
	boolean handleNP(String npRelation) throws MXException, RemoteException
	{
		MboSetRemote np = getMboSet(npRelation);
		if (np.isEmpty())
			return false;
		String relation = npRelation.substring(0, npRelation.length() - 2);
		boolean alias = relation.equals(MaxIntObjectDetailSetRemote.MAXINTOBJALIAS);
		MboSetRemote rows = getMboSet(relation);
		boolean changed = false;
		for (int i = 0; np.getMbo(i) != null; i++)
		{
			MboRemote choice = np.getMbo(i);
			MboRemote row = find(rows, choice.getString("name"));
			String value = alias ? choice.getString("aliasname") : choice.getBoolean("selected") ? relation : "";
			if (value.isEmpty() && row != null)
			{
				row.delete();
				changed = true;
			}
			else if (!value.isEmpty() && (row == null || alias && !value.equals(row.getString("aliasname"))))
			{
				if (row == null)
				{
					row = rows.add();
					row.setValue("name", choice.getString("name"), 11L);
				}
				row.setValue(alias ? "aliasname" : "intobjfldtype", value, 11L);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * The row of a set (not deleted) with a name, or null.
	 */
	private static MboRemote find(MboSetRemote set, String name) throws MXException, RemoteException
	{
		for (int i = 0; set.getMbo(i) != null; i++)
		{
			if (!set.getMbo(i).toBeDeleted() && set.getMbo(i).getString("name").equalsIgnoreCase(name))
				return set.getMbo(i);
		}
		return null;
	}
}
