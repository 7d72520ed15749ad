/*
 * Platform stand-in: one unit of work. Its participants write through one JDBC connection that is
 * committed (or rolled back) together with them and with what the thread wrote through the
 * connections of keys (DBManager.endHeldWork).
 */
package psdi.txn;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;

public class MXTransaction
{
	private final List<Transactable> participants = new ArrayList<Transactable>();
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private Connection connection;

	/**
	 * Adds a participant once.
	 */
	public void add(Transactable t)
	{
		if (!participants.contains(t))
			participants.add(t);
	}

	public void put(String key, Object value)
	{
		properties.put(key, value);
	}

	public String getString(String key)
	{
		Object value = properties.get(key);
		return value == null ? null : value.toString();
	}

	public boolean getBoolean(String key)
	{
		Object value = properties.get(key);
		return value instanceof Boolean ? (Boolean) value : MXFormat.stringToBoolean(getString(key));
	}

	/**
	 * The connection that the participants write through; committed with them.
	 */
	public Connection getConnection() throws MXException
	{
		try
		{
			if (connection == null)
			{
				connection = MXServer.getMXServer().getDBManager().getSystemConnection();
				connection.setAutoCommit(false);
			}
			return connection;
		}
		catch (SQLException | RemoteException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * Saves and commits all participants (see commit).
	 */
	public void save() throws MXException, RemoteException
	{
		commit();
	}

	/**
	 * Validates, writes and commits all participants, participants added on the way included;
	 * on an error everything is rolled back and the error thrown.
	 */
	public void commit() throws MXException, RemoteException
	{
		try
		{
			for (int i = 0; i < participants.size(); i++)
				participants.get(i).validateTransaction(this);
			for (int i = 0; i < participants.size(); i++)
				participants.get(i).fireEventsBeforeDB(this);
			DBManager.setSavingConnection(getConnection());
			try
			{
				for (int i = 0; i < participants.size(); i++)
					participants.get(i).saveTransaction(this);
			}
			finally
			{
				DBManager.setSavingConnection(null);
			}
			for (int i = 0; i < participants.size(); i++)
				participants.get(i).fireEventsAfterDB(this);
			if (connection != null)
				connection.commit();
			MXServer.getMXServer().getDBManager().endHeldWork(true);
		}
		catch (MXException | RemoteException | RuntimeException e)
		{
			rollback();
			throw e;
		}
		catch (SQLException e)
		{
			rollback();
			throw new MXSystemException("system", "sql", e);
		}
		List<Transactable> done = new ArrayList<Transactable>(participants);
		end();
		for (Transactable t : done)
			t.commitTransaction(this);
		for (Transactable t : done)
			t.fireEventsAfterDBCommit(this);
	}

	/**
	 * Undoes the database work and tells every participant.
	 */
	public void rollback() throws MXException, RemoteException
	{
		List<Transactable> done = new ArrayList<Transactable>(participants);
		try
		{
			if (connection != null)
				connection.rollback();
			MXServer.getMXServer().getDBManager().endHeldWork(false);
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		finally
		{
			end();
		}
		for (Transactable t : done)
			t.rollbackTransaction(this);
	}

	private void end()
	{
		participants.clear();
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (SQLException e)
			{
				// the connection is gone either way
			}
			connection = null;
		}
	}
}
