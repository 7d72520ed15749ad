package com.ibm.tivoli.maximo.oslc.provider.bus;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * A kind of bus resource (a row of BUSRESOURCE): a top resource whose members are named by an
 * encoded key (keyProperty holds the key), or a resource under such a member served by a handler
 * class (a BaseResourceHandler made with (BusResourceInfo, String contextURI)).
 */
public class BusResourceInfo
{
	private final String name;
	private final String keyProperty;
	private final String handlerClass;

	public BusResourceInfo(String name, String keyProperty, String handlerClass)
	{
		this.name = name;
		this.keyProperty = keyProperty;
		this.handlerClass = handlerClass;
	}

	/**
	 * The resource of a name (any case) under a parent (null for a top resource), or null.
	 */
	public static BusResourceInfo find(String name, String parentName) throws MXException, RemoteException
	{
		String sql = "select resourcename, keyproperty, classname from busresource where upper(resourcename) = upper(?) and "
			+ (parentName == null ? "parentresource is null" : "upper(parentresource) = upper(?)");
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setString(1, name);
			if (parentName != null)
				ps.setString(2, parentName);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? new BusResourceInfo(rs.getString(1), rs.getString(2), rs.getString(3)) : null;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The property of a member of a top resource that holds its key.
	 */
	public String getKeyProperty()
	{
		return keyProperty;
	}

	public String getHandlerClass()
	{
		return handlerClass;
	}
}
