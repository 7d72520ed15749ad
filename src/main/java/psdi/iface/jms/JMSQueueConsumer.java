package psdi.iface.jms;

import java.util.Properties;

import psdi.util.MXException;

/**
 * A consumer of a queue that connects without a provider user.
 */
public class JMSQueueConsumer extends JMSConsumer
{
	/**
	 * A consumer of a queue through a connection factory (JNDI names), with a selector (or null).
	 */
	public JMSQueueConsumer(String queueName, String conFactoryName, String selector, int mode, Properties env) throws MXException
	{
		super(queueName, conFactoryName, selector, mode, env, null, null);
	}
}
