package psdi.iface.jms;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The JMS objects of one JNDI environment: connection factories and destinations looked up by
 * their JNDI names, kept once found.
 */
public class JMSConfig
{
	private static final Map<Properties, JMSConfig> configs = new ConcurrentHashMap<Properties, JMSConfig>();

	private final Properties env;
	private final Map<String, Object> objects = new ConcurrentHashMap<String, Object>();

	private JMSConfig(Properties env)
	{
		this.env = env;
	}

	/**
	 * The JMS objects of a JNDI environment (null: the server's own JNDI).
	 */
	public static JMSConfig getInstance(Properties env)
	{
		Properties key = env == null ? new Properties() : env;
		return configs.computeIfAbsent(key, k -> new JMSConfig(k));
	}

	/**
	 * The connection factory of a JNDI name.
	 */
	public ConnectionFactory getConnectionFactory(String jndiName) throws NamingException
	{
		return (ConnectionFactory) lookup(jndiName);
	}

	/**
	 * The queue or topic of a JNDI name.
	 */
	public Destination getDestination(String jndiName) throws NamingException
	{
		return (Destination) lookup(jndiName);
	}

	private Object lookup(String jndiName) throws NamingException
	{
		Object found = objects.get(jndiName);
		if (found == null)
		{
			InitialContext ctx = new InitialContext(env);
			try
			{
				found = ctx.lookup(jndiName);
			}
			finally
			{
				ctx.close();
			}
			objects.put(jndiName, found);
		}
		return found;
	}
}
