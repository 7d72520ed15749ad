/*
 * Accepts inbound integration messages as byte arrays and runs them through an enterprise service,
 * either synchronously or by queueing. Each public entry resolves the caller from the thread, from
 * the container's caller principal, or from a login and password, and turns MXException into
 * EJBException. The sync path hands data to the MIC service and returns its reply or an empty
 * acknowledgement, with optional bidi transformation both ways. The async path writes the data
 * plus routing properties to the inbound queue. The ws* methods map a registered web-service name
 * to a service and external system, then choose sync or async.
 */
package psdi.iface.gateway;

import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.log.LogInfo;
import com.ibm.tivoli.maximo.log.MaxLoggerContext;
import com.ibm.tivoli.maximo.log.ThreadLoggerCache;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import psdi.iface.bidi.maximo.BidiUtils;
import psdi.iface.jms.MEAQueueProcessor;
import psdi.iface.jms.MessageUtil;
import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicServiceRemote;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.StAXUtil;
import psdi.iface.util.SecurityUtil;
import psdi.iface.webservices.WSRegistryCache;
import psdi.iface.webservices.WSRegistryInfo;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class MEAGatewayBean implements SessionBean
{
	/**
	 * Context supplied by the container and read only for the caller principal. Every use checks
	 * it for null, so the bean still works when no context was set.
	 */
	private SessionContext ctx;
	/**
	 * One queue writer per bean instance, used only by the async path to put messages on the
	 * inbound queue.
	 */
	private MEAQueueProcessor queueProcessor = new MEAQueueProcessor();

	public void ejbActivate() {
	}

	public void ejbCreate() {
	}

	public void ejbRemove() {
	}

	public void ejbPassivate() {
	}

	public void setSessionContext(SessionContext ctx)
	{
		this.ctx = ctx;
	}

	/**
	 * Resolves the user from the current thread, not from the container principal or a password,
	 * then runs the shared sync path.
	 */
	public byte[] processExternalDataSync(byte[] extData, String serviceName, String sender)
	{
		try
		{
			UserInfo userInfo = SecurityUtil.getUserInfo();
			setUserToContext(userInfo);
			return secureProcessExternalDataSyncInternal(userInfo, extData, serviceName, sender);
		}
		catch (MXException mxe)
		{
			throw new EJBException(mxe);
		}
	}

	private void setUserToContext(UserInfo userInfo)
	{
		// Records the login id under "userid" for the rest of the request; skipped when there is
		// no integration context or no user.
		IntegrationContext ctx = IntegrationContext.getCurrentContext();
		if (ctx != null && userInfo != null)
			ctx.setProperty("userid", userInfo.getLoginID());
	}
	
	public byte[] secureProcessExternalDataSync(byte[] extData, String serviceName, String sender)
	{
		try
		{
			// A null context yields a null principal, which leaves user resolution to
			// SecurityUtil.
			UserInfo userInfo = SecurityUtil.getUserInfo(null, null, ctx == null ? null : ctx.getCallerPrincipal());
			setUserToContext(userInfo);
			return secureProcessExternalDataSyncInternal(userInfo, extData, serviceName, sender);
		}
		catch (MXException mxe)
		{
			throw new EJBException(mxe);
		}
	}

	public byte[] maxSecureProcessExternalDataSync(String loginid, String password, byte[] extData, String serviceName, String sender)
	{
		UserInfo userInfo = null;

		try
		{
			// Uses an explicit login and password; the session opened here is closed in the
			// finally block.
			userInfo = SecurityUtil.getUserInfo(loginid, password, (Principal) null);
			setUserToContext(userInfo);
			return secureProcessExternalDataSyncInternal(userInfo, extData, serviceName, sender);
		}
		catch (MXException mxe)
		{
			throw new EJBException(mxe);
		}
		finally
		{
			try
			{
				SecurityUtil.disconnectUser(userInfo);
			}
			catch (Exception e)
			{
				// Disconnect failures are only logged, so they cannot replace the response or the
				// exception already in flight.
				MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
			}
		}
	}
	
	private void setThreadLogging(UserInfo userInfo)
	{
		// Thread logging applies only to users with an entry keyed "ENTMIF." plus the user name.
		LogInfo logInfo = ThreadLoggerCache.getInstance().getLogInfo("ENTMIF" + "." + userInfo.getUserName());
        	       
        if (logInfo !=null)
        {
        	// Gives this request its own logger context tagged with a fresh unique id.
        	// secureProcessExternalDataSyncInternal destroys it in its finally block.
        	MaxLoggerContext.createCurrentContext(logInfo, MessageUtil.generateUniqueID() + "", userInfo);
        }
	}

	private byte[] secureProcessExternalDataSyncInternal(UserInfo userInfo, byte[] extData, String serviceName, String sender) throws MXException
	{
		if (extData == null)
		{
			throw new MXApplicationException("iface", "nulldata");
		}
		try
		{
			// The service name must be registered in the enterprise service cache; otherwise the
			// invalid_interface error names it.
			EnterpriseServiceInfo srvInfo = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(serviceName);
			if (srvInfo == null)
			{
				throw new MXApplicationException("iface", "invalid_interface", new String[] { serviceName });
			}
			// Started only after validation, but the finally block clears the logger context on
			// every exit path.
			setThreadLogging(userInfo);
			String messageType = srvInfo.getMessageType();
			MicServiceRemote micService = (MicServiceRemote) MXServer.getMXServer().lookup("MIC");
			// A non-null bidi format for the sender means inbound data is transformed here and the
			// reply is transformed back before it is returned.
			String bidiFormat = BidiUtils.getBidiFormat(sender);
			if(extData != null && bidiFormat != null)
				extData = BidiUtils.bidiTransformInboundData(extData, bidiFormat);
			// Three outcomes: services that need no reply get an empty acknowledgement, Query
			// services return the query result, and all others return the MIC reply, or an empty
			// acknowledgement when that reply is null.
			if (!srvInfo.isReplyRequired())
			{
				micService.processExternalData(extData, sender, serviceName, userInfo, null);
				// The acknowledgement's element name joins message type, object structure name and
				// "Response"; for example, type Create with structure MXWO gives
				// CreateMXWOResponse.
				return StAXUtil.createEmptyResponse(messageType + srvInfo.getMosName() + "Response", userInfo);
			}
			else if(messageType.equals("Query")){
				byte[] queryResult = micService.query(extData, serviceName,sender, userInfo);
				return (queryResult != null && bidiFormat != null)?BidiUtils.bidiTransformOutboundData(queryResult,bidiFormat):queryResult;
			}
			else
			{
				byte[] response = micService.processExternalData(extData, sender, serviceName, userInfo, null);
				if (response != null)
					return (bidiFormat != null)?BidiUtils.bidiTransformOutboundData(response,bidiFormat):response;
				else
					return StAXUtil.createEmptyResponse(messageType + srvInfo.getMosName() + "Response", userInfo);
			}
		}
		catch (RemoteException re)
		{
			throw new MXApplicationException("system", "remoteexception", re);
		}
		finally
		{
			MaxLoggerContext.destroyCurrentContext();
		}
	}

	public byte[] secureProcessExternalDataAsync(byte[] extData, String serviceName, String sender) {
		try
		{
			// Resolves the user from the principal as the sync variant does, but the user id is
			// not placed in the integration context.
			UserInfo userInfo = SecurityUtil.getUserInfo(null, null, ctx == null ? null : ctx.getCallerPrincipal());
			return processExternalDataAsyncInternal(extData, serviceName, sender, userInfo);
		}
		catch (MXException mxe)
		{
			throw new EJBException(mxe);
		}
	}

	public byte[] maxSecureProcessExternalDataAsync(String loginid, String password, byte[] extData, String serviceName, String sender)
	{
		UserInfo userInfo = null;

		try
		{
			userInfo = SecurityUtil.getUserInfo(loginid, password, (Principal) null);
			return processExternalDataAsyncInternal(extData, serviceName, sender, userInfo);
		}
		catch (MXException mxe)
		{
			throw new EJBException(mxe);
		}
		finally
		{
			try
			{
				// As in the sync variant, the session is closed here and disconnect errors are
				// only logged.
				SecurityUtil.disconnectUser(userInfo);
			}
			catch (Exception e)
			{
				MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
			}
		}
	}
	
	public byte[] processExternalDataAsync(byte[] extData, String serviceName, String sender) {
		try
		{
			return processExternalDataAsyncInternal(extData, serviceName, sender, SecurityUtil.getUserInfo());
		}
		catch (MXException mxe)
		{
			throw new EJBException(mxe);
		}
	}
	
	/*
	 *  Writes the inbound message to the inbound queue and returns an empty acknowledgement
	 *  (an empty JSON array when the mime type is application/json).
	 *  */
  private byte[] processExternalDataAsyncInternal(byte[] extData, String serviceName, String sender, UserInfo uInfo)
			throws MXException {
		if (extData == null)
		{
			throw new MXApplicationException("iface", "nulldata");
		}
		EnterpriseServiceInfo info = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(serviceName);
		if (info == null)
			throw new MXApplicationException("iface", "invalid_interface", new String[] { serviceName });
		// Uses the sender-based bidi overload, whereas the sync path looks up the format first.
		if(extData != null && sender != null)
			extData = BidiUtils.bidiTransformInboundData(sender, extData);
		// A service interpreter can derive queue properties from the message body; without one,
		// the map starts empty.
		Interpreter inter = info.getInterpreter();
		Map<String, String> properties = null;
		if(inter == null)
			properties = new HashMap<String, String>();
		else
			properties = inter.interpreteMessage(extData);
		// SENDER, INTERFACE and USER are always set and overwrite any interpreter value under the
		// same key.
		properties.put("SENDER", sender);
		properties.put("INTERFACE", serviceName);
		properties.put("USER", uInfo.getLoginID());
		String mimeType = null;
		// mimetype, actiontype and mappingid are copied from the integration context only when
		// present and non-empty.
		if (IntegrationContext.getCurrentContext() != null)
		{
		    mimeType = IntegrationContext.getCurrentContext().getStringProperty("mimetype");
			if (mimeType != null && mimeType.length() > 0)
				properties.put("mimetype", mimeType);
			String actionType = IntegrationContext.getCurrentContext().getStringProperty("actiontype");
			if (actionType != null && actionType.length() > 0)
				properties.put("actiontype", actionType);
			String mapId = IntegrationContext.getCurrentContext().getStringProperty("mappingid");
			if (mapId != null && mapId.length() > 0)
				properties.put("mappingid", mapId);
		}
		// Queueing is the only processing done here; the caller gets an acknowledgement, not a
		// result.
		queueProcessor.writeDataToQueueIn(extData, properties);
		// JSON callers get an empty JSON array. Without an integration context, mimeType stays
		// null and the XML acknowledgement is returned.
		if(mimeType != null && mimeType.equals("application/json")) {
			JSONArray ja = new JSONArray();
			return OslcUtils.jsonarrayToBytes (ja);
		}
		return StAXUtil.createEmptyResponse(info.getMessageType() + info.getMosName() + "Response", uInfo);
	}

	public byte[] wsProcessExternalData(byte[] extData, String wsName) {
		try
		{
			// Looks up the registered web service by name; an unknown name fails with
			// unregisteredservice.
			WSRegistryInfo info = WSRegistryCache.getInstance().getWSRegistryInfo(wsName);
			if(info == null)
				throw new MXApplicationException("iface", "unregisteredservice", new String[] { wsName });
			boolean synch = info.isSynchronous();
			// The registry decides between sync and async, and its external system is passed as
			// the sender.
			if(synch)
				return processExternalDataSync(extData, info.getServiceName(), info.getExtSystem());
			else
				return processExternalDataAsync(extData, info.getServiceName(), info.getExtSystem());
		}
		catch (MXException e)
		{
			// The delegated methods wrap their own MXException, so this catch covers the registry
			// lookup and the unregistered-service error.
			throw new EJBException(e);
		}
	}

	public byte[] wsSecureProcessExternalData(byte[] extData, String wsName) {
		try
		{
			WSRegistryInfo info = WSRegistryCache.getInstance().getWSRegistryInfo(wsName);
			if(info == null)
				throw new MXApplicationException("iface", "unregisteredservice", new String[] { wsName });
			// Same dispatch, using the variants that resolve the user from the caller principal.
			boolean synch = info.isSynchronous();
			if(synch)
				return secureProcessExternalDataSync(extData, info.getServiceName(), info.getExtSystem());
			else
				return secureProcessExternalDataAsync(extData, info.getServiceName(), info.getExtSystem());
		}
		catch (MXException e)
		{
			throw new EJBException(e);
		}
	}

	public byte[] wsMaxSecureProcessExternalData(String loginid, String password, byte[] extData, String wsName) {
		try
		{
			WSRegistryInfo info = WSRegistryCache.getInstance().getWSRegistryInfo(wsName);
			if(info == null)
				throw new MXApplicationException("iface", "unregisteredservice", new String[] {wsName});
			boolean synch = info.isSynchronous();
			// Same dispatch, passing the login and password to the variants that open and close
			// their own session.
			if(synch)
				return maxSecureProcessExternalDataSync(loginid, password, extData, info.getServiceName(), info.getExtSystem());
			else
				return maxSecureProcessExternalDataAsync(loginid, password, extData, info.getServiceName(), info.getExtSystem());
		}
		catch (MXException e)
		{
			throw new EJBException(e);
		}
	}
}
