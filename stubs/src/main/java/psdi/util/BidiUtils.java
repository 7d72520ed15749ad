/*
 * Platform stand-in: bidirectional-text support of the user interface; on when the property
 * mxe.bidi.enabled is true.
 */
package psdi.util;

import psdi.server.MXServer;

public class BidiUtils
{
	/**
	 * Whether bidirectional text handling is turned on.
	 */
	public static boolean isBidiEnabled()
	{
		try
		{
			return MXFormat.stringToBoolean(MXServer.getMXServer().getProperty("mxe.bidi.enabled"));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The value as shown in a message; this stand-in keeps no per-attribute text direction, so it is the value itself.
	 */
	public static String buildAndPush(String objectName, String attributeName, String value, String langCode)
	{
		return value;
	}
}
