/*
 * Scheduled task that clears Kafka integration error records. start() runs once to set the sleep
 * time to zero. setCrontaskInstance() records the "crontaskname.instancename" string used in the
 * log lines. Each cronAction() run uses the per-tenant cleaner when multitenancy is enabled;
 * otherwise it runs one KafkaErrorsCleanUp pass as the task's run-as user. Remote and Maximo
 * exceptions are logged rather than propagated out of cronAction.
 */
package psdi.iface.jms;

import java.rmi.RemoteException;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Crontask that cleans up Kafka integration errors
 * 
 */
public class KafkaErrorsCleanupCronTask extends SimpleCronTask {
	
	/**
	 * Used CrontaskParams
	 */
	private static CrontaskParamInfo params[] = null ;
	
	boolean stopOnError = true;

	protected static final MXLogger logger;
	
	private String qualifiedInstanceName = null;
	
	static
	{
		logger = MXLoggerFactory.getLogger("maximo.crontask.KafkaErrorsCleanup");
		// The task declares no crontask parameters, and getParameters returns this same shared
		// empty array on every call.
		params = new CrontaskParamInfo[0];
	}
	
	/**
	 * start
	 */
	public void start()	{
        try {
        	setSleepTime(0);
        } catch (Exception ex) {
        	// An exception while setting the sleep time is only logged, so start always returns
        	// normally.
        	if(logger.isErrorEnabled())
        	 logger.error(ex.getMessage(),ex);
        }
	}
	
	/**
	 * cronAction
	 */
	@SuppressWarnings("deprecation")
	public void cronAction() {
		try {
			logger.info("cronAction start for integration error tables " +
				"crontask " + qualifiedInstanceName + " for server " +
				MXServer.getMXServer().getName());
			// In multitenant mode the tenant cleaner looks up each tenant's own system user. In
			// single-tenant mode the run-as user of this instance is passed straight to the
			// cleanup.
			if(MXServer.isMTEnabled()) {
				KafkaTenantErrorsCleanUp kafkaErrorsCleanup = new KafkaTenantErrorsCleanUp();
				kafkaErrorsCleanup.cleanErrors();
			} else {
				KafkaErrorsCleanUp kafkaErrorsCleanup = new KafkaErrorsCleanUp();
			  kafkaErrorsCleanup.clearMessageReprocessing(getRunasUserInfo());	
			}
			
	} catch(RemoteException re) {
		logger.error(re.getMessage(), re);
	} catch(MXException e) {
		logger.error(e.getMessage(), e);
	} finally {
		// Getting the server name can throw RemoteException again, so the end-of-run log line
		// needs its own try.
		try {
			logger.info("cronAction end for Integration crontask "
				+ qualifiedInstanceName + " for server "
				+ MXServer.getMXServer().getName());
		} catch(RemoteException re) {
			logger.error(re.getMessage(), re);
		}
	}
}
	
	/* (non-Javadoc)
	 * @see psdi.server.SimpleCronTask#getParameters()
	 */
	public CrontaskParamInfo[] getParameters() throws MXException, RemoteException {
		return params;
	}
	
	 /* (non-Javadoc)
     * @see psdi.server.SimpleCronTask#setCrontaskInstance(psdi.app.system.CrontaskInstanceRemote)
     */
    public void setCrontaskInstance(CrontaskInstanceRemote crontaskInstance) {
    	try {
            super.setCrontaskInstance(crontaskInstance);
            
           // This is set only after the superclass call succeeds. If either lookup throws,
           // qualifiedInstanceName stays null and the start and end log lines print "null".
           qualifiedInstanceName = crontaskInstance.getString("crontaskname") + "." +
            		crontaskInstance.getString("instancename");
	   }catch (Exception ex) {
           logger.error(ex.getMessage(),ex);           
	    }
    }
}
