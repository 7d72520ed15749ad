/*
 * Puts integration messages onto queues. For outbound publishing, writeDataToQueue builds one
 * message per external system and groups the messages into a JMS transactable or a
 * message-provider transactable, which are added to the caller's MXTransaction rather than sent
 * here. For inbound data, the writeDataToQueueIn overloads resolve the queue from the sender and
 * enterprise service and send at once through writeToQueue. Every message carries a property map
 * (INTERFACE, SENDER, destination, destjndiname, tenant and tracking keys) that travels with the
 * payload. Queue settings come from MaxQueueCache: a non-empty provider on a queue routes the
 * message through a MessageHubProducer instead of a JMSProducer.
 */
package psdi.iface.jms;

import com.ibm.tivoli.maximo.fdmbo.ExpressionEvaluator;
import com.ibm.tivoli.maximo.messagehub.IMHUtil;
import com.ibm.tivoli.maximo.messagehub.Message;
import com.ibm.tivoli.maximo.messagehub.MessageHubProducer;
import com.ibm.tivoli.maximo.messagehub.MessageHubProviderFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import psdi.iface.mic.EntMicUtil;
import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.iface.mic.ExtSystemCache;
import psdi.iface.mic.ExtSystemInfo;
import psdi.iface.mic.ExternalDataInfo;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MaxExtIfaceIn;
import psdi.iface.mic.MaxExtIfaceInInfo;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.MsgTrackerFactory;
import psdi.iface.mic.PublishChannelCache;
import psdi.iface.mic.PublishInfo;
import psdi.iface.mic.XPathBuilder;
import psdi.iface.stax.MXStAXParser;
import psdi.iface.stax.XPathExpression;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**.
 * Writes integration messages to JMS queues and message providers
 * 
 *
 */
public class MEAQueueProcessor
{
	protected static final MXLogger 
	integrationLogger = MXLoggerFactory.getLogger("maximo.jms");
   
    public MEAQueueProcessor() {
        
    }

