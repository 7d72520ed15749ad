/*
 * Platform stand-in for the web client: the web application's environment (the env-entries of
 * web.xml, served by the platform's JNDI as java:comp/env/<name>).
 */
package psdi.webclient.system.websession;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import psdi.server.MXServer;
import psdi.util.MXFormat;

public class WebAppEnv
{
	/**
	 * Whether the application server signs users in: the env-entry useAppServerSecurity, else the
	 * property mxe.useAppServerSecurity, says 1/true; false otherwise.
	 */
	public static boolean useAppServerSecurity()
	{
		String value = getEnvEntryValue("useAppServerSecurity");
		if (value == null && MXServer.getStartedServer() != null)
			value = MXServer.getStartedServer().getProperty("mxe.useAppServerSecurity");
		return MXFormat.stringToBoolean(value);
	}

	/**
	 * The value of an env-entry (java:comp/env/<name>) as text, or null when there is none.
	 */
	public static String getEnvEntryValue(String name)
	{
		try
		{
			Object value = new InitialContext().lookup("java:comp/env/" + name);
			return value == null ? null : value.toString();
		}
		catch (NamingException e)
		{
			return null;
		}
	}
}
