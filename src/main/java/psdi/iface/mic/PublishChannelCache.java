/*
 * Reads every row of MAXIFACEOUT into a PublishInfo, wraps each one in a PublishChannel along with
 * whether its object structure is merged, and serves the channels by name regardless of case. The
 * single instance registers itself with the server. It loads its data on the first lookup. Each
 * reload builds a new map and publishes it with one volatile write, so readers get a fully built
 * map.
 */
package psdi.iface.mic;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Cache of the publish channels (table MAXIFACEOUT), by name in any case: their definitions and
 * the channels that publish with them.
 */
public class PublishChannelCache implements MaximoCache
{
	private static final String NAME = "PUBLISHCHANNEL";
	private static PublishChannelCache instance;
	/**
	 * Null until init first runs; it is replaced whole on each load and never changed in place.
	 */
	private volatile Map<String, PublishChannel> channels;

	/**
	 * The cache, registered with the server on first use.
	 */
	public static synchronized PublishChannelCache getInstance() throws MXException
	{
		if (instance == null)
		{
			instance = new PublishChannelCache();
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

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public void init() throws MXException
	{
		Collection<PublishInfo> infos = new ArrayList<PublishInfo>();
		// The try-with-resources closes the result set, statement and connection even when reading
		// fails.
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery("select ifacename, intobjectname, messagetype, ifaceexitclass, ifaceuserexitclass, ifacemapname, ifacetbname, "
				+ "ifacetype, eventfilterclass, enablelistener, publishjson, templatename, skipdiffobject, retainmbos, msgtrkenabled, storemsg, "
				+ "extmsgidfield, searchfield from maxifaceout"))
		{
			while (rs.next())
			{
				PublishInfo info = new PublishInfo(rs.getString(1), rs.getString(2), rs.getString(3));
				info.exitClass = rs.getString(4);
				info.userExitClass = rs.getString(5);
				info.mapName = rs.getString(6);
				info.ifaceTbName = rs.getString(7);
				// A null type keeps the PublishInfo default of MAXIMO.
				if (rs.getString(8) != null)
					info.ifaceType = rs.getString(8);
				info.eventFilterClass = rs.getString(9);
				// Flags are stored as integers and only 1 means true; a null column reads as 0, so
				// it is false.
				info.listenerEnabled = rs.getInt(10) == 1;
				info.publishJSON = rs.getInt(11) == 1;
				info.templateName = rs.getString(12);
				info.skipDiffObject = rs.getInt(13) == 1;
				info.retainMbos = rs.getInt(14) == 1;
				info.txnTrkEnabled = rs.getInt(15) == 1;
				info.storeMsg = rs.getInt(16) == 1;
				info.extMsgIDField = rs.getString(17);
				info.searchField = rs.getString(18);
				infos.add(info);
			}
		}
		catch (SQLException | RemoteException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
		// With CASE_INSENSITIVE_ORDER, MXASSETInterface and mxassetinterface are one key, so a
		// later row with such a name replaces the earlier one.
		Map<String, PublishChannel> loaded = new TreeMap<String, PublishChannel>(String.CASE_INSENSITIVE_ORDER);
		for (PublishInfo info : infos)
			loaded.put(info.getPublishChannelName(), new PublishChannel(info.getPublishChannelName(), info, isMerged(info.getMosName())));
		channels = loaded;
	}

	/**
	 * A structure is merged when its primary object is not persistent: events of another object are copied into it.
	 */
	private boolean isMerged(String mosName) throws MXException
	{
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(mosName);
		// An object structure that is not in the cache counts as not merged.
		if (mosInfo == null)
			return false;
		try
		{
			MboSetInfo msi = MXServer.getMXServer().getMaximoDD().getMboSetInfo(mosInfo.getPrimaryMosDetailInfo().getObjectName());
			return msi != null && !msi.isPersistent();
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	@Override
	public void reload() throws MXException
	{
		init();
	}

	@Override
	public void reload(String key) throws MXException
	{
		// The key is ignored and the whole table is read again.
		init();
	}

	private Map<String, PublishChannel> channels() throws MXException
	{
		// Lazy load for lookups made before any init or reload.
		if (channels == null)
			init();
		return channels;
	}

	/**
	 * The channel of a name, or null.
	 */
	public PublishChannel getPublishChannel(String pubChannelName) throws MXException
	{
		// Null is answered here because a TreeMap ordered by CASE_INSENSITIVE_ORDER throws on a
		// null key.
		return pubChannelName == null ? null : channels().get(pubChannelName);
	}

	/**
	 * The definition of the channel of a name, or null.
	 */
	public PublishInfo getPublishInfo(String pubChannelName) throws MXException
	{
		PublishChannel channel = getPublishChannel(pubChannelName);
		return channel == null ? null : channel.getPublishInfo();
	}

	/**
	 * The definitions of all channels.
	 */
	public Collection<PublishInfo> getPublishInfos() throws MXException
	{
		// Returns a new list on each call, so adding to or removing from it leaves the cache
		// unchanged.
		Collection<PublishInfo> infos = new ArrayList<PublishInfo>();
		for (PublishChannel channel : channels().values())
			infos.add(channel.getPublishInfo());
		return infos;
	}
}
