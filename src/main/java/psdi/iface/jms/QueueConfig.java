package psdi.iface.jms;

import java.util.Properties;

import javax.naming.Context;

/**
 * The configuration of one queue (a row of MAXQUEUE): its JNDI names, direction and order, how its
 * messages are written, its error handling and, for a message hub topic, its provider.
 */
public class QueueConfig
{
	private final String queueName;
	private final String initialCtxFactory;
	private final String confactName;
	private final String emailAddr;
	private final boolean sequential;
	private final boolean inbound;
	private final int maxTryCount;
	private final boolean compress;
	private final boolean text;
	private final String providerUser;
	private final String providerPassword;
	private final String provider;
	private final long retentionTime;
	private final String errorQueue;
	private final Properties env = new Properties();
	private boolean servesAsErrorQueue = false;

	/**
	 * A queue configuration. The JNDI environment is made of the initial context factory, the
	 * provider URL and the JNDI user and password, where given.
	 */
	public QueueConfig(String queueName, String initialCtxFactory, String confactName, String providerUrl, String emailAddr, boolean sequential,
		boolean inbound, int maxTryCount, String userid, String password, boolean compress, boolean text, String providerUser,
		String providerPassword, String provider, int retentionTime, String errorQueue)
	{
		this.queueName = queueName;
		this.initialCtxFactory = initialCtxFactory;
		this.confactName = confactName;
		this.emailAddr = emailAddr;
		this.sequential = sequential;
		this.inbound = inbound;
		this.maxTryCount = maxTryCount;
		this.compress = compress;
		this.text = text;
		this.providerUser = providerUser;
		this.providerPassword = providerPassword;
		this.provider = provider;
		this.retentionTime = retentionTime;
		this.errorQueue = errorQueue;
		if (initialCtxFactory != null)
			env.setProperty(Context.INITIAL_CONTEXT_FACTORY, initialCtxFactory);
		if (providerUrl != null)
			env.setProperty(Context.PROVIDER_URL, providerUrl);
		if (userid != null)
			env.setProperty(Context.SECURITY_PRINCIPAL, userid);
		if (password != null)
			env.setProperty(Context.SECURITY_CREDENTIALS, password);
	}

	/**
	 * The queue's name: the JNDI name of the queue, or the topic of a message hub.
	 */
	public String getQueueName()
	{
		return queueName;
	}

	/**
	 * The queue's name as a single word of a logger name ('/' becomes '.').
	 */
	public String getNormalizedName()
	{
		return queueName.replace('/', '.');
	}

	/**
	 * The class name of the JNDI initial context factory, or null.
	 */
	public String getInitialCtxFactory()
	{
		return initialCtxFactory;
	}

	/**
	 * The JNDI name of the queue's connection factory.
	 */
	public String getConfactName()
	{
		return confactName;
	}

	/**
	 * The JNDI environment of the queue (empty for the server's own JNDI).
	 */
	public Properties getEnv()
	{
		return env;
	}

	/**
	 * Who is told of the queue's errors.
	 */
	public String getEmailAddr()
	{
		return emailAddr;
	}

	/**
	 * Whether the queue is read in order, stopping at an error.
	 */
	public boolean isSequential()
	{
		return sequential;
	}

	/**
	 * Whether the queue brings messages in.
	 */
	public boolean isInbound()
	{
		return inbound;
	}

	/**
	 * How many deliveries of a message fail before its error is final.
	 */
	public int getMaxTryCount()
	{
		return maxTryCount;
	}

	/**
	 * Whether bytes messages are written compressed.
	 */
	public boolean isCompress()
	{
		return compress;
	}

	/**
	 * Whether messages are written as text messages.
	 */
	public boolean isText()
	{
		return text;
	}

	/**
	 * The user for connections to the messaging provider, or null.
	 */
	public String getProviderUser()
	{
		return providerUser;
	}

	/**
	 * The password for connections to the messaging provider, or null.
	 */
	public String getProviderPassword()
	{
		return providerPassword;
	}

	/**
	 * The message hub provider of a topic; null for a JMS queue.
	 */
	public String getProvider()
	{
		return provider;
	}

	/**
	 * How many hours handled error rows of the queue are kept.
	 */
	public long getRetentionTime()
	{
		return retentionTime;
	}

	/**
	 * The queue that takes this queue's failed messages, or null.
	 */
	public String getErrorQueue()
	{
		return errorQueue;
	}

	/**
	 * Whether this queue is the error queue of another queue.
	 */
	public boolean isServesAsErrorQueue()
	{
		return servesAsErrorQueue;
	}

	/**
	 * Marks this queue as the error queue of another queue.
	 */
	public void setServesAsErrorQueue(boolean servesAsErrorQueue)
	{
		this.servesAsErrorQueue = servesAsErrorQueue;
	}
}
