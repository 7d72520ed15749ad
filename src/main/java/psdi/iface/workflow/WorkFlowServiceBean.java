/*
 * Exposes workflow start and wake-up to integration callers. Three public entry points each
 * resolve a UserInfo in a different way: an explicit login, the default integration user, or the
 * EJB caller principal. Each records the login id in the current IntegrationContext and hands off
 * to secureProcessWorkflowInternal. That method reads the active revision of the named process to
 * learn its owner object, then parses the request XML. The root element's name prefix picks the
 * path: Initiate starts a new instance on the owner record named by the key element, and Wakeup
 * calls waitComplete on that record's active instance. MXException and RemoteException are
 * rethrown as EJBException.
 */
package psdi.iface.workflow;

import com.ibm.tivoli.maximo.log.LogInfo;
import com.ibm.tivoli.maximo.log.MaxLoggerContext;
import com.ibm.tivoli.maximo.log.ThreadLoggerCache;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.jms.MessageUtil;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.StAXUtil;
import psdi.iface.query.MboQbeXMLProcessor;
import psdi.iface.util.SecurityUtil;
import psdi.iface.util.XMLUtils;
import psdi.iface.webservices.MBOSchemaGenerator;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.workflow.WFInstanceRemote;
import psdi.workflow.WorkFlowService;

public class WorkFlowServiceBean implements SessionBean
{
	/**
	 * Set by the container; it is only read to get the caller principal in secureProcessWorkflow.
	 */
	private SessionContext ctx;

	public void ejbActivate()
	{
	}

	public void ejbCreate()
	{
	}

	public void ejbRemove()
	{
	}

	public void ejbPassivate()
	{
	}

	public void setSessionContext(SessionContext ctx)
	{
		this.ctx = ctx;
	}

	/**
	 * Returns the first WFPROCESS row whose processname and active flag match. The caller owns the
	 * returned record's set and must close it. When no row matches, the set is closed here before
	 * the wfnotactive error is thrown.
	 */
	private MboRemote getActiveRevision(UserInfo userInfo, String wfName) throws MXException, RemoteException
	{
		MboSetRemote mboSet = MXServer.getMXServer().getMboSet("WFPROCESS", userInfo);
        mboSet.setQbeExactMatch(true);
        mboSet.setQbe("processname", wfName);
        // The active flag is formatted with the user's locale so that the QBE value matches that
        // locale's boolean text.
        mboSet.setQbe("active", MXFormat.booleanToString(true, userInfo.getLocale()));
		MboRemote wfMbo = mboSet.moveFirst();
		if (wfMbo == null)
		{
			mboSet.close();
			String[] params = { wfName };
			throw new MXApplicationException("iface", "wfnotactive", params);			
		}
		
		if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
		{
			MicUtil.INTEGRATIONLOGGER.debug("Found active workflow " + wfName + " with revision " + wfMbo.getInt("processrev") + " in maximo auth mode");
		}
		return wfMbo;
	}	
	
	/**
	 * Authenticates an explicit login and password with no principal. The finally block
	 * disconnects the user whether the call succeeds or fails.
	 */
	public byte[] maxSecureProcessWorkflow(String loginid, String password, byte[] reqMosData, String wfName)
	{
        UserInfo userInfo = null;
		try
		{
			if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
				MicUtil.INTEGRATIONLOGGER.debug("Invoking workflow " + wfName + " for loginid " + loginid + " in maximo auth mode");
			
            userInfo = SecurityUtil.getUserInfo(loginid, password, (Principal) null);
	        setUserToContext(userInfo);
			return secureProcessWorkflowInternal(userInfo, reqMosData, wfName);
		}
		catch (MXException mxe)
		{
			throw new EJBException(mxe);
		}
        finally 
        {
          // A disconnect failure is only logged, so the caller still receives the response or the
          // original EJBException.
          try
          {
           SecurityUtil.disconnectUser(userInfo);
          }
          catch(Exception e)
          {
              MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
          }
        }
	}

