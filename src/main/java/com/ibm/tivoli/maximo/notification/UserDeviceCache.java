package com.ibm.tivoli.maximo.notification;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The devices that persons have registered for push notifications, read from table USERDEVICE
 * when asked for (so always current).
 */
public class UserDeviceCache
{
	private static final UserDeviceCache instance = new UserDeviceCache();

	/**
	 * The cache.
	 */
	public static UserDeviceCache getInstance()
	{
		return instance;
	}

	/**
	 * The active device of a person that was registered last, or null when the person has none.
	 */
	public DeviceInfo getActiveDeviceForUser(String personId) throws MXException, RemoteException
	{
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("select deviceid, devicetype from userdevice where personid = ? and active = 1 order by userdeviceid desc"))
		{
			ps.setString(1, personId);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? new DeviceInfo(rs.getString(1), rs.getString(2)) : null;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
