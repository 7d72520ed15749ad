/*
 * Stand-in of the message hub (Kafka) client: a producer to one topic of the in-memory broker.
 * A plain producer writes each record at once; a transactional one keeps its records until
 * commit (then writes them all at once) and drops them at rollback or close, so consumers read
 * only committed records.
 */
package com.ibm.tivoli.maximo.messagehub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageHubProducer
{
	private final MessageHubProviderFactory.Topic topic;
	private final boolean transactional;
	private final List<Message> pending = new ArrayList<Message>();

	MessageHubProducer(MessageHubProviderFactory.Topic topic, boolean transactional)
	{
		this.topic = topic;
		this.transactional = transactional;
	}

	/**
	 * Sends a record (key from the metadata "key", value the data); a transactional producer
	 * holds it until commit.
	 */
	public void sendMessage(Message msg)
	{
		if (transactional)
			pending.add(msg);
		else
			topic.append(List.of(msg));
	}

	/**
	 * Writes the records held since the last commit or rollback.
	 */
	public void commit()
	{
		topic.append(pending);
		pending.clear();
	}

	/**
	 * Drops the records held since the last commit or rollback.
	 */
	public void rollback()
	{
		pending.clear();
	}

	/**
	 * Closes the producer; records not committed are dropped.
	 */
	public void close()
	{
		pending.clear();
	}

	/**
	 * The producer's settings: "topic", "provider", "transactable".
	 */
	public Map<String, String> getConnectionMetaData()
	{
		Map<String, String> md = new HashMap<String, String>();
		md.put("topic", topic.name);
		md.put("provider", topic.hub);
		md.put("transactable", transactional ? "1" : "0");
		return md;
	}
}
