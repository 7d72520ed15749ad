package psdi.iface.jms;

import java.rmi.RemoteException;
import java.util.Map;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.MsgTrackerFactory;
import psdi.iface.mic.StructureData;
import psdi.iface.util.LRUCache;
import psdi.iface.util.SecurityUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.MXServerRemote;
import psdi.server.SimpleCronTask;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Crontask that consumes messages from a JMS queue and hands them to the
 * configured message processor.
 * 
 */
public class JMSQueueCronTask extends SimpleCronTask {
	private static CrontaskParamInfo[] params = null;

	static{
		params = new CrontaskParamInfo[5];

		params[0] = new CrontaskParamInfo();
		params[0].setName("QUEUENAME");

		params[1] = new CrontaskParamInfo();
		params[1].setName("MESSAGEPROCESSOR");

		params[2] = new CrontaskParamInfo(); 
		params[2].setName("TARGETENABLED");
		params[2].setDefault("0");
		
		params[3] = new CrontaskParamInfo();
		params[3].setName("SELECTOR");
		
		params[4] = new CrontaskParamInfo();
		params[4].setDefault("0");
		params[4].setName("ERRORQUEUE");
		
	}
	private JMSQueueConsumer consumer = null;
	private MessageProcessor processor = null;
	private UserInfo userInfo = null;
	private MessageErrorHandler msgErrHandler = null;
	
	protected static final MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.integration");
	//used to see whether we're a continuous cronjob i.e. 
	//keep processing messages even if an error occurs 
	boolean stopOnError = true;
	private String qualifiedInstanceName = null;
	private String selector = null;
	private String queueName = null;
	private String messageProcessor = null;
	private boolean errorQueue = false;
	private boolean propagateUser = false;
	
	//this is a small LRU cache that's used to store UserInfo objects if
	//we're piggybacking off the queue
	private Map<String, UserInfo> userCache = null;
	private int queueUserCacheSize = 10; //default max cache size

