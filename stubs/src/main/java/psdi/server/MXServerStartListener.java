/*
 * Platform stand-in: starts the platform when the web application starts: the JNDI, an embedded
 * ActiveMQ broker (vm://, not persistent), the server and its database (MXServer), the EJB
 * container (session bean homes, message-driven beans), the RMI registry that MXSession reaches
 * (port: property mxe.registry.port, default 13400) and the cron tasks.
 */
package psdi.server;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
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
			broker = new BrokerService();
			broker.setBrokerName("mxbroker");
			broker.setPersistent(false);
			broker.setUseJmx(false);
			broker.start();
			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://mxbroker?create=false");
			factory.setTrustAllPackages(true);
			MXNaming.install(factory);

			MXServer server = MXServer.start(System.getProperty("mxe.db.url", "jdbc:h2:mem:maximo;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE"));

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
