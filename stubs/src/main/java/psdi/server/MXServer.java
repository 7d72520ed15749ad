/*
 * Platform stand-in: the application server's core. Started once by MXServerStartListener, it
 * builds the H2 database from the SQL scripts, reads the properties (MAXPROPVALUE), starts the
 * services of MAXSERVICE, keeps the named caches and hands out record sets, transactions and
 * database connections.
 */
package psdi.server;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.RunScript;

import psdi.common.condition.ConditionCache;
import psdi.mbo.MaxMessageCache;
import psdi.mbo.MaximoCache;
import psdi.mbo.MaximoDD;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXCipher;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class MXServer implements MXServerRemote, MboServerInterface
{
	/** The SQL scripts that build the database, in order; a missing one is skipped. */
	private static final String[] SCRIPTS = { "platform-schema.sql", "iface-schema.sql", "platform-data.sql", "iface-data.sql" };
	private static final MXLogger logger = MXLoggerFactory.getLogger("maximo.server");
	private static volatile MXServer server;
	private static final ThreadLocal<Integer> tenant = ThreadLocal.withInitial(() -> 0);

	private final DBManager dbManager;
	private final MaxPropCache propCache;
	private final MaxMessageCache messageCache;
	private final MaximoDD maximoDD;
	private final Map<String, Object> services = new LinkedHashMap<String, Object>();
	private final Map<String, MaximoCache> caches = new ConcurrentHashMap<String, MaximoCache>();
	private final Map<ConnectionKey, List<MXException>> warnings = new ConcurrentHashMap<ConnectionKey, List<MXException>>();
	private final ConditionCache conditionCache = new ConditionCache();
	private final MXCipher cipher = new MXCipher();

	private MXServer(String dbUrl) throws MXException
	{
		dbManager = new DBManager(dbUrl);
		try (Connection conn = dbManager.getSystemConnection())
		{
			for (String script : SCRIPTS)
			{
				InputStream in = MXServer.class.getClassLoader().getResourceAsStream(script);
				if (in != null)
					RunScript.execute(conn, new InputStreamReader(in, StandardCharsets.UTF_8));
			}
			// every table has a ROWSTAMP, kept out of the metadata and of "select *" (invisible)
			List<String> tables = new ArrayList<String>();
			try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select table_name from information_schema.tables t where table_schema = 'PUBLIC'"
				+ " and table_type = 'BASE TABLE' and not exists (select 1 from information_schema.columns c where c.table_schema = t.table_schema and c.table_name = t.table_name and c.column_name = 'ROWSTAMP')"))
			{
				while (rs.next())
					tables.add(rs.getString(1));
				for (String table : tables)
					st.execute("alter table " + table + " add column rowstamp bigint invisible default next value for rowstampseq on update next value for rowstampseq");
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		propCache = new MaxPropCache(this);
		propCache.init();
		caches.put(propCache.getName(), propCache);
		messageCache = new MaxMessageCache(this);
		maximoDD = new MaximoDD(this);
	}

	/**
	 * Starts the server on a database once; later calls give the running server.
	 */
	public static synchronized MXServer start(String dbUrl) throws MXException, RemoteException
	{
		if (server == null)
		{
			server = new MXServer(dbUrl);
			server.startServices();
		}
		return server;
	}

	/**
	 * The running server.
	 */
	public static MXServer getMXServer() throws RemoteException
	{
		if (server == null)
			throw new RemoteException("The server is not started");
		return server;
	}

	/**
	 * The running server, or null before the start.
	 */
	public static MXServer getStartedServer()
	{
		return server;
	}

	private void startServices() throws MXException
	{
		List<AppService> started = new ArrayList<AppService>();
		try (Connection conn = dbManager.getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select servicename, classname from maxservice where active = 1 order by servicename"))
		{
			while (rs.next())
			{
				String name = rs.getString(1);
				Class<?> serviceClass;
				try
				{
					serviceClass = Class.forName(rs.getString(2));
				}
				catch (ClassNotFoundException e)
				{
					logger.info("Service " + name + " is not in the build: not started");
					continue;
				}
				Object service;
				try
				{
					service = serviceClass.getConstructor(MXServer.class).newInstance(this);
				}
				catch (NoSuchMethodException e)
				{
					service = serviceClass.getConstructor().newInstance();
				}
				if (service instanceof AppService)
				{
					Properties config = new Properties();
					config.setProperty("name", name);
					config.setProperty("classname", rs.getString(2));
					((AppService) service).configure(config);
					started.add((AppService) service);
				}
				services.put(name, service);
			}
		}
		catch (SQLException | ReflectiveOperationException e)
		{
			throw new MXSystemException("system", "servicestart", e);
		}
		for (AppService service : started)
		{
			try
			{
				service.init();
			}
			catch (RuntimeException e)
			{
				logger.error("Service " + service.getName() + " did not start", e);
			}
		}
	}

	public String getName()
	{
		return "MXServer";
	}

	/**
	 * A service of MAXSERVICE by name.
	 */
	@Override
	public Object lookup(String name) throws MXException
	{
		Object service = services.get(name);
		if (service == null)
			throw new MXApplicationException("system", "noservice", new String[] { name });
		return service;
	}

	@Override
	public UserInfo getUserInfo(String loginID, String password) throws MXException, RemoteException
	{
		return ((SecurityService) lookup("SECURITY")).getUserInfo(loginID, password);
	}

	public UserInfo getSystemUserInfo() throws MXException, RemoteException
	{
		return ((SecurityService) lookup("SECURITY")).getSystemUserInfo();
	}

	/**
	 * A system property of MAXPROPVALUE; a Java system property of the same name takes precedence.
	 */
	public String getProperty(String name)
	{
		String value = System.getProperty(name);
		return value != null ? value : propCache.getProperties().getProperty(name);
	}

	public String getProperty(String name, String defaultValue)
	{
		String value = getProperty(name);
		return value == null ? defaultValue : value;
	}

	public Date getDate()
	{
		return new Date();
	}

	public DBManager getDBManager()
	{
		return dbManager;
	}

	public MaximoDD getMaximoDD()
	{
		return maximoDD;
	}

	public MaxMessageCache getMaxMessageCache()
	{
		return messageCache;
	}

	/**
	 * A new record set of an object for a user.
	 */
	@Override
	public MboSetRemote getMboSet(String name, UserInfo userInfo) throws MXException, RemoteException
	{
		MboSetInfo info = maximoDD.getMboSetInfo(name);
		if (info == null)
			throw new MXApplicationException("system", "unknownobject", new String[] { name });
		return info.createMboSet(this, userInfo);
	}

	public MXTransaction createMXTransaction()
	{
		return new MXTransaction();
	}

	public void addToMaximoCache(String name, MaximoCache cache)
	{
		caches.put(name, cache);
	}

	public MaximoCache getFromMaximoCache(String name)
	{
		return caches.get(name);
	}

	/**
	 * Reloads a named cache (the flag that would reload it on all servers of a cluster has nothing to do here).
	 */
	public void reloadMaximoCache(String name, boolean allServers) throws MXException
	{
		MaximoCache cache = caches.get(name);
		if (cache != null)
			cache.reload();
	}

	public void reloadMaximoCache(String name, String key, boolean allServers) throws MXException
	{
		MaximoCache cache = caches.get(name);
		if (cache != null)
			cache.reload(key);
	}

	/**
	 * Whether an application is marked read-only (MAXAPPS.READONLY).
	 */
	public boolean isReadOnlyApp(String app) throws MXException
	{
		try (Connection conn = dbManager.getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("select count(*) from maxapps where app = ? and readonly = 1"))
		{
			ps.setString(1, app);
			try (ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getInt(1) > 0;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * Whether the server is in administration mode, which it never is here.
	 */
	public boolean isAdminModeOn(boolean check)
	{
		return false;
	}

	/**
	 * Multi-tenancy: on when the property mxe.mt.enabled is true.
	 */
	public static boolean isMTEnabled()
	{
		return server != null && MXFormat.stringToBoolean(server.getProperty("mxe.mt.enabled"));
	}

	public static boolean isBotcInstalled()
	{
		return false;
	}

	/**
	 * The tenant of the current thread (0 without multi-tenancy).
	 */
	public static int getTenantContext()
	{
		return tenant.get();
	}

	/**
	 * The tenant of the current thread (the flag, whether to fall back to the landlord, changes nothing here).
	 */
	public static int getTenantContext(boolean landlord)
	{
		return tenant.get();
	}

	public static void setTenantContext(UserInfo userInfo, int tenantId)
	{
		tenant.set(tenantId);
	}

	/**
	 * The tenant of a user becomes the thread's (users have no tenant here: 0).
	 */
	public static void setTenantContext(UserInfo userInfo)
	{
		tenant.set(0);
	}

	public static void clearTenantContext()
	{
		tenant.remove();
	}

	public MXServerInfo getMXServerInfo()
	{
		return MXServerInfo.getMXServerInfo();
	}

	/**
	 * The conditions of table CONDITION.
	 */
	public ConditionCache getConditionCache()
	{
		return conditionCache;
	}

	/**
	 * Records a user's answer to a yes/no/cancel question.
	 */
	public void postUserInput(String id, int answer, UserInfo userInfo)
	{
		MXApplicationYesNoCancelException.postUserInput(id, answer, userInfo);
	}

	/**
	 * The base language (MAXVARS.BASELANGUAGE, else EN).
	 */
	public String getBaseLang() throws MXException
	{
		try (Connection conn = dbManager.getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("select varvalue from maxvars where varname = 'BASELANGUAGE'");
			ResultSet rs = ps.executeQuery())
		{
			return rs.next() ? rs.getString(1) : "EN";
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * The database platform: 0, for H2, which is none of those the code tells apart.
	 */
	public int getDBPlatform()
	{
		return 0;
	}

	public String getAppServerNameandVersion()
	{
		return "Jetty";
	}

	public MXCipher getMXCipher()
	{
		return cipher;
	}

	/**
	 * Keeps a warning for the user of a connection key, to be shown with the user's records.
	 */
	public void addWarning(MXException warning, ConnectionKey key)
	{
		warnings.computeIfAbsent(key, k -> new ArrayList<MXException>()).add(warning);
	}

	/**
	 * The warnings kept for a connection key; they are given once.
	 */
	public MXException[] takeWarnings(ConnectionKey key, boolean remove)
	{
		List<MXException> list = remove ? warnings.remove(key) : warnings.get(key);
		return list == null ? new MXException[0] : list.toArray(new MXException[0]);
	}

	/**
	 * Sends an e-mail: e-mail is not rebuilt; the mail is kept as a row of MAILOUTBOX.
	 */
	public static void sendEMail(String to, String from, String subject, String body) throws MXException
	{
		try (Connection conn = server.dbManager.getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("insert into mailoutbox (toaddr, fromaddr, subject, body) values (?, ?, ?, ?)"))
		{
			ps.setString(1, to);
			ps.setString(2, from);
			ps.setString(3, subject);
			ps.setString(4, body);
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	public static void sendEMail(String[] to, String from, String subject, String body) throws MXException
	{
		sendEMail(String.join(",", to), from, subject, body);
	}

	/**
	 * Makes this server reachable over RMI under the name "MXServer".
	 */
	void export(java.rmi.registry.Registry registry) throws RemoteException
	{
		registry.rebind("MXServer", UnicastRemoteObject.exportObject(this, 0));
	}
}
