/*
 * Sends the documents of an inbound file, one at a time, to the integration queue of an external
 * system, either a JMS queue or a message-hub topic chosen by the queue configuration; in preview
 * mode it instead runs each document through the integration service inside a transaction that is
 * rolled back. The constructor picks the user, opens the producer outside preview, and for file
 * extracts prepares statements on a dedicated connection that keep a maxinterrorextract row for
 * the source file. writeToQueue stamps routing headers, sends, and tracks the message; non-client
 * runs commit after each message, while client imports keep tracking on a separate connection
 * until commit. Documents that fail preview are gathered into a JDOM master document and flushed
 * to temporary extract files. close, cleanup and processCleanup release producers, statements and
 * connections at the end.
 */
package psdi.iface.load;

import com.ibm.json.java.JSON;
import com.ibm.tivoli.maximo.messagehub.IMHUtil;
import com.ibm.tivoli.maximo.messagehub.Message;
import com.ibm.tivoli.maximo.messagehub.MessageHubProducer;
import com.ibm.tivoli.maximo.messagehub.MessageHubProviderFactory;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.provider.OslcJSONStructureData;

import java.io.ByteArrayInputStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

import psdi.iface.bidi.maximo.BidiUtils;
import psdi.iface.jms.JMSData;
import psdi.iface.jms.JMSProducer;
import psdi.iface.jms.MaxQueueCache;
import psdi.iface.jms.MessageUtil;
import psdi.iface.jms.QueueConfig;
import psdi.iface.mic.EntMicUtil;
import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EnterpriseServiceInfo;
import psdi.iface.mic.ExtSystemCache;
import psdi.iface.mic.ExtSystemInfo;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MaxExtIfaceInInfo;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.MsgTrackerFactory;
import psdi.iface.util.ConnectionUtil;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MaxSequence;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

/**
 * This class writes inbound file data to the Queues. It also has provisions for capturing erroneous
 * (MXException) documents/lines in an XML format which can then be feeded back into the system
 * after appropriate data corrections.
 *
 */
public class FileLoaderProcess {
	/**
	 * When true, documents are only validated and rolled back; no producer is created, so the send
	 * and queue-commit paths have nothing to act on.
	 */
	boolean ispreview = false;
	/**
	 * Set from the queue configuration in createMessageProducer and passed to both the JMS payload
	 * and the message-hub payload.
	 */
	boolean isCompress = false;
	/**
	 * Its connection key serves the preview connections, the extract connection and the final free
	 * in cleanup.
	 */
	UserInfo userInfo = null;
	ExtSystemInfo extInfo;
	MaxExtIfaceInInfo extInInfo;
	/**
	 * Client imports defer commit to the caller and track messages on their own connection; other
	 * runs track and commit inside each writeToQueue.
	 */
	boolean fromClient = false;
	/**
	 * Outside preview, createMessageProducer sets either producer or mhp, depending on whether the
	 * queue configuration names a provider.
	 */
	JMSProducer producer;
	MessageHubProducer mhp = null;
	private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;
	/**
	 * Opened lazily on the first tracked client write and reset to null after commit, so the next
	 * write opens a new one.
	 */
	private UserInfo msgTrkUserInfo = null;
	Connection msgTrkConn = null;
	boolean txnTrkEnabled = false;
	boolean msgTracked = false;

	/**
	 * Running counts written to the preview record as totaldoc, validdoc and invaliddoc.
	 */
	private int validDoc = 0;
    private int invalidDoc = 0;
    private int totalDoc = 0;
    private boolean isFileExtract = false;
    private String fileFormat = null;
    private String fileName = null;
    private String delimiter = null;
    private String textQualifier = null;
    private String colHeader = null;
    private String processOwner = null;
    
