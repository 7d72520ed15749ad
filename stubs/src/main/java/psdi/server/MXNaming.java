/*
 * Platform stand-in: the application server's JNDI. Installed once per JVM, it answers every
 * InitialContext: java:comp/env/<name> from the environment of the component that runs (a
 * message-driven bean's own, else the web application's), other names from the server's bindings,
 * and the JMS connection factories and queues that table MAXQUEUE names from the embedded broker.
 */
package psdi.server;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.ConnectionFactory;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.NamingManager;

import org.apache.activemq.command.ActiveMQQueue;

class MXNaming
{
	private static final String ENV = "java:comp/env/";
	static final Map<String, Object> webEnv = new ConcurrentHashMap<String, Object>();
	/** The global names (remote homes of the EJB container). */
	static final Map<String, Object> global = new ConcurrentHashMap<String, Object>();
	static final ThreadLocal<Map<String, Object>> componentEnv = new ThreadLocal<Map<String, Object>>();
	private static ConnectionFactory connectionFactory;

	/**
	 * Makes every InitialContext of this JVM answer from here.
	 */
	static synchronized void install(ConnectionFactory factory) throws NamingException
	{
		connectionFactory = factory;
		if (!NamingManager.hasInitialContextFactoryBuilder())
			NamingManager.setInitialContextFactoryBuilder(env -> e -> context());
	}

	private static Context context()
	{
		return (Context) Proxy.newProxyInstance(MXNaming.class.getClassLoader(), new Class<?>[] { Context.class }, (proxy, method, args) -> {
			switch (method.getName())
			{
				case "lookup":
					return args[0].toString().matches("java:comp/?(env/?)?") ? proxy : lookup(args[0].toString());
				case "getEnvironment":
					return new Hashtable<Object, Object>();
				case "close":
				case "addToEnvironment":
				case "removeFromEnvironment":
					return null;
				default:
					throw new OperationNotSupportedException(method.getName());
			}
		});
	}

	private static Object lookup(String name) throws NamingException
	{
		Object found = null;
		if (name.startsWith(ENV))
		{
			Map<String, Object> env = componentEnv.get() != null ? componentEnv.get() : webEnv;
			found = env.get(name.substring(ENV.length()));
		}
		else
			found = global.containsKey(name) ? global.get(name) : jms(name);
		if (found == null)
			throw new NameNotFoundException(name);
		return found;
	}

	/**
	 * A queue (MAXQUEUE.QUEUENAME) or the connection factory (QCONFACTJNDINAME, INCONFACTORY) of a JNDI name.
	 */
	private static Object jms(String name) throws NamingException
	{
		MXServer server = MXServer.getStartedServer();
		if (server == null)
			return null;
		try (Connection conn = server.getDBManager().getSystemConnection(); PreparedStatement ps = conn.prepareStatement(
			"select case when queuename = ? then 1 else 0 end from maxqueue where queuename = ? or qconfactjndiname = ? or inconfactory = ? order by 1 desc"))
		{
			for (int i = 1; i <= 4; i++)
				ps.setString(i, name);
			try (ResultSet rs = ps.executeQuery())
			{
				return !rs.next() ? null : rs.getInt(1) == 1 ? new ActiveMQQueue(name) : connectionFactory;
			}
		}
		catch (SQLException e)
		{
			NamingException ne = new NamingException(name);
			ne.setRootCause(e);
			throw ne;
		}
	}
}