	public void init(){
		try{
			//see if we need to piggyback off the queue
			String prop = MXServer.getMXServer().getProperty("mxe.int.propagateuser");
			this.propagateUser = prop == null ? false : MXFormat.stringToBoolean(prop);
			
			MicService ms = (MicService) MXServer.getMXServer().lookup("MIC");
			userInfo = ms.getNewUserInfo();
			
			String isContinuous = System.getProperty(this.qualifiedInstanceName + ".isContinuous");
			if (isContinuous != null && isContinuous.trim().length() > 0){
				this.stopOnError = !MXFormat.stringToBoolean(isContinuous);
			}

			String queueUserCache = MXServer.getMXServer().getProperty("mxe.int.queueusercachesize");
			if (queueUserCache != null)
			{
				try {
					this.queueUserCacheSize = Integer.parseInt(queueUserCache);
				}
				catch(Exception e){
					integrationLogger.error(e.getMessage(),e);
				}
			}
			
			this.userCache = new LRUCache(this.queueUserCacheSize);
		} 
		catch(Exception e){
			integrationLogger.error(e.getMessage(), e);
		}
	}
	public void start(){
		try{
			integrationLogger.info("Attempting to start Integration crontask " + qualifiedInstanceName 
					+ " for queue=" + getParamAsString("QUEUENAME") + " on server " + MXServer.getMXServer().getName()); 
			if( !stopOnError ){
				integrationLogger.info("Integration crontask " + qualifiedInstanceName + " for queue=" + getParamAsString("QUEUENAME")
				+ " with selector=" + selector);
			}
			
			setSleepTime(0);// to make sure we wakeup immediately
			
		} catch (Exception e) {

			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error(e.getMessage(), e);
			}

		}
	}

	private void cacheResources() throws Exception{
		//create and cache a message processor
		this.processor = (MessageProcessor) Class.forName( messageProcessor ).newInstance(); 
		msgErrHandler = MessageErrorHandlerFactory.getInstance().getMsgErrHandler(queueName);
		killConsumer();
		createConsumer();
	}

	private void refreshSettings(){
		try {
			selector = getParamAsString("SELECTOR");
			queueName = getParamAsString("QUEUENAME");
			try{
				errorQueue = getParamAsBoolean("ERRORQUEUE");
				integrationLogger.debug("ERRORQUEUE set to "+ errorQueue + " for cron "+qualifiedInstanceName);
			}
			catch(MXException me){
				errorQueue = false;
				integrationLogger.debug("Error reading ERRORQUEUE property - setting default value to "+ errorQueue + " for cron "+qualifiedInstanceName);
			}
			messageProcessor = getParamAsString("MESSAGEPROCESSOR");
			// recreate the processor, error handler and consumer
			cacheResources();
		} catch (Exception e) {
			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error(e.getMessage(), e);
			}
		}
	}

	private void createConsumer()  throws MXException {
		QueueConfig qcfg = MaxQueueCache.getInstance()
		.getQueueConfig(queueName);
		if( qcfg == null ){
			String params[] = {queueName};
			throw new MXApplicationException("iface", "InvalidQueueName",params);
		}

		this.consumer = new JMSQueueConsumer( queueName, qcfg.getConfactName(),selector,
				1, qcfg.getEnv());
	}


	public void killConsumer() {
		if (consumer != null) {
			consumer.close();
		}
	}


	public void cronAction() {

		try {

			integrationLogger.info("cronAction start for Integration crontask " + this.qualifiedInstanceName 
					+ " for queue=" + queueName + " with selector="+selector + " for server " 
					+ MXServer.getMXServer().getName()); 

			// refresh our settings in case the user just changed some 
			// settings in the 'CONFIGURE JOBS' UI
			refreshSettings();

			if( msgErrHandler == null || processor== null ){
				integrationLogger.error("JMSQueueCronTask.cronAction() - unable to consume messages for task " 
						+ this.qualifiedInstanceName 
						+ " as error handler/processor is null. Please verify the crontask configuration. queuename "
						+  queueName + " with selector " + selector + " and processor " + messageProcessor
						+ ".. going to sleep..");
				return;
			}

			if( consumer == null || !consumer.isValid()){
				integrationLogger.error("JMSQueueCronTask.cronAction() - Cannot create a valid jms consumer " + consumer + " for crontask " 
						+ this.qualifiedInstanceName + ". Will go back to sleep - server name " + MXServer.getMXServer().getName());
				return;
			}
			
			if (integrationLogger.isDebugEnabled()){
				integrationLogger.debug("got consumer " + consumer + " for task " + this.qualifiedInstanceName 
						+ " with queue name " + queueName + " with selector " + selector + " and processor " 
						+ messageProcessor + " and error handler " + msgErrHandler + " server name " + MXServer.getMXServer().getName());
			}
			
			while( getMessage() ){
				//	keep looping until no more messages
			}
		}

		catch (RemoteException e) {
			integrationLogger.error(e.getMessage(), e);
		}
		finally{
			try {

				integrationLogger.info("cronAction end for Integration crontask " + this.qualifiedInstanceName 
						+ " for queue=" + queueName + " with selector="+selector + " for server " 
						+ MXServer.getMXServer().getName()); 

			} catch (RemoteException e) {
				integrationLogger.error(e.getMessage(), e);
			}  

			killConsumer();
			consumer = null;
		}
	}

	public CrontaskParamInfo[] getParameters() throws MXException,
	RemoteException {
		return params;
	}

	public synchronized boolean isOKToRun(MXServerRemote server) {
		try {
			boolean targetEnabled = this.getParamAsBoolean("TARGETENABLED");

			if (!targetEnabled) {
				return true;
			}

			String val = System.getProperty(this.qualifiedInstanceName);
			if( val != null && MXFormat.stringToBoolean(val)){
				if (integrationLogger.isDebugEnabled()){
					integrationLogger.debug("isOKToRun - OK to run task " + this.qualifiedInstanceName 
							+ " with queue name " + queueName + " with selector " + selector + " and processor " 
							+ messageProcessor + " and error handler " + msgErrHandler + " server name " + MXServer.getMXServer().getName());
				}				
				return true;
			}
			if (integrationLogger.isDebugEnabled()){
				integrationLogger.debug("isOKToRun - NOT OK to run task " + this.qualifiedInstanceName 
						+ " with queue name " + queueName + " with selector " + selector + " and processor " 
						+ messageProcessor + " and error handler " + msgErrHandler + " server name " + MXServer.getMXServer().getName());
			}				

			return false;
		}

		catch (Exception e) {
			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error(e.getMessage(), e);
			}
			return true;
		}
	}

	public void stop(){
		killConsumer();
		try{
			integrationLogger.info("Stopping Integration crontask " + this.qualifiedInstanceName + " for server " + MXServer.getMXServer().getName());
		}
		catch(RemoteException re){
			if( integrationLogger.isErrorEnabled() ) {
				integrationLogger.error(re.getMessage(), re);
			}
			
		}
	}

	protected UserInfo getUserInfo(Map<String, String> msgProperties) throws MXException {
		
	  if(this.propagateUser && msgProperties.get("USER") != null)
	  {
		  //user being piggybacked over the queue
		  MicUtil.INTEGRATIONLOGGER.debug("propagating user through queue");
		  
		  String loginid = msgProperties.get("USER");
		  
		  if(loginid == null) {
			  return this.userInfo;
		  }
		  else {
			  if (this.userCache.containsKey(loginid)) {
				  //no need to create a new user info as we've seen this user before
				  return this.userCache.get(loginid); 
			  }
			  else {
				  UserInfo userInfo = SecurityUtil.getNewUserInfo(loginid);
				  this.userCache.put(loginid, userInfo);
				  
				  return userInfo;
			  }			  
		  }
	  }
	  else
	  {
		  //no user being piggybacked over the queue
		  return this.userInfo;
	  }
		
	}

	private boolean getMessage() {
		JMSData data = null;
		Map<String, String> properties = null;

		try {

			// disablejmssessiontx=true indicates this is a sequential queue;
			// first see if there is an error message to process on this queue
			if (MicUtil.getBooleanProperty("mxe.int.disablejmssessiontx",
					false)) {

				data = msgErrHandler.getErrorMsgForSeqQueue(queueName);
			}

			if (data == null) { // no error msgs on the queue
				data = consumer.getMessage(false);
			}

			// if we got anything at all, check with the message handler to see
			// whether the redelivered message needs to be processed
			if (data != null) {
				properties = data.getMessageProperties();
				if (errorQueue) {
					properties.put("redelivered", "true");
				}
				if (properties.get("redelivered") != null) {

					int ret = msgErrHandler.canProcess(properties);
					if (ret == 1) {
						// message has been handled, clean up and return
						msgErrHandler.success(data);
						consumer.commitTx();
						return true;
					} else if (ret == 2) { // we should not process this
						// msg
						consumer.rollbackTx();
						return false;
					}
					// The message could have been redelivered because it was an
					// error and then corrected by the user.Check for this.
					else {
						JMSData correctedData = msgErrHandler
								.getCorrectedFile(data);
						if (correctedData != null) {
							data = correctedData;
						}
					}
				}

				psdi.txn.MXTransaction structData = null;
				IntegrationContext.createCurrentContext().setProperty("erdata", new StructureData(data.getMessageBody()));
				processor.processMessage(properties, data.getMessageBody(),
						structData, getUserInfo(properties));

				properties.put("msgstatus", "PROCESSED");
				MsgTrackerFactory.getMsgTracker().trackMessage(properties);

				// message has been processed, clean up and return
				msgErrHandler.success(data);
				consumer.commitTx();
				return true;
			} else { // did not receive any messages from the queue
				consumer.rollbackTx();
				return false;
			}
		}

		catch (Exception ex) {
			try {
				// properties are null if the failure happened before a
				// message was read. Just ignore
				if(properties != null){
					if (properties.containsKey("extractfileid")) 
					{
						properties.put("msgstatus", "EXTRACT");
						if( MicUtil.INTEGRATIONLOGGER.isDebugEnabled() ) {
							MicUtil.INTEGRATIONLOGGER.debug("Attempting to initiate msg tracking for jms crontask " + qualifiedInstanceName + " for msg with EXTRACT status");
						}
					}
					else{
						properties.put("msgstatus", "ERROR");
						if( MicUtil.INTEGRATIONLOGGER.isDebugEnabled() ) {
							MicUtil.INTEGRATIONLOGGER.debug("Attempting to initiate msg tracking for jms crontask " + qualifiedInstanceName + " for msg with ERROR status");
						}						
					}
					String errMsg = ex.getMessage();
					if(ex.getCause() != null && ex.getCause() != ex){
						errMsg = ex.getCause().getMessage();
					}

					properties.put("msgerrmsg", errMsg);
				    MsgTrackerFactory.getMsgTracker().trackMessage(properties);
				}
			} 
			catch (Exception e) {
				if (integrationLogger.isErrorEnabled()) {
					integrationLogger.error(e.getMessage(), e);
				}				
			}
			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error(ex.getMessage(), ex);
			}
			// let the error handler decide whether to commit or roll back
			handleError(ex, properties);
			// return false to indicate no more messages should be processed
			// unless this is a continuous crontask
			return !this.stopOnError;
		}
		finally{
			if (IntegrationContext.getCurrentContext() != null) IntegrationContext.destroyCurrentContext();			
		}

	} // get message

	public void setCrontaskInstance( CrontaskInstanceRemote inst) {
		try {
			super.setCrontaskInstance(inst);
			this.qualifiedInstanceName = inst.getString("crontaskname") + "." + inst.getString("instancename");
		} catch (Exception e) {
			integrationLogger.error(e.getMessage(), e);
		}

	}

	private void handleError(Exception t, Map<String, String> properties) {
		boolean complete = false;
		if( msgErrHandler != null ){
			try {
				complete = msgErrHandler.handleError(t, properties);
			} catch (Exception e) {
				if( integrationLogger.isErrorEnabled() ) {
					integrationLogger.error(e.getMessage(), e);
				}

			}
		}
		if( consumer != null ){
			try {
				if( complete ){
					consumer.commitTx();
				}
				else{
					consumer.rollbackTx();
				}
			} 
			catch (Exception e) {
				if( integrationLogger.isErrorEnabled() ) {
					integrationLogger.error(e.getMessage(), e);
				}
			}
		}
	}

	public MboRemote getParameterValidationMbo(CrontaskInstanceRemote instance) throws MXException, RemoteException 
	{
		MboSetRemote set = instance.getMboSet("$$JMSQConsumerCronParam",
				"JMSQCONSUMERCRONPARAM", "1=1");

		if (set.isEmpty()) {
			return set.add();
		} else {
			return set.getMbo(0);
		}
	}
}