    /**
     * Keys the maxinterrorextract row and is sent with every message as extractfileid.
     */
    private String extractFileID = null;
    /**
     * Incremented for every message sent; commit stores its value as importedcount, so it equals
     * the number of messages written so far.
     */
    private int extractFileSeq = 0;
    private Connection extractConn = null;
    private PreparedStatement insExtr = null;
    private PreparedStatement updExtr = null;
    private PreparedStatement compExtr = null;
    /**
     * Makes a non-client run insert its extract row only on the first commit.
     */
    private boolean extractEntryCreated = false;
    /**
     * Accumulates failed documents; set back to null each time a temporary extract file is
     * written.
     */
    private Document masterDoc = null;
    private boolean errorOccured = false;
    /**
     * The value -1 means mxe.int.maxextractdocs has not been read yet.
     */
    private int maxExtractDocs = -1;
    private int extractDocCount = 0;
    private List<String> tempFiles = null;
	/**
	 * Message ids tracked during a client import, kept so their tracking logs can be rolled back
	 * if the queue commit fails.
	 */
	private Set<String> messageIds = new HashSet<String>();

    public FileLoaderProcess(ExtSystemInfo extSysInfo, MaxExtIfaceInInfo extIfaceInInfo,
							 boolean preview, boolean fromClientImport, boolean isFileExtract,
							 String fileFormat, String fileName, String delimiter,
							 String textQualifier, String colHeader, String processOwner) throws MXException{
        try {
            ispreview = preview;
            // In preview with mxe.int.propagateuser true and an active integration context, the
            // importing user is reused so validation runs under that identity; otherwise a fresh
            // integration user is created.
            if (ispreview ) {
              String propagateUserPropValue = MXServer.getMXServer().getProperty("mxe.int.propagateuser");
              boolean propagateUser =  propagateUserPropValue == null ? false : MXFormat.stringToBoolean(propagateUserPropValue);
              if (propagateUser && IntegrationContext.getCurrentContext() != null) {
            	userInfo = (UserInfo) IntegrationContext.getCurrentContext().getProperty("importuserinfo");
              } else {
            	userInfo = ((MicService) MXServer.getMXServer().lookup("MIC")).getNewUserInfo();
              }
            } else {
              userInfo = ((MicService) MXServer.getMXServer().lookup("MIC")).getNewUserInfo();
            }
            extInfo = extSysInfo;
            extInInfo = extIfaceInInfo;
            fromClient = fromClientImport;
            // Preview never sends, so no producer is opened; close relies on this.
            if (!ispreview ) {
               createMessageProducer();
            }

            this.isFileExtract = isFileExtract;
            this.fileFormat = fileFormat;
            this.fileName = fileName;
            this.delimiter = delimiter;
            this.textQualifier = textQualifier;
            this.colHeader = colHeader;
            this.processOwner = processOwner;
			EnterpriseServiceInfo entSrvcInfo = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(extInInfo.getInterface());
			// Read once here; controls whether writeToQueue and commit do message tracking.
			txnTrkEnabled = entSrvcInfo.isTxnTrkEnabled();

            if(isFileExtract) {
                // One unique id per instance, so a single extract row covers the whole file load.
                extractFileID = OslcUtils.generateUniqueID();
                extractConn = MXServer.getMXServer().getDBManager().getConnection(userInfo.getConnectionKey());
                // The statements are executed later, in commit and markDBExtractComplete; cleanup
                // closes them and frees the connection under the same key.
                insExtr = extractConn.prepareStatement("insert into maxinterrorextract " +
                                " (extractfileid, sourcefile, ifacename, extsysname, " +
                                " importedcount,  processedcount, errorcount, importdate, filetoqueue, " +
                                " fileformat,  changedate, changeby, crontaskowner, delimiter, textqualifier, " +
                                " fileattributes, maxinterrorextractid) " +
                                "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                updExtr = extractConn.prepareStatement("update maxinterrorextract set importedcount = ? " +
                                "where extractfileid = ?");

                compExtr = extractConn.prepareStatement("update maxinterrorextract set filetoqueue = 1 " +
                                "where extractfileid = ?");
            }
        } catch (Exception e) {
		    // Any failure, including SQL errors or cache lookups, is reported as
		    // fileextractsteperror.
		    throw new MXApplicationException("iface", "fileextractsteperror", e);
        }
	}

