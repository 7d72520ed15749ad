/*
 * Platform stand-in: the correlation of one request on the current thread. The data gathered
 * for it are logged under maximo.correlation when it ends.
 */
package psdi.util.logging;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class MXCorrelator
{
	private static final ThreadLocal<MXCorrelator> current = new ThreadLocal<MXCorrelator>();
	private static final AtomicLong ids = new AtomicLong();
	private final String name;
	private final long id = ids.incrementAndGet();
	private final long start = System.currentTimeMillis();
	private final Map<String, String> data = new LinkedHashMap<String, String>();

	private MXCorrelator(String name)
	{
		this.name = name;
	}

	/**
	 * Starts a correlation of a name (e.g. "MXOSLC") for the current thread.
	 */
	public static MXCorrelator startCorrelation(String name)
	{
		MXCorrelator correlator = new MXCorrelator(name);
		current.set(correlator);
		return correlator;
	}

	/**
	 * The current thread's correlation, or null.
	 */
	public static MXCorrelator getCorrelator()
	{
		return current.get();
	}

	/**
	 * Ends the current thread's correlation, if any, and logs its data.
	 */
	public static void endCorrelation()
	{
		MXCorrelator correlator = current.get();
		if (correlator != null)
		{
			current.remove();
			MXLoggerFactory.getLogger("maximo.correlation").info(correlator.name + " " + correlator.id + " took "
				+ (System.currentTimeMillis() - correlator.start) + " ms: " + correlator.data);
		}
	}

	/**
	 * Adds a named value to the correlation.
	 */
	public void addCorrelationData(String key, String value)
	{
		data.put(key, value);
	}
}
