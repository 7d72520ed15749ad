package com.ibm.tivoli.maximo.intservice;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Runs a session bean's secure entry points as the user an API key belongs to (table APIKEYTOKEN):
 * the bean's caller is that user.
 */
public class APIKeyCaller
{
	/**
	 * The login id of an API key; an unknown key is refused.
	 */
	public static String loginOf(String apikey) throws MXException
	{
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("select userid from apikeytoken where apikey = ?"))
		{
			ps.setString(1, apikey);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
					throw new MXAccessException("access", "invalidapikey");
				return rs.getString(1);
			}
		}
		catch (SQLException | RemoteException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * A bean whose caller is the given user (null: the application server's anonymous caller).
	 */
	static <T extends SessionBean> T bean(T bean, String loginId) throws MXException
	{
		Principal principal = loginId == null ? null : () -> loginId;
		SessionContext context = (SessionContext) Proxy.newProxyInstance(APIKeyCaller.class.getClassLoader(), new Class<?>[] { SessionContext.class },
			(proxy, method, args) -> method.getName().equals("getCallerPrincipal") ? principal : null);
		try
		{
			bean.setSessionContext(context);
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
		return bean;
	}
}
