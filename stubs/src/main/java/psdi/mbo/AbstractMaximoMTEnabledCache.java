/*
 * Platform stand-in: a cache that keeps one unit per tenant, made by getCachedUnit and
 * initialised when the tenant first needs it.
 */
package psdi.mbo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import psdi.server.MXServer;
import psdi.util.MXException;

public abstract class AbstractMaximoMTEnabledCache implements MaximoCache
{
	private final Map<Integer, MaximoCache> units = new ConcurrentHashMap<Integer, MaximoCache>();

	/**
	 * A new, empty unit of the cache.
	 */
	protected abstract MaximoCache getCachedUnit();

	/**
	 * The unit of the current tenant.
	 */
	public MaximoCache getCache()
	{
		return units.computeIfAbsent(MXServer.getTenantContext(), tenant -> {
			MaximoCache unit = getCachedUnit();
			try
			{
				unit.init();
			}
			catch (MXException e)
			{
				throw new IllegalStateException(e);
			}
			return unit;
		});
	}

	@Override
	public void init() throws MXException
	{
		getCache();
	}

	@Override
	public void reload() throws MXException
	{
		getCache().reload();
	}

	@Override
	public void reload(String key) throws MXException
	{
		getCache().reload(key);
	}
}
