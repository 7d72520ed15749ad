/*
 * Platform stand-in: a message text of table MAXMESSAGES, with {0}-style parameters.
 */
package psdi.mbo;

import java.text.MessageFormat;
import java.util.Arrays;

import psdi.server.MXServer;

public class MaxMessage
{
	private final String group;
	private final String key;
	private final String text;
	private final String id;
	private final int options;

	public MaxMessage(String group, String key, String text, String id, int options)
	{
		this.group = group;
		this.key = key;
		this.text = text;
		this.id = id;
		this.options = options;
	}

	/**
	 * The message's id (MAXMESSAGES.MSGID), or null.
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * The buttons and icon of the message as bits (MAXMESSAGES.OPTIONS).
	 */
	public int getOptions()
	{
		return options;
	}

	/**
	 * The message of a group and key; one without text when the server or the row is missing.
	 */
	public static MaxMessage find(String group, String key)
	{
		MXServer server = MXServer.getStartedServer();
		return server == null ? new MaxMessage(group, key, null, null, 0) : server.getMaxMessageCache().getMaxMessage(group, key);
	}

	public String getMessage()
	{
		return getMessage(null);
	}

	/**
	 * The text with the parameters filled in; without a text, group, key and parameters.
	 */
	public String getMessage(Object[] params)
	{
		if (text == null)
			return group + "#" + key + (params == null ? "" : " " + Arrays.toString(params));
		return params == null ? text : MessageFormat.format(text.replace("'", "''"), params);
	}
}
