/*
 * Gives a process-wide singleton for the invoke-channel cache, registered with the server as
 * INVKENGINE. The static block builds it when the class loads; if that fails, the error is logged
 * and getInstance tries again. Lookups go through getCache() to the InvokeChannelCacheImpl unit
 * that getCachedUnit creates.
 */
package psdi.iface.mic;

import java.rmi.RemoteException;
import java.util.Map;

import psdi.mbo.AbstractMaximoMTEnabledCache;
import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Cache of the invoke channels
 */
public class InvokeChannelCache extends AbstractMaximoMTEnabledCache
{
	private static final String NAME = "INVKENGINE";
	private static InvokeChannelCache singleton = null;
	static {
		try {
			singleton = new InvokeChannelCache();
		} catch (Exception e) {
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Retries construction when the static block failed; a RemoteException becomes an
	 * MXSystemException, while an MXException passes through unchanged.
	 */
	public static synchronized InvokeChannelCache getInstance() throws MXException {
		if (singleton == null) {
			try {
				singleton = new InvokeChannelCache();
			} catch (RemoteException e) {
				throw new MXSystemException("system", "remoteexception", e);
			}
		}
		return singleton;
	}

	private InvokeChannelCache()
	throws MXException, RemoteException
	{
		init();
		MXServer.getMXServer().addToMaximoCache(getName(), this);
	}

	public String getName() { return NAME; }

	/**
	 * The invoke channels by name
	 * @return
	 */
	public Map<String, InvokeChannel> getInvokeChannelMap()
	{
		// Each getter casts to InvokeChannelCacheImpl, the type that getCachedUnit returns, so
		// changing one without the other breaks the casts.
		return ((InvokeChannelCacheImpl) getCache()).getInvokeChannelMap();
	}

	/**
	 * The definition of the named invoke channel
	 * @param invkChannelName
	 * @return
	 */
	public InvokeInfo getInvokeInfo(String invkChannelName)
	{
		return ((InvokeChannelCacheImpl) getCache()).getInvokeInfo(invkChannelName);
	}

	/**
	 * The named invoke channel, or null
	 * @param invkChannelName
	 * @return
	 */
	public InvokeChannel getInvokeChannel(String invkChannelName)
	{
		return ((InvokeChannelCacheImpl) getCache()).getInvokeChannel(invkChannelName);
	}

	@Override
	protected MaximoCache getCachedUnit() {
		return new InvokeChannelCacheImpl();
	}
}