	/**
	 * Outbound convenience overload that always treats the data as a non-event publish.
	 */
	public void writeDataToQueue(MXTransaction mxtran,String sender,Map<String,ExternalDataInfo>finalData,UserInfo userInfo) throws MXException {
		writeDataToQueue(mxtran,sender,finalData,false,userInfo);
	
	}
    /**.
     * Writes the data to the outbound queues
     * @param mxtran
     * @param sender
     * @param finalData
     * @throws MXException
     */
    public void writeDataToQueue(MXTransaction mxtran,String sender,Map<String,ExternalDataInfo>finalData,boolean isEvent,UserInfo userInfo) throws MXException {
        // A null or empty map adds nothing to the transaction.
        if(finalData == null || finalData.size() == 0){
            return;
         }       
        try {
            // Both transactables are created up front, but each is added to the transaction only
            // if it receives at least one message.
            JMSMXTransactable transactable = new JMSMXTransactable();
            MIFMsgHubMXTransactable msgHubTxable = new MIFMsgHubMXTransactable();
            transactable.setUserInfo(userInfo);
            msgHubTxable.setUserInfo(userInfo);
            Iterator itr = finalData.keySet().iterator();
            Map<String,JMSData> mapOfMessages = new HashMap<String, JMSData>();
            Map<String,JMSData> mapOfProviderMessages = new HashMap<String, JMSData>();
            while(itr.hasNext()){
                String extSystem = (String)itr.next();
                ExternalDataInfo extData = finalData.get(extSystem);
                byte [] jmsData = extData.getQueueData();
                // External systems without queue data get no entry in either message map.
                if(jmsData == null)
                    continue;
                String queueName = getOutQueueToWrite(extSystem);
                // The queue name comes from the external system's outbound queue. Its cached
                // config decides the JMS or provider route and the text or compress form.
                QueueConfig config = (QueueConfig) MaxQueueCache.getInstance().
                                  getQueueConfig().get(queueName);
                String provider = config.getProvider();

				
                // These base properties come from the external data. Later steps may overwrite
                // them, in this order: endpoint properties, then non-empty integration-context
                // values for four of the keys.
                Map<String, String> properties = new HashMap<String, String>();
                properties.put("INTERFACE", extData.getIfaceName());
                properties.put("SENDER", sender);
                properties.put("destination", extSystem);
                properties.put("interfacetype",extData.getIfaceType());
                properties.put("destjndiname",queueName);
                properties.put("MEAMessageID", extData.getUniqueId());
                if (IntegrationContext.getCurrentContext() != null) {
                	// The "endpoint" property is either one name that applies to every system, or
                	// a map keyed by external system and then by interface name. For example,
                	// {SYS_A={IFACE_X=EP1}} gives "EP1" for SYS_A publishing IFACE_X and no
                	// endpoint for any other pair.
                	Object ep = IntegrationContext.getCurrentContext().getProperty("endpoint");
                	String endPointName = null;
                	if (ep != null ) {
                		if (ep instanceof String){
                			endPointName = ep.toString();
                		}
                		else {
                			Map<String,Map<String,String>> map = (Map<String,Map<String,String>>)ep;
                			Map<String,String> pubMap = map.get(extSystem);
                			if (pubMap != null) {
                				endPointName = pubMap.get(extData.getIfaceName());
                			}
                		}
                	}
                	// An empty endpoint name is not stored, so the message carries no "endpoint"
                	// key in that case.
                	if(endPointName != null && endPointName.length() > 0){
                    	properties.put("endpoint",endPointName);
                    }
                	// Each endpoint property is copied as a string, and null values are kept as
                	// keys with null values. A property named like a base key (for example
                	// MEAMessageID) replaces that base value.
                	Map<String, Object> epMetaData = (Map<String, Object>) IntegrationContext.getCurrentContext().getProperty("endpointprops");
                	if (epMetaData != null && epMetaData.size() > 0) {
                		Set<Map.Entry<String, Object>> set = epMetaData.entrySet();
                		Iterator<Map.Entry<String, Object>> it = set.iterator();
                		while (it.hasNext()) {
                			Map.Entry<String, Object> entry = it.next();
                			if (entry.getValue() == null) {
                				properties.put(entry.getKey(), null);
                			} else {
                				properties.put(entry.getKey(), entry.getValue().toString());
                			}
                		}
                	}
                	// A non-empty context value wins for INTERFACE, SENDER, destjndiname and
                	// destination, even over an endpoint property with the same name.
                	String ifaceNameO = IntegrationContext.getCurrentContext().getStringProperty("INTERFACE");
                    if(ifaceNameO != null && ifaceNameO.length() > 0){
                    	properties.put("INTERFACE",ifaceNameO);
                    }
                    String senderO = IntegrationContext.getCurrentContext().getStringProperty("SENDER");
                    if(senderO != null && senderO.length() > 0){
                    	properties.put("SENDER",senderO);
                    }
                    String queueNameO = IntegrationContext.getCurrentContext().getStringProperty("destjndiname");
                    if(queueNameO != null && queueNameO.length() > 0){
                    	properties.put("destjndiname",queueNameO);
                    }
                    String destO = IntegrationContext.getCurrentContext().getStringProperty("destination");
                    if(destO != null && destO.length() > 0){
                    	properties.put("destination",destO);
                    }
                }
                // In multitenant mode the current tenant id and the publishing user's login are
                // added, so userInfo must be non-null on this path.
                if(MXServer.isMTEnabled()) {
                	properties.put("TENANTID", ""+MXServer.getTenantContext());
                	properties.put("USER", userInfo.getLoginID());
                }
                try {
                    // The publish channel is looked up by the INTERFACE value after any context
                    // override, so an override also changes which channel's tracking settings
                    // apply.
                    PublishInfo pubInfo = PublishChannelCache.getInstance().getPublishInfo(properties.get("INTERFACE"));                        
					// The mimetype defaults to XML. Only an exact context value of
					// "application/json" switches both the property and the extraction below to
					// JSON.
					properties.put("mimetype", "application/xml");
					boolean isJSON = false;
					if (IntegrationContext.getCurrentContext() != null) {
						String type =  IntegrationContext.getCurrentContext().getStringProperty("mimetype");
						if (type != null && type.equals("application/json")) {
							properties.put("mimetype", type);
							isJSON = true;
						}
					}
                    // Any exception in this tracking block is logged by the catch below. The
                    // message is still built and queued, without any tracking properties that were
                    // not yet set.
                    boolean txnTrkEnabled = pubInfo.isTxnTrkEnabled();
                    if(txnTrkEnabled)
                    {
                        properties.put("MSG_TRK_ENABLED", MXFormat.booleanToString(txnTrkEnabled));
                        properties.put("MSG_TRK_STORE_MSG", MXFormat.booleanToString(pubInfo.isStoreMsg()));
                        properties.put("msgoperation",pubInfo.getMessageType());
                        // MSG_OP_MODE is filled with the external system's endpoint name.
                        properties.put("MSG_OP_MODE", 
                        		ExtSystemCache.getInstance().
                        		getExtSystemInfo(extSystem).getEndPointName());
                        properties.put("msgstatus", "RECEIVED");
                        properties.put("MSG_TRK_EXTSYS", properties.get("destination"));
                        XPathBuilder path = null;
						XPathExpression expr = null;
						List<String> list = null;
                        String fieldValue = null;
                        // The external message id is extracted from the payload itself. JSON goes
                        // through the JSON evaluator. XML is evaluated with the channel's XPath,
                        // and the matches are joined with commas, with the length of
                        // MAXINTMSGTRK.EXTMSGIDFIELDDATA passed as the limit. Matches "A1" and
                        // "B2" give "A1,B2".
                        if(pubInfo.getExtMsgIDField() != null){
                        	if (isJSON) {
                        		 fieldValue = EntMicUtil.evaluateJSONForSrvMsgTrk(pubInfo.getExtMsgIDField(), jmsData);
                        	} else {
                        		path = new XPathBuilder(pubInfo.getExtMsgIDField());
	                        	expr = new XPathExpression(path.getPath(),path.getNamespaces());
	                        	list = MXStAXParser.getInstance().evaluateXPath(jmsData,expr);
	                        	int extIdLen =  MXServer.getMXServer().getMaximoDD().getMboSetInfo("MAXINTMSGTRK").getMboValueInfo("EXTMSGIDFIELDDATA").getLength();
	                        	fieldValue = MicUtil.getConcatenatedValuesList(list, ',', extIdLen);
                        	}
                        	properties.put("msgkeyval",fieldValue);
                        }
                        // This works the same as the message id, but uses the search field and the
                        // SEARCHFIELDDATA length. fieldValue is reused, so each key is set only
                        // from its own evaluation.
                        if(pubInfo.getSearchField() != null){
                        	if (isJSON) {
                        		fieldValue = EntMicUtil.evaluateJSONForSrvMsgTrk(pubInfo.getSearchField(), jmsData);
                        	} else {
	                        	path = new XPathBuilder(pubInfo.getSearchField());
	                        	expr = new XPathExpression(path.getPath(),path.getNamespaces());
	                        	list = MXStAXParser.getInstance().evaluateXPath(jmsData,expr);
	                        	int searchIdLen =  MXServer.getMXServer().getMaximoDD().getMboSetInfo("MAXINTMSGTRK").getMboValueInfo("SEARCHFIELDDATA").getLength();
	                        	fieldValue = MicUtil.getConcatenatedValuesList(list, ',', searchIdLen);
                        	}
                        	properties.put("searchfieldval",fieldValue);
                        }
                        
                        // The expression evaluator is cleared only when a JSON evaluation actually
                        // ran for this message.
                        if (isJSON && (pubInfo.getSearchField() != null || pubInfo.getExtMsgIDField() != null)) {
	                	    // Clear the expression evaluator context.
	                	    ExpressionEvaluator.getInstance().clear();
                        }
                    
                    }
                }catch(Exception exc){
                    MicUtil.INTEGRATIONLOGGER.error(exc.getMessage(),exc);
                }
                JMSData data = null;
                // A text message is built only for text queues with no provider. Provider-bound
                // data always stays as bytes with the queue's compress flag, because the provider
                // path wraps bytes itself.
                if(config.isText() && (provider == null || provider.isEmpty()))
                	data = new JMSData(new String(jmsData,"UTF-8"), properties);
                else
                	data = new JMSData(jmsData, properties,config.isCompress());
				// The maps are keyed by external system, so each call yields at most one message
				// per system.
				if (provider != null && !provider.isEmpty()) {
					mapOfProviderMessages.put(extSystem, data);
				} else {
					mapOfMessages.put(extSystem, data);
				}
                
            }            
            // Only non-empty maps are added, so one call adds at most one JMS transactable and one
            // provider transactable to mxtran.
            if(mapOfMessages.size() > 0){
                transactable.setMessages(mapOfMessages);
                transactable.setIsEvent(isEvent);
    	        mxtran.add(transactable); 
            }
			if (mapOfProviderMessages.size() > 0) {
				msgHubTxable.setMessages(mapOfProviderMessages);
				msgHubTxable.setIsEvent(isEvent);
				mxtran.add(msgHubTxable);
			}
        }         
        catch(Exception e) {
            if(integrationLogger.isErrorEnabled()){
                integrationLogger.error(e.getMessage(), e);
            }
            // Every failure in the loop, such as a missing queue config, is logged here and
            // replaced by the generic queueprocesserror. The original exception is not attached to
            // it.
            throw new MXApplicationException("iface", "queueprocesserror");
        }        
    }
    /**
     * Inbound write with an explicit compress flag. It resolves the queue, records the queue name
     * in destjndiname, and delegates to the four-argument writeToQueue.
     */
    public void writeDataToQueueIn(byte[] jmsData, Map<String, String> properties,boolean compress) throws MXException{
    	String queueName = getInQueueToWrite(properties);
        properties.put("destjndiname", queueName);
        writeToQueue(jmsData, properties, queueName,compress);
    }
    /**.
     * Writes the data to queue
     * @param jmsData
     * @param sender
     * @param ifaceName
     * @throws MXException
     */
    public void writeDataToQueueIn(byte [] jmsData,String sender,String ifaceName) throws MXException{
    	// No login id is given, so the USER property ends up with a null value.
    	writeDataToQueueIn(jmsData, sender, ifaceName, null);
    }
    