    private void createMessageProducer() throws MXException {
		// The configuration is keyed by the same continuous or sequential queue name that
		// getQueueName returns.
		QueueConfig config = (QueueConfig) MaxQueueCache.getInstance().getQueueConfig().get(getQueueName());
		String queueName = getQueueName();
		isCompress = config.isCompress();
		String provider = config.getProvider();
		// A message-hub producer is made transactable so that commit and rollback apply to
		// everything sent since the last commit.
		if (provider != null) { // message hub
			Map<String, String> cfg = new HashMap<String, String>();
			cfg.put("topic", queueName);
			cfg.put("transactable", "1");
			mhp = MessageHubProviderFactory.getInstance(provider).getMessageHubProducer(cfg);
		} else {
			producer = new JMSProducer(getQueueName(), config.getConfactName(), 1, config.getEnv(), config.getProviderUser(), config.getProviderPassword());
			if (producer == null) {
				throw new MXSystemException("iface", "noproducersavailable");
			}
		}
	}

	private String getQueueName() {
		// Continuous interfaces use the external system's continuous inbound queue, others its
		// sequential one.
		return extInInfo.isContinuous() ? extInfo.getQueueNameInCont() : extInfo.getQueueNameInSeq();
	}

	private Map<String, String> getProperties(Map<String, String> properties) throws MXException {

		// A map passed in is filled in place and returned, so the caller's map gains the routing
		// headers.
		if (properties == null) properties = new HashMap<String, String>();

		String extService = extInInfo.getInterface();

		properties.put("interfacetype", EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(extService).getIfaceType());

		properties.put("INTERFACE", extService);
		if (MXServer.isMTEnabled())
			properties.put("TENANTID", MXServer.getTenantContext() + "");
		properties.put("SENDER", extInInfo.getExtSysName());
		properties.put("destination", extInInfo.getExtSysName());

		// USER comes from the importing login for client imports and from RUNASLOGINID otherwise;
		// with no integration context it is left unset.
		if (fromClient) {
			if (IntegrationContext.getCurrentContext() != null) {
				UserInfo importLoginUserInfo = (UserInfo) IntegrationContext.getCurrentContext().getProperty("importuserinfo");
				properties.put("USER", importLoginUserInfo.getLoginID());
			}
		} else {
			if (IntegrationContext.getCurrentContext() != null) {
				Object userId = IntegrationContext.getCurrentContext().getProperty("RUNASLOGINID");
				properties.put("USER", (String) userId);
			}
		}

		String queueName = getQueueName();
		// The queue name is checked after the headers are built, so a missing queue fails with
		// noqueue before anything is sent.
		if (queueName == null ) {
			String[] param =  { extInInfo.getExtSysName()};
	        throw new MXApplicationException("iface", "noqueue", param);
		}
		properties.put("destjndiname", queueName );
		return properties;
	}

