package psdi.iface.mic;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;

import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.router.Router;
import psdi.iface.util.SecurityUtil;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.security.ConnectionKey;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * The integration service ("MIC"): the platform service through which data enters and leaves the
 * integration framework. EntMicService is its implementation.
 */
public abstract class MicService extends AppService implements MicServiceRemote, MboServerInterface
{
	private static final long serialVersionUID = 1L;

	/** Whether the service has started its caches. */
	protected static boolean micServiceInitDone = false;

	protected transient MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;
	protected transient DBManager dbManager;
	private final Map<String, Object> rowStampMap = new HashMap<String, Object>();

	public MicService() throws RemoteException
	{
		super();
	}

	public MicService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
	 * Starts the service: takes the database manager.
	 */
	@Override
	public void init()
	{
		super.init();
		try
		{
			dbManager = MXServer.getMXServer().getDBManager();
		}
		catch (RemoteException e)
		{
			integrationLogger.error(e.getMessage(), e);
		}
	}

	/**
	 * Whether the service has started.
	 */
	public static boolean getMicServiceInitDone()
	{
		return micServiceInitDone;
	}

	/**
	 * The integration user (property mxe.int.dfltuser), signed in anew.
	 */
	public UserInfo getNewUserInfo() throws MXException, RemoteException
	{
		return SecurityUtil.getNewUserInfo();
	}

	/**
	 * A new record set of an object for a user.
	 */
	@Override
	public MboSetRemote getMboSet(String name, UserInfo userInfo) throws MXException, RemoteException
	{
		return MXServer.getMXServer().getMboSet(name, userInfo);
	}

	/**
	 * The definitions of the object structures.
	 */
	public ObjectStructureCache getIntegrationDD() throws MXException
	{
		return ObjectStructureCache.getInstance();
	}

	public Connection getDBConnection(ConnectionKey key) throws RemoteException
	{
		return MXServer.getMXServer().getDBManager().getConnection(key);
	}

	public void freeDBConnection(ConnectionKey key) throws RemoteException
	{
		MXServer.getMXServer().getDBManager().freeConnection(key);
	}

	/**
	 * The highest rowstamps of the tables, kept between the START and END of a configuration export.
	 */
	public Map<String, Object> getRowStampMap()
	{
		return rowStampMap;
	}

	/**
	 * Sends data to an end point and gives its reply.
	 */
	@Override
	public byte[] routeData(byte[] data, String endPointName, Map<String, ?> metaData) throws MXException, RemoteException
	{
		return Router.getHandler(endPointName).invoke(metaData, data);
	}

	/**
	 * Processes an object-structure message (Create, Update, Sync, Delete) with the structure's
	 * processing class, in the caller's transaction or in one of its own, and gives the reply (or null).
	 */
	public byte[] processObjectStructureService(Document doc, String mosName, String msgType, UserInfo userInfo, MXTransaction trans) throws MXException, RemoteException
	{
		MosInfo mosInfo = getIntegrationDD().getMosInfo(mosName);
		if (mosInfo == null)
			throw new MXApplicationException("iface", "invalidmos", new String[] { mosName });
		if (mosInfo.isQueryOnly())
			throw new MXApplicationException("iface", "queryonlyoper", new String[] { mosName });
		MXTransaction mxTrans = trans == null ? MXServer.getMXServer().createMXTransaction() : trans;
		try
		{
			StructureData data = new StructureData(doc);
			data.breakData();
			EnterpriseServiceInfo info = new EnterpriseServiceInfo(null, mosName, msgType);
			String procClass = mosInfo.getProcClass() == null ? MicSetIn.class.getName() : mosInfo.getProcClass();
			MicSetIn micSetIn = (MicSetIn) Class.forName(procClass).getConstructor().newInstance();
			byte[] reply = micSetIn.processExternalData(data, info, userInfo, mxTrans, null);
			if (trans == null)
				mxTrans.commit();
			return reply;
		}
		catch (MXException | RemoteException | RuntimeException e)
		{
			if (trans == null)
				mxTrans.rollback();
			throw e;
		}
		catch (ReflectiveOperationException e)
		{
			throw new psdi.util.MXSystemException("system", "noclass", e);
		}
	}

	/**
	 * Processes an object-structure message whose reply nobody reads.
	 */
	public void processObjectStructureData(Document doc, String mosName, String msgType, UserInfo userInfo, MXTransaction trans) throws MXException, RemoteException
	{
		processObjectStructureService(doc, mosName, msgType, userInfo, trans);
	}

	public abstract byte[] query(Document queryXml, String mosName, UserInfo userInfo) throws MXException, RemoteException;

	public abstract byte[] processExternalData(byte[] data, String sender, String ifaceName, UserInfo userInfo, MXTransaction trans, boolean fromQueue) throws MXException, RemoteException;

	public abstract byte[] internalProcessExternalData(byte[] data, String sender, String ifaceName, UserInfo info, MXTransaction trans) throws MXException, RemoteException;

	public abstract int deleteQueueData(String queueName, String selector, int count, UserInfo userInfo) throws RemoteException, MXException;

	public abstract int viewQueueData(String queueName, String selector, int count, UserInfo userInfo, boolean countOnly) throws RemoteException, MXException;

	public abstract int viewQueueData(String queueName, String selector, int count, UserInfo userInfo, boolean countOnly, List<String> viewFilesList) throws RemoteException, MXException;

	public abstract String getNormalizedName(String queueName) throws RemoteException, MXException;
}
