package psdi.iface.jms;

import com.ibm.tivoli.maximo.log.LogInfo;
import com.ibm.tivoli.maximo.log.MaxLoggerContext;
import com.ibm.tivoli.maximo.log.ThreadLoggerCache;

import java.util.Map;

import javax.ejb.CreateException;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.MsgTrackerFactory;
import psdi.iface.mic.StructureData;
import psdi.iface.util.LRUCache;
import psdi.iface.util.SecurityUtil;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.Resolver;

public class JMSContQueueProcessor extends JMSListenerBean
{
	
	private UserInfo mdbUserInfo = null;
	private MessageErrorHandler msgErrHandler = null;
	private boolean propagateUser = false;
	private Map<String,UserInfo> userCache = null;
	private int queueUserCacheSize = 10;
	private String instanceId = null;
	
	@Override
	public void ejbCreate() throws CreateException
	{
		int i=0;
		try
		{
			super.ejbCreate();
			
			// 2 minutes should be enough for MICService to start?
			for(i=0;i<24;i++) {
				try {
					if (MicService.getMicServiceInitDone()) break;
					Thread.sleep(5 * 1000);
				} catch(Exception t) {
					t.printStackTrace();
					i++;
					Thread.sleep(5 * 1000);
				}
			}
			if (i >= 24)
				throw new RuntimeException(Resolver.getResolver().getMessage("iface","queuestartuperror").getMessage());
			
			if(!MXServer.isMTEnabled()){
				String propagateUserPropValue = MXServer.getMXServer().getProperty("mxe.int.propagateuser");
				
				propagateUser = (MXFormat.stringToBoolean(propagateUserPropValue)) ? true : false;
			}
			
			// in MT environment we are resolving the user on a tenant by tenant basis.
			else{
				propagateUser = true;
			}
			
			if((!propagateUser) || (!MXServer.isMTEnabled())){
				MicService ms = (MicService)MXServer.getMXServer().lookup("MIC");
				mdbUserInfo = ms.getNewUserInfo();
			}
			
			String queueUserCacheValue = MXServer.getMXServer().getProperty("mxe.int.queueusercachesize");
			if(queueUserCacheValue!=null){
				this.queueUserCacheSize = Integer.parseInt(queueUserCacheValue);
			}
			
			this.userCache = new LRUCache(this.queueUserCacheSize);
			
			this.instanceId = MessageUtil.generateUniqueID();
		}
		catch(Exception ex)
		{
			throw new CreateException("Failed to find environment value. "+ex.getMessage());
		}
	}
	
	private void setThreadLogging(UserInfo userInfo, JMSData data)
	{
	    // set the logging context
        // only tracing for now
        Map<String, String> msgProperties = data.getMessageProperties();
        String queueName = msgProperties.get("destjndiname");
        String normalizedQueueName = MaxQueueCache.getInstance().getQueueConfig(queueName).getNormalizedName();
        LogInfo logInfo = ThreadLoggerCache.getInstance().getLogInfo("MDBMIF." + normalizedQueueName);
        if (logInfo != null)
        {
            MaxLoggerContext.createCurrentContext(logInfo, "" + instanceId, userInfo);
        }
        
		return;
        
	}
	
