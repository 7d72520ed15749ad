package psdi.iface.jms;

import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

import psdi.iface.mic.MicUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Reads messages from a queue, optionally only those a message selector picks. With property
 * mxe.int.disablejmssessiontx the session is not transacted: a message is acknowledged when read.
 */
public class JMSConsumer extends JMSClient
{
	// how long a read that does not wait looks for a message, in milliseconds
	private static final long NO_WAIT_TIMEOUT = 1000L;

	private MessageConsumer consumer = null;

	/**
	 * A consumer of a queue through a connection factory (JNDI names), with a selector (or null),
	 * connecting as the given provider user when user and password are both given.
	 */
	public JMSConsumer(String destinationName, String conFactoryName, String selector, int mode, Properties env, String user, String password)
		throws MXException
	{
		super(destinationName, conFactoryName, sessionMode(mode), env, user, password);
		try
		{
			consumer = session.createConsumer(destinationHandle, selector == null || selector.trim().isEmpty() ? null : selector.trim());
		}
		catch (JMSException e)
		{
			jmsLogger.error(e.getMessage(), e);
			close();
			throw new MXApplicationException("iface", "jmssystemerr", e);
		}
	}

	private static int sessionMode(int mode) throws MXException
	{
		return MicUtil.getBooleanProperty("mxe.int.disablejmssessiontx", false) ? 0 : mode;
	}

	/**
	 * The next message; with wait false, null when none comes within a second.
	 */
	public JMSData getMessage(boolean wait) throws MXException
	{
		Message msg = receive(wait);
		return msg == null ? null : MessageUtil.createJMSData(msg);
	}

	/**
	 * Takes the next message off the queue (committed at once in a transacted session) and gives
	 * its properties; null when the queue has none.
	 */
	public Map<String, String> deleteMessage() throws MXException
	{
		Message msg = receive(false);
		if (msg == null)
			return null;
		commitTx();
		return MessageUtil.getProperties(msg);
	}

	private Message receive(boolean wait) throws MXException
	{
		try
		{
			return wait ? consumer.receive() : consumer.receive(NO_WAIT_TIMEOUT);
		}
		catch (JMSException e)
		{
			jmsLogger.error(e.getMessage(), e);
			throw new MXApplicationException("iface", "jmssystemerr", e);
		}
	}

	/**
	 * Closes the consumer; messages read and not committed are delivered again.
	 */
	@Override
	public void close()
	{
		try
		{
			if (consumer != null)
				consumer.close();
		}
		catch (JMSException e)
		{
			jmsLogger.info(e.getMessage(), e);
		}
		super.close();
	}
}
