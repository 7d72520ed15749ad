/*
 * Platform stand-in: resolves message texts by group and key (table MAXMESSAGES).
 */
package psdi.util;

import psdi.mbo.MaxMessage;

public class Resolver
{
	private static final Resolver resolver = new Resolver();

	public static Resolver getResolver()
	{
		return resolver;
	}

	/**
	 * The message of a group and key.
	 */
	public MaxMessage getMessage(String group, String key)
	{
		return MaxMessage.find(group, key);
	}
}
