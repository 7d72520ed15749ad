package psdi.iface.listener;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import psdi.iface.mic.MaximoEventFilter;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.PublishChannel;
import psdi.iface.mic.PublishChannelCache;
import psdi.iface.mic.PublishInfo;
import psdi.mbo.MaximoCache;
import psdi.mbo.MboEventRegistry;
import psdi.mbo.MboRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The event listeners of the publish channels whose listener is enabled: each is registered with
 * the platform's event hook for the objects of its channel's event filter, and publishes the
 * records saved that the filter keeps.
 */
public class IntListenerCache implements MaximoCache
{
	public static final String NAME = "INTLISTENER";
	private static IntListenerCache instance;
	private final Map<String, ChannelListener> listeners = new ConcurrentHashMap<String, ChannelListener>();

	/**
	 * The cache, with the listeners of the enabled channels registered, registered with the server on first use.
	 */
	public static synchronized IntListenerCache getInstance() throws MXException
	{
		if (instance == null)
		{
			IntListenerCache cache = new IntListenerCache();
			cache.init();
			try
			{
				MXServer.getMXServer().addToMaximoCache(NAME, cache);
			}
			catch (RemoteException e)
			{
				throw new MXSystemException("system", "remoteexception", e);
			}
			instance = cache;
		}
		return instance;
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	/**
	 * Registers the listeners of the channels whose listener is enabled.
	 */
	@Override
	public void init() throws MXException
	{
		for (PublishInfo info : PublishChannelCache.getInstance().getPublishInfos())
			if (info.isListenerEnabled())
				addListener(info.getPublishChannelName());
	}

	/**
	 * Unregisters all listeners and registers those of the enabled channels again.
	 */
	@Override
	public synchronized void reload() throws MXException
	{
		for (String channel : listeners.keySet())
			removeListener(channel);
		init();
	}

	/**
	 * Registers the listener of one channel again, as its definition now says.
	 */
	@Override
	public synchronized void reload(String channel) throws MXException
	{
		removeListener(channel);
		PublishInfo info = PublishChannelCache.getInstance().getPublishInfo(channel);
		if (info != null && info.isListenerEnabled())
			addListener(channel);
	}

	/**
	 * Registers the event listener of a channel (once); a channel not yet defined is left out.
	 */
	public synchronized void addListener(String channel) throws MXException
	{
		PublishInfo info = PublishChannelCache.getInstance().getPublishInfo(channel);
		if (info == null || listeners.containsKey(info.getPublishChannelName()))
			return;
		MaximoEventFilter filter;
		try
		{
			filter = (MaximoEventFilter) Class.forName(info.getEventFilterClass()).getConstructor(PublishInfo.class).newInstance(info);
		}
		catch (ReflectiveOperationException | ClassCastException e)
		{
			throw new MXApplicationException("iface", "instclass", e);
		}
		ChannelListener listener = new ChannelListener(info.getPublishChannelName(), filter, filter.getEventObjects());
		for (String objectName : listener.objectNames)
			MboEventRegistry.addListener(objectName, listener);
		listeners.put(info.getPublishChannelName(), listener);
	}

	/**
	 * Unregisters the event listener of a channel.
	 */
	public synchronized void removeListener(String channel) throws MXException
	{
		PublishInfo info = PublishChannelCache.getInstance().getPublishInfo(channel);
		ChannelListener listener = listeners.remove(info == null ? channel : info.getPublishChannelName());
		if (listener != null)
			for (String objectName : listener.objectNames)
				MboEventRegistry.removeListener(objectName, listener);
	}

	/**
	 * Publishes a saved record through its channel unless the channel's filter drops the event.
	 */
	private static class ChannelListener implements MboEventRegistry.Listener
	{
		private final String channel;
		private final MaximoEventFilter filter;
		private final Set<String> objectNames;

		ChannelListener(String channel, MaximoEventFilter filter, Set<String> objectNames)
		{
			this.channel = channel;
			this.filter = filter;
			this.objectNames = objectNames;
		}

		@Override
		public void eventAction(MboRemote mbo, int kind) throws MXException, RemoteException
		{
			if (filter.filterEvent(mbo))
			{
				if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
					MicUtil.INTEGRATIONLOGGER.debug("Event " + kind + " of " + mbo.getName() + " skipped by the filter of channel " + channel);
				return;
			}
			PublishChannel pubChannel = PublishChannelCache.getInstance().getPublishChannel(channel);
			if (pubChannel != null)
				pubChannel.publish(mbo, true);
		}
	}
}
