/*
 * Platform stand-in: the EJB container. From the web application's ejb references and META-INF/ejb-jar.xml
 * it binds a home for each session bean whose create() gives the bean behind its local or remote
 * interface, and it starts each message-driven bean on its queue with its own java:comp/env; a
 * message is committed unless the bean marks its context rollback-only. A remote home is also bound under
 * its global name (the reference name, as ejb/maximo/remote/enterpriseservice), and RMI-IIOP narrowing is a
 * type check (PortableRemoteObjectStandIn).
 */
package psdi.server;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBMetaData;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.jms.ConnectionFactory;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

class EJBContainer
{
	private static final MXLogger logger = MXLoggerFactory.getLogger("maximo.ejb");
	private final List<javax.jms.Connection> connections = new ArrayList<javax.jms.Connection>();

	static Document parse(InputStream in) throws Exception
	{
		try (InputStream xml = in)
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
		}
	}

	static String text(Element parent, String tag)
	{
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	static List<Element> elements(Document doc, String tag)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = doc.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	/**
	 * The env-entries under an element, with their values in their declared types.
	 */
	static void envEntries(Element parent, Map<String, Object> env)
	{
		NodeList nodes = parent.getElementsByTagName("env-entry");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element entry = (Element) nodes.item(i);
			String type = text(entry, "env-entry-type");
			String value = text(entry, "env-entry-value");
			env.put(text(entry, "env-entry-name"), "java.lang.Long".equals(type) ? Long.valueOf(value)
				: "java.lang.Integer".equals(type) ? Integer.valueOf(value) : "java.lang.Boolean".equals(type) ? Boolean.valueOf(value) : value);
		}
	}

	/**
	 * Binds the web application's ejb references to homes of the beans they link to.
	 */
	void bindReferences(Document webXml, Document ejbJar, ClassLoader loader) throws Exception
	{
		Map<String, Element> beans = new HashMap<String, Element>();
		for (Element session : elements(ejbJar, "session"))
			beans.put(text(session, "ejb-name"), session);
		for (String refTag : new String[] { "ejb-local-ref", "ejb-ref" })
		{
			boolean local = refTag.equals("ejb-local-ref");
			for (Element ref : elements(webXml, refTag))
			{
				Element bean = beans.get(text(ref, "ejb-link"));
				Class<?> home = loader.loadClass(text(bean, local ? "local-home" : "home"));
				Class<?> component = loader.loadClass(text(bean, local ? "local" : "remote"));
				String beanClass = text(bean, "ejb-class");
				Object homeObject = Proxy.newProxyInstance(loader, new Class<?>[] { home }, (proxy, method, args) -> method.getName().equals("create")
					? create(loader.loadClass(beanClass), component, loader) : method.getName().equals("getEJBMetaData") ? metaData(home, component) : null);
				MXNaming.webEnv.put(text(ref, "ejb-ref-name"), homeObject);
				// a remote home is also bound globally, under its reference name
				if (!local)
					MXNaming.global.put(text(ref, "ejb-ref-name"), homeObject);
			}
		}
	}

	/**
	 * The metadata of a remote home: its home and remote interfaces.
	 */
	private static EJBMetaData metaData(Class<?> home, Class<?> remote)
	{
		return (EJBMetaData) Proxy.newProxyInstance(EJBContainer.class.getClassLoader(), new Class<?>[] { EJBMetaData.class }, (proxy, method, args) ->
			method.getName().equals("getHomeInterfaceClass") ? home : method.getName().equals("getRemoteInterfaceClass") ? remote : null);
	}

	private static Object create(Class<?> beanClass, Class<?> component, ClassLoader loader) throws Exception
	{
		Object bean = beanClass.getConstructor().newInstance();
		if (bean instanceof SessionBean)
			((SessionBean) bean).setSessionContext((SessionContext) context(SessionContext.class, null));
		ejbCreate(bean);
		return Proxy.newProxyInstance(loader, new Class<?>[] { component }, (proxy, method, args) -> {
			try
			{
				return beanClass.getMethod(method.getName(), method.getParameterTypes()).invoke(bean, args);
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
		});
	}

	private static void ejbCreate(Object bean) throws Exception
	{
		try
		{
			Method m = bean.getClass().getMethod("ejbCreate");
			m.invoke(bean);
		}
		catch (NoSuchMethodException e)
		{
			// a bean without ejbCreate
		}
	}

	/**
	 * A bean context whose only state is the rollback-only mark.
	 */
	private static Object context(Class<?> type, boolean[] rollbackOnly)
	{
		return Proxy.newProxyInstance(EJBContainer.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("setRollbackOnly") && rollbackOnly != null)
				rollbackOnly[0] = true;
			if (method.getName().equals("getRollbackOnly"))
				return rollbackOnly != null && rollbackOnly[0];
			return null;
		});
	}

	/**
	 * Starts the message-driven beans whose classes are there, each listening on its destination.
	 */
	void startMessageDrivenBeans(Document ejbJar, ClassLoader loader, ConnectionFactory factory) throws Exception
	{
		for (Element mdb : elements(ejbJar, "message-driven"))
		{
			String name = text(mdb, "ejb-name");
			Map<String, Object> env = new HashMap<String, Object>();
			envEntries(mdb, env);
			String destination = null;
			NodeList properties = mdb.getElementsByTagName("activation-config-property");
			for (int i = 0; i < properties.getLength(); i++)
				if ("destination".equals(text((Element) properties.item(i), "activation-config-property-name")))
					destination = text((Element) properties.item(i), "activation-config-property-value");
			Object bean;
			try
			{
				bean = loader.loadClass(text(mdb, "ejb-class")).getConstructor().newInstance();
			}
			catch (ClassNotFoundException e)
			{
				logger.info("Message-driven bean " + name + " is not in the build: not started");
				continue;
			}
			boolean[] rollbackOnly = new boolean[1];
			MXNaming.componentEnv.set(env);
			try
			{
				((MessageDrivenBean) bean).setMessageDrivenContext((MessageDrivenContext) context(MessageDrivenContext.class, rollbackOnly));
				ejbCreate(bean);
			}
			catch (Exception e)
			{
				logger.error("Message-driven bean " + name + " could not be created: not started", e);
				continue;
			}
			finally
			{
				MXNaming.componentEnv.remove();
			}
			javax.jms.Connection connection = factory.createConnection();
			Session session = connection.createSession(true, Session.SESSION_TRANSACTED);
			MessageConsumer consumer = session.createConsumer((Queue) new InitialContext().lookup(destination));
			consumer.setMessageListener(message -> {
				Thread.currentThread().setContextClassLoader(loader);
				MXNaming.componentEnv.set(env);
				rollbackOnly[0] = false;
				try
				{
					((MessageListener) bean).onMessage(message);
					if (rollbackOnly[0])
						session.rollback();
					else
						session.commit();
				}
				catch (Exception e)
				{
					logger.error("Message-driven bean " + name + " failed", e);
				}
				finally
				{
					MXNaming.componentEnv.remove();
				}
			});
			connection.start();
			connections.add(connection);
		}
	}

	void stop()
	{
		for (javax.jms.Connection connection : connections)
		{
			try
			{
				connection.close();
			}
			catch (Exception e)
			{
				// closing anyway
			}
		}
		connections.clear();
	}
}
