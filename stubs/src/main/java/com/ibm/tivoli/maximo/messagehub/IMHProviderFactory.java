/*
 * Stand-in of the message hub (Kafka) client: a message hub provider as seen by a browsing client.
 */
package com.ibm.tivoli.maximo.messagehub;

import java.util.Map;

import psdi.util.MXException;

public interface IMHProviderFactory
{
	/**
	 * The provider of the given name (see MessageHubProviderFactory.getInstance(String)).
	 */
	static IMHProviderFactory getInstance(String name)
	{
		return MessageHubProviderFactory.getInstance(name);
	}

	/**
	 * A browser of "topic" (optionally only "partition"), starting at the committed offsets of
	 * "group.id" if given.
	 */
	IMHBrowser getMessageHubBrowser(Map<String, String> configs) throws MXException;
}
