package psdi.iface.jms;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.naming.NamingException;

import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * The connection that the producers of one connection factory share (producers without their own
 * provider user). It is opened at the first use and closed when the queue configuration is loaded again.
 */
public class JMSProducerPool
{
	private static final MXLogger jmsLogger = MXLoggerFactory.getLogger("maximo.jms");
	private static final Map<String, JMSProducerPool> pools = new HashMap<String, JMSProducerPool>();

	private final String conFactoryName;
	private final Properties env;
	private Connection connection = null;

	private JMSProducerPool(String conFactoryName, Properties env)
	{
		this.conFactoryName = conFactoryName;
		this.env = env;
	}

	/**
	 * The pool of a connection factory in a JNDI environment.
	 */
	public static synchronized JMSProducerPool getInstance(String conFactoryName, Properties env)
	{
		String key = conFactoryName + "|" + (env == null ? new Properties() : env);
		JMSProducerPool pool = pools.get(key);
		if (pool == null)
		{
			pool = new JMSProducerPool(conFactoryName, env);
			pools.put(key, pool);
		}
		return pool;
	}

	/**
	 * Closes the connections of all pools and forgets the pools.
	 */
	public static synchronized void closeAll()
	{
		for (JMSProducerPool pool : pools.values())
			pool.close();
		pools.clear();
	}

	/**
	 * The shared connection, opened at the first call.
	 */
	synchronized Connection getConnection() throws JMSException, NamingException
	{
		if (connection == null)
		{
			connection = JMSConfig.getInstance(env).getConnectionFactory(conFactoryName).createConnection();
			connection.start();
		}
		return connection;
	}

	private synchronized void close()
	{
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (JMSException e)
			{
				jmsLogger.info(e.getMessage(), e);
			}
			connection = null;
		}
	}
}