	/**
	 * Runs as the default user from the no-argument SecurityUtil.getUserInfo. Unlike
	 * maxSecureProcessWorkflow, it does not disconnect that user afterwards.
	 */
	public byte[] processWorkflow(byte[] reqMosData, String wfName)
	{
		try
		{
      UserInfo userInfo = SecurityUtil.getUserInfo();
      if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
			 MicUtil.INTEGRATIONLOGGER.debug("Invoking workflow " + wfName + " for default loginid " + userInfo.getLoginID() + " in maximo auth mode");
			setUserToContext(userInfo);
			return secureProcessWorkflowInternal(userInfo, reqMosData, wfName);
		}
		catch (MXException mxe)
		{
			throw new EJBException(mxe);
		}
	}
	
	public byte[] secureProcessWorkflow(byte[] reqMosData, String wfName)
	{
		try
		{
            // The login and password are null, so the user comes from the container's caller
            // principal alone.
            UserInfo userInfo = SecurityUtil.getUserInfo(null, null, ctx.getCallerPrincipal());
    		if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
    			MicUtil.INTEGRATIONLOGGER.debug("Invoking workflow " + wfName + " for loginid " + userInfo.getLoginID() + " in maximo auth mode");
    		setUserToContext(userInfo);
            return secureProcessWorkflowInternal(userInfo, reqMosData, wfName);
		}
		catch (MXException mxe)
		{
			throw new EJBException(mxe);
		}
	}

	/**
	 * Locates the record that a workflow acts on. The schema generator names the key element for
	 * the object, which must be a direct child of the request root in the namespace from the
	 * mxe.int.xmlnamespace property. MboQbeXMLProcessor then resolves that element to a record. A
	 * missing element raises invalidwfxml, and an unresolved record raises doesntexist.
	 */
	private MboRemote getProcessMbo(String wfName, String objectName, UserInfo userInfo, Document doc) throws RemoteException, MXException
	{
		String maxNs = MXServer.getMXServer().getProperty("mxe.int.xmlnamespace");
		MBOSchemaGenerator mboSchGen = new MBOSchemaGenerator(objectName);
		String mboKeyElemName = mboSchGen.getMboKeyElementName();
		if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
			MicUtil.INTEGRATIONLOGGER.debug("Workflow " + wfName + " mbo key element name for object " + objectName + " is " + mboKeyElemName);
		Element mboKeyElem = doc.getRootElement().getChild(mboKeyElemName, Namespace.getNamespace(maxNs));
		if (mboKeyElem == null)
		{
			String[] params = { wfName, mboKeyElemName };
    		throw new MXApplicationException("iface", "invalidwfxml", params);	
		}
    
    /*
     * Fetch the MBO itself.
     */
    MboQbeXMLProcessor mboQbe = new MboQbeXMLProcessor(objectName, userInfo);
    MboRemote mbo = mboQbe.getMbo(mboKeyElem, true);
    if (mbo == null)
    {
        throw new MXApplicationException("iface", "doesntexist", new String[] { objectName });
    }
    if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
		MicUtil.INTEGRATIONLOGGER.debug("Workflow " + wfName + " mbo key element name for object "
                            + objectName + " fetched mbo " + mbo);
    return mbo;
	}
	
	private void setThreadLogging(UserInfo userInfo)
	{
        // A logger is configured per user under "WFMIF." plus the user name. A context with a
        // fresh unique id is created only when such a logger exists.
        LogInfo logInfo = ThreadLoggerCache.getInstance().getLogInfo("WFMIF." + userInfo.getUserName());
        if (logInfo != null)
        	MaxLoggerContext.createCurrentContext(logInfo, "" + MessageUtil.generateUniqueID(), userInfo);
	}
	
