/*
 * Exposes a message-driven listener that waits at creation until the integration service reports
 * it has started, then processes each incoming JMS message. ejbCreate polls the service every 5
 * seconds for at most 24 passes, then creates one instance id and one user info that every message
 * handled by this bean shares. For each message, processMessage sets up per-queue thread logging,
 * marks error-queue messages as redelivered, passes the message to the inherited processor and
 * commits through afterProcess. Failures go to processError, and the integration and logger
 * contexts are always cleared at the end.
 */
package com.ibm.tivoli.maximo.notification;

import com.ibm.tivoli.maximo.log.LogInfo;
import com.ibm.tivoli.maximo.log.MaxLoggerContext;
import com.ibm.tivoli.maximo.log.ThreadLoggerCache;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;
import java.util.Map;

import javax.ejb.CreateException;

import psdi.iface.jms.JMSData;
import psdi.iface.jms.JMSListenerBean;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicService;
import psdi.iface.util.SecurityUtil;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.Resolver;

public class JMSNotificationProcessor extends JMSListenerBean
{
	/**
	 * Created once in ejbCreate and returned by both getUserInfo overloads, so every message this
	 * instance handles runs as the same user unless a subclass overrides getUserInfo(Map).
	 */
	private UserInfo mdbUserInfo = null; 
	/**
	 * Unique id generated at creation and passed as the logger context id, so log output from this
	 * bean instance can be told apart from other instances.
	 */
	private String instanceId = null;
	
	@Override		
	public void ejbCreate() throws CreateException
	{
		
		try
		{
			super.ejbCreate();
			// wait for up to 2 minutes until the queues have started up
			int count = 0;
			// Each pass sleeps 5 seconds and raises count, so 24 passes give the two-minute limit;
			// the loop ends early once getMicServiceInitDone returns true.
			while (true)
			{
				try
				{
					if (count >= 24 || MicService.getMicServiceInitDone())
					{
						break;
					}
					// sleep for 5 seconds
					Thread.sleep(5*1000);
				}
				catch (Exception ee)
				{
					ee.printStackTrace();
					count+=1;
					// sleep for 5 seconds
					Thread.sleep(5*1000);
				}
				count+=1;
			}
			// Reaching 24 means the service never reported ready; the RuntimeException is caught
			// below and rethrown as a CreateException, so the bean is not created.
			if (count >= 24)
			{
				throw new RuntimeException(Resolver.getResolver().getMessage("iface", "queuestartuperror").getMessage());
			}
			
			instanceId = OslcUtils.generateUniqueID();
			mdbUserInfo = SecurityUtil.getNewUserInfo();
		}
		catch (Exception ex)
		{
			// Every failure here, including the startup timeout, reaches the container as a
			// CreateException carrying the original message.
			throw new CreateException("Failed to find environment value. " + ex.getMessage());
		}
	}
	
	
	/**
	 * sets this MDB for thread level logging
	 */
	private void setThreadLogging( UserInfo userInfo, JMSData msgJmsData) throws RemoteException, MXException
	{
		// for thread logging
		Map<String,String> msgProperties = msgJmsData.getMessageProperties();
		// The queue's JNDI name is normalized through the MIC service so it forms the same key,
		// "MDBMIF." plus the normalized name, that the thread logger cache uses.
		String queueName = msgProperties.get("destjndiname");
		MicService srv = (MicService)MXServer.getMXServer().lookup("MIC");
		String normalizedQueueName = srv.getNormalizedName(queueName);

		LogInfo logInfo = ThreadLoggerCache.getInstance().getLogInfo("MDBMIF." + normalizedQueueName);
		// When no logger is configured for this queue, no context is created and the message is
		// processed with the default logging.
		if (logInfo != null)
		{
			MaxLoggerContext.createCurrentContext(logInfo, instanceId + "", userInfo); 
		}		
	}
	
	
	/* (non-Javadoc)
	 * @see psdi.iface.jms.JMSListenerBean#processMessage(psdi.iface.jms.JMSData)
	 */
	@Override
	protected void processMessage(JMSData msgJmsData) throws Exception
	{
		Map<String,String> msgProperties = null;
		try
		{
			msgProperties = msgJmsData.getMessageProperties();
			UserInfo userInfo = getUserInfo(msgProperties);
			
			// Logging is set before the processor runs, so the processor's log output is tied to
			// this queue's context.
			setThreadLogging( userInfo, msgJmsData);
			// messages read from the error queue are marked as redelivered
			if (errorQueue == true)
			{
				// Changes the same property map that is passed to the processor below, so the
				// processor sees the redelivered flag.
				msgProperties.put("redelivered", "true");
			}
									
			messageProcessorInstance.processMessage(msgProperties, msgJmsData.getMessageBody(), null, userInfo);
			// Only reached when processing did not throw, so the transaction is committed only for
			// a successful message.
			afterProcess(msgJmsData);
		}
		catch (Exception ex)
		{
			try
            {
				// Errors raised while handling the error are printed and dropped, so
				// processMessage does not pass processing failures on to its caller.
				super.processError(msgJmsData, ex);
            }
			catch (Exception eee)
            {
	            eee.printStackTrace();
            }
		}
		finally
        {
			// Both contexts are cleared in finally so the thread does not carry one message's
			// logging or integration state into the next message.
			if (IntegrationContext.getCurrentContext() != null)
			{
				IntegrationContext.destroyCurrentContext();
			}
			
			MaxLoggerContext.destroyCurrentContext();
        }
	}
	
	
	/**
	 * allows subclasses to add additional work after the message has been read
	 * by default commits the transaction
	 */
	protected void afterProcess(JMSData data) throws Exception
	{
		if (mxtrans != null)
    	{
    		mxtrans.commit();
    	}
	}	
	
	
	/* (non-Javadoc)
	 * @see psdi.iface.jms.JMSListenerBean#getUserInfo()
	 */
	@Override
	@Deprecated
	protected UserInfo getUserInfo() 
	{
		return mdbUserInfo;
	}	
	
	
	/**
	 * Ignores the message properties and returns the shared instance user; subclasses can override
	 * it to pick a user for each message.
	 */
	protected UserInfo getUserInfo(Map<String, String> msgProperties) throws MXException 
	{
		return mdbUserInfo;
	}
}
