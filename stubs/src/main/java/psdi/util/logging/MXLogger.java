/*
 * Platform stand-in: a named logger over java.util.logging.
 */
package psdi.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps the java.util.logging logger of the same name: debug logs at FINE, warn at WARNING, error
 * at SEVERE.
 */
public class MXLogger
{
	private final Logger logger;

	MXLogger(String name)
	{
		logger = Logger.getLogger(name);
	}

	public boolean isDebugEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}

	public boolean isInfoEnabled()
	{
		return logger.isLoggable(Level.INFO);
	}

	public boolean isErrorEnabled()
	{
		return logger.isLoggable(Level.SEVERE);
	}

	public void debug(Object message)
	{
		logger.log(Level.FINE, String.valueOf(message));
	}

	public void info(Object message)
	{
		logger.log(Level.INFO, String.valueOf(message));
	}

	public void info(Object message, Throwable t)
	{
		logger.log(Level.INFO, String.valueOf(message), t);
	}

	public void warn(Object message)
	{
		logger.log(Level.WARNING, String.valueOf(message));
	}

	public void warn(Object message, Throwable t)
	{
		logger.log(Level.WARNING, String.valueOf(message), t);
	}

	public void error(Object message)
	{
		if (message instanceof Throwable)
			logger.log(Level.SEVERE, ((Throwable) message).getMessage(), (Throwable) message);
		else
			logger.log(Level.SEVERE, String.valueOf(message));
	}

	public void error(Object message, Throwable t)
	{
		logger.log(Level.SEVERE, String.valueOf(message), t);
	}
}
