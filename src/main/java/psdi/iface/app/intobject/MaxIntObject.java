/*
 * An object structure (a row of MAXINTOBJECT) with its nodes (MAXINTOBJDETAIL). On save the nodes
 * get their process order (parents before children, siblings by object order) and the choices made
 * in the nodes' column lists become column and alias rows; deleting a structure deletes its nodes
 * and application links. It also builds the structure's sample XML and schema, checks references
 * before the structure becomes query only, and creates or removes the structure's own application
 * (type OS) with its signature options for object-structure security.
 */
package psdi.iface.app.intobject;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ibm.tivoli.maximo.interaction.generate.OptionGenerator;

import psdi.iface.webservices.MOSServiceSchemaGenerator;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MaxIntObject extends Mbo implements MaxIntObjectRemote
{
	/** The signature options of a structure's own application, each with its prerequisite. */
	private static final String[][] OS_OPTIONS = { { "READ", null }, { "INSERT", "READ" }, { "SAVE", "READ" }, { "DELETE", "READ" } };

	/** Where a structure is used: the channels and services that name it (for checkReference). */
	private static final String[][] REFERENCES = { { "MAXIFACEOUT", "intobjectname = :1" },
		{ "MAXIFACEINVOKE", "intobjectname = :1 or replyintobjname = :1" }, { "MAXIFACEIN", "intobjectname = :1 and messagetype != 'Query'" } };

	public MaxIntObject(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The name of a saved structure cannot change.
	 */
	@Override
	public void init() throws MXException
	{
		super.init();
		if (!toBeAdded())
			setFieldFlag("intobjectname", MboConstants.READONLY, true);
	}

	/**
	 * A new structure is user defined, configurable and used with integration.
	 */
	@Override
	public void add() throws MXException, RemoteException
	{
		setValue("userdefined", true, 11L);
		setValue("configurable", true, 11L);
		setValue("changedate", MXServer.getMXServer().getDate(), 11L);
		setValue("changeby", getUserName(), 11L);
		setValue("usewith", getTranslator().toExternalDefaultValue("INTUSEWITH", "INTEGRATION", this), MboConstants.NOACCESSCHECK);
	}

	/**
	 * Stamps the change (also when a node of the structure changes).
	 */
	@Override
	public void modify() throws MXException, RemoteException
	{
		if (!getMboValue("changedate").isModified())
			setValue("changedate", MXServer.getMXServer().getDate(), 11L);
		if (!getMboValue("changeby").isModified())
			setValue("changeby", getUserName(), 11L);
	}

	/**
	 * Deletes the structure with its nodes (and their columns and aliases) and application links.
	 */
	@Override
	public void delete(long accessModifier) throws MXException, RemoteException
	{
		super.delete(accessModifier);
		getMboSet(MaxIntObjectSetRemote.MAXINTOBJDETAIL).deleteAll();
		getMboSet(MaxIntObjectSetRemote.MAXINTOBJAPP).deleteAll();
	}

	/**
	 * Takes the nodes' column list choices into column and alias rows and numbers the nodes.
	 */
	@Override
	public void save() throws MXException, RemoteException
	{
		super.save();
		handleNP("EXCLUDENP", "NONPERSISTENTNP", "RESSETTINGNP", "MAXINTOBJALIASNP");
		MboSetRemote details = getMboSet(MaxIntObjectSetRemote.MAXINTOBJDETAIL);
		Map<Integer, StructTree> nodes = new LinkedHashMap<Integer, StructTree>();
		for (int i = 0; details.getMbo(i) != null; i++)
		{
			if (!details.getMbo(i).toBeDeleted())
				nodes.put(details.getMbo(i).getInt("objectid"), new StructTree(details.getMbo(i)));
		}
		List<StructTree> tops = new ArrayList<StructTree>();
		for (StructTree node : nodes.values())
		{
			StructTree parent = nodes.get(node.getStructMbo().getInt("parentobjid"));
			if (parent == null || parent == node)
				tops.add(node);
			else
				parent.addChildren(node);
		}
		setProcessOrder(tops, 1);
	}

	/**
	 * Numbers the nodes depth first, siblings in object order; returns the next number.
	 */
	private int setProcessOrder(List<StructTree> nodes, int order) throws MXException, RemoteException
	{
		if (nodes == null)
			return order;
		Collections.sort(nodes, new TbOrderComparator());
		for (StructTree node : nodes)
		{
			node.getStructMbo().setValue("processorder", order++, 11L);
			order = setProcessOrder(node.getChildren(), order);
		}
		return order;
	}

	/**
	 * Takes the choices of some column lists of every node (see MaxIntObjectDetail.handleNP).
	 */
	private void handleNP(String... npRelations) throws MXException, RemoteException
	{
		MboSetRemote details = getMboSet(MaxIntObjectSetRemote.MAXINTOBJDETAIL);
		boolean changed = false;
		for (int i = 0; details.getMbo(i) != null; i++)
		{
			MaxIntObjectDetail detail = (MaxIntObjectDetail) details.getMbo(i);
			if (detail.toBeDeleted())
				continue;
			for (String npRelation : npRelations)
				changed |= detail.handleNP(npRelation);
		}
		if (changed)
			modify();
	}

	/**
	 * Takes the alias lists of the nodes into alias rows.
	 */
	public void handleAliasNP() throws MXException, RemoteException
	{
		handleNP("MAXINTOBJALIASNP");
	}

	/**
	 * Takes the exclude and include lists of the nodes into column rows.
	 */
	public void handleIncludeExcludeNP() throws MXException, RemoteException
	{
		handleNP("EXCLUDENP", "NONPERSISTENTNP");
	}

	/**
	 * Takes the restricted-setting lists of the nodes into column rows.
	 */
	public void handleAdvanceCfg() throws MXException, RemoteException
	{
		handleNP("RESSETTINGNP");
	}

	/**
	 * Puts a sample message of the saved structure for its message type into xmldata (none for a
	 * new structure, which is known only once saved).
	 */
	public void createXML() throws MXException, RemoteException
	{
		if (toBeAdded())
		{
			setValueNull("xmldata", 11L);
			return;
		}
		try
		{
			setValue("xmldata", new MOSServiceSchemaGenerator(getString("intobjectname")).generateSampleXml(getString("messagetype")), 11L);
		}
		catch (MXException e)
		{
			throw new MXApplicationException("iface", "xmlgenerror", e);
		}
	}

	/**
	 * Writes the XML schema file of the structure's service.
	 */
	public void generateSchema() throws MXException, RemoteException
	{
		new MOSServiceSchemaGenerator(getString("intobjectname")).generateSchema();
	}

	/**
	 * A structure needs a description.
	 */
	public void validateDescription() throws MXException, RemoteException
	{
		if (isNull("description"))
			throw new MXApplicationException("iface", "nodescription", new String[] { getString("intobjectname") });
	}

	/**
	 * A query-only structure may not be used by a publish or invoke channel, nor by an enterprise
	 * service of another message type than Query.
	 */
	public void checkReference() throws MXException, RemoteException
	{
		for (String[] ref : REFERENCES)
		{
			MboSetRemote set = getMboServer().getMboSet(ref[0], getUserInfo());
			try
			{
				SqlFormat sqf = new SqlFormat(getUserInfo(), ref[1]);
				sqf.setObject(1, "MAXINTOBJECT", "INTOBJECTNAME", getString("intobjectname"));
				set.setWhere(sqf.format());
				if (!set.isEmpty())
					throw new MXApplicationException("iface", "mosreferenced", new String[] { getString("intobjectname"), set.getMbo(0).getString("ifacename") });
			}
			finally
			{
				set.close();
			}
		}
	}

	/**
	 * Whether two nodes use the same object, whose columns then have the same names in a flat
	 * file: sets aliasconflict accordingly.
	 */
	public boolean hasSameObjectDetails() throws MXException, RemoteException
	{
		MboSetRemote details = getMboSet(MaxIntObjectSetRemote.MAXINTOBJDETAIL);
		Set<String> objects = new HashSet<String>();
		boolean same = false;
		for (int i = 0; details.getMbo(i) != null; i++)
		{
			MboRemote detail = details.getMbo(i);
			if (!detail.toBeDeleted() && !detail.isNull("objectname") && !objects.add(detail.getString("objectname").toUpperCase()))
				same = true;
		}
		setValue("aliasconflict", same, 11L);
		return same;
	}

	/**
	 * Removes the structure's own application (type OS) and its signature options (in the
	 * structure's transaction); the structure is then authorized as before.
	 */
	public void deleteApplicationEntries() throws MXException, RemoteException
	{
		MboSetRemote apps = getMboSet("$OSAPP", "MAXAPPS", "app = :intobjectname and apptype = 'OS'");
		if (apps.isEmpty())
			return;
		apps.deleteAll();
		try (PreparedStatement ps = getMXTransaction().getConnection().prepareStatement("delete from sigoption where app = ?"))
		{
			ps.setString(1, getString("intobjectname"));
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		if (getString("authapp").equals(getString("intobjectname")))
			setValueNull("authapp", 11L);
	}

	/**
	 * Makes the structure its own application (type OS, named as the structure) with signature
	 * options to authorize it: those of copyauthapp when asked to copy, else READ, INSERT, SAVE
	 * and DELETE. The structure is then authorized by that application.
	 */
	public void generateApplicationEntries(boolean copyAuthApp) throws MXException, RemoteException
	{
		String app = getString("intobjectname");
		MboSetRemote apps = getMboSet("$OSAPP", "MAXAPPS", "app = :intobjectname and apptype = 'OS'");
		if (apps.isEmpty())
		{
			MboRemote appMbo = apps.add();
			appMbo.setValue("apptype", "OS", 11L);
			appMbo.setValue("description", getString("description"), 11L);
			MboSetRemote details = getMboSet(MaxIntObjectSetRemote.MAXINTOBJDETAIL);
			for (int i = 0; details.getMbo(i) != null; i++)
			{
				if (details.getMbo(i).isNull("parentobjid"))
					appMbo.setValue("maintbname", details.getMbo(i).getString("objectname"), 11L);
			}
		}
		OptionGenerator gen = new OptionGenerator();
		if (copyAuthApp && !isNull("copyauthapp"))
		{
			MboSetRemote options = getMboSet("$COPYSIGOPTION", "SIGOPTION", "app = :copyauthapp");
			for (int i = 0; options.getMbo(i) != null; i++)
			{
				MboRemote option = options.getMbo(i);
				gen.addSigOption(app, option.getString("optionname"), option.getString("description"), null, null, option.getString("prerequisite"),
					getUserInfo(), getMXTransaction());
			}
		}
		else
		{
			for (String[] option : OS_OPTIONS)
				gen.addSigOption(app, option[0], option[0], null, null, option[1], getUserInfo(), getMXTransaction());
		}
		setValue("authapp", app, 11L);
	}
}
