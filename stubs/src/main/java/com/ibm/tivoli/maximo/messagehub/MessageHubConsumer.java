/*
 * Stand-in of the message hub (Kafka) client: a consumer of one topic in a consumer group, as the
 * provider factory hands it out (see IMHConsumer for its offset control).
 */
package com.ibm.tivoli.maximo.messagehub;

import java.util.Map;

public interface MessageHubConsumer
{
	/**
	 * The next record at the group's position, or null when the topic holds no further record.
	 */
	Message getMessage();

	/**
	 * Leaves the group; the group's position goes back to its committed offsets.
	 */
	void close();

	/**
	 * The consumer's settings: "topic", "group.id", "client.id", "provider".
	 */
	Map<String, String> getConnectionMetaData();
}
