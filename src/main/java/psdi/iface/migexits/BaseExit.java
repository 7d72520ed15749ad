package psdi.iface.migexits;

import java.rmi.RemoteException;
import java.sql.Connection;

import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;

/**
 * The base of the exits that change a message on its way in or out: what the exit is running for
 * (external system, service or channel, object structure, message type, user, transaction).
 */
public abstract class BaseExit
{
	protected MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;
	protected String extSystem;
	protected String ifaceName;
	protected String ifaceType;
	protected String mosName;
	protected String messageType;
	protected UserInfo userInfo;
	protected MXTransaction mxTrans;
	protected Connection conn;
	protected String dbName;

	/**
	 * Sets what an outbound exit runs for.
	 */
	protected void initExitsOut(String extSystem, String mosName, String extIfaceName, MXTransaction mxTrans, UserInfo userInfo, String messageType)
	{
		this.extSystem = extSystem;
		this.mosName = mosName;
		this.ifaceName = extIfaceName;
		this.mxTrans = mxTrans;
		this.userInfo = userInfo;
		this.messageType = messageType;
	}

	/**
	 * Sets what an inbound exit runs for.
	 */
	protected void initExitsIn(String extSystem, MXTransaction mxTrans, UserInfo userInfo, String ifaceName, String ifaceType, String mosName, String messageType)
	{
		this.extSystem = extSystem;
		this.mxTrans = mxTrans;
		this.userInfo = userInfo;
		this.ifaceName = ifaceName;
		this.ifaceType = ifaceType;
		this.mosName = mosName;
		this.messageType = messageType;
	}

	/**
	 * The integration service, which gives database connections and record sets.
	 */
	public MicService getMboServer() throws MXException, RemoteException
	{
		return (MicService) MXServer.getMXServer().lookup("MIC");
	}

	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	/**
	 * Whether the exit needs the message as it was before the other exits changed it.
	 */
	protected boolean isOriginalDataNeeded()
	{
		return false;
	}
}
