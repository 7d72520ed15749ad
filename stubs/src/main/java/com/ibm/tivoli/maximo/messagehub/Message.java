/*
 * Stand-in of the message hub (Kafka) client: one record of a topic. Sent, it carries its key in
 * the metadata ("key"); read, its metadata also holds "partition", "offset", "topic" and
 * "destjndiname" (the topic), in a map the reader may change.
 */
package com.ibm.tivoli.maximo.messagehub;

import java.util.Map;

public class Message
{
	private final Map<String, String> metaData;
	private final byte[] data;

	/**
	 * A record of the given metadata (the key under "key", may be absent) and value.
	 */
	public Message(Map<String, String> metaData, byte[] data)
	{
		this.metaData = metaData;
		this.data = data;
	}

	/**
	 * The value of the record.
	 */
	public byte[] getData()
	{
		return data;
	}

	/**
	 * The metadata of the record (the map itself, not a copy).
	 */
	public Map<String, String> getMetaData()
	{
		return metaData;
	}

	/**
	 * One metadata value, or null.
	 */
	public String getMetaData(String name)
	{
		return metaData.get(name);
	}
}
