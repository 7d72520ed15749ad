package com.ibm.tivoli.maximo.notification;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import psdi.iface.mic.MicUtil;
import psdi.server.MXServer;

/**
 * The message templates of notifications, read from table MSGTEMPLATE when asked for (so always
 * current).
 */
public class MessageTemplateCache
{
	private static final MessageTemplateCache instance = new MessageTemplateCache();

	/**
	 * The cache.
	 */
	public static MessageTemplateCache getInstance()
	{
		return instance;
	}

	/**
	 * The template of a name, or null when there is none (or it cannot be read).
	 */
	public MessageTemplateInfo getMessageTemplate(String templateName)
	{
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("select templatename, message from msgtemplate where templatename = ?"))
		{
			ps.setString(1, templateName);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? new MessageTemplateInfo(rs.getString(1), rs.getString(2)) : null;
			}
		}
		catch (Exception e)
		{
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
			return null;
		}
	}
}
