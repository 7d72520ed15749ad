package psdi.iface.jms;

import java.rmi.RemoteException;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.NamingException;

import psdi.iface.mic.MicUtil;
import psdi.mbo.AbstractMaximoMTEnabledCache;
import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Maximo cache that maintains the integration queue configuration
 * information.
 *
 */
public class MaxQueueCache extends AbstractMaximoMTEnabledCache {
    public final static String NAME = "QUEUE";
    private static MaxQueueCache maxQueueCache = null;
    
    protected final static MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.integration");

	static {
		try {
			maxQueueCache = new MaxQueueCache();
		} catch (Exception e) {
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Constructor to initialize cache
	 * 
	 * @throws MXException
	 * @throws RemoteException
	 */
	private MaxQueueCache() throws MXException, RemoteException {
		super();
		init();
		MXServer.getMXServer().addToMaximoCache(getName(), this);
		integrationLogger.debug("after loading config");
	}

	/**
	 * Returns instance of cache
	 * 
	 * @return the queue cache
	 */
	public static MaxQueueCache getInstance() {
		return maxQueueCache;
	}

	/**
	 * Reload cache with updated configuration
	 */
	@Override
	public void reload() throws MXException {
		getCache().reload();
		MessageErrorHandlerFactory.getInstance().refreshErrorHandlers();
	}

	/**
	 * 
	 * Reload cache with updated configuration
	 */
	public void reload(String key) throws MXException {
		reload();
	}

	/**
	 * Returns name of cache
	 */
	public String getName() {
		return NAME;
	}

	/**
	 * Returns map of queue configurations
	 * 
	 * @return Map<String, QueueConfig>
	 */
	public Map getQueueConfig() {
		return ((MaxQueueCacheImpl) getCache()).getQueueConfig();
	}

	/**
	 * Returns QueueConfig instance
	 * 
	 * @param queueName - queue name
	 * 
	 * @return QueueConfig - queue configuration
	 */
	public QueueConfig getQueueConfig(String queueName) {
		return ((MaxQueueCacheImpl) getCache()).getQueueConfig(queueName);
	}

	/**
	 * Test connection based on queue name. Throws exception if connection cannot be made.
	 * 
	 * @param queueName
	 * @throws NamingException
	 */
	public void canCreateConnectionTo(String queueName) throws JMSException,
			NamingException {
		QueueConfig qc = getQueueConfig(queueName);
		Connection con = null;
		Session s = null;
		try {
			String user = qc.getProviderUser();
			String pass = qc.getProviderPassword();
			if (user != null && pass != null) {
				con = JMSConfig.getInstance(qc.getEnv()).getConnectionFactory(
						qc.getConfactName()).createConnection(user, pass);
			} else {
				con = JMSConfig.getInstance(qc.getEnv()).getConnectionFactory(
						qc.getConfactName()).createConnection();
			}
			s = con.createSession(true, Session.AUTO_ACKNOWLEDGE);
		} finally {
			try {
				if (s != null) {
					s.close();
				}
			} catch (Exception e) {
				integrationLogger.error("Test connection::::"+e.getMessage());
			}
			try {
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				integrationLogger.error("Test connection::::"+e.getMessage());
			}
		}
	}

	/**
	 * Returns cached unit for queue configuration
	 * 
	 * @return MaximoCache
	 */
	protected MaximoCache getCachedUnit() {
		return new MaxQueueCacheImpl();
	}
}
