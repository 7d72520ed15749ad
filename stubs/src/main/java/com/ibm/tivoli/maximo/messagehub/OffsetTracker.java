/*
 * Stand-in of the message hub (Kafka) client: the last processed offset per provider, topic and
 * partition, kept in table MSGHUBOFFSET through the caller's connection, so that a record read
 * again (after a rebalance or a restart of the consumer) is known as done.
 */
package com.ibm.tivoli.maximo.messagehub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import psdi.util.MXException;
import psdi.util.MXSystemException;

public class OffsetTracker
{
	private final String provider;
	private final String topic;
	private final Connection conn;

	/**
	 * A tracker of a topic of a provider (null: the default provider) on the given connection.
	 */
	public OffsetTracker(String provider, String topic, Connection conn)
	{
		this.provider = provider == null ? "" : provider;
		this.topic = topic;
		this.conn = conn;
	}

	/**
	 * The last processed offset of a partition, or null when none was recorded.
	 */
	public Long getOffset(int partition) throws MXException
	{
		try (PreparedStatement ps = conn.prepareStatement("select msgoffset from msghuboffset where provider = ? and topic = ? and partitionid = ?"))
		{
			ps.setString(1, provider);
			ps.setString(2, topic);
			ps.setInt(3, partition);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getLong(1) : null;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * Records the last processed offset of a partition and commits it.
	 */
	public void setOffset(long offset, int partition) throws MXException
	{
		try (PreparedStatement upd = conn.prepareStatement("update msghuboffset set msgoffset = ? where provider = ? and topic = ? and partitionid = ?"))
		{
			upd.setLong(1, offset);
			upd.setString(2, provider);
			upd.setString(3, topic);
			upd.setInt(4, partition);
			if (upd.executeUpdate() == 0)
			{
				try (PreparedStatement ins = conn.prepareStatement("insert into msghuboffset (provider, topic, partitionid, msgoffset) values (?, ?, ?, ?)"))
				{
					ins.setString(1, provider);
					ins.setString(2, topic);
					ins.setInt(3, partition);
					ins.setLong(4, offset);
					ins.executeUpdate();
				}
			}
			if (!conn.getAutoCommit())
				conn.commit();
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}
}