	/**
	 * Callers set the user in the integration context first; this method only uses the given
	 * UserInfo.
	 */
	public byte[] secureProcessWorkflowInternal(UserInfo userInfo, byte[] processData, String wfName)
	{
        try
        {
            // Names are uppercased, so a request for "poappr" looks up POAPPR and answers with the
            // element InitiatePOAPPRResponse or WakeupPOAPPRResponse.
            wfName = wfName.toUpperCase();
            MboRemote wfMbo = getActiveRevision(userInfo, wfName);
            String objectName = wfMbo.getString("objectname");
            // Only objectname is needed from the process row, so its set is closed at once and not
            // left open.
            wfMbo.getThisMboSet().close();
            if (objectName == null || objectName.trim().length() == 0)
            {
                throw new MXApplicationException("iface", "invalidwfxml");
            }

            objectName = objectName.toUpperCase();
            
            setThreadLogging(userInfo);

            Document doc = XMLUtils.convertBytesToDocument(processData);
            byte[] resp = null;

            // The test is a prefix match. Any root such as InitiateFOO takes this path, and the
            // rest of the name is not compared with wfName.
            if (doc.getRootElement().getName().startsWith("Initiate"))
            {
                /*
                 * Fetch the owner mbo from the key element of the request.
                 */
                MboRemote mbo = getProcessMbo(wfName, objectName, userInfo, doc);

                /*
                 * Initiate our instance.
                 */
                WorkFlowService wfs = (WorkFlowService)MXServer.getMXServer().lookup("WORKFLOW");
                wfs.initiateWorkflow(wfName, mbo);
                resp = StAXUtil.createEmptyResponse("Initiate" + wfName + "Response", userInfo);
            }
            else if (doc.getRootElement().getName().startsWith("Wakeup"))
            {
                /*
                 * Fetch the owner mbo from the key element of the request.
                 */
                MboRemote mbo = getProcessMbo(wfName, objectName, userInfo, doc);
                // This unique id becomes the ownerid in the instance query below.
                long idValue = mbo.getUniqueIDValue();

                /*
                 * Find the active instance of this workflow that matches this
                 * ownertable / ownerid combination.
                 */
                MboSetRemote mboSet = MXServer.getMXServer().getMboSet("WFINSTANCE", userInfo);
                try
                {
                mboSet.setQbeExactMatch(true);
                mboSet.setWhere("active=1 and ownertable='" + objectName + "' and ownerid=" + idValue);
                // Only the first active instance for this owner table and id is woken.
                WFInstanceRemote wfInstance = (WFInstanceRemote) mboSet.moveFirst();
                if (wfInstance == null)
                {
                	String[] params = { wfName };
            		throw new MXApplicationException("iface", "wfnotactive", params);	
                }
                wfInstance.waitComplete();
                resp = StAXUtil.createEmptyResponse("Wakeup" + wfName + "Response", userInfo);
                }
                finally
                {
                    // The instance set is closed whether or not an instance was found.
                    mboSet.close();
                }
            }
            else
            {
                // A root that starts with neither prefix is rejected, and the error reports both
                // the workflow name and the root name.
                String[] params = { wfName, doc.getRootElement().getName() };
                throw new MXApplicationException("iface", "invalidwfxml", params);
            }
            return resp;
        }
        catch (MXException e)
        {
            throw new EJBException(e);
        }
        catch (RemoteException re)
        {
            throw new EJBException(re);
        }
        finally
        {
        	// This runs on every path, including failures that happen before setThreadLogging
        	// created any context.
        	MaxLoggerContext.destroyCurrentContext();
        }
	}
	
	/**
	 * Stores the login id under "userid". Nothing is stored when there is no current integration
	 * context or userInfo is null.
	 */
	private void setUserToContext(UserInfo userInfo)
	{
        IntegrationContext ctx = IntegrationContext.getCurrentContext();
        if (ctx != null && userInfo != null)
        {
        	ctx.setProperty("userid", userInfo.getLoginID());
        }		
	}
}
