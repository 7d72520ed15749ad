/*
 * Platform stand-in: starts the platform when the web application starts: the JNDI, an embedded
 * ActiveMQ broker (vm://, not persistent), the server and its database (MXServer), the EJB
 * container (session bean homes, message-driven beans), the RMI registry that MXSession reaches
 * (port: property mxe.registry.port, default 13400) and the cron tasks.
 */
package psdi.server;

import java.rmi.registry.LocateRegistry;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.rmi.registry.Registry;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.RedeliveryPolicy;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.broker.region.policy.RedeliveryPolicyMap;
import org.apache.activemq.broker.region.policy.SharedDeadLetterStrategy;
import org.apache.activemq.command.ActiveMQQueue;
import org.w3c.dom.Document;

import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class MXServerStartListener implements ServletContextListener
{
	private static final MXLogger logger = MXLoggerFactory.getLogger("maximo.server");
	private BrokerService broker;
	private final EJBContainer container = new EJBContainer();
	private Registry registry;

	/**
	 * Starts the platform; a failure stops the web application from starting.
	 */
	@Override
	public void contextInitialized(ServletContextEvent event)
	{
		ClassLoader loader = getClass().getClassLoader();
		try
		{
			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://mxbroker?create=false");
			factory.setTrustAllPackages(true);
			MXNaming.install(factory);
			System.setProperty("javax.rmi.CORBA.PortableRemoteObjectClass", PortableRemoteObjectStandIn.class.getName());

			MXServer server = MXServer.start(System.getProperty("mxe.db.url", "jdbc:h2:mem:maximo;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE"));

			// Unlike Maximo, which takes its JMS queues and message-driven beans from the
			// application server, this stub starts its own embedded broker inside the web
			// application and runs the beans in its own container (EJBContainer).
			broker = new BrokerService();
			broker.setBrokerName("mxbroker");
			broker.setPersistent(false);
			broker.setUseJmx(false);
			redelivery(server, factory);
			broker.start();

			Document webXml = EJBContainer.parse(event.getServletContext().getResourceAsStream("/WEB-INF/web.xml"));
			EJBContainer.envEntries(webXml.getDocumentElement(), MXNaming.webEnv);
			Document ejbJar = EJBContainer.parse(loader.getResourceAsStream("META-INF/ejb-jar.xml"));
			container.bindReferences(webXml, ejbJar, loader);
			container.startMessageDrivenBeans(ejbJar, loader, factory);

			registry = LocateRegistry.createRegistry(Integer.parseInt(server.getProperty("mxe.registry.port", "13400")));
			server.export(registry);

			SimpleCronTask.startAll(server);
			logger.info("The platform has started");
		}
		catch (Exception e)
		{
			throw new IllegalStateException("The platform did not start", e);
		}
	}

	/**
	 * Redelivery as the queues of MAXQUEUE say: a queue with an error queue is delivered MAXTRYCOUNT
	 * times, then its message moves to the error queue; other queues redeliver without end.
	 */
	private void redelivery(MXServer server, ActiveMQConnectionFactory factory)
	{
		RedeliveryPolicyMap redeliveries = new RedeliveryPolicyMap();
		RedeliveryPolicy always = new RedeliveryPolicy();
		always.setMaximumRedeliveries(RedeliveryPolicy.NO_MAXIMUM_REDELIVERIES);
		redeliveries.setDefaultEntry(always);
		PolicyMap policies = new PolicyMap();
		try (Connection conn = server.getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select queuename, maxtrycount, errorqueue from maxqueue where errorqueue is not null"))
		{
			while (rs.next())
			{
				RedeliveryPolicy tries = new RedeliveryPolicy();
				tries.setMaximumRedeliveries(Math.max(0, rs.getInt(2) - 1));
				redeliveries.put(new ActiveMQQueue(rs.getString(1)), tries);
				SharedDeadLetterStrategy toErrorQueue = new SharedDeadLetterStrategy();
				toErrorQueue.setDeadLetterQueue(new ActiveMQQueue(rs.getString(3)));
				toErrorQueue.setProcessNonPersistent(true);
				PolicyEntry entry = new PolicyEntry();
				entry.setQueue(rs.getString(1));
				entry.setDeadLetterStrategy(toErrorQueue);
				policies.put(new ActiveMQQueue(rs.getString(1)), entry);
			}
		}
		catch (SQLException e)
		{
			logger.info("No queues to configure: " + e.getMessage());
		}
		factory.setRedeliveryPolicyMap(redeliveries);
		broker.setDestinationPolicy(policies);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event)
	{
		SimpleCronTask.stopAll();
		container.stop();
		try
		{
			if (registry != null)
				java.rmi.server.UnicastRemoteObject.unexportObject(registry, true);
			broker.stop();
		}
		catch (Exception e)
		{
			logger.error("The platform did not stop cleanly", e);
		}
	}
}