    /**
     * Overloaded
     */
    public void writeDataToQueueIn(byte [] jmsData,String sender,String ifaceName, String loginId) throws MXException {
    	// Builds the minimal property map for an inbound message. getInQueueToWrite adds
    	// interfacetype, and writeToQueue adds the tracking keys.
    	Map<String,String> properties = new HashMap<String,String>();
    	properties.put("SENDER", sender);
        properties.put("INTERFACE", ifaceName);
        properties.put("USER", loginId);
        String queueName = getInQueueToWrite(properties);
        properties.put("destjndiname", queueName);
        writeToQueue(jmsData, properties, queueName);
    }
    
    /**
     * The caller's map is changed in place: destjndiname, interfacetype and the tracking keys are
     * added to it.
     */
    public void writeDataToQueueIn(byte[] jmsData, Map<String, String> properties) throws MXException{
        String queueName = getInQueueToWrite(properties);
        properties.put("destjndiname", queueName);
        writeToQueue(jmsData, properties, queueName);
        
    }
        
    
   /**
    * Sends one payload to the given topic through a MessageHubProducer. A null provider name uses
    * the factory's default instance. A MEAMessageID is generated when absent, so tracking has an
    * id to record. Tracking is recorded before sendMessage, and its result is returned.
    */
   public boolean writeToMessageProvider(byte[] extData, Map<String, String> properties, String kafkatopic,
			String kafkaprovider,boolean compress) throws MXException,IOException {
    	MessageHubProducer kProducer = null;
		Map<String, String> cfg = new HashMap<String,String>();
		cfg.put("topic", kafkatopic);
		kProducer = kafkaprovider == null ? MessageHubProviderFactory.getInstance().getMessageHubProducer(cfg)
				: MessageHubProviderFactory.getInstance(kafkaprovider).getMessageHubProducer(cfg);
		Map<String, String> md = new HashMap<String, String>();
		if (!properties.containsKey("MEAMessageID"))
			properties.put("MEAMessageID", MessageUtil.generateUniqueID());

		/**
		 * Unless a null key is configured, set key to sender~interface name 
		 */
		boolean kafkaNullKey = MicUtil.getBooleanProperty("mxe.int.kafkausenullkey", false);
		// By default the message key is "SENDER~INTERFACE", for example "SYS_A~IFACE_X". Setting
		// mxe.int.kafkausenullkey to true leaves the key out of the metadata entirely.
		if(!kafkaNullKey) {
			md.put("key", properties.get("SENDER")+"~"+properties.get("INTERFACE"));
		}
		
		// The whole property map is serialized into the JSON payload together with the data,
		// compressed or not according to the compress argument.
		Message data = new Message(md, IMHUtil.createPayloadAsJSON(properties, extData,compress));
		boolean msgTrack = MsgTrackerFactory.getMsgTracker().trackMessage(properties, extData);
		boolean sent = false;
		try {
			kProducer.sendMessage(data);
			sent = true;
		} finally {
			if (!sent && msgTrack) {
				MicUtil.INTEGRATIONLOGGER
						.error("Rolling back message tracking log for message id " + properties.get("MEAMessageID"));
				MsgTrackerFactory.getMsgTracker().rollbackTrackingLog(properties.get("MEAMessageID"));
			}
		}
		return msgTrack;
	}
   
    
    /**.
     * Writes to given queue
     * @param extData
     * @param properties
     * @param queueName
     * @throws MXException
     */
    public void writeToQueue(byte[] extData, Map<String,String> properties, String queueName) throws MXException{
		if(MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
    		MicUtil.INTEGRATIONLOGGER.debug("queue name ="+queueName);
    	// Inbound send used for text-capable queues. The queue config must exist in MaxQueueCache
    	// for this name.
    	QueueConfig config = (QueueConfig)MaxQueueCache.getInstance().getQueueConfig().get(queueName);
		Properties env = config.getEnv();
		JMSProducer producer = null;
		String provider = config.getProvider();
		boolean msgTracked = false;
		try {
			// Tracking info is prepared from the payload before routing. MSG_TRK_EXTSYS is the
			// sender, because inbound messages are tracked against their source system.
			EntMicUtil.prepareEntSrvMsgTrkInfo(properties, extData);
			String extSysName = properties.get("SENDER");
			properties.put("MSG_TRK_EXTSYS", properties.get("SENDER"));
			if (!properties.containsKey("MEAMessageID"))
				properties.put("MEAMessageID", MessageUtil.generateUniqueID());
			if (MXServer.isMTEnabled()) {
				properties.put("TENANTID", "" + MXServer.getTenantContext());
			}

			if (provider != null && !provider.isEmpty()) {
				// The provider path always passes compress=true, whatever the queue's own compress
				// setting is.
				msgTracked = writeToMessageProvider(extData, properties, config.getQueueName(), provider, true);
			} else {
				JMSData data = null;
				// On text queues the bytes are decoded with the sender's JMS encoding. The
				// "encoding" property is set only when the external system configures one. For
				// example, with no configured encoding the bytes are read as UTF-8 and no
				// "encoding" key is added.
				if (config.isText()) {
					/**
					 * get encoding from the extsysinfo
					 * set it in the properties
					 */
					String encoding = ExtSystemCache.getInstance().
							getExtSystemInfo(extSysName).getJMSMessageEncoding();
					if(encoding == null) {
						encoding = "UTF-8"; //default
					}else {
						properties.put("encoding", encoding);
					}
					data = new JMSData(new String(extData, encoding), properties);
				} else {
					data = new JMSData(extData, properties, config.isCompress());
				}

				// A new producer is opened for each message, and the finally block closes it
				// whether or not the send succeeds.
				producer = new JMSProducer(queueName, config.getConfactName(), 0, env);
				// Tracking is recorded before the send. If the send throws, the catch can roll
				// back the tracking entry by MEAMessageID.
				msgTracked = MsgTrackerFactory.getMsgTracker().trackMessage(properties, data.getMessageBody());
				producer.sendMessage(data, false);
			}

		} catch (Exception e) {
			// The tracking log is rolled back only when tracking succeeded. An MXException is
			// rethrown unchanged; any other exception is wrapped as unablewritetoqueue.
			if (msgTracked) {
				MicUtil.INTEGRATIONLOGGER
						.error("Rolling back message tracking log for message id " + properties.get("MEAMessageID"));
				MsgTrackerFactory.getMsgTracker().rollbackTrackingLog(properties.get("MEAMessageID"));
			}
			if (e instanceof MXException) {
				throw (MXException) e;
			} else {
				throw new MXSystemException("iface", "unablewritetoqueue", e);
			}
		} finally {
			if (producer != null) {
				producer.close();
			}
		}
	}
    
    /**
     * Resolves the inbound queue in a fixed order of checks. A missing or disabled sender throws
     * invalidextsystem. An unknown service, or a sender interface with no listed services, throws
     * invalid_interface. A disabled sender interface throws Interfaceindisabled. A null queue
     * throws noqueue. As a side effect, interfacetype is written into the property map.
     */
    private String getInQueueToWrite(Map<String,String>properties) throws MXException{
        String sender = properties.get("SENDER");
        String ifaceName = properties.get("INTERFACE");
        ExtSystemInfo info = ExtSystemCache.getInstance().getExtSystemInfo(sender);
        if(info != null && info.isEnabled()){
        	EnterpriseServiceInfo ifaceInfo = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(ifaceName);
        	if(ifaceInfo == null){
        		String params [] = new String[1];
        		params[0] = ifaceName;
        		throw new MXApplicationException("iface","invalid_interface",params);
        	}
        	String ifaceType = ifaceInfo.getIfaceType();
            properties.put("interfacetype", ifaceType);
            MaxExtIfaceInInfo extInfo = MaxExtIfaceIn.getMaxExtIfaceIn().getMaxExtIfaceInInfo(sender,ifaceName);            
            List<EnterpriseServiceInfo> allLists = extInfo.getIntegrationService();
            if(allLists == null || allLists.size() == 0){
                String params [] = new String[1];
                params[0] = ifaceName;
                throw new MXApplicationException("iface","invalid_interface",params);
            }
            if(!extInfo.isEnabled()){
            	String params [] = new String[2];
                params[0] = ifaceName;
                params[1] = extInfo.getExtSysName();
                throw new MXApplicationException("iface","Interfaceindisabled",params);
            }
            // A continuous interface uses the sender's continuous inbound queue; otherwise the
            // sequential inbound queue is used.
            boolean continuous = extInfo.isContinuous();
            String queueName = null;
            if(continuous)
                queueName = info.getQueueNameInCont();
            else
                queueName = info.getQueueNameInSeq();
            if(queueName == null){
                String param [] = new String[1];
                param[0] = sender;
                throw new MXApplicationException("iface","noqueue",param); 
            }
            return queueName;
        }else{
            String params [] = new String[1];
            params[0] = sender;
            throw new MXApplicationException("iface","invalidextsystem",params);
        }
    }
    
    /**
     * Unlike the three-argument overload, this one adds no tenant id and no text decoding. The JMS
     * message is always built as bytes with the queue config's compress flag.
     */
    public void writeToQueue(byte[] extData, Map<String,String> properties, String queueName,boolean compress) throws MXException{
    	QueueConfig config = (QueueConfig)MaxQueueCache.getInstance().getQueueConfig().get(queueName);
    	
    	JMSProducer producer = null;
    	MessageHubProducer kProducer = null;
		String provider = config.getProvider();

		boolean msgTracked = false;
		try {
			EntMicUtil.prepareEntSrvMsgTrkInfo(properties, extData);
			// Inbound messages are tracked against the sender system, just as in the
			// three-argument overload.
			properties.put("MSG_TRK_EXTSYS", properties.get("SENDER"));

			if (provider != null && !provider.isEmpty()) {
				msgTracked = writeToMessageProvider(extData, properties, config.getQueueName(), provider, true);
			} else {
				Properties env = config.getEnv();
				JMSData data = new JMSData(extData, properties, config.isCompress());

				// A new producer is opened for each send and is closed in the finally block below.
				producer = new JMSProducer(queueName, config.getConfactName(), 0, env);
				msgTracked = MsgTrackerFactory.getMsgTracker().trackMessage(properties, data.getMessageBody());
				producer.sendMessage(data, false);
			}
		} catch (Exception e) {
			// The tracking rollback and exception mapping match the three-argument overload.
			if (msgTracked) {
				MicUtil.INTEGRATIONLOGGER
				.error("Rolling back message tracking log for message id " + properties.get("MEAMessageID"));
				MsgTrackerFactory.getMsgTracker().rollbackTrackingLog(properties.get("MEAMessageID"));
			}
			if (e instanceof MXException) {
                throw (MXException) e;
            } else {
                throw new MXSystemException("iface", "unablewritetoqueue", e);
            }
		}finally {
			if (producer != null) {
                producer.close();
            }
		}
    }
    /**.
     * @param extSysName
     * @return out queue
     * @throws MXException
     */
    private String getOutQueueToWrite(String extSysName) throws MXException{
        // The outbound queue is the external system's configured out queue, read from
        // ExtSystemCache.
        return ExtSystemCache.getInstance().getExtSystemInfo(extSysName).getQueueNameOut();        
    }
    
}
