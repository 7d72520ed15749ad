/*
 * Platform stand-in: hands out named loggers.
 */
package psdi.util.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MXLoggerFactory
{
	private static final Map<String, MXLogger> loggers = new ConcurrentHashMap<String, MXLogger>();

	/**
	 * The logger of a name.
	 */
	public static MXLogger getLogger(String name)
	{
		return loggers.computeIfAbsent(name, MXLogger::new);
	}
}