	@Override
    protected void processMessage(JMSData data) throws Exception
	{
	    Map<String,String> msgProperties = null;
	    
		try
		{
			msgProperties = data.getMessageProperties();
			if (msgErrHandler == null)
			{
				msgErrHandler = MessageErrorHandlerFactory.getInstance().getMsgErrHandler(msgProperties.get("destjndiname"));
			}
			UserInfo userInfo = getUserInfo(msgProperties);
            setThreadLogging(userInfo, data);
			if (errorQueue)
			{
				msgProperties.put("redelivered", "true");
			}
			
			// if message is redelivered, try to correct
			if (msgProperties.get("redelivered") != null)
			{
				//check kill file
				int ret = msgErrHandler.canProcess(msgProperties);
				if (ret == 1)
				{
					msgErrHandler.success(data);
					return;
				}
				else if (ret == 2)
				{
					m_context.setRollbackOnly();
					return;
				}
				JMSData correctedData = msgErrHandler.getCorrectedFile(data);
				if (correctedData != null)
				{
					data = correctedData;
				}
			}
						
			IntegrationContext.createCurrentContext().setProperty("erdata",new StructureData(data.getMessageBody()));
			IntegrationContext.getCurrentContext().setIntegerProperty("jta", 1);
			messageProcessorInstance.processMessage(msgProperties , data.getMessageBody(), null, userInfo);
			afterProcess(data);
			
			// now I have properties and userInfo , track the message
            msgProperties.put("msgstatus", "PROCESSED");
            MsgTrackerFactory.getMsgTracker().trackMessage(msgProperties);
		}
		catch(Exception ex)
		{
			try
			{
				// track the failed message
                if (msgProperties.containsKey("extractfileid"))
                {
                    msgProperties.put("msgstatus", "EXTRACT");
                    if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
                    {
                        MicUtil.INTEGRATIONLOGGER.debug("Attempting to initiate msg tracking for jms MDB for queue "
                        	+ msgProperties.get("destjndiname") + " for msg with EXTRACT status and extract file id "
                            + msgProperties.get("extractfileid"));
                    }
                }
                else
                {
                    msgProperties.put("msgstatus", "ERROR");
                    if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
                    {
                        MicUtil.INTEGRATIONLOGGER.debug("Attempting to initiate msg tracking for jms MDB for queue "
                        	+ msgProperties.get("destjndiname") + " for msg with EXTRACT status and extract file id "
                            + msgProperties.get("extractfileid"));
                    }
                }
                
                // set error message. Default error message is from the outer exception.
                // If there is a inner exception, use that error message instead .
                String errMsg = ex.getMessage();
                if ((ex.getCause()) != null && (ex.getCause() != ex))
                {
                    errMsg = ex.getCause().getMessage();
                }
                
                msgProperties.put("msgerrmsg", errMsg);               
                MsgTrackerFactory.getMsgTracker().trackMessage(msgProperties);
			}
			catch(Exception e)
			{
				if(integrationLogger.isErrorEnabled())
					integrationLogger.error(e.getMessage(), e);
			}

			try
			{
				boolean complete = msgErrHandler.handleError(ex,msgProperties);
				if(!complete)
				{
					super.processError(data, ex);
				}
			}
			catch(Exception e1)
			{
				msgErrHandler.handleError(ex,msgProperties);
			}
		}
		finally
		{
		    if ( IntegrationContext.getCurrentContext() != null )
            {
		        IntegrationContext.destroyCurrentContext();;
            }
		    // need to close the context resource, log the exit
		    MaxLoggerContext.destroyCurrentContext();
		}
		
	}
	
	
	protected void afterProcess(JMSData data) throws Exception 
	{
		if(this.mxtrans!=null)
			mxtrans.commit();
		msgErrHandler.success(data);
	}
	
	@Deprecated
	protected UserInfo getUserInfo(){
		return this.mdbUserInfo;
	}
	
	protected UserInfo getUserInfo(Map<String,String> msgProperties) throws MXException{
		UserInfo userInfo = null;
		if((this.propagateUser) && (msgProperties.get("USER")!=null))
		{
			MicUtil.INTEGRATIONLOGGER.debug("propagating user through queue");
			
			String loginid = msgProperties.get("USER");
			
			// default user if loginid is null
			if(loginid==null && !MXServer.isMTEnabled()){
				MicUtil.INTEGRATIONLOGGER.debug("using default user even though propagateuser is turned on as no loginid in message");
				userInfo = this.mdbUserInfo;
			}
			
			else{
				// reuse cached user info
				String cacheKey = MXServer.isMTEnabled() ? loginid + "\u0000" + msgProperties.get("TENANTID") : loginid;
				if(this.userCache.containsKey(cacheKey)){
					UserInfo ui = userCache.get(cacheKey);
					if(MXServer.isMTEnabled()){
						MXServer.setTenantContext(ui);
					}
					userInfo = this.userCache.get(cacheKey);
				}else{
				
					if(MXServer.isMTEnabled()){
						String loginDets[] = new String[2];
						loginDets[0] = loginid;
						loginDets[1] = msgProperties.get("TENANTID");
						userInfo = SecurityUtil.getNewUserInfoWithTenantID(loginDets);
					}else{
						userInfo = SecurityUtil.getNewUserInfo(loginid);
					}
					
					this.userCache.put(cacheKey, userInfo);
				}	
			}
		}
		else
		{
			MicUtil.INTEGRATIONLOGGER.debug("using default user");
			userInfo = this.mdbUserInfo;
		}
		
		return userInfo;
	}
}
