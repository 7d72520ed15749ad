package com.ibm.tivoli.maximo.interaction.process;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Set;

import com.ibm.tivoli.maximo.interaction.obp.WSIO;

import psdi.iface.mic.IntegrationContext;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Helpers of the interactions: the interaction of the running call, and the where clauses that
 * select the configuration an interaction uses (for its export).
 */
public class InteractionUtil
{
	/**
	 * The interaction that the current integration context runs (property INTERACTIONINFO, else
	 * the cached interaction named by property INTERACTION).
	 */
	static InteractionInfo getInteractionInfo() throws MXException
	{
		IntegrationContext ctx = IntegrationContext.getCurrentContext();
		InteractionInfo info = ctx == null ? null : (InteractionInfo) ctx.getProperty("INTERACTIONINFO");
		if (info == null && ctx != null)
			info = InteractionCache.getInstance().getInteractionInfo(ctx.getStringProperty("INTERACTION"));
		if (info == null)
			throw new MXApplicationException("iface", "nointeraction");
		return info;
	}

	/**
	 * Appends the quoted names of the objects that the levels of a tree carry, comma-separated
	 * ('' when there are none).
	 */
	public static StringBuffer getObjectsWhere(WSIO wsio, StringBuffer where)
	{
		Set<String> objects = new LinkedHashSet<String>();
		collect(wsio, null, objects, null);
		if (objects.isEmpty())
			where.append("''");
		String separator = "";
		for (String object : objects)
		{
			where.append(separator).append('\'').append(SqlFormat.getSQLString(object)).append('\'');
			separator = ",";
		}
		return where;
	}

	/**
	 * The ids of the domains of the attributes that a where clause over MAXATTRIBUTE selects.
	 */
	public static Set<String> getMaxAttrDomainIds(StringBuffer attributeWhere, UserInfo userInfo) throws MXException
	{
		Set<String> ids = new LinkedHashSet<String>();
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select distinct domainid from maxattribute where (" + attributeWhere + ") and domainid is not null"))
		{
			while (rs.next())
				ids.add(rs.getString(1));
		}
		catch (SQLException | RemoteException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		return ids;
	}

	/**
	 * A where clause over the domain tables for domain ids, or null when there are none.
	 */
	public static StringBuffer getDomainsWhere(Set<String> domainIds)
	{
		if (domainIds.isEmpty())
			return null;
		StringBuffer where = new StringBuffer("domainid in (");
		String separator = "";
		for (String id : domainIds)
		{
			where.append(separator).append('\'').append(SqlFormat.getSQLString(id)).append('\'');
			separator = ",";
		}
		return where.append(')');
	}

	/**
	 * A where clause over MAXRELATIONSHIP for the relationships from the object of each level of a
	 * tree to the objects of the levels below it (1=2 when there are none). The tree alone names
	 * them, for the request (isRequest) as for the response of the interaction.
	 */
	public static StringBuffer getIntrRelationsWhere(WSIO wsio, InteractionInfo interactionInfo, boolean isRequest)
	{
		Set<String> pairs = new LinkedHashSet<String>();
		collect(wsio, null, new LinkedHashSet<String>(), pairs);
		StringBuffer where = new StringBuffer();
		for (String pair : pairs)
			where.append(where.length() == 0 ? "(" : " or (").append(pair).append(')');
		return where.length() == 0 ? where.append("1=2") : where;
	}

	/**
	 * Collects the objects of a tree and, when pairs is given, the parent/child conditions between them.
	 */
	private static void collect(WSIO wsio, String parentObject, Set<String> objects, Set<String> pairs)
	{
		if (wsio == null)
			return;
		String object = parentObject;
		if (wsio.getObjectName() != null)
		{
			objects.add(wsio.getObjectName());
			if (pairs != null && parentObject != null)
				pairs.add("parent='" + SqlFormat.getSQLString(parentObject) + "' and child='" + SqlFormat.getSQLString(wsio.getObjectName()) + "'");
			object = wsio.getObjectName();
		}
		for (WSIO child : wsio.getChildren())
			collect(child, object, objects, pairs);
	}
}
