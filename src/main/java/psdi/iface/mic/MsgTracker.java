package psdi.iface.mic;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import psdi.mbo.MaxSequence;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;

/**
 * Tracks the messages of the services and channels that have tracking on (message property
 * MSG_TRK_ENABLED): one MAXINTMSGTRK row per message (MEAMessageID) with its current status, and
 * one MAXINTMSGTRKDTL row per status it reached (property msgstatus: RECEIVED, PROCESSED, ERROR,
 * DELETED...). With MSG_TRK_STORE_MSG the first tracking also keeps the message itself.
 */
public class MsgTracker
{
	MsgTracker()
	{
	}

	/**
	 * Tracks a new status of a message without its data.
	 */
	public boolean trackMessage(Map<String, String> msgProperties) throws MXException
	{
		return trackMessage(msgProperties, null);
	}

	/**
	 * Tracks a status of a message (with its data), committed at once; false when the message is
	 * not tracked.
	 */
	public boolean trackMessage(Map<String, String> msgProperties, byte[] data) throws MXException
	{
		if (!isTracked(msgProperties))
			return false;
		try (Connection conn = getConnection())
		{
			conn.setAutoCommit(false);
			try
			{
				track(msgProperties, data, conn);
				conn.commit();
			}
			catch (SQLException | MXException | RuntimeException e)
			{
				conn.rollback();
				throw e;
			}
			return true;
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * Tracks a status of a message (with its data) on a connection that the caller commits; false
	 * when the message is not tracked.
	 */
	public boolean trackMessage(Map<String, String> msgProperties, byte[] data, Connection conn) throws MXException
	{
		if (!isTracked(msgProperties))
			return false;
		try
		{
			track(msgProperties, data, conn);
			return true;
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * Removes the tracking of a message whose sending failed; false when it had none.
	 */
	public boolean rollbackTrackingLog(String meaMessageId) throws MXException
	{
		try (Connection conn = getConnection())
		{
			conn.setAutoCommit(false);
			int deleted;
			try (PreparedStatement dtl = conn.prepareStatement("delete from maxintmsgtrkdtl where maxintmsgtrkid in (select maxintmsgtrkid from maxintmsgtrk where meamsgid = ?)");
				PreparedStatement trk = conn.prepareStatement("delete from maxintmsgtrk where meamsgid = ?"))
			{
				dtl.setString(1, meaMessageId);
				dtl.executeUpdate();
				trk.setString(1, meaMessageId);
				deleted = trk.executeUpdate();
			}
			catch (SQLException e)
			{
				conn.rollback();
				throw e;
			}
			conn.commit();
			return deleted > 0;
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	private static boolean isTracked(Map<String, String> msgProperties)
	{
		String enabled = msgProperties.get("MSG_TRK_ENABLED");
		return enabled != null && MXFormat.stringToBoolean(enabled);
	}

	private static void track(Map<String, String> p, byte[] data, Connection conn) throws SQLException, MXException
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String status = p.get("msgstatus");
		Long trackId = null;
		try (PreparedStatement ps = conn.prepareStatement("select maxintmsgtrkid from maxintmsgtrk where meamsgid = ?"))
		{
			ps.setString(1, p.get("MEAMessageID"));
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
					trackId = rs.getLong(1);
			}
		}
		if (trackId == null)
		{
			trackId = MaxSequence.generateKey(conn, "MAXINTMSGTRK", "MAXINTMSGTRKID");
			boolean storeMsg = p.get("MSG_TRK_STORE_MSG") != null && MXFormat.stringToBoolean(p.get("MSG_TRK_STORE_MSG"));
			try (PreparedStatement ps = conn.prepareStatement("insert into maxintmsgtrk (maxintmsgtrkid, meamsgid, extsysname, ifacename, integrationmode, msgoperation, queuename, extmsgidfielddata, searchfielddata, origmsg, status, initialdatetime, statusdatetime) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"))
			{
				ps.setLong(1, trackId);
				ps.setString(2, p.get("MEAMessageID"));
				ps.setString(3, p.get("MSG_TRK_EXTSYS"));
				ps.setString(4, p.get("INTERFACE"));
				ps.setString(5, p.get("MSG_OP_MODE"));
				ps.setString(6, p.get("msgoperation"));
				ps.setString(7, p.get("destjndiname"));
				ps.setString(8, p.get("msgkeyval"));
				ps.setString(9, p.get("searchfieldval"));
				ps.setString(10, storeMsg && data != null ? new String(data, StandardCharsets.UTF_8) : null);
				ps.setString(11, status);
				ps.setTimestamp(12, now);
				ps.setTimestamp(13, now);
				ps.executeUpdate();
			}
		}
		else
		{
			try (PreparedStatement ps = conn.prepareStatement("update maxintmsgtrk set status = ?, statusdatetime = ? where maxintmsgtrkid = ?"))
			{
				ps.setString(1, status);
				ps.setTimestamp(2, now);
				ps.setLong(3, trackId);
				ps.executeUpdate();
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("insert into maxintmsgtrkdtl (maxintmsgtrkdtlid, maxintmsgtrkid, status, statusdatetime, errormsg) values (?, ?, ?, ?, ?)"))
		{
			ps.setLong(1, MaxSequence.generateKey(conn, "MAXINTMSGTRKDTL", "MAXINTMSGTRKDTLID"));
			ps.setLong(2, trackId);
			ps.setString(3, status);
			ps.setTimestamp(4, now);
			ps.setString(5, p.get("msgerrmsg"));
			ps.executeUpdate();
		}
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
}
