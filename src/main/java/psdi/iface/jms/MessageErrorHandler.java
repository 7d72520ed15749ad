package psdi.iface.jms;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StructureData;
import psdi.mbo.MaxSequence;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Keeps the failed messages of a queue and tells its readers what to do with a message that
 * comes again. A failed message is one MAXINTERROR row (queue, sender, service, status, delete
 * flag, message properties) with one MAXINTERRORMSG row (the error and the message as processed,
 * ERRORDATA; a correction saved in the error application goes to MSGDATA, compressed).
 * The delete flag is 2 while the message is still tried again (fewer deliveries than the queue's
 * maximum try count), 0 once its error is final (the message is held until it is corrected or
 * handled), and 1 once it was handled in the error application.
 */
public class MessageErrorHandler
{
	private final String queueName;
	private final QueueConfig queueConfig;

	/**
	 * The error handler of a queue.
	 */
	public MessageErrorHandler(String queueName)
	{
		this.queueName = queueName;
		this.queueConfig = MaxQueueCache.getInstance().getQueueConfig(queueName);
	}

	/**
	 * Keeps the error of a message (replacing an earlier one of the same message). Returns true
	 * when the message is done with on its queue: a final error on a continuous queue that has no
	 * error queue (the message then lives on in the error rows only); false when the message is
	 * to stay on its queue (rolled back and delivered again, or held).
	 */
	public boolean handleError(Throwable t, Map<String, String> msgProperties) throws MXException
	{
		String messageId = getMessageId(msgProperties);
		int deliveryCount = 1;
		try
		{
			deliveryCount = Integer.parseInt(msgProperties.get("deliverycount"));
		}
		catch (NumberFormatException e)
		{
			// no delivery count: the first delivery
		}
		boolean finalError = deliveryCount >= (queueConfig == null ? 0 : queueConfig.getMaxTryCount());
		StructureData erData = IntegrationContext.getCurrentContext() == null ? null
			: (StructureData) IntegrationContext.getCurrentContext().getProperty("erdata");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try (Connection conn = getConnection())
		{
			conn.setAutoCommit(false);
			try
			{
			deleteErrorTable(messageId, conn);
			try (PreparedStatement ps = conn.prepareStatement("insert into maxinterror (maxinterrorid, messageid, queuename, extsysname, ifacename, status, deleteflag, msgproperties, errordate, changedate) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
			{
				ps.setLong(1, MaxSequence.generateKey(conn, "MAXINTERROR", "MAXINTERRORID"));
				ps.setString(2, messageId);
				ps.setString(3, queueName);
				ps.setString(4, msgProperties.get("SENDER"));
				ps.setString(5, msgProperties.get("INTERFACE"));
				ps.setString(6, getStatus(msgProperties.containsKey("extractfileid") ? "EXTRACT" : "HOLD"));
				ps.setInt(7, finalError ? 0 : 2);
				ps.setString(8, toText(msgProperties));
				ps.setTimestamp(9, now);
				ps.setTimestamp(10, now);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = conn.prepareStatement("insert into maxinterrormsg (maxinterrormsgid, messageid, msgid, errmsg, errordata, changedate) values (?, ?, ?, ?, ?, ?)"))
			{
				ps.setLong(1, MaxSequence.generateKey(conn, "MAXINTERRORMSG", "MAXINTERRORMSGID"));
				ps.setString(2, messageId);
				ps.setString(3, t instanceof MXException ? ((MXException) t).getErrorGroup() + "#" + ((MXException) t).getErrorKey() : null);
				ps.setString(4, t.getMessage());
				ps.setString(5, erData == null ? null : new String(erData.getDataAsBytes(), StandardCharsets.UTF_8));
				ps.setTimestamp(6, now);
				ps.executeUpdate();
			}
			conn.commit();
			}
			catch (SQLException | MXException e)
			{
				conn.rollback();
				throw e;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		MicUtil.INTEGRATIONLOGGER.info("Error of message " + messageId + " on queue " + queueName + " kept" + (finalError ? "" : " (delivery " + deliveryCount + ")"));
		return finalError && queueConfig != null && !queueConfig.isSequential() && !queueConfig.isServesAsErrorQueue() && queueConfig.getErrorQueue() == null;
	}

	/**
	 * What to do with a message that comes again: 1 it was handled already (drop it), 2 hold it
	 * (its error is final and not corrected), 0 process it.
	 */
	public int canProcess(Map<String, String> msgProperties) throws MXException
	{
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(
			"select e.deleteflag, case when m.msgdata is null then 0 else 1 end from maxinterror e left join maxinterrormsg m on m.messageid = e.messageid where e.messageid = ?"))
		{
			ps.setString(1, getMessageId(msgProperties));
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
					return 0;
				if (rs.getInt(1) == 1)
					return 1;
				return rs.getInt(1) == 0 && rs.getInt(2) == 0 ? 2 : 0;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * The corrected message (the same properties with the body saved in the error application),
	 * or null when there is no correction.
	 */
	public JMSData getCorrectedFile(JMSData data) throws MXException
	{
		try (Connection conn = getConnection();
			PreparedStatement ps = conn.prepareStatement("select msgdata, msglength from maxinterrormsg where messageid = ? and msgdata is not null"))
		{
			ps.setString(1, getMessageId(data.getMessageProperties()));
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? new JMSData(MessageUtil.uncompressMessage(rs.getBytes(1), rs.getInt(2)), data.getMessageProperties()) : null;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * A message was processed or dropped: its error rows go.
	 */
	public void success(JMSData data) throws MXException
	{
		try (Connection conn = getConnection())
		{
			conn.setAutoCommit(false);
			try
			{
			deleteErrorTable(getMessageId(data.getMessageProperties()), conn);
			conn.commit();
			}
			catch (SQLException e)
			{
				conn.rollback();
				throw e;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * Deletes the error rows of a message on a connection that the caller commits.
	 */
	public void deleteErrorTable(String messageId, Connection conn) throws SQLException
	{
		for (String sql : new String[] { "delete from maxinterrormsg where messageid = ?", "delete from maxinterror where messageid = ?" })
		{
			try (PreparedStatement ps = conn.prepareStatement(sql))
			{
				ps.setString(1, messageId);
				ps.executeUpdate();
			}
		}
	}

	/**
	 * The oldest kept message of a queue that has data, as it is to be processed again (the correction
	 * if there is one), marked as delivered again; null when the queue has none. Used where queue sessions
	 * are not transacted, so that a failed message is kept only here.
	 */
	public JMSData getErrorMsgForSeqQueue(String queue) throws MXException
	{
		try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(
			"select e.msgproperties, m.msgdata, m.msglength, m.errordata from maxinterror e join maxinterrormsg m on m.messageid = e.messageid where e.queuename = ? and (m.msgdata is not null or m.errordata is not null) order by e.maxinterrorid"))
		{
			ps.setString(1, queue);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
					return null;
				byte[] body = rs.getBytes(2) != null ? MessageUtil.uncompressMessage(rs.getBytes(2), rs.getInt(3))
					: rs.getString(4) == null ? null : rs.getString(4).getBytes(StandardCharsets.UTF_8);
				if (body == null)
					return null;
				Map<String, String> properties = fromText(rs.getString(1));
				properties.put("redelivered", "true");
				return new JMSData(body, properties);
			}
		}
		catch (SQLException | IOException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	private static String getMessageId(Map<String, String> msgProperties)
	{
		String id = msgProperties.get("MEAMessageID");
		return id != null ? id : msgProperties.get("JMSMessageID");
	}

	private static Connection getConnection() throws SQLException, MXException
	{
		try
		{
			return MXServer.getMXServer().getDBManager().getSystemConnection();
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	private static String getStatus(String internalStatus) throws MXException
	{
		try
		{
			return MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("INTERRORSTATUS", internalStatus, null, null);
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	private static String toText(Map<String, String> msgProperties)
	{
		Properties properties = new Properties();
		for (Map.Entry<String, String> entry : msgProperties.entrySet())
		{
			if (entry.getKey() != null && entry.getValue() != null)
				properties.setProperty(entry.getKey(), entry.getValue());
		}
		StringWriter text = new StringWriter();
		try
		{
			properties.store(text, null);
		}
		catch (IOException e)
		{
			// a string writer does not fail
		}
		return text.toString();
	}

	private static Map<String, String> fromText(String text) throws IOException
	{
		Properties properties = new Properties();
		if (text != null)
			properties.load(new StringReader(text));
		Map<String, String> map = new HashMap<String, String>();
		for (String name : properties.stringPropertyNames())
			map.put(name, properties.getProperty(name));
		return map;
	}
}
