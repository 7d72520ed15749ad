/*
 * Stand-in of the message hub (Kafka) client: reads records of a topic without consuming them;
 * no group position or committed offset changes.
 */
package com.ibm.tivoli.maximo.messagehub;

import java.util.List;

public interface IMHBrowser
{
	/**
	 * The records at places skipCount (included) to maxCount (excluded) of the topic, in the order
	 * they were written, from the browsing group's committed offsets (the start when it has none).
	 */
	List<Message> browseMessages(long maxCount, long skipCount);

	/**
	 * Ends the browsing.
	 */
	void close();
}
