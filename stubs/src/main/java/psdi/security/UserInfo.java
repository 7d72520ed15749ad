/*
 * Platform stand-in: who a signed-in user is (a row of MAXUSER) and the user's settings.
 */
package psdi.security;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

import psdi.server.MXServer;

public class UserInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	private final String loginID;
	private final String userName;
	private final String personId;
	private final String insertSite;
	private String langCode;
	private boolean preview;
	private boolean interactive;
	private final ConnectionKey connectionKey;

	/**
	 * A user with login id, user id (the user name), person and default insert site.
	 */
	public UserInfo(String loginID, String userName, String personId, String insertSite, String langCode)
	{
		this.loginID = loginID;
		this.userName = userName;
		this.personId = personId;
		this.insertSite = insertSite;
		this.langCode = langCode == null ? "EN" : langCode;
		this.connectionKey = new ConnectionKey(loginID);
	}

	public String getLoginID()
	{
		return loginID;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPersonId()
	{
		return personId;
	}

	public String getInsertSite()
	{
		return insertSite;
	}

	public String getLangCode()
	{
		return langCode;
	}

	public void setLangCode(String langCode, MXServer server)
	{
		this.langCode = langCode;
	}

	public Locale getLocale()
	{
		return Locale.getDefault();
	}

	public TimeZone getTimeZone()
	{
		return TimeZone.getDefault();
	}

	/**
	 * Whether the user works in a screen session and answers questions (false unless set).
	 */
	public boolean isInteractive()
	{
		return interactive;
	}

	public void setInteractive(boolean interactive)
	{
		this.interactive = interactive;
	}

	public boolean isPreview()
	{
		return preview;
	}

	public void setPreview(boolean preview)
	{
		this.preview = preview;
	}

	public ConnectionKey getConnectionKey()
	{
		return connectionKey;
	}
}
