/*
 * Sends integration messages to message hub topics as part of an MXTransaction, and stores user
 * notifications in the database. saveTransaction picks a queue for each external system and sends
 * each payload through a transactable producer. Producers are reused from a per-thread map kept in
 * the static sessionMHMXTransactionMap, keyed by provider and queue. commitTransaction tracks the
 * messages, commits the current thread's producers and may delete saved error rows;
 * rollbackTransaction rolls the producers back. Both then clear the messages, close the producers
 * and remove the thread's entry. setMessages must be called before save, commit or rollback,
 * because they iterate mapOfMessages without a null check.
 */
package psdi.iface.jms;

import com.ibm.tivoli.maximo.messagehub.IMHUtil;
import com.ibm.tivoli.maximo.messagehub.Message;
import com.ibm.tivoli.maximo.messagehub.MessageHubProducer;
import com.ibm.tivoli.maximo.messagehub.MessageHubProviderFactory;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import psdi.iface.mic.ExtSystemCache;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.MsgTrackerFactory;
import psdi.mbo.MaxSequence;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.txn.Transactable;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class MIFMsgHubMXTransactable implements Transactable {

	/**
	 * Keyed by external system name. A key starting with "user:" is a user notification and also
	 * gets a row in osusernotification.
	 */
	private Map<String, JMSData> mapOfMessages = null;
	/**
	 * When true, saveNotification commits its own connection right after the insert.
	 */
	private boolean syntheticNotf = false;
	/**
	 * Set false by the commit, rollback and close helpers. After that, saveTransaction,
	 * commitTransaction and rollbackTransaction on this instance return without doing anything.
	 */
	private boolean isValid = true;
	private UserInfo userInfo = null;

	/**
	 * Keyed by the current thread's id, so every instance used on one thread shares the same
	 * producers. saveTransaction adds the thread's entry and closeAllTXProducers removes it.
	 */
	private static Map<Object, Map<String, MessageHubProducer>> sessionMHMXTransactionMap = new ConcurrentHashMap<Object, Map<String, MessageHubProducer>>();
	/**
	 * When true, a successful commit deletes the messages' saved error-table entries, provided
	 * RETRYERROR is false and mxe.int.savemessage is "1".
	 */
	private boolean isEvent = false;
	protected final static MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.jms");

	/**
	 * Set syntheticNotf flag
	 * 
	 * @param b - syntheticNotf flag
	 */
	public void setSyntheticNotf(boolean b) {
		syntheticNotf = b;
	}

	/**
	 * Set the messages to be written
	 * 
	 * @param mapOfMessages - map of external system name and JMS data objects
	 */
	public void setMessages(Map<String, JMSData> mapOfMessages) {
		this.mapOfMessages = mapOfMessages;
	}

	/**
	 * Set user info object
	 * 
	 * @param userInfo - user info object
	 */
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	/**
	 * Returns map of JMS data
	 * 
	 * @return Map<String, JMSData> mapOfMessages - map of external system name and JMS data objects
	 */
	public Map getMessages() {
		return mapOfMessages;
	}

	/**
	 * Create transactable message hub producer for a topic
	 * 
	 * @param topic - topic (queue) name
	 * @param msgHubProvider - message hub provider name, default provider if empty
	 * @return message hub producer
	 */
	private MessageHubProducer createProducer(String topic, String msgHubProvider) throws RemoteException, MXException {
		// A null or empty provider name selects the default factory.
		MessageHubProviderFactory provider = (msgHubProvider != null && !msgHubProvider.isEmpty()) ?
				MessageHubProviderFactory.getInstance(msgHubProvider) : MessageHubProviderFactory.getInstance();
		Map<String, String> configs = new HashMap<String, String>();
		configs.put("topic", topic);
		// Marks the producer as transactable; commitAllTXProducers and rollbackAllTXProducers
		// later call commit or rollback on it.
		configs.put("transactable", "1");
		return provider.getMessageHubProducer(configs);
	}

	/**
	 * Write to message provider
	 * 
	 * @param kProducer - message hub producer
	 * @param extData - message body
	 * @param properties - map of properties required for filtering and logging
	 * @param compress - compress the payload
	 * @throws MXException
	 */
	private void writeToMessageProvider(MessageHubProducer kProducer, byte[] extData, Map<String, String> properties, boolean compress) throws MXException {
		Map<String, String> md = new HashMap<String, String>();

		// An existing MEAMessageID is kept; otherwise a newly generated one is put into the
		// properties map passed in.
		if (!properties.containsKey("MEAMessageID")) {
			properties.put("MEAMessageID", MessageUtil.generateUniqueID());
		}
		// The message key joins sender and interface with "~". For example, SENDER "EXT1" and
		// INTERFACE "MXASSET" give "EXT1~MXASSET", and a missing value appears as "null".
		md.put("key", properties.get("SENDER") + "~"
				+ properties.get("INTERFACE"));
		if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
			MicUtil.INTEGRATIONLOGGER.debug("key::" + properties.get("SENDER") + "~"
					+ properties.get("INTERFACE"));
		}
		// The properties and body are packed into one JSON payload, compressed when the queue
		// config asks for it.
		Message data = new Message(md, IMHUtil.createPayloadAsJSON(properties, extData, compress));
		kProducer.sendMessage(data);
		if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
			MicUtil.INTEGRATIONLOGGER.debug(" done writing to kafka");
		} 

	}

	/**
	 * Iterate through list of external systems, write messages and save notification for external systems starting with "user:"
	 * 
	 * @param mxTxn - MXTransaction
	 * @throws MXException
	 * @throws RemoteException
	 */
	@Override
	public void saveTransaction(MXTransaction mxTxn) throws MXException, RemoteException {
		if (!isValid) {
			if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
				MicUtil.INTEGRATIONLOGGER.debug("returning from saveTransaction isValid is false for " + this);
			}      
			return;
		}
		// The thread id is the key into the shared static map, so producers created here are found
		// again by the commit and rollback helpers running on the same thread.
		Object id = Thread.currentThread().getId();
		MessageHubProducer txProducer = null;

		Iterator itr = this.mapOfMessages.keySet().iterator();
		Map<String, MessageHubProducer> txProducerMap = sessionMHMXTransactionMap.get(id);
		// The first save on a thread creates that thread's producer map.
		if (txProducerMap == null) {
			txProducerMap = new HashMap<String, MessageHubProducer>();
			synchronized (MIFMsgHubMXTransactable.class) {
				sessionMHMXTransactionMap.put(id, txProducerMap);
			}
		}
		while (itr.hasNext()) {
			String extSysName = (String) itr.next();
			JMSData messageData = mapOfMessages.get(extSysName);
			String queueName = null;
			// A notification can name its own destination in the destjndiname property. Without
			// it, getQueueToWrite falls back to the mxe.notification.queue property.
			if (extSysName.startsWith("user:")) {
				queueName = messageData.getMessageProperties().get("destjndiname");
			} 
			if(queueName == null) {
				queueName = getQueueToWrite(extSysName);
			}
			QueueConfig config = MaxQueueCache.getInstance().getQueueConfig(queueName);
			String providerName = config.getProvider();
			config.getEnv();
			// One producer per provider and queue. For example, provider "kafka1" and queue "outq"
			// share the key "kafka1~outq", so a second system writing to the same queue reuses
			// that producer.
			txProducer = txProducerMap.get(providerName + "~" + queueName);
			if (txProducer == null) {
				txProducer = createProducer(queueName, providerName);
				if (MicUtil.INTEGRATIONLOGGER.isInfoEnabled()) {
					MicUtil.INTEGRATIONLOGGER.info("Session transaction for id " + id);
				}
				txProducerMap.put(providerName + "~" + queueName, txProducer);
			}
			if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
				MicUtil.INTEGRATIONLOGGER.debug("about to write to kafka ....." + extSysName + "  msg body size " + messageData.getMessageBody().length
						+ " compress:" + config.isCompress() + " properties:::" + messageData.getMessageProperties());
			}
			// Sends through the transactable producer; the send is committed or rolled back later
			// with the rest of the transaction.
			writeToMessageProvider(txProducer, messageData.getMessageBody(), messageData.getMessageProperties(), config.isCompress());
			if (extSysName.startsWith("user:")) {
				// The notification row is written only after its message has been sent.
				saveNotification(messageData, mxTxn);
			}
		}
	}

	/**
	 * Save notification
	 * 
	 * @param messageData - JMSData object
	 * @param mxTxn - MXTransaction
	 * @throws RemoteException
	 * @throws MXException
	 */
	private void saveNotification(JMSData messageData, MXTransaction mxTxn) throws RemoteException, MXException {
		// Uses the connection belonging to userInfo, so setUserInfo must be called first. The
		// connection is freed in the finally block.
		Connection conn = MXServer.getMXServer().getDBManager().getConnection(userInfo.getConnectionKey());
		PreparedStatement insTrk = null;
		Map<String, String> map = messageData.getMessageProperties();

		try {
			Timestamp currDate = new Timestamp(MXServer.getMXServer().getDate().getTime());
			String objectId = map.get("eventobjectid");
			// A missing eventobjectid is stored as 0. A non-numeric value makes parseLong throw,
			// which the catch below wraps.
			Long oid = (long) 0;
			if (objectId != null) {
				oid = Long.parseLong(objectId);
			}
			insTrk = conn
					.prepareStatement("insert into osusernotification "
							+ " (osusernotificationid, eventname, intobjectname, eventforuser, endpointname,  notificationtime, objectid, dismissed) "
							+ " values(?,?,?,?,?,?,?,?)");
			// The primary key comes from the OSUSERNOTIFICATION sequence on the same connection.
			insTrk.setLong(1, MaxSequence.generateKey(conn, "OSUSERNOTIFICATION", "OSUSERNOTIFICATIONID"));
			insTrk.setString(2, map.get("eventname"));
			insTrk.setString(3, map.get("eventosname"));
			insTrk.setString(4, map.get("persontonotify"));
			insTrk.setString(5, map.get("personendpoint"));
			insTrk.setTimestamp(6, currDate);
			insTrk.setLong(7, oid);
			// New notifications are stored with dismissed set to 0.
			insTrk.setLong(8, 0);
			insTrk.executeUpdate();
			if (this.syntheticNotf) {
				// Synthetic notifications are committed directly here
				conn.commit();
			}
		} catch (Exception e) {
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
			// Every failure, including SQL and parse errors, is logged and rethrown as a single
			// application exception.
			throw new MXApplicationException("system", "sql", e);
		} finally {
			if (insTrk != null) {
				try {
					insTrk.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			MXServer.getMXServer().getDBManager().freeConnection(userInfo.getConnectionKey());
		}

	}

	/**
	 * Cleanup method to close the producers of the current thread.
	 * 
	 */
	private void closeAllTXProducers() {
		Map<String, MessageHubProducer> txProducerMap;
		MessageHubProducer txProducer;
		Object id = Thread.currentThread().getId();
		txProducerMap = sessionMHMXTransactionMap.get(id);
		// isValid is cleared even when this thread has no producers.
		isValid = false;
		if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
			MicUtil.INTEGRATIONLOGGER.debug("closeAllTXProducers set isValid false for " + this);
		}
		// Closes each producer, then empties the map and removes the thread's entry, so the next
		// save on this thread creates new producers.
		if (txProducerMap != null) {
			Iterator<String> connFactories = txProducerMap.keySet().iterator();
			while (connFactories.hasNext()) {
				txProducer = txProducerMap.get(connFactories.next());
				txProducer.close();
			}
			txProducerMap.clear();
			synchronized (MIFMsgHubMXTransactable.class) {
				sessionMHMXTransactionMap.remove(id);
			}
		}
	}

	/**
	 * Cleanup method to rollback the producers of the current thread.
	 * 
	 */
	private void rollbackAllTXProducers() throws MXException {
		Map<String, MessageHubProducer> txProducerMap;
		MessageHubProducer txProducer;
		Object id = Thread.currentThread().getId();
		txProducerMap = sessionMHMXTransactionMap.get(id);
		// Only rolls back; closing and removing the producers is left to closeAllTXProducers.
		isValid = false;
		if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
			MicUtil.INTEGRATIONLOGGER.debug("rollbackAllTXProducers set isValid false for " + this);
		}
		if (txProducerMap != null) {
			Iterator<String> connFactories = txProducerMap.keySet().iterator();
			while (connFactories.hasNext()) {
				txProducer = txProducerMap.get(connFactories.next());
				txProducer.rollback();
			}
		}
	}

	/**
	 * Commits the producers of the current thread.
	 * 
	 */
	private void commitAllTXProducers() throws MXException {
		Map<String, MessageHubProducer> txProducerMap;
		MessageHubProducer txProducer = null;
		Object id = Thread.currentThread().getId();
		txProducerMap = sessionMHMXTransactionMap.get(id);
		// A failure while committing one producer stops the loop, and the producers after it are
		// not committed.
		isValid = false;
		if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
			MicUtil.INTEGRATIONLOGGER.debug("commitAllTXProducers set isValid false for " + this);
		}
		if (txProducerMap != null) {
			Iterator<String> connFactories = txProducerMap.keySet().iterator();
			while (connFactories.hasNext()) {
				txProducer = (txProducerMap.get(connFactories.next()));
				txProducer.commit();
			}

		}
	}

	/**
	 * Used for committing the MXTransaction
	 */
	@Override
	public void commitTransaction(MXTransaction txn) throws MXException,
			RemoteException {
		// Returns at once after an earlier commit, rollback or close, so producers are never
		// committed twice.
		if (!isValid) {
			if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
				MicUtil.INTEGRATIONLOGGER.debug("returning from commitTransaction isValid is false for " + this);
			}           
			return;
		}
		try {
			Iterator itr = this.mapOfMessages.keySet().iterator();
			Set<String> messageIds = new HashSet<String>();
			while (itr.hasNext()) {
				String extSysName = (String) itr.next();
				JMSData messageData = mapOfMessages.get(extSysName);
				byte[] data = messageData.getMessageBody();
				Map<String, String> properties = messageData.getMessageProperties();
				// Each tracked message's id is collected so that its tracking log entry can be
				// undone if the producer commit fails.
				boolean msgTracked = MsgTrackerFactory.getMsgTracker().trackMessage(properties, data);
				if (msgTracked) {
					messageIds.add(properties.get("MEAMessageID"));
				}
			}

			// Records whether the failure came after the producers committed. In that case the
			// messages were delivered and tracking entries stay.
			boolean producersCommitted = false;
			try {
				commitAllTXProducers();
				producersCommitted = true;
				if (isEvent) {
					// Error-table cleanup is skipped when the transaction is a retry of an errored
					// message.
					if (!txn.getBoolean("RETRYERROR")) {
						// remove the messages from the error table once committed
						String storeMessages = MXServer.getMXServer().getProperty("mxe.int.savemessage");
						if (storeMessages != null && storeMessages.equals("1")) {
							MicService micService = (MicService) MXServer.getMXServer().lookup("MIC");
							UserInfo info = micService.getNewUserInfo();
							if (mapOfMessages != null) {
								Iterator itr1 = mapOfMessages.keySet().iterator();
								while (itr1.hasNext()) {
									String extSysName = (String) itr1.next();
									// The queue here always comes from getQueueToWrite, even when
									// a notification named its own destjndiname.
									String queueName = getQueueToWrite(extSysName);
									JMSData messageData = mapOfMessages.get(extSysName);
									deleteMesage(messageData, queueName, info);
								}
							}
						}
					}
				}
			} catch (MXException e) {
				if (producersCommitted) {
					// messages were delivered, keep their tracking log entries
					messageIds.clear();
				}
				// Reached with ids only when commitAllTXProducers itself failed; each tracked id
				// is then rolled back separately.
				for (String messageId : messageIds) {//rollback message track log entries one by one
					MicUtil.INTEGRATIONLOGGER.error("Rolling back message tracking log for messageId " + messageId);
					boolean msgTrackRollback = MsgTrackerFactory.getMsgTracker().rollbackTrackingLog(messageId);
					if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
						MicUtil.INTEGRATIONLOGGER.debug("Rollback status for message tracking log for messageId " + messageId + " is " + msgTrackRollback);
					}
				}
				// Without RETRYERROR the failure is logged and absorbed, and the method still
				// clears and closes in finally. With RETRYERROR it reaches the outer catch.
				if (txn.getBoolean("RETRYERROR")) {
					throw e;
				}
			}

		} catch (Exception e) {
			// Any exception, including the rethrown MXException, becomes a single
			// MXSystemException with the jmserror key.
			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error(e.getMessage(), e);
			}

			throw new MXSystemException("iface", "jmserror");
		} finally {
			// Runs on success and failure alike; closeAllTXProducers also marks this instance
			// invalid.
			mapOfMessages.clear();
			closeAllTXProducers();
		}
	}

	/**
	 * Used for rolling back the MXTransaction
	 */
	@Override
	public void rollbackTransaction(MXTransaction txn) throws MXException,
			RemoteException {
		if (!isValid) {
			if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
				MicUtil.INTEGRATIONLOGGER.debug("returning from rollbackTransaction isValid is false for " + this);
			}
			return;
		}
		try {
			// Rollback failures are wrapped the same way as commit failures, and the producers are
			// still closed in finally.
			rollbackAllTXProducers();
		} catch (Exception e) {
			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error(e.getMessage(), e);
			}

			throw new MXSystemException("iface", "jmserror");
		} finally {
			mapOfMessages.clear();
			closeAllTXProducers();
		}

	}

	/**
	 * Used for undoing the MXTransaction
	 */
	@Override
	public void undoTransaction(MXTransaction txn) throws MXException,
	RemoteException {
		// Undo is handled exactly like a rollback.
		rollbackTransaction(txn);
	}

	/**
	 * Used for validating the MXTransaction
	 */
	@Override
	public boolean validateTransaction(MXTransaction txn) throws MXException,
	RemoteException {
		// Always accepts; no check is made before saving.
		return true;

	}

	/**
	 * Used for firing the MXTransaction events before DB
	 */
	@Override
	public void fireEventsBeforeDB(MXTransaction txn) throws MXException,
	RemoteException {

	}

	/**
	 * Used for firing the MXTransaction events after DB
	 */
	@Override
	public void fireEventsAfterDB(MXTransaction txn) throws MXException,
	RemoteException {

	}

	/**
	 * Used for firing the MXTransaction events after DB commit
	 */
	@Override
	public void fireEventsAfterDBCommit(MXTransaction txn) throws MXException,
	RemoteException {

	}

	/**
	 * Return queue name to write to
	 * 
	 * @param extSysName - external system name
	 * @return queue name
	 * @throws MXException
	 */
	private String getQueueToWrite(String extSysName) throws MXException {
		// Notification systems share one queue named by the mxe.notification.queue property. Other
		// systems use their configured outbound queue.
		if (extSysName.startsWith("user:")) {
			return MicUtil.getProperty("mxe.notification.queue");
		} else {
			return ExtSystemCache.getInstance().getExtSystemInfo(extSysName).getQueueNameOut();
		}
	}

	public boolean isEvent() {
		return isEvent;
	}

	public void setIsEvent(boolean isEvent) {
		this.isEvent = isEvent;
	}

	/**
	 * Deletes the error-table entry matching the message's MEAMessageID, using the queue's error
	 * handler, and commits on its own connection. On an SQL failure the connection is rolled back
	 * and the error code is wrapped. If that rollback itself fails, the rollback's error code is
	 * thrown instead.
	 */
	public void deleteMesage(JMSData messageData , String queueName, UserInfo info) throws MXException{
		Connection conn = null;
		try {
			MessageErrorHandler msgErrHandler = MessageErrorHandlerFactory.getInstance().getMsgErrHandler(queueName);
			conn = MXServer.getMXServer().getDBManager().getConnection(info.getConnectionKey());
			Map<String,String> msgProperties = messageData.getMessageProperties();
			msgErrHandler.deleteErrorTable(msgProperties.get("MEAMessageID"),conn);
			conn.commit();
		} catch (SQLException e) {
			try {
				if(conn != null)
					conn.rollback();
			} catch (SQLException se) {
				Object params[] = {
						new Integer(se.getErrorCode()).toString()
				};
				throw new MXSystemException("system", "sql", params, se);
			}
			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error(e.getMessage(), e);
			}
			Object aobj1[] = {
					new Integer(e.getErrorCode()).toString()
			};
			throw new MXSystemException("system", "sql", aobj1, e);
		} catch (RemoteException re){
			throw new MXSystemException("system", "remoteexception", re);
		} finally {
			try {
				if(conn != null)
					MXServer.getMXServer().getDBManager().freeConnection(info.getConnectionKey());
			} catch (RemoteException re){
				throw new MXSystemException("system", "remoteexception", re);
			}

		}

	}

	/**
	 * Returns true only when email is enabled for the queue and no maxinterror row for that queue
	 * has a status mapped to JMSERROR. The caller's connection is used and is not closed here.
	 */
	public boolean sendEmail(QueueConfig config, Connection conn, Exception e) throws MXException {
		QueueEmailInfo emailInfo= MessageUtil.getQueueEmailInfo(config);
		if(!emailInfo.isSendEmail())
			return false;
		PreparedStatement s = null;

		try {
			// no email if the queue already has a JMS error recorded
			s = conn
					.prepareStatement("select status from maxinterror where queuename = ? and status in (select value from synonymdomain where domainid = 'INTERRORSTATUS' and maxvalue = 'JMSERROR')");
			s.setString(1, config.getQueueName());

			ResultSet rs = s.executeQuery();

			// A matching row means a JMS error is already recorded for the queue, so false is
			// returned.
			return rs.next() ? false : true;
		} catch (SQLException se) {
			if (MicUtil.INTEGRATIONLOGGER.isErrorEnabled()) {
				MicUtil.INTEGRATIONLOGGER.error(se.getMessage(), se);
			}
			Object[] params = { new Integer(se.getErrorCode()).toString() };
			throw new MXSystemException("system", "sql", params, se);
		} finally {
			try {
				if (s != null) {
					s.close();
				}
			} catch (Exception e1) {
				if (MicUtil.INTEGRATIONLOGGER.isErrorEnabled()) {
					MicUtil.INTEGRATIONLOGGER.error(e1.getMessage(), e1);
				}
			}
		}
	}

}
