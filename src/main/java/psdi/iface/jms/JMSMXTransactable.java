package psdi.iface.jms;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.iface.mic.ExtSystemCache;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.MsgTrackerFactory;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MaxSequence;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.txn.Transactable;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * A participant of an MXTransaction that writes its messages to JMS queues with the transaction:
 * they are sent in transacted sessions when the transaction saves, and committed to the queues
 * when it commits (rolled back when it rolls back). The messages are keyed by external system
 * (its outbound queue) or, for a notification, by "user:" and the person (the queue of property
 * destjndiname; a notification row is kept for the person).
 */
public class JMSMXTransactable implements Transactable
{
	protected static final MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.jms");

	private Map<String, JMSData> mapOfMessages = null;
	private UserInfo userInfo = null;
	private boolean isEvent = false;
	private boolean syntheticNotf = false;
	private boolean isValid = true;
	// one transacted producer per queue, for the time of the transaction
	private final Map<String, JMSProducer> producers = new HashMap<String, JMSProducer>();
	// the queues whose producers have committed
	private final List<String> committedQueues = new ArrayList<String>();

	/**
	 * Sets the messages: external system name (or "user:" and person) to message.
	 */
	public void setMessages(Map<String, JMSData> mapOfMessages)
	{
		this.mapOfMessages = mapOfMessages;
	}

	/**
	 * Sets the user whose work this is.
	 */
	public void setUserInfo(UserInfo userInfo)
	{
		this.userInfo = userInfo;
	}

	/**
	 * Marks the messages as events: when committed, error rows kept for them go (property
	 * mxe.int.savemessage=1, transaction not a retry of an error).
	 */
	public void setIsEvent(boolean isEvent)
	{
		this.isEvent = isEvent;
	}

	/**
	 * Marks a notification of a synthetic event: its notification row is committed at once.
	 */
	public void setSyntheticNotf(boolean syntheticNotf)
	{
		this.syntheticNotf = syntheticNotf;
	}

	/**
	 * Sends the messages in transacted sessions and keeps the notification rows.
	 */
	@Override
	public void saveTransaction(MXTransaction txn) throws MXException, RemoteException
	{
		if (!isValid)
			return;
		for (Map.Entry<String, JMSData> entry : mapOfMessages.entrySet())
		{
			String queueName = getQueueToWrite(entry.getKey(), entry.getValue());
			JMSProducer producer = producers.get(queueName);
			if (producer == null)
			{
				QueueConfig config = MaxQueueCache.getInstance().getQueueConfig(queueName);
				producer = new JMSProducer(queueName, config.getConfactName(), 1, config.getEnv(), config.getProviderUser(), config.getProviderPassword());
				producers.put(queueName, producer);
			}
			producer.sendMessage(entry.getValue(), false);
			if (entry.getKey().startsWith("user:"))
				saveNotification(entry.getValue(), txn);
		}
	}

