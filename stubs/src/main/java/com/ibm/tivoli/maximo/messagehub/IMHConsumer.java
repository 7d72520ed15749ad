/*
 * Stand-in of the message hub (Kafka) client: a consumer with explicit offset control (no
 * auto-commit): committed offsets are the group's, kept by the broker between consumers.
 */
package com.ibm.tivoli.maximo.messagehub;

import java.util.Map;

public interface IMHConsumer extends MessageHubConsumer
{
	/**
	 * Commits for the group, per partition, the offset of the next record to read.
	 */
	void commit(Map<Integer, Long> offsets);

	/**
	 * Sets the group's position on a partition, so that the next read returns that offset.
	 */
	void seek(int partition, long offset);
}
