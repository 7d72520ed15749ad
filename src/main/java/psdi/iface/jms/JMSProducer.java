package psdi.iface.jms;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.naming.NamingException;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Writes messages to a queue. Without a provider user it uses the connection that the producers
 * of its connection factory share (JMSProducerPool).
 */
public class JMSProducer extends JMSClient
{
	private MessageProducer producer = null;

	/**
	 * A producer for a queue through a connection factory (JNDI names); mode 1 is transacted.
	 */
	public JMSProducer(String destinationName, String conFactoryName, int mode, Properties env) throws MXException
	{
		this(destinationName, conFactoryName, mode, env, null, null);
	}

	/**
	 * A producer for a queue through a connection factory (JNDI names), connecting as the given
	 * provider user when user and password are both given; mode 1 is transacted.
	 */
	public JMSProducer(String destinationName, String conFactoryName, int mode, Properties env, String user, String password) throws MXException
	{
		super(destinationName, conFactoryName, mode, env, user, password);
		try
		{
			producer = session.createProducer(destinationHandle);
		}
		catch (JMSException e)
		{
			jmsLogger.error(e.getMessage(), e);
			close();
			throw new MXApplicationException("iface", "jmssystemerr", e);
		}
	}

	@Override
	protected Connection getConnection(String conFactoryName, String user, String password) throws JMSException, NamingException
	{
		if (user != null && password != null)
			return super.getConnection(conFactoryName, user, password);
		return JMSProducerPool.getInstance(conFactoryName, env).getConnection();
	}

	/**
	 * Sends a message (text or bytes, compressed as the data says); with commit true a transacted
	 * session is committed at once.
	 */
	public void sendMessage(JMSData data, boolean commit) throws MXException
	{
		try
		{
			producer.send(MessageUtil.createMessage(data, session));
		}
		catch (JMSException e)
		{
			jmsLogger.error(e.getMessage(), e);
			throw new MXApplicationException("iface", "jmssystemerr", e);
		}
		if (commit)
			commitTx();
	}

	/**
	 * Closes the producer and its session.
	 */
	@Override
	public void close()
	{
		try
		{
			if (producer != null)
				producer.close();
		}
		catch (JMSException e)
		{
			jmsLogger.info(e.getMessage(), e);
		}
		super.close();
	}
}
