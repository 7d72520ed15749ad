package psdi.iface.jms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the error handler of a queue, one per queue, made again after the queue configuration is
 * loaded again.
 */
public class MessageErrorHandlerFactory
{
	private static final MessageErrorHandlerFactory factory = new MessageErrorHandlerFactory();

	private final Map<String, MessageErrorHandler> handlers = new ConcurrentHashMap<String, MessageErrorHandler>();

	private MessageErrorHandlerFactory()
	{
	}

	/**
	 * The factory.
	 */
	public static MessageErrorHandlerFactory getInstance()
	{
		return factory;
	}

	/**
	 * The error handler of a queue.
	 */
	public MessageErrorHandler getMsgErrHandler(String queueName)
	{
		return handlers.computeIfAbsent(queueName, MessageErrorHandler::new);
	}

	/**
	 * Drops the handlers, so that the next ones read the current queue configuration.
	 */
	public void refreshErrorHandlers()
	{
		handlers.clear();
	}
}