	private void saveNotification(JMSData data, MXTransaction txn) throws MXException
	{
		Map<String, String> map = data.getMessageProperties();
		Connection conn = txn.getConnection();
		try (PreparedStatement ps = conn.prepareStatement("insert into osusernotification (osusernotificationid, eventname, intobjectname, eventforuser, endpointname, notificationtime, objectid, dismissed) values (?, ?, ?, ?, ?, ?, ?, ?)"))
		{
			ps.setLong(1, MaxSequence.generateKey(conn, "OSUSERNOTIFICATION", "OSUSERNOTIFICATIONID"));
			ps.setString(2, map.get("eventname"));
			ps.setString(3, map.get("eventosname"));
			ps.setString(4, map.get("persontonotify"));
			ps.setString(5, map.get("personendpoint"));
			ps.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
			ps.setLong(7, map.get("eventobjectid") == null ? 0 : Long.parseLong(map.get("eventobjectid")));
			ps.setInt(8, 0);
			ps.executeUpdate();
			if (syntheticNotf)
				conn.commit();
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * Tracks the messages and commits them to their queues; for events also removes their error
	 * rows. When the queues fail, the tracking of the messages not committed is undone and, for a
	 * retry of an error (transaction property RETRYERROR), the failure is passed on.
	 */
	@Override
	public void commitTransaction(MXTransaction txn) throws MXException, RemoteException
	{
		if (!isValid)
			return;
		try
		{
			List<String> trackedIds = new ArrayList<String>();
			List<String> trackedQueues = new ArrayList<String>();
			for (Map.Entry<String, JMSData> entry : mapOfMessages.entrySet())
			{
				JMSData data = entry.getValue();
				if (MsgTrackerFactory.getMsgTracker().trackMessage(data.getMessageProperties(), data.getMessageBody()))
				{
					trackedIds.add(data.getMessageProperties().get("MEAMessageID"));
					trackedQueues.add(getQueueToWrite(entry.getKey(), data));
				}
			}
			try
			{
				for (Map.Entry<String, JMSProducer> producerEntry : producers.entrySet())
				{
					producerEntry.getValue().commitTx();
					committedQueues.add(producerEntry.getKey());
				}
				if (isEvent && !txn.getBoolean("RETRYERROR") && "1".equals(MXServer.getMXServer().getProperty("mxe.int.savemessage")))
					deleteErrors();
			}
			catch (MXException e)
			{
				for (int i = 0; i < trackedIds.size(); i++)
				{
					if (!committedQueues.contains(trackedQueues.get(i)))
						MsgTrackerFactory.getMsgTracker().rollbackTrackingLog(trackedIds.get(i));
				}
				if (txn.getBoolean("RETRYERROR"))
					throw e;
				writeRecoveryFiles(e);
			}
		}
		catch (Exception e)
		{
			integrationLogger.error(e.getMessage(), e);
			throw new MXSystemException("iface", "jmserror", e);
		}
		finally
		{
			closeProducers();
		}
	}

	/**
	 * Keeps the messages that did not reach their queues as recovery files (replayed by
	 * processJMSRecovery of the MIC service); the first file of a queue e-mails the error.
	 */
	private void writeRecoveryFiles(Exception e) throws MXException, RemoteException
	{
		for (Map.Entry<String, JMSData> entry : mapOfMessages.entrySet())
		{
			String queueName = getQueueToWrite(entry.getKey(), entry.getValue());
			if (committedQueues.contains(queueName))
				continue;
			Map<String, String> properties = entry.getValue().getMessageProperties();
			properties.putIfAbsent("destjndiname", queueName);
			QueueEmailInfo emailInfo = MessageUtil.getQueueEmailInfo(MaxQueueCache.getInstance().getQueueConfig(queueName));
			if (emailInfo.isSendEmail() && MessageUtil.queueEmailToBeSent(properties))
				MessageUtil.emailQueueError(emailInfo, e, "iface", "jmserror", queueName);
			XMLUtils.writeDocumentToXMLFile(MessageUtil.convertBytesToRecoveryData(entry.getValue().getMessageBody(), properties), MessageUtil.getJMSREcoveryFileName(properties));
		}
	}

	private void deleteErrors() throws MXException, RemoteException, SQLException
	{
		UserInfo info = ((MicService) MXServer.getMXServer().lookup("MIC")).getNewUserInfo();
		Connection conn = MXServer.getMXServer().getDBManager().getConnection(info.getConnectionKey());
		try
		{
			for (Map.Entry<String, JMSData> entry : mapOfMessages.entrySet())
			{
				MessageErrorHandler handler = MessageErrorHandlerFactory.getInstance().getMsgErrHandler(getQueueToWrite(entry.getKey(), entry.getValue()));
				handler.deleteErrorTable(entry.getValue().getMessageProperties().get("MEAMessageID"), conn);
			}
			conn.commit();
		}
		finally
		{
			MXServer.getMXServer().getDBManager().freeConnection(info.getConnectionKey());
		}
	}

	/**
	 * Rolls the sent messages back.
	 */
	@Override
	public void rollbackTransaction(MXTransaction txn) throws MXException, RemoteException
	{
		if (!isValid)
			return;
		try
		{
			for (JMSProducer producer : producers.values())
				producer.rollbackTx();
		}
		finally
		{
			closeProducers();
		}
	}

	/**
	 * Same as rollbackTransaction.
	 */
	@Override
	public void undoTransaction(MXTransaction txn) throws MXException, RemoteException
	{
		rollbackTransaction(txn);
	}

	@Override
	public boolean validateTransaction(MXTransaction txn) throws MXException, RemoteException
	{
		return true;
	}

	@Override
	public void fireEventsBeforeDB(MXTransaction txn) throws MXException, RemoteException
	{
	}

	@Override
	public void fireEventsAfterDB(MXTransaction txn) throws MXException, RemoteException
	{
	}

	@Override
	public void fireEventsAfterDBCommit(MXTransaction txn) throws MXException, RemoteException
	{
	}

	private void closeProducers()
	{
		isValid = false;
		for (JMSProducer producer : producers.values())
			producer.close();
		producers.clear();
	}

	/**
	 * The queue of a message: a notification's own (else property mxe.notification.queue), else
	 * the outbound queue of the external system.
	 */
	private static String getQueueToWrite(String key, JMSData data) throws MXException
	{
		if (key.startsWith("user:"))
		{
			String queueName = data.getMessageProperties().get("destjndiname");
			return queueName != null ? queueName : MicUtil.getProperty("mxe.notification.queue");
		}
		return ExtSystemCache.getInstance().getExtSystemInfo(key).getQueueNameOut();
	}
}
