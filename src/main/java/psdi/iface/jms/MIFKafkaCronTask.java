/*
 * Runs a scheduled consumer that reads messages one at a time from a message hub topic and hands
 * each to a pluggable MessageProcessor, committing the topic offset after each.
 * setCrontaskInstance builds the instance name and init reads the server properties. Each
 * cronAction then rereads the queue configuration in refreshSettings, gets or reuses the consumer,
 * and calls getMessage until it returns false. A database-backed OffsetTracker records the last
 * processed offset per partition so that redelivered offsets are skipped. On failure, a sequential
 * queue seeks back to the failed offset, while a continuous queue requeues a copy onto the same
 * topic and moves on. The consumer and the two producers persist across runs until stop closes
 * them.
 */
package psdi.iface.jms;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.messagehub.IMHConsumer;
import com.ibm.tivoli.maximo.messagehub.IMHUtil;
import com.ibm.tivoli.maximo.messagehub.Message;
import com.ibm.tivoli.maximo.messagehub.MessageHubConsumer;
import com.ibm.tivoli.maximo.messagehub.MessageHubProducer;
import com.ibm.tivoli.maximo.messagehub.MessageHubProviderFactory;
import com.ibm.tivoli.maximo.messagehub.OffsetTracker;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.iface.mic.ExtSystemCache;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.MsgTrackerFactory;
import psdi.iface.mic.StructureData;
import psdi.iface.util.LRUCache;
import psdi.iface.util.SecurityUtil;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class MIFKafkaCronTask extends SimpleCronTask
{
	/**
	 * Shared by cronAction and getMessage; getConsumer replaces it when the TOPIC parameter
	 * changes, and killConsumer sets it back to null.
	 */
	private IMHConsumer mhc = null;
	private MessageProcessor processor = null;
	private UserInfo userInfo = null;
	private MessageErrorHandler msgErrHandler = null;
	protected static final MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.integration");
	/**
	 * Set from the queue's sequential flag on every run; true makes a failed or held message stop
	 * its partition at that offset instead of being skipped.
	 */
	boolean stopOnError = true;

	private static CrontaskParamInfo[] params = null;
	private String qualifiedInstanceName = null;
	private String queueName = null;
	private String messageProcessor = null;
	private boolean errorQueue = false;
	private String errorQueueName = null;
	private boolean propagateUser = false;
	/**
	 * Maps a propagated login id to its UserInfo, so each user's info is only built once until the
	 * cache drops it.
	 */
	private Map<String, UserInfo> userCache = null;
	private int queueUserCacheSize = 10;
	private boolean trackOffset = false;
	/**
	 * Rebuilt for every message in getMessage with that call's database connection.
	 */
	private OffsetTracker offsetTracker = null;
	/**
	 * Producer for the configured error topic; mhpThisTopic below requeues failed messages onto
	 * the topic being consumed.
	 */
	private MessageHubProducer mhp = null;
	private MessageHubProducer mhpThisTopic = null;
	/**
	 * When null or empty, createConsumer uses the trimmed topic name as the group id.
	 */
	private String consumerGroup = null;

	private int maxTryCount = 1;
	/**
	 * A value of zero or less puts no cap on the messages handled per run.
	 */
	private int contProcessCount = -1;

	static {
		// The cron instance supplies these three values, which are read through getParamAsString.
		params = new CrontaskParamInfo[3];
		params[0] = new CrontaskParamInfo();
		params[0].setName("TOPIC");
		params[1] = new CrontaskParamInfo();
		params[1].setName("MESSAGEHUB");
		params[2] = new CrontaskParamInfo();
		params[2].setName("MESSAGEPROCESSOR");
	}

	public void init()
	{
		try
		{
			// The property name combines hub and topic, for example
			// mxe.int.kafkagroup.<hub>.<topic>.
			consumerGroup = MicUtil.getProperty("mxe.int.kafkagroup."+getParamAsString("MESSAGEHUB")+"."+getParamAsString("TOPIC"));
			String propagateUserPropValue = MXServer.getMXServer().getProperty("mxe.int.propagateuser");
			propagateUser = propagateUserPropValue == null ? false : MXFormat.stringToBoolean(propagateUserPropValue);
			contProcessCount = MicUtil.getIntegerProperty("mxe.int.kafkacontprocesscount", -1);

			MicService ms = ((MicService) MXServer.getMXServer().lookup("MIC"));
			// Default identity for database connections and for processing when no user is
			// propagated.
			userInfo = ms.getNewUserInfo();

			String queueUserCacheValue = MXServer.getMXServer().getProperty("mxe.int.queueusercachesize");
			if (queueUserCacheValue != null)
			{
				try
				{
					queueUserCacheSize = Integer.parseInt(queueUserCacheValue);
				}
				catch (Exception e)
				{
					integrationLogger.error(e.getMessage(), e);
				}
			}
			userCache = new LRUCache(queueUserCacheSize);
		}
		catch (Exception e)
		{
			integrationLogger.error(e.getMessage(), e);
		}

	}

	public void start()
	{
		try
		{
			integrationLogger.info("Attempting to start Integration crontask " + qualifiedInstanceName + " for queue="
					+ getParamAsString("TOPIC") + " on server " + MXServer.getMXServer().getName());
			if (!stopOnError)
			{
				integrationLogger.info("Integration crontask " + qualifiedInstanceName + " for topic="
						+ getParamAsString("TOPIC"));
			}
			setSleepTime(0);

		}
		catch (Exception e)
		{
			if (integrationLogger.isErrorEnabled())
			{
				integrationLogger.error(e.getMessage(), e);
			}
		}
	}

	private void cacheResources() throws Exception
	{
		// instantiate a MessageProcessor
		processor = (MessageProcessor) Class.forName(messageProcessor).newInstance();

		msgErrHandler = MessageErrorHandlerFactory.getInstance().getMsgErrHandler(queueName);
	}

	/**
	 * Runs at the start of every cronAction, so changes to the queue configuration or parameters
	 * take effect on the next run without a restart.
	 */
	private void refreshSettings()
	{
		try
		{
			queueName = getParamAsString("TOPIC");
			QueueConfig qcfg = MaxQueueCache.getInstance().getQueueConfig(queueName);
			stopOnError = qcfg.isSequential();
			errorQueueName = qcfg.getErrorQueue();
			errorQueue = qcfg.isServesAsErrorQueue();
			maxTryCount = qcfg.getMaxTryCount();

			messageProcessor = getParamAsString("MESSAGEPROCESSOR");
			// When no processor is given, inbound queues use QueueToMaximoProcessor, the
			// NOTIFICATION system's outbound queue uses the notification processor, and any other
			// outbound queue uses QueueToDestManagerProcessor.
			if (messageProcessor == null || messageProcessor.isEmpty())
			{
				if (qcfg.isInbound())
					messageProcessor = "psdi.iface.jms.QueueToMaximoProcessor";
				else
				{
					if (ExtSystemCache.getInstance().getExtSystemInfo("NOTIFICATION").getQueueNameOut()
							.equals(queueName))
					{
						messageProcessor = "com.ibm.tivoli.maximo.notification.NotificationMessageProcessor";
					}
					else
						messageProcessor = "psdi.iface.jms.QueueToDestManagerProcessor";

				}
			}
			cacheResources();
		}
		catch (Exception e)
		{
			// Fields assigned before the exception keep their new values, and later ones keep
			// those of the previous run.
			if (integrationLogger.isErrorEnabled())
			{
				integrationLogger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Picks the hub provider named by MESSAGEHUB or the default provider, then configures client
	 * id, group and topic; for instance CRON.INST1 gets client id CRON.INST1-mc.
	 */
	private IMHConsumer createConsumer() throws MXException, RemoteException
	{
		String msgHubProvider = getParamAsString("MESSAGEHUB");
		MessageHubProviderFactory provider = (msgHubProvider != null && !msgHubProvider.isEmpty())
				? MessageHubProviderFactory.getInstance(msgHubProvider)
				: MessageHubProviderFactory.getInstance();
		Map<String, String> configs = new HashMap<String, String>();
		configs.put("client.id", qualifiedInstanceName + "-mc");

		int maxPollInt = MicUtil.getIntegerProperty("mxe.int.kafkamaxpollintms", -1);
		// The poll interval is passed only when the property is positive, so the provider default
		// applies otherwise.
		if (maxPollInt > 0)
			configs.put("max.poll.interval.ms", "" + maxPollInt);
		configs.put("group.id", (consumerGroup != null && !consumerGroup.isEmpty()) ? consumerGroup : getParamAsString(
				"TOPIC").trim());
		configs.put("topic", getParamAsString("TOPIC").trim());

		if (this.getCronTaskLogger().isDebugEnabled())
			getCronTaskLogger().debug(
					"MIF @@@@@@@@@@@@@@@@ creating new kafka consumer for cron " + qualifiedInstanceName + " for topic:: "
							+ getParamAsString("TOPIC").trim() + " groupid::" + configs.get("group.id"));
		return (IMHConsumer) provider.getMessageHubConsumer(configs);
	}

	/**
	 * Reuses the cached consumer unless its topic metadata differs from the trimmed TOPIC
	 * parameter, in which case it closes it and builds a new one.
	 */
	private MessageHubConsumer getConsumer() throws RemoteException, MXException
	{
		if (mhc == null)
			mhc = createConsumer();
		else
		{
			// mhc could be for different queues !!
			String topic = (String) mhc.getConnectionMetaData().get("topic");
			String currTopic = getParamAsString("TOPIC").trim();
			if (!(topic.equals(currTopic)))
			{
				mhc.close();
				mhc = createConsumer();
			}
		}

		return mhc;
	}

	public void killConsumer()
	{
		if (mhc != null)
		{
			mhc.close();
			// Clearing the field makes the next getConsumer create a fresh consumer.
			mhc = null;
		}
	}

	/**
	 * One scheduled run, which handles messages until getMessage returns false or the per-run cap
	 * is passed.
	 */
	public void cronAction()
	{
		try
		{
			integrationLogger.info("cronAction start for Integration crontask " + qualifiedInstanceName
					+ " for kafka topic=" + queueName + " for server " + MXServer.getMXServer().getName());

			refreshSettings();
			if (msgErrHandler != null && processor != null)
			{
				MessageHubConsumer mhc = getConsumer();
				if (mhc == null)
				{
					integrationLogger.error("MIFKafkaCronTask.cronAction() - Cannot create a valid kafka consumer for crontask "
							+ qualifiedInstanceName + ". Will go back to sleep - server name " + MXServer.getMXServer().getName());
					return;
				}
				if (integrationLogger.isDebugEnabled())
					integrationLogger.debug("got consumer " + mhc + " for task " + qualifiedInstanceName
							+ " with kafka topic name " + queueName + " and processor " + messageProcessor
							+ " and error handler " + msgErrHandler + " server name " + MXServer.getMXServer().getName());
				Map<Integer, Long> partOffsetMap = new HashMap<Integer, Long>();
				int thisRunCount = 0;
				// getMessage returns false when no message is waiting or a sequential queue must
				// halt. With contProcessCount 5, the count reaches 6 after the sixth true result
				// and the loop breaks, so six messages are handled.
				while (getMessage(partOffsetMap))
				{
					++thisRunCount;
					if (contProcessCount > 0 && thisRunCount > contProcessCount)
						break;
				}

				if (getCronTaskLogger().isDebugEnabled())
					getCronTaskLogger().debug("MIF @@@@@@@@@@@@@@@@@@@@@@@@Got mo messages - going to sleep.......");
			}
			else
			{
				integrationLogger.error("JMSQueueCronTask.cronAction() - unable to consume messages for task "
						+ qualifiedInstanceName + " as error handler/processor is null. Please verify the crontask configuration. kafka topic "
						+ queueName + " and processor " + messageProcessor + ".. going to sleep..");
			}
		}
		catch (RemoteException | MXException e)
		{
			integrationLogger.error(e.getMessage(), e);
		}
		finally
		{
			try
			{
				integrationLogger.info("cronAction end for Integration crontask " + qualifiedInstanceName
						+ " for kafka topic=" + queueName + " for server " + MXServer.getMXServer().getName());
			}
			catch (RemoteException e)
			{
				integrationLogger.error(e.getMessage(), e);
			}
		}
	}

	public CrontaskParamInfo[] getParameters() throws MXException, RemoteException
	{
		return params;
	}

	/**
	 * Each close failure is only printed, so the consumer and both producers all get a close
	 * attempt.
	 */
	public void stop()
	{
		killConsumer();
		if (mhp != null)
		{
			try
			{
				mhp.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (mhpThisTopic != null)
		{
			try
			{
				mhpThisTopic.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			integrationLogger.info("Stopping Integration crontask " + qualifiedInstanceName + " for server "
					+ MXServer.getMXServer().getName());
		}
		catch (RemoteException re)
		{
			if (integrationLogger.isErrorEnabled())
			{
				integrationLogger.error(re.getMessage(), re);
			}
		}
	}

	/**
	 * With propagation on and a USER property present, returns the cached or newly built UserInfo
	 * for that login; otherwise returns the task's default user.
	 */
	protected UserInfo getUserInfo(Map<String, String> msgProperties) throws MXException
	{
		if (propagateUser && msgProperties.get("USER") != null)
		{
			getCronTaskLogger().debug("propagating user through queue");
			String loginid = msgProperties.get("USER");
			if (loginid == null) // if userid is not found
			{
				return userInfo;
			}
			if (userCache.containsKey(loginid)) // if the user info exists in cache, return
			{
				return userCache.get(loginid);
			}
			// This local shadows the field, so the default user is left unchanged.
			UserInfo userInfo = SecurityUtil.getNewUserInfo(loginid); // or creates the user info and puts into the cache
																	// before returning
			userCache.put(loginid, userInfo);
			return userInfo;
		}
		else
		{
			return userInfo;
		}
	}
	/**
	 * Accepts two formats. A key with a dot after its first character and no '~' is split into
	 * SENDER and INTERFACE, and the body is used as it is, so key EXT1.ASSETIN gives SENDER EXT1
	 * and INTERFACE ASSETIN. Any other message is read as a JSON envelope whose base64 payload
	 * becomes the body and whose other entries become properties.
	 */
	private JMSData messageToJMSData(Message msg) throws IOException, MXException
	{
		// Message
		byte[] data = msg.getData();
		String tpartS = msg.getMetaData("partition");
		String offset = msg.getMetaData("offset");
		String msgHubProvider = getParamAsString("MESSAGEHUB");
		String key = msg.getMetaData("key");
		Map<String, String> map = msg.getMetaData();

		if (key != null && key.indexOf('.') > 0 && key.indexOf('~') < 0)
		{
			String[] extSysIface = key.split("\\.");
			map.put("SENDER", extSysIface[0]);
			map.put("INTERFACE", extSysIface[1]);
		}
		// else we interpret the message as a JSON object
		else
		{
			JSONObject payload = IMHUtil.resurrectJSONPayload(data);
			data = DatatypeConverter.parseBase64Binary(((String) payload.remove("payload")));
			// The body is decompressed only when the envelope's compressed entry is the string
			// "1".
			if ("1".equals(payload.get("compressed")))
			{
				data = IMHUtil.uncompressData(data);
			}

			Set<Map.Entry<String, Object>> set = ((Map<String, Object>) payload).entrySet();
			for (Map.Entry<String, Object> entry : set)
			{
				map.put(entry.getKey(), (String) entry.getValue());
			}
		}

		String currId = map.get("MEAMessageID");
		// An id without a '~' after its first character is replaced by hub~topic~partition~offset,
		// for example hub~ORDERS~3~42.
		if (currId == null || (currId.indexOf('~') <= 0)) // MEAMessageID was not added to the message properties earlier
															// on
		{
			String id = msgHubProvider + "~" + queueName + "~" + tpartS + "~" + offset;
			map.put("MEAMessageID", id);
		}

		return (new JMSData(data, map, false));
	}


	/**
	 * Rebuilds a JSON envelope for sending to another topic, with the original metadata. For a
	 * requeue the delivery count goes up by one ("3" becomes "4"), while for the error queue it
	 * stays the same, and a missing count becomes "2". The id here uses the destjndiname metadata
	 * in place of the topic name.
	 */
	private Message messageToErrMsg(Message msg, boolean forErrorQueue) throws MXException, IOException
	{
		// Message
		byte[] data = msg.getData();
		String tpartS = msg.getMetaData("partition");
		String offset = msg.getMetaData("offset");
		String msgHubProvider = getParamAsString("MESSAGEHUB");
		String id = msgHubProvider + "~" + msg.getMetaData("destjndiname") + "~" + tpartS + "~" + offset;

		JSONObject payload = IMHUtil.resurrectJSONPayload(data);
		byte[] actualdata = DatatypeConverter.parseBase64Binary(((String) payload.remove("payload")));

		Map<String, String> map = new HashMap<String, String>();
		Set<Map.Entry<String, Object>> set = ((Map<String, Object>) payload).entrySet();
		for (Map.Entry<String, Object> entry : set)
		{
			map.put(entry.getKey(), (String) entry.getValue());
		}
		String sDeliveryCount = map.get("deliverycount");
		if (sDeliveryCount == null)
		{
			map.put("deliverycount", "2");
		}
		else
		{
			if (forErrorQueue)
				map.put("deliverycount", String.valueOf(Integer.parseInt(sDeliveryCount)));
			else
				map.put("deliverycount", String.valueOf(Integer.parseInt(sDeliveryCount) + 1));
		}
		map.put("redelivered", "1");
		String currId = map.get("MEAMessageID");
		if (currId == null || (currId.indexOf('~') <= 0)) // MEAMessageID was not added to the message properties earlier
															// on
		{
			map.put("MEAMessageID", id);
		}

		return (new Message(msg.getMetaData(), IMHUtil.createPayloadAsJSON(map, actualdata, false)));
	}

	/**
	 * Handles at most one message. It returns true to keep the run going and false when the topic
	 * is empty or a sequential queue must stop at this offset.
	 */
	@SuppressWarnings("unchecked")
	private boolean getMessage(Map<Integer, Long> partOffsetMap)
	{
		Message msg = null;
		Map<String, String> properties = null;
		long offset = -1;
		int tpart = 0;
		Long offsettoCommit = null;
		// Cleared so that each commit carries only the current message's partition.
		partOffsetMap.clear();
		Connection conn = null;
		try
		{
			// The connection backs the OffsetTracker and is freed in the finally block.
			conn = MXServer.getMXServer().getDBManager().getConnection(userInfo.getConnectionKey());

			if (getCronTaskLogger().isDebugEnabled())
				getCronTaskLogger().debug("MIF Kafka ... Getting messages from topic " + getParamAsString("TOPIC"));
			// Uses the field that getConsumer set earlier in cronAction.
			msg = mhc.getMessage();

			offsetTracker = new OffsetTracker(getParamAsString("MESSAGEHUB"), getParamAsString("TOPIC"), conn);
			if (msg == null)
			{
				return false;
			}
			tpart = Integer.parseInt(msg.getMetaData("partition"));
			offset = Long.parseLong(msg.getMetaData("offset"));

			// skip messages whose offset was already recorded as processed
			offsettoCommit = offset + 1;
			Long offsetProcessedSoFar = offsetTracker.getOffset(tpart);
			if (this.getCronTaskLogger().isDebugEnabled())
				getCronTaskLogger().debug("MIF Kafka ... offsetProcessedSoFar==" + offsetProcessedSoFar);

			// If the tracker holds 45 and offset 43 arrives again, the message is skipped and 46
			// is committed, which moves the consumer past every already processed offset at once.
			if (offsetProcessedSoFar != null && offset <= offsetProcessedSoFar)
			{
				offsettoCommit = offsetProcessedSoFar + 1;
				if (getCronTaskLogger().isDebugEnabled())
				{
					getCronTaskLogger().debug(
							"MIF Kafka ... skipping message with offset " + offset
									+ " as its a duplicate message !!!!!!!");
				}
				partOffsetMap.put(tpart, offsettoCommit);
				mhc.commit(partOffsetMap); // commit the read offset to kafka/messagehub
				return true;
			}

			
			JMSData jmsData = messageToJMSData(msg);
			properties = jmsData.getMessageProperties();
			
			tpart = Integer.parseInt(msg.getMetaData("partition"));
			jmsData.getMessageBody();

			if (getCronTaskLogger().isDebugEnabled())
				getCronTaskLogger().debug(
						"MIF Kafka ... ::  key: " + msg.getMetaData("key") + " offset: " + msg.getMetaData("offset")
								+ " partition: " + msg.getMetaData("partition"));
			String deliveryCount = properties.get("deliverycount");
			String receivedDeliveryCount = deliveryCount;
			// A missing count becomes 1, and an existing count goes up by one, so "1" becomes "2".
			if (deliveryCount == null || deliveryCount.isEmpty())
			{
				properties.put("deliverycount", new Integer(1).toString());
			}
			else
			{
				properties.put("deliverycount", String.valueOf(Integer.parseInt(deliveryCount) + 1));
			}
			deliveryCount = properties.get("deliverycount");

			if (getCronTaskLogger().isDebugEnabled())
				getCronTaskLogger().debug(
						"MIF Kafka ... " + qualifiedInstanceName + "::  key: " + msg.getMetaData("key")
								+ " offset: " + msg.getMetaData("offset") + " partition: "
								+ msg.getMetaData("partition") + " delivery count::" + properties.get("deliverycount")
								+ " errorQueue:: " + errorQueue);
			// Messages on a topic that serves as an error queue are treated as redelivered, and a
			// first arrival there counts as 2.
			if (errorQueue)
			{
				properties.put("redelivered", "true");
				if (receivedDeliveryCount == null || receivedDeliveryCount.isEmpty())
					properties.put("deliverycount", new Integer(2).toString());
			}
			if (stopOnError) // For sequential queues, always check for a corrected file in archive.
			{
				JMSData correctedData = msgErrHandler.getCorrectedFile(jmsData);

				if (correctedData != null)
				{
					jmsData = correctedData;
					properties = jmsData.getMessageProperties();
					properties.put("redelivered", "true");
					// Default delivery count for redelivered messages.
					String deliverycount = properties.get("deliverycount");
					// A corrected file carries a count of at least 2, so "1" or a missing value
					// becomes "2" and "5" is kept.
					if (deliverycount == null || Integer.parseInt(deliverycount) <= 2)
					{
						properties.put("deliverycount", new Integer(2).toString());
					}
				}
			}
			if (properties.get("redelivered") != null) // This is a redelivered message
			{
				// Status 1 : mark the message as done and commit its offset
				// Status 2 (hold) and stop on error - seek to offset and return false
				// Status 2 (hold) and dont stop on error - commit and return true
				int ret = msgErrHandler.canProcess(properties);

				// Any other return value falls through to normal processing, and in continuous
				// mode the archive is checked first for corrected data.
				if (ret == 1)
				{
					msgErrHandler.success(jmsData); // update error table that this message is
													// successfully processed

					// commit as message done
					partOffsetMap.put(tpart, offsettoCommit);
					offsetTracker.setOffset(offset, tpart);
					mhc.commit(partOffsetMap);
					return true;
				}
				else if (ret == 2)
				{
					if (stopOnError)
					{
						// stop processing
						partOffsetMap.put(tpart, offset);
						mhc.commit(partOffsetMap);
						mhc.seek(tpart, offset);
						return false;
					}
					else
					{
						// commit as message processed and move to next offset
						partOffsetMap.put(tpart, offsettoCommit);
						// The tracker records the held offset, so a later redelivery of it is
						// skipped as a duplicate.
						offsetTracker.setOffset(offset, tpart);
						mhc.commit(partOffsetMap);

						if (errorQueueName != null && (!errorQueueName.isEmpty()))
						{
							// write this message to error queue name for processing
							getCronTaskLogger()
									.debug("message " + msg.getMetaData("key") + " offset: "
											+ msg.getMetaData("offset") + " is in HOLD - so writing to error topic "
											+ errorQueueName + " and moving to next offset " + offsettoCommit);
							writeToErrorTopic(msg);
							return true;
						}
						else
						{
							getCronTaskLogger().debug(
									"message " + msg.getMetaData("key") + " offset: " + msg.getMetaData("offset")
											+ " is in HOLD no errorr topic specified .. so just moving to next offset "
											+ offsettoCommit);
							return true;
						}
					}
				}
				else
				{
					if (!stopOnError)
					{
						// check the archive for corrected data and use it
						JMSData correctedData = msgErrHandler.getCorrectedFile(jmsData);
						if (correctedData != null) // If no data found, do nothing.
						{
							jmsData = correctedData;
						}
					}
				}
			}
			// Keep the message data in the context
			IntegrationContext.createCurrentContext().setProperty("erdata", new StructureData(jmsData.getMessageBody()));

			// Response from processor is ignored.
			processor.processMessage(properties, jmsData.getMessageBody(), null, getUserInfo(properties));

			properties.put("msgstatus", "PROCESSED");
			// initiate MIF message tracking
			MsgTrackerFactory.getMsgTracker().trackMessage(properties);

			msgErrHandler.success(jmsData); // Mark this message as correctly processed.

			// commit as message processed
			offsetTracker.setOffset(offset, tpart);
			partOffsetMap.put(tpart, offsettoCommit);
			if (getCronTaskLogger().isDebugEnabled())
				getCronTaskLogger().debug("commiting offset: " + offsettoCommit);
			mhc.commit(partOffsetMap);

			return true;
		}
		catch (Exception ex)
		{
			try
			{
				// Properties are null when the failure came before messageToJMSData returned, for
				// example while reading or parsing, so no tracking entry is written.
				if (properties != null)
				{
					if (properties.containsKey("extractfileid"))
					{
						properties.put("msgstatus", "EXTRACT");
						if (this.getCronTaskLogger().isDebugEnabled())
							getCronTaskLogger()
									.debug("Attempting to initiate msg tracking for jms crontask "
											+ qualifiedInstanceName + " for msg with EXTRACT status");
					}
					else
					{
						properties.put("msgstatus", "ERROR");
						if (this.getCronTaskLogger().isDebugEnabled())
							getCronTaskLogger().debug(
									"Attempting to initiate msg tracking for jms crontask " + qualifiedInstanceName
											+ " for msg with ERROR status");
					}

					// prefer the message of the cause, if there is one
					String errMsg = ex.getMessage();
					if (ex.getCause() != null)
					{
						// The cause's message is used only when the cause is a different exception
						// from the one caught.
						if (ex.getCause() != ex)
						{
							errMsg = ex.getCause().getMessage();
						}
					}
					properties.put("msgerrmsg", errMsg);
					MsgTrackerFactory.getMsgTracker().trackMessage(properties);
				}
			}
			catch (Exception e)
			{
				if (integrationLogger.isErrorEnabled())
				{
					integrationLogger.error(e.getMessage(), e);
				}
			}

			if (integrationLogger.isErrorEnabled())
			{
				integrationLogger.error(ex.getMessage(), ex);
			}

			handleError(ex, properties, tpart, offset, partOffsetMap, msg);

			// A sequential queue ends the run here, while a continuous queue goes on to the next
			// message.
			return !stopOnError;
		}
		finally
		{
			// Runs on every path, including the early returns, so no context or connection
			// outlives the message.
			if (IntegrationContext.getCurrentContext() != null)
				IntegrationContext.destroyCurrentContext();

			if (conn != null)
			{
				try
				{
					MXServer.getMXServer().getDBManager().freeConnection(userInfo.getConnectionKey());
				}
				catch (RemoteException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public void setCrontaskInstance(CrontaskInstanceRemote inst)
	{
		try
		{
			super.setCrontaskInstance(inst);
			// Produces crontaskname.instancename, which is used in log lines and as the consumer
			// client id prefix.
			qualifiedInstanceName = inst.getString("crontaskname") + "." + inst.getString("instancename");
		}
		catch (Exception e)
		{
			integrationLogger.error(e.getMessage(), e);
		}
	}

	/**
	 * Lets the error handler record the failure, and a true result means the message needs no
	 * retry. A sequential queue with an incomplete message commits and seeks back to its offset.
	 * In every other case offset + 1 is committed, and in continuous mode an incomplete message is
	 * first requeued onto the same topic.
	 */
	private void handleError(Exception t, Map<String, String> properties, int tpart, long offset,
			Map<Integer, Long> partOffsetMap, Message msg)
	{
		if (getCronTaskLogger().isDebugEnabled())
		{
			getCronTaskLogger().debug("@@@@@@@@@@@@@@@@@@ handleError offset " + offset);
		}

		boolean complete = false;
		String sdeliveryCount = properties != null ? properties.get("deliverycount") : null;
		Integer deliveryCount = null;
		if (sdeliveryCount != null)
			deliveryCount = Integer.parseInt(sdeliveryCount);

		if (msgErrHandler != null)
		{
			try
			{
				if (getCronTaskLogger().isDebugEnabled())
					getCronTaskLogger().debug(
							"writing message to error table with id " + properties.get("MEAMessageID"));

				complete = msgErrHandler.handleError(t, properties);
			}
			catch (Throwable e)
			{
				if (integrationLogger.isErrorEnabled())
				{
					integrationLogger.error(e.getMessage(), e);
				}
			}
		}

		if (mhc != null)
		{
			// For an error in a sequential queue, commit the failed offset and seek back to it.
			// For a non-sequential queue, increase offset by 1 and keep consuming.
			try
			{
				if (!complete && stopOnError)
				{
					if (getCronTaskLogger().isDebugEnabled())
						getCronTaskLogger().debug("handleError seq queue commiting offset " + offset);
					partOffsetMap.put(tpart, offset);
					mhc.commit(partOffsetMap);
					mhc.seek(tpart, offset);
				}
				else
				{
					// this code is only in continuos queue mode
					if (!stopOnError && !complete)
					{
						MessageHubProducer errorMhp = null;
						// The delay is in seconds and blocks the cron thread, so 5 sleeps 5000 ms
						// before the requeue; zero or less means no wait.
						int redeliveryDelay = MicUtil.getIntegerProperty("mxe.int.kafkaredeldelay", -1);
						if (getCronTaskLogger().isDebugEnabled())
							getCronTaskLogger().debug("got Kafka redelivery delay " + redeliveryDelay);

						errorMhp = getProducerForThisTopic();

						if (errorMhp != null)
						{
							if (getCronTaskLogger().isDebugEnabled())
								getCronTaskLogger().debug("Got error...writing error msg back to this topic::" + queueName);

							if (redeliveryDelay > 0)
							{
								if (getCronTaskLogger().isDebugEnabled())
									getCronTaskLogger().debug(
											"kafka cron handle error ..sleeping for... " + redeliveryDelay + " seconds");
								try
								{
									Thread.sleep(redeliveryDelay * 1000);
								}
								catch (Exception e)
								{
								}
							}

							// The requeued copy carries an incremented delivery count, which
							// canProcess sees when the copy comes back.
							Message msgtoMove = messageToErrMsg(msg, false);
							try
							{
								getCronTaskLogger().debug("handling cont error .. attempting to requeue .....");
								errorMhp.sendMessage(msgtoMove);
								errorMhp.commit();
							}
							catch (Exception e)
							{
								// The producer is discarded and rebuilt for a single retry. A
								// second failure reaches the outer catch, which only logs, and the
								// commit of offset + 1 below is then skipped.
								errorMhp.rollback();
								if (getCronTaskLogger().isDebugEnabled())
									getCronTaskLogger().debug(
											"handling cont error .. attempt to requeue failed " + e.getMessage());

								errorMhp.close();
								mhpThisTopic = null;

								getCronTaskLogger().debug(
										"handling cont error .. attempting to regenerate the producer for this queue");

								errorMhp = getProducerForThisTopic();

								getCronTaskLogger().debug(
										"handling cont error .. regenerated the producer for this queue");
								errorMhp.sendMessage(msgtoMove);
								errorMhp.commit();
							}

						}
					}

					if (getCronTaskLogger().isDebugEnabled())
						getCronTaskLogger().debug("handleError cont queue commiting offset " + (offset + 1));
					// Continuous mode moves past the failed message, for example committing 43
					// after a failure at 42.
					partOffsetMap.put(tpart, offset + 1);
					mhc.commit(partOffsetMap);
				}
			}
			catch (Exception e)
			{
				if (getCronTaskLogger().isErrorEnabled())
				{
					getCronTaskLogger().error(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Copies a held message to the error topic without raising its delivery count, rebuilding the
	 * producer once if the first send fails. Failures are only printed.
	 */
	private void writeToErrorTopic(Message msg)
	{
		MessageHubProducer errorMhp = null;
		try
		{
			errorMhp = getErrorQueueProducer();
			Message msgtoMove = messageToErrMsg(msg, true);
			try
			{
				errorMhp.sendMessage(msgtoMove);
				errorMhp.commit();
			}
			catch (Exception e)
			{
				errorMhp.rollback();
				errorMhp.close();
				mhp = null;
				errorMhp = getErrorQueueProducer();
				errorMhp.sendMessage(msgtoMove);
				errorMhp.commit();
			}
		}
		catch (RemoteException | MXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Returns the cached producer when it points at the current error topic and otherwise replaces
	 * it. It returns null, and closes any old producer, when no error topic is configured.
	 */
	private MessageHubProducer getErrorQueueProducer() throws RemoteException, MXException
	{
		if (errorQueueName != null && (!errorQueueName.isEmpty()))
		{
			if (mhp == null)
				mhp = createProducer(errorQueueName, true);
			else
			{
				// mhp could be for different queues !!
				String topic = (String) mhp.getConnectionMetaData().get("topic");
				if (!(topic.equals(errorQueueName)))
				{
					mhp.close();
					mhp = createProducer(errorQueueName, true);
				}
			}
		}
		else if (mhp != null) // no error queue - close connection
		{
			mhp.close();
			mhp = null;
		}
		return mhp;
	}

	/**
	 * Works like getErrorQueueProducer, but for the consumed topic itself, and keeps its producer
	 * in mhpThisTopic.
	 */
	private MessageHubProducer getProducerForThisTopic() throws RemoteException, MXException
	{
		if (queueName != null && (!queueName.isEmpty()))
		{
			if (mhpThisTopic == null)
				mhpThisTopic = createProducer(queueName, true);
			else
			{
				// mhpThisTopic could be for a different topic !!
				String topic = (String) mhpThisTopic.getConnectionMetaData().get("topic");
				if (!(topic.equals(queueName)))
				{
					mhpThisTopic.close();
					mhpThisTopic = createProducer(queueName, true);
				}
			}
		}
		else if (mhpThisTopic != null) // no topic - close connection
		{
			mhpThisTopic.close();
			mhpThisTopic = null;
		}
		return mhpThisTopic;
	}

	private MessageHubProducer createProducer(String topicName, boolean tx) throws RemoteException, MXException
	{
		String msgHubProvider = getParamAsString("MESSAGEHUB");
		MessageHubProviderFactory provider = (msgHubProvider != null && !msgHubProvider.isEmpty())
				? MessageHubProviderFactory.getInstance(msgHubProvider)
				: MessageHubProviderFactory.getInstance();
		Map<String, String> configs = new HashMap<String, String>();
		configs.put("topic", topicName.trim());
		if (tx)
		{
			// Callers use commit and rollback on these producers, so both producers are created
			// with the transactable flag.
			configs.put("transactable", "1");
		}

		if (this.getCronTaskLogger().isDebugEnabled())
			getCronTaskLogger().debug(
					"creating new kafka producer for cron " + qualifiedInstanceName + " for topic:: "
							+ topicName.trim());
		return provider.getMessageHubProducer(configs);
	}

}
