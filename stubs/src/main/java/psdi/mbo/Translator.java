/*
 * Platform stand-in: maps the values of synonym domains (table SYNONYMDOMAIN) between the values
 * users see and the internal values.
 */
package psdi.mbo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class Translator
{
	private final MXServer server;

	Translator(MXServer server)
	{
		this.server = server;
	}

	/**
	 * The internal value of a domain's external value.
	 */
	public String toInternalString(String domainId, String value) throws MXException
	{
		String internal = find("select maxvalue from synonymdomain where domainid = ? and upper(value) = upper(?)", domainId, value);
		if (internal == null)
			throw new MXApplicationException("system", "notvalidsynonym", new String[] { value, domainId });
		return internal;
	}

	public String toInternalString(String domainId, String value, MboRemote mbo) throws MXException
	{
		return toInternalString(domainId, value);
	}

	/**
	 * The default external value of a domain's internal value.
	 */
	public String toExternalDefaultValue(String domainId, String internal, MboRemote mbo) throws MXException
	{
		String value = find("select value from synonymdomain where domainid = ? and maxvalue = ? order by defaults desc", domainId, internal);
		if (value == null)
			throw new MXApplicationException("system", "notvalidsynonym", new String[] { internal, domainId });
		return value;
	}

	public String toExternalDefaultValue(String domainId, String internal, String siteId, String orgId) throws MXException
	{
		// The site and organisation are ignored, as is the record in the overloads above. The
		// platform's translator picks the synonym rows that match the site or organisation.
		return toExternalDefaultValue(domainId, internal, (MboRemote) null);
	}

	private String find(String sql, String domainId, String value) throws MXException
	{
		try (Connection conn = server.getDBManager().getSystemConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setString(1, domainId);
			ps.setString(2, value);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
