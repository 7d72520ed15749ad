package psdi.iface.jms;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.NamingException;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Base of the JMS clients (producers, consumers, browsers): a session on a destination, both found
 * through JNDI. Mode 1 makes a transacted session (the client commits or rolls back), any other
 * mode one that acknowledges each message on receipt.
 */
public class JMSClient
{
	protected static final MXLogger jmsLogger = MXLoggerFactory.getLogger("maximo.jms");

	protected Session session = null;
	protected Destination destinationHandle = null;
	protected String destinationName = null;
	protected Properties env = null;
	protected boolean valid = false;

	// the connection opened for this client alone, closed with it
	private Connection ownConnection = null;
	// whether the session was opened here (and so is closed here)
	private boolean ownSession = false;

	/**
	 * A client on a destination through a connection factory, both JNDI names.
	 */
	public JMSClient(String destinationName, String conFactoryName, int mode, Properties env) throws MXException
	{
		this(destinationName, conFactoryName, mode, env, null, null);
	}

	/**
	 * A client on a destination through a connection factory, connecting as the given provider
	 * user when user and password are both given.
	 */
	public JMSClient(String destinationName, String conFactoryName, int mode, Properties env, String user, String password) throws MXException
	{
		this.destinationName = destinationName;
		this.env = env;
		try
		{
			Connection connection = getConnection(conFactoryName, user, password);
			session = connection.createSession(mode == 1, mode == 1 ? Session.SESSION_TRANSACTED : Session.AUTO_ACKNOWLEDGE);
			ownSession = true;
			destinationHandle = JMSConfig.getInstance(env).getDestination(destinationName);
			connection.start();
			valid = true;
		}
		catch (JMSException | NamingException e)
		{
			jmsLogger.error(e.getMessage(), e);
			release();
			throw new MXApplicationException("iface", "jmssystemerr", e);
		}
	}

	/**
	 * A client on a destination in a session that the caller owns.
	 */
	public JMSClient(String destinationName, Session session, Properties env) throws MXException
	{
		this.destinationName = destinationName;
		this.env = env;
		this.session = session;
		try
		{
			destinationHandle = JMSConfig.getInstance(env).getDestination(destinationName);
			valid = true;
		}
		catch (NamingException e)
		{
			jmsLogger.error(e.getMessage(), e);
			throw new MXApplicationException("iface", "jmssystemerr", e);
		}
	}

	/**
	 * The connection the session is made on: by default one of its own.
	 */
	protected Connection getConnection(String conFactoryName, String user, String password) throws JMSException, NamingException
	{
		ConnectionFactory factory = JMSConfig.getInstance(env).getConnectionFactory(conFactoryName);
		ownConnection = user != null && password != null ? factory.createConnection(user, password) : factory.createConnection();
		return ownConnection;
	}

	/**
	 * Whether the client was made and is not closed.
	 */
	public boolean isValid()
	{
		return valid;
	}

	/**
	 * Commits the messages sent or received since the last commit (transacted sessions only).
	 */
	public void commitTx() throws MXException
	{
		try
		{
			if (session.getTransacted())
				session.commit();
		}
		catch (JMSException e)
		{
			jmsLogger.error(e.getMessage(), e);
			throw new MXApplicationException("iface", "jmssystemerr", e);
		}
	}

	/**
	 * Rolls back the messages sent or received since the last commit (transacted sessions only):
	 * sent ones are dropped, received ones are delivered again.
	 */
	public void rollbackTx() throws MXException
	{
		try
		{
			if (session.getTransacted())
				session.rollback();
		}
		catch (JMSException e)
		{
			jmsLogger.error(e.getMessage(), e);
			throw new MXApplicationException("iface", "jmssystemerr", e);
		}
	}

	/**
	 * Closes the session and connection that this client opened.
	 */
	public void close()
	{
		valid = false;
		release();
	}

	private void release()
	{
		try
		{
			if (ownSession && session != null)
				session.close();
		}
		catch (JMSException e)
		{
			jmsLogger.info(e.getMessage(), e);
		}
		try
		{
			if (ownConnection != null)
				ownConnection.close();
		}
		catch (JMSException e)
		{
			jmsLogger.info(e.getMessage(), e);
		}
		ownSession = false;
		ownConnection = null;
	}
}
