/*
 * Holds every MAXINTERACTION row in a map keyed by interaction name. Each load builds a new map
 * and publishes it through one volatile field, so readers see either the old map or the new one
 * whole. getInstance makes one instance under the class lock and registers it with the server
 * under INTERACTION. Server reloads rebuild the whole map, and the first lookup loads it if
 * nothing has yet.
 */
package com.ibm.tivoli.maximo.interaction.process;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Cache of the web-service interactions (table MAXINTERACTION).
 */
public class InteractionCache implements MaximoCache
{
	private static final String NAME = "INTERACTION";
	private static InteractionCache instance;
	/**
	 * Stays null until the first init, then is only ever replaced with a complete map.
	 */
	private volatile Map<String, InteractionInfo> interactions;

	/**
	 * The cache, registered with the server on first use.
	 */
	public static synchronized InteractionCache getInstance() throws MXException
	{
		if (instance == null)
		{
			instance = new InteractionCache();
			try
			{
				MXServer.getMXServer().addToMaximoCache(NAME, instance);
			}
			catch (RemoteException e)
			{
				throw new MXSystemException("system", "remoteexception", e);
			}
		}
		return instance;
	}

	public String getName()
	{
		return NAME;
	}

	public void init() throws MXException
	{
		// Rows go into a fresh map, so a failure part-way throws before the assignment below and
		// the previous map stays in use.
		Map<String, InteractionInfo> loaded = new ConcurrentHashMap<String, InteractionInfo>();
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select interaction, description, wsdlurl, ignoreattributes, servicename, portname, obp, channelname, operation, "
				+ "reqosname, resposname, app, mapoption, endpointurl, showrequest, showresponse, commitresponse, active from maxinteraction"))
		{
			while (rs.next())
			{
				// The obp text is kept as UTF-8 bytes; a null column stays null.
				String obp = rs.getString(7);
				// A later row with the same name replaces an earlier one; getInt reads a null
				// numeric column as 0.
				loaded.put(rs.getString(1), new InteractionInfo(rs.getString(1), rs.getString(2), rs.getString(3), rs.getInt(4), rs.getString(5), rs.getString(6),
					obp == null ? null : obp.getBytes(StandardCharsets.UTF_8), rs.getString(8), rs.getString(9), rs.getString(10), rs.getString(11),
					rs.getString(12), rs.getString(13), rs.getString(14), rs.getInt(15), rs.getInt(16), rs.getInt(17), rs.getInt(18)));
			}
		}
		catch (SQLException | RemoteException e)
		{
			// SQL and remote failures both surface as the same sql system error.
			throw new MXSystemException("system", "sql", e);
		}
		interactions = loaded;
	}

	public void reload() throws MXException
	{
		init();
	}

	/**
	 * The key is ignored and the whole table is reloaded.
	 */
	public void reload(String key) throws MXException
	{
		init();
	}

	/**
	 * The interaction of a name, or null.
	 */
	public InteractionInfo getInteractionInfo(String interactionName) throws MXException
	{
		// Concurrent first lookups may each run init; each publishes a complete map and the last
		// one stays.
		if (interactions == null)
			init();
		// A null name is answered here because ConcurrentHashMap.get rejects null keys.
		return interactionName == null ? null : interactions.get(interactionName);
	}
}