	public void writeToQueue(byte[] extData, Map<String, String> props) throws MXException {
		try {
			Map<String, String> properties = getProperties(props);

			// Sequence numbers start at 0; the third message of a file carries extractfileseq "2"
			// and leaves the counter at 3.
			if (isFileExtract) {
                properties.put("extractfileid", extractFileID);
                properties.put("extractfileseq", String.valueOf(extractFileSeq++));
			}

			String extSysName = properties.get("SENDER");
			QueueConfig config = (QueueConfig)
			MaxQueueCache.getInstance().getQueueConfig().get(getQueueName());

			// Tracking fields are added before sending so they travel with the message.
			if (txnTrkEnabled) {
				EntMicUtil.prepareEntSrvMsgTrkInfo(properties, extData);
				properties.put("MSG_TRK_EXTSYS", extSysName);
			}
			JMSData data = null;
			String provider = config.getProvider();
			// JMS text queues get a string decoded with the external system's encoding, UTF-8 when
			// none is set; other queues get the raw bytes, compressed when the queue says so.
			if (provider == null ) {
				if (config.isText()) {
					String encoding = ExtSystemCache.getInstance().getExtSystemInfo(extSysName).getJMSMessageEncoding();
					if (encoding == null) {
						encoding = "UTF-8";
					}
					data = new JMSData(new String(extData, encoding), properties);
				} else {
					data = new JMSData(extData, properties, isCompress);
				}
				producer.sendMessage(data, false);
			} else {
				Map<String, String> md = new HashMap<String, String>();
				// Message-hub messages always carry an MEAMessageID, generated here when the
				// caller supplied none.
				if (!properties.containsKey("MEAMessageID")) {
					properties.put("MEAMessageID", MessageUtil.generateUniqueID());
				}
				// The key joins sender and interface, so sender EXT1 and interface ASSETIN give
				// "EXT1~ASSETIN".
				md.put("key", properties.get("SENDER") + "~" + properties.get("INTERFACE"));
				Message msg = new Message(md, IMHUtil.createPayloadAsJSON(properties, extData, isCompress));
				mhp.sendMessage(msg);
			}

			// Non-client runs track and then commit each message on its own; if that commit fails,
			// the tracking entry for this message id is rolled back before the error is rethrown.
			if (!fromClient) {
				// JMS sends track the body built for the message; message-hub sends track the raw
				// bytes.
				msgTracked = MsgTrackerFactory.getMsgTracker().trackMessage(properties, data != null ? data.getMessageBody() : extData);
				try {
					commit();
				} catch (Exception e) {
					if (msgTracked) {
						MicUtil.INTEGRATIONLOGGER.error("Rolling back message tracking log for message id "+properties.get("MEAMessageID"));
						MsgTrackerFactory.getMsgTracker().rollbackTrackingLog(properties.get("MEAMessageID"));
					}
					throw e;
				}
			} else {
				//use different connection
				try {
					// Client tracking goes to a separate connection that stays open and
					// uncommitted until commit; a failure here is only logged and does not stop
					// the import.
					if (txnTrkEnabled) {
						if (msgTrkUserInfo == null) {
							msgTrkUserInfo = ((MicService)MXServer.getMXServer().lookup("MIC")).getNewUserInfo();
							msgTrkConn = MXServer.getMXServer().getDBManager().getConnection(msgTrkUserInfo.getConnectionKey());
						}
						msgTracked = MsgTrackerFactory.getMsgTracker().trackMessage(properties, data != null ? data.getMessageBody() : extData, msgTrkConn);
						if (msgTracked) {
							messageIds.add(properties.get("MEAMessageID"));
						}
					}
				} catch (Exception e) {
					MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			// Any failure frees the client tracking connection, rolls back whatever the active
			// producer has sent, and is rethrown as a system exception.
			if (fromClient) {
				try {
					if (msgTrkUserInfo != null) {
						MXServer.getMXServer().getDBManager().freeConnection(msgTrkUserInfo.getConnectionKey());
					}
				} catch (Exception e1) {
					integrationLogger.info(e1.getMessage(), e1);
				}
			}

			if (producer != null) {
				producer.rollbackTx();
			} else if(mhp != null) {
				mhp.rollback();
			}
			if (integrationLogger.isInfoEnabled()) {
					integrationLogger.info(e.getMessage(), e);
			}
			
			throw new MXSystemException("system", "exception", e);	
		}
	}

	public void writeToQueue(byte[] extData) throws MXException {
		Map<String, String> properties = new HashMap<String, String>();
		// fileFormat must be set here, and anything other than JSON is labelled application/xml.
		if (fileFormat.equals("JSON")) {
			properties.put("mimetype", "application/json");
		} else {
			properties.put("mimetype", "application/xml");
		}
		writeToQueue(extData, properties);
	}

	public void commit() throws MXException {

		try
		{
			if(integrationLogger.isDebugEnabled()){
                if(isFileExtract)
                    integrationLogger.debug("FileLoaderProcess.java commit(): isFileExtract is TRUE.");
                else
                    integrationLogger.debug("FileLoaderProcess.java commit(): isFileExtract is FALSE.");

			}

			// The extract row is inserted before the queue commit so it exists before any count
			// update; client imports insert one on every call, other runs only once.
			if(isFileExtract)
			{
				if(integrationLogger.isDebugEnabled()){
	                integrationLogger.debug("FileLoaderProcess.java commit(): isFileExtract is TRUE.");
				}
				try
				{
					if(fromClient)
					{
						if(integrationLogger.isDebugEnabled()){
			                integrationLogger.debug("FileLoaderProcess.java commit(): fromClient is TRUE.");
		                    integrationLogger.debug("FileLoaderProcess.java commit(): calling createDBExtractEntry().");
						}
						createDBExtractEntry();
					}
					else if(!fromClient && !extractEntryCreated)
					{
						if(integrationLogger.isDebugEnabled()){
			                integrationLogger.debug("FileLoaderProcess.java commit(): fromClient & extractEntryCreated is FALSE.");
		                    integrationLogger.debug("FileLoaderProcess.java commit(): calling createDBExtractEntry().");
						}
						createDBExtractEntry();
						extractEntryCreated = true;
					}
				}
				catch(Exception e)
				{
					throw new MXApplicationException("iface", "committxerr", e);
				}
			}

			// Client tracking rows are committed before the queue, so a queue failure can still
			// undo them by message id.
			if (fromClient && txnTrkEnabled) {
				try {
					msgTrkConn.commit();
				} catch (Exception e) {
					try {
						msgTrkConn.rollback();
					} catch (Exception se) {
						MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
					}
					throw new MXApplicationException("iface", "committxerr", e);
				} finally {
					//free it
					try {
						if (msgTrkUserInfo != null && ConnectionUtil.isValidConnection(msgTrkConn)) {
							MXServer.getMXServer().getDBManager().freeConnection(msgTrkUserInfo.getConnectionKey());
						}
						// Clearing the tracking user makes the next client write open a fresh
						// tracking connection.
						msgTrkUserInfo = null;
						msgTracked = false;
					} catch (RemoteException e) {
						MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
					}
				}
			}

			try {
				// Commits everything sent since the last commit on whichever producer is active.
				if(producer != null) {
					producer.commitTx();
				} else if (mhp != null) {
					mhp.commit();
				}
			} catch (MXException e) {
				// When the queue commit fails, the message tracking logs of the
				// message ids sent so far are rolled back
				if (fromClient && txnTrkEnabled) {
					// Only ids collected during client tracking are rolled back; non-client writes
					// undo their own entry in writeToQueue.
					for(String messageId : messageIds ) {
						MicUtil.INTEGRATIONLOGGER.error("Rolling back message tracking log for messageId "+messageId);
						boolean msgTrackRollback = MsgTrackerFactory.getMsgTracker().rollbackTrackingLog(messageId);
						if(MicUtil.INTEGRATIONLOGGER.isDebugEnabled()){
							MicUtil.INTEGRATIONLOGGER.debug("Rollback status for message tracking log for messageId "+messageId+" is "+msgTrackRollback);
						}
					}
				}
				throw e;
			}


			// Counts are updated only after the queue commit succeeds; client imports also set
			// filetoqueue to 1 here.
			if(isFileExtract)
			{
				try {
					if(fromClient) {
						updateDBExtractEntry();
						markDBExtractComplete();
					} else {
						if (!fromClient && extractEntryCreated) {
							updateDBExtractEntry();
						}
					}
				}
				catch(Exception e)
				{
					throw new MXApplicationException("iface", "committxerr", e);
				}
			}
		}
		catch(MXException e)
		{
			// Any MXException from the steps above rolls back the queue transaction and is
			// rethrown as import_queue_com_error.
			if (producer != null) {
				producer.rollbackTx();
			} else if (mhp != null) {
				mhp.rollback();
			}
			if (integrationLogger.isInfoEnabled()) {
					integrationLogger.info(e.getMessage(), e);
			}
			throw new MXApplicationException("iface", "import_queue_com_error", e);
		}
	}

	public void close(){
		// Outside preview exactly one of the two producers exists, so the other branch is the
		// message-hub producer.
		if (!ispreview ) {
			if (producer != null) {
				producer.close();
			} else {
				mhp.close();
			}
	    }
		try {
			// Frees the tracking connection if commit left it open and it is still valid.
			if (fromClient && txnTrkEnabled) {
				if (ConnectionUtil.isValidConnection(msgTrkConn)) {
					MXServer.getMXServer().getDBManager().freeConnection(msgTrkUserInfo.getConnectionKey());
				}
			}
		} catch (Exception e) {
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Writes one document to the queue, or in preview mode processes it inside
	 * a transaction that is always rolled back, collecting failed documents
	 * for the error extract when file extract is enabled.
	 * @param data
	 * @param intCurrentNoun
	 * @param npMbo
	 * @throws MXException
	 * @throws RemoteException
	 *
	 */
	public void processData(byte[] data, int intCurrentNoun, MboRemote npMbo)
		throws MXException, RemoteException
	{
		// Holds the message of the last processing error, used in the log text and the error
		// extract.
		String errorMsg = "";
        try {
			// BI-DI pipeline inbound transformation
			if (data != null && extInfo != null) {
				// The bidi transformation runs before both the send path and the preview path.
				data = BidiUtils.bidiTransformInboundData(data, extInfo.getBidiConfig());
			}

            if (!ispreview ) {
                writeToQueue(data);
            } else {
				/** Concrete case of Importing from Client and doing validation (dry-run and Preview) **/
				npMbo.setValue("totaldoc", ++totalDoc);

                        // Each preview document runs in its own transaction, so one document's
                        // changes never reach the next.
                        MXTransaction mxTrans = null;
                        try {
                            // get a new connection for each doc
                            MXServer.getMXServer().getDBManager().getConnection(userInfo.getConnectionKey());
						/*
						 * create an MXTransaction object for the import to
						 * occur on here a rollback is issued after the preview
						 * is complete
						 */

							mxTrans = MXServer.getMXServer().createMXTransaction();
                            // The preview flag is set only while the integration service processes
                            // this document and is cleared in the finally block.
                            userInfo.setPreview(true);
                            ((MicService) MXServer.getMXServer().lookup("MIC")).processExternalData(data,
                                                              extInInfo.getExtSysName(), extInInfo.getInterface(), userInfo, mxTrans, false);

							// Counted only when processing returns without an MXException.
							npMbo.setValue("validdoc", ++validDoc);

                        } catch (MXException mxe) {
                        	// The failure is counted and posted as a warning on the importing
                        	// user's connection, which requires an integration context with
                        	// importuserinfo; it is not rethrown, so processing goes on with the
                        	// next document.
                        	errorOccured = true;
                        	errorMsg = mxe.getMessage();
                        	npMbo.setValue("invaliddoc", ++invalidDoc);
                        	String params[] = {String.valueOf(intCurrentNoun)};
                        	if (integrationLogger.isInfoEnabled()) {
                            	integrationLogger.info("Error processing inbound transaction document/line " + params[0] + ". " + errorMsg, mxe);
                            }
                            final MXException mxexcept = new MXApplicationException("iface",
                                "import_mx_processing_error", params, mxe);
                            UserInfo importLoginUserInfo = (UserInfo) IntegrationContext.getCurrentContext().getProperty("importuserinfo");
                            MXServer.getMXServer().addWarning(mxexcept, importLoginUserInfo.getConnectionKey());
                        	if (isFileExtract) {
                        		prepareForErrorExtract(data, extInInfo.getInterface(), errorMsg);
                        	}
                        } finally {
                            // The transaction is rolled back even on success, because preview must
                            // leave no changes behind.
                            if (mxTrans != null) {
                                try {
						/*
						 * ALWAYS rollback the transaction if we are in preview
						 * mode
						 */
							mxTrans.rollback();
                                } catch (MXException e) {
							if (integrationLogger.isInfoEnabled()) {
								integrationLogger.info(e.getMessage(), e);
                                    }
                                }
                            }

                            userInfo.setPreview(false);
                            // Frees the connection obtained under the same key for this document.
                            MXServer.getMXServer().getDBManager().freeConnection(userInfo.getConnectionKey());
				}
				}
        } catch (MXException ee) {
			// Send-path errors are wrapped with the document number; document 5 failing with "bad
			// value" gives the parameter "5. bad value".
			String[] params = {String.valueOf(intCurrentNoun) + ". " + ee.getMessage()};
			if (integrationLogger.isInfoEnabled()) {
				integrationLogger.info("Error writing to queue inbound transaction's document/line " + params[0] + ". " + ee.getMessage(), ee);
			}
			throw new MXApplicationException("iface", "import_queue_processing_error", params, ee);
        }
    }

	void createDBExtractEntry() throws Exception
	{
		// The same timestamp fills both importdate and changedate.
		Timestamp currDate =
                new Timestamp(MXServer.getMXServer().getDate().getTime());

		insExtr.setString(1, extractFileID);
		insExtr.setString(2, fileName);
		insExtr.setString(3, extInInfo.getInterface());
		insExtr.setString(4, extInInfo.getExtSysName());
		// All three counts and filetoqueue start at zero; updateDBExtractEntry and
		// markDBExtractComplete fill them in later.
		insExtr.setInt(5, 0);	//number of documents written successfully
		insExtr.setInt(6, 0);	//number of documents read from extract
		insExtr.setInt(7, 0);	//number of documents that failed processing (re-written into new extract)
		insExtr.setTimestamp(8, currDate);
		insExtr.setInt(9, 0); //1 -> if all docs read from file and queued
		insExtr.setString(10, fileFormat);
		insExtr.setTimestamp(11, currDate);
		insExtr.setString(12, userInfo.getPersonId());
		insExtr.setString(13, processOwner);
		insExtr.setString(14, delimiter);
		insExtr.setString(15, textQualifier);
		insExtr.setString(16, colHeader); //file format attributes
		// The primary key comes from the sequence on the extract connection, and the row is
		// committed at once, apart from the queue transaction.
		insExtr.setLong(17, MaxSequence.generateKey(extractConn, "MAXINTERROREXTRACT", "MAXINTERROREXTRACTID"));
		insExtr.executeUpdate();
		extractConn.commit();
	}

    private void updateDBExtractEntry() throws Exception {
    	// importedcount becomes the number of messages sent so far in this file.
    	updExtr.setInt(1, extractFileSeq);
    	updExtr.setString(2, extractFileID);
    	updExtr.executeUpdate();
    	extractConn.commit();
    }

    public void markDBExtractComplete() throws SQLException {
        // Sets filetoqueue to 1 for this extract and commits at once.
        compExtr.setString(1, extractFileID);
        compExtr.executeUpdate();
        extractConn.commit();
    }

    public void cleanup() {
        // Each statement is closed separately, so one failure does not stop the others from
        // closing.
        closeStmt(insExtr);
        closeStmt(updExtr);
        closeStmt(compExtr);
        try {
            if (userInfo != null) {
                // Frees the connection held under userInfo's key, which the extract connection was
                // taken from.
                MXServer.getMXServer().getDBManager().freeConnection( userInfo.getConnectionKey() );
            }
        } catch (Exception e) {
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
		}
    }

    private void closeStmt(PreparedStatement stmt){
        try {
            if(stmt != null)
                stmt.close();
        } catch (Exception e) {
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
        }
    }

    private void prepareForErrorExtract(byte[] byteData, String interfaceName, String errorMsg) throws MXException {
    	try {
    		// The property is read once; later calls reuse the cached limit.
    		if (maxExtractDocs == -1) {
    			maxExtractDocs = Integer.parseInt(MXServer.getMXServer().getProperty("mxe.int.maxextractdocs"));
    		}
    		if (tempFiles == null) {
    			tempFiles = new ArrayList<String>();
    		}
    		EnterpriseServiceInfo esInfo = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(interfaceName);
    		String mosName = esInfo.getMosName();
    		// JSON input is turned into the XML structure of the object structure so that both
    		// formats share one extract path; XML input is parsed directly.
    		Document inputDoc = "JSON".equals(fileFormat) ? new OslcJSONStructureData(JSON.parse(new ByteArrayInputStream(byteData)), mosName, null, userInfo, mosName, true).getData()
    			: XMLUtils.convertBytesToDocument(byteData);
    		String operation = esInfo.getMessageType();
    		// The first failing document shapes the root of the master document.
    		if (masterDoc == null) {
    			createMasterDoc(inputDoc, mosName, operation);
    		}

    		Element inputElement = extractInputDoc(inputDoc, mosName, operation, errorMsg);
    		ErrorExtractor.addToMasterDoc(masterDoc, inputElement, mosName, operation);

    		// write a temp extract file every maxExtractDocs documents
    		if ((++extractDocCount % maxExtractDocs) == 0) {
    			// With a limit of 100, the 100th failure writes a temporary file and clears the
    			// master document, so the 101st starts a new one; failures left under the limit
    			// stay in masterDoc for getMasterDoc.
    			tempFiles.add(ErrorExtractor.writeExtractData(masterDoc, extInInfo.getExtSysName(), extInInfo.getInterface(), fileFormat,  fileName, delimiter, textQualifier, colHeader, MXServer.getMXServer().getDate(), true));
    			masterDoc = null;
    		}
    	} catch(MXException e) {
			throw e;
		} catch(Exception e) {
			throw new MXApplicationException("iface", "ExtractError", e);
		}
    }

    private void createMasterDoc(Document inputDoc, String mosName, String operation) throws MXException, RemoteException {
    	// Builds the root as operation plus object structure name, so "Sync" with "MXASSET" gives
    	// SyncMXASSET holding an empty MXASSETSet.
    	Namespace ns = Namespace.getNamespace(MXServer.getMXServer().getProperty("mxe.int.xmlnamespace"));
    	String language = null;
    	Element rootElement = inputDoc.getRootElement();
    	language = rootElement.getAttributeValue("transLanguage");
    	Element top = new Element(operation+mosName, ns);
    	// The transLanguage attribute of the first failing document is carried onto the master
    	// root.
    	if (language != null) {
    		top.setAttribute("transLanguage", language);
    	}
    	masterDoc = new Document(top);
    	top.addContent(new Element(mosName+"Set", ns));
    }

    private static Element extractInputDoc(Document inputDoc, String mosName, String operation, String errorMsg) throws MXException, RemoteException {
    	Namespace ns = Namespace.getNamespace(MXServer.getMXServer().getProperty("mxe.int.xmlnamespace"));
    	// Only the first record inside the input's Set element is taken; the error text is
    	// appended to it as MAXINTERRORMSG.
    	Element newRootElement = (Element) inputDoc.getRootElement().getChild(mosName+"Set", ns).getChildren().get(0);
    	Element errMsgElement = new Element("ERRORMESSAGE");
    	errMsgElement.setName("MAXINTERRORMSG");
    	errMsgElement.setNamespace(ns);
    	errMsgElement.setText(errorMsg);
    	newRootElement.addContent(errMsgElement);
    	// Detaching frees the record from its input document so it can be added to the master
    	// document.
    	return (Element) newRootElement.detach();
    }

	public boolean isErrorOccured() {
		return errorOccured;
	}

	/**
	 * Stays null until the first document is added to the error extract.
	 */
	public List<String> getTempFiles() {
		return tempFiles;
	}

	public Document getMasterDoc() {
		return masterDoc;
	}

	public void processCleanup() throws MXApplicationException {
		// Client imports marked the extract complete during commit, so only resources are
		// released; non-client runs mark completion first; any other case does nothing.
		if(fromClient && !ispreview && isFileExtract) {
			cleanup();
		} else if (!fromClient && isFileExtract) {
			try {
				markDBExtractComplete();
				cleanup();
			} catch (Exception e) {
              throw new MXApplicationException("iface", "fileextrcleanuperror", e);
    		}
		}
	}
}
