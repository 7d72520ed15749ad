/*
 * Stand-in of the message hub (Kafka) client: the provider factory, with an in-memory broker
 * behind it. A provider is a name of MAXQUEUE.PROVIDER; its topics are the queues that name it
 * (queue name = topic name); any other topic is refused. The default provider serves each topic
 * on the provider its queue names. Every topic has PARTITIONS partitions: a keyed record goes to
 * the partition of its key's hash, an unkeyed one round robin; offsets count from 0 per partition.
 * A consumer group keeps committed offsets per partition for the life of the JVM and shares one
 * read position among its consumers; a consumer joining or leaving resets that position to the
 * committed offsets (as a rebalance does). Reads and browsing return records across partitions
 * in the order they were written. Retention, poll intervals and credentials are not modelled.
 */
package com.ibm.tivoli.maximo.messagehub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.iface.jms.MaxQueueCache;
import psdi.iface.jms.QueueConfig;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MessageHubProviderFactory implements IMHProviderFactory
{
	/** Partitions of every topic. */
	static final int PARTITIONS = 3;

	private static final Map<String, MessageHubProviderFactory> HUBS = new HashMap<String, MessageHubProviderFactory>();
	private static final MessageHubProviderFactory DEFAULT = new MessageHubProviderFactory(null);

	private final String name;
	private final Map<String, Topic> topics = new HashMap<String, Topic>();

	private MessageHubProviderFactory(String name)
	{
		this.name = name;
	}

	/**
	 * The default provider: each topic is served by the provider that its queue names.
	 */
	public static MessageHubProviderFactory getInstance()
	{
		return DEFAULT;
	}

	/**
	 * The provider of the given name (case is ignored); an empty name gives the default provider.
	 */
	public static MessageHubProviderFactory getInstance(String name)
	{
		if (name == null || name.isEmpty())
			return DEFAULT;
		synchronized (HUBS)
		{
			return HUBS.computeIfAbsent(name.toUpperCase(), MessageHubProviderFactory::new);
		}
	}

	/**
	 * A producer for "topic"; with "transactable" = "1" its records are written only at commit.
	 */
	public MessageHubProducer getMessageHubProducer(Map<String, String> configs) throws MXException
	{
		return new MessageHubProducer(topic(configs.get("topic")), "1".equals(configs.get("transactable")));
	}

	/**
	 * A consumer of "topic" in the group "group.id" ("client.id" is kept as metadata).
	 */
	public MessageHubConsumer getMessageHubConsumer(Map<String, String> configs) throws MXException
	{
		return new HubConsumer(topic(configs.get("topic")), configs);
	}

	/**
	 * A browser of "topic" (optionally only "partition"), starting at the committed offsets of
	 * "group.id" if given.
	 */
	public IMHBrowser getMessageHubBrowser(Map<String, String> configs) throws MXException
	{
		Topic topic = topic(configs.get("topic"));
		String partition = configs.get("partition");
		String group = configs.get("group.id");
		Integer only = partition == null ? null : Integer.valueOf(partition);
		return new IMHBrowser()
		{
			public List<Message> browseMessages(long maxCount, long skipCount)
			{
				return topic.browse(group, only, maxCount, skipCount);
			}

			public void close()
			{
			}
		};
	}

	/**
	 * The topic of this provider named by a queue whose provider is this one.
	 */
	private Topic topic(String topicName) throws MXException
	{
		QueueConfig config = topicName == null ? null : MaxQueueCache.getInstance().getQueueConfig(topicName);
		String provider = config == null ? null : config.getProvider();
		if (provider == null || provider.isEmpty() || (name != null && !name.equalsIgnoreCase(provider)))
			throw new MXApplicationException("iface", "msghubunknowntopic", new Object[] {topicName, name == null ? "" : name});
		if (name == null)
			return getInstance(provider).topic(topicName);
		synchronized (topics)
		{
			return topics.computeIfAbsent(topicName, t -> new Topic(name, t));
		}
	}

	/**
	 * One stored record: key, value and its place in the topic's write order.
	 */
	private record Stored(String key, byte[] data, long seq)
	{
	}

	/**
	 * A topic: its partition logs and its groups' committed offsets and positions.
	 */
	static final class Topic
	{
		final String hub;
		final String name;
		private final List<List<Stored>> logs = new ArrayList<List<Stored>>();
		private final Map<String, long[]> committed = new HashMap<String, long[]>();
		private final Map<String, long[]> positions = new HashMap<String, long[]>();
		private long seq = 0;
		private int nextPartition = 0;

		Topic(String hub, String name)
		{
			this.hub = hub;
			this.name = name;
			for (int p = 0; p < PARTITIONS; p++)
				logs.add(new ArrayList<Stored>());
		}

		/** Appends records, all at once. */
		synchronized void append(List<Message> messages)
		{
			for (Message m : messages)
			{
				String key = m.getMetaData("key");
				int p = key == null ? nextPartition++ % PARTITIONS : Math.floorMod(key.hashCode(), PARTITIONS);
				logs.get(p).add(new Stored(key, m.getData(), seq++));
			}
		}

		/** The group's committed offsets (a copy), all 0 when it has none. */
		private long[] start(String group)
		{
			long[] offsets = group == null ? null : committed.get(group);
			return offsets == null ? new long[PARTITIONS] : offsets.clone();
		}

		/** A consumer joins or leaves the group: its position goes back to the committed offsets. */
		synchronized void rebalance(String group)
		{
			positions.put(group, start(group));
		}

		/** The group's next record, or null. */
		synchronized Message poll(String group)
		{
			long[] pos = positions.computeIfAbsent(group, this::start);
			int p = oldest(pos, null);
			return p < 0 ? null : message(p, pos[p]++);
		}

		synchronized void commit(String group, Map<Integer, Long> offsets)
		{
			long[] c = committed.computeIfAbsent(group, g -> new long[PARTITIONS]);
			for (Map.Entry<Integer, Long> e : offsets.entrySet())
				c[e.getKey()] = e.getValue();
		}

		synchronized void seek(String group, int partition, long offset)
		{
			positions.computeIfAbsent(group, this::start)[partition] = offset;
		}

		/** Records skipCount..maxCount-1 from the group's committed offsets, nothing changed. */
		synchronized List<Message> browse(String group, Integer partition, long maxCount, long skipCount)
		{
			long[] pos = start(group);
			List<Message> list = new ArrayList<Message>();
			for (long i = 0; i < maxCount; i++)
			{
				int p = oldest(pos, partition);
				if (p < 0)
					break;
				long offset = pos[p]++;
				if (i >= skipCount)
					list.add(message(p, offset));
			}
			return list;
		}

		/** The partition whose record at the given position was written first, or -1. */
		private int oldest(long[] pos, Integer only)
		{
			int best = -1;
			for (int p = 0; p < PARTITIONS; p++)
			{
				if ((only == null || only == p) && pos[p] < logs.get(p).size()
						&& (best < 0 || logs.get(p).get((int) pos[p]).seq() < logs.get(best).get((int) pos[best]).seq()))
					best = p;
			}
			return best;
		}

		private Message message(int partition, long offset)
		{
			Stored s = logs.get(partition).get((int) offset);
			Map<String, String> md = new HashMap<String, String>();
			if (s.key() != null)
				md.put("key", s.key());
			md.put("partition", String.valueOf(partition));
			md.put("offset", String.valueOf(offset));
			md.put("topic", name);
			md.put("destjndiname", name);
			return new Message(md, s.data());
		}
	}

	/**
	 * A consumer of a topic in a group.
	 */
	private static final class HubConsumer implements IMHConsumer
	{
		private final Topic topic;
		private final String group;
		private final Map<String, String> metaData = new HashMap<String, String>();

		HubConsumer(Topic topic, Map<String, String> configs)
		{
			this.topic = topic;
			this.group = configs.get("group.id");
			metaData.put("topic", topic.name);
			metaData.put("group.id", group);
			metaData.put("client.id", configs.get("client.id"));
			metaData.put("provider", topic.hub);
			topic.rebalance(group);
		}

		public Message getMessage()
		{
			return topic.poll(group);
		}

		public void commit(Map<Integer, Long> offsets)
		{
			topic.commit(group, offsets);
		}

		public void seek(int partition, long offset)
		{
			topic.seek(group, partition, offset);
		}

		public void close()
		{
			topic.rebalance(group);
		}

		public Map<String, String> getConnectionMetaData()
		{
			return metaData;
		}
	}
}
