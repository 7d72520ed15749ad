/*
 * Platform stand-in for multi-tenancy: a database connection that works for one tenant at a time.
 * Multi-tenancy is off by default, so the stand-in's database hands out plain connections; when it
 * is on, each connection is wrapped by forTenants, and a tenant's context is the thread's.
 */
package com.ibm.tivoli.maximo.dbmanage.connection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.server.MXServer;

public interface MTConnection extends Connection
{
	/**
	 * Makes the connection work for the tenant of a tenant code.
	 */
	void setTargetContextByName(String tenantCode) throws SQLException;

	/**
	 * A connection that does what the given one does and, for a tenant code of TENANTREG, sets that
	 * tenant as the thread's context.
	 */
	static MTConnection forTenants(Connection conn)
	{
		return (MTConnection) Proxy.newProxyInstance(MTConnection.class.getClassLoader(), new Class<?>[] {MTConnection.class}, (proxy, method, args) -> {
			if (!method.getName().equals("setTargetContextByName"))
			{
				try
				{
					return method.invoke(conn, args);
				}
				catch (InvocationTargetException e)
				{
					throw e.getCause();
				}
			}
			try (PreparedStatement ps = conn.prepareStatement("select tenantid from tenantreg where tenantcode = ?"))
			{
				ps.setString(1, (String) args[0]);
				ResultSet rs = ps.executeQuery();
				if (!rs.next())
					throw new SQLException("No tenant with the code " + args[0]);
				MXServer.setTenantContext(null, rs.getInt(1));
				return null;
			}
		});
	}
}
