/*
 * Platform stand-in for the OSLC layer: named caches of resources that expire after a life span.
 */
package com.ibm.tivoli.oslc.util.timedresource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimedResourceCacheFactory
{
	private static final Map<String, TimedResourceCache> caches = new ConcurrentHashMap<String, TimedResourceCache>();

	/**
	 * The cache of a name, made on first use.
	 */
	public static TimedResourceCache getCache(String name)
	{
		return caches.computeIfAbsent(name, n -> new TimedResourceCache());
	}

	/**
	 * A cache of resources kept for a life span.
	 */
	public static class TimedResourceCache
	{
		private volatile long lifeSpan;

		/**
		 * Sets how long a resource is kept.
		 */
		public void setLifeSpan(long lifeSpan)
		{
			this.lifeSpan = lifeSpan;
		}
	}
}
