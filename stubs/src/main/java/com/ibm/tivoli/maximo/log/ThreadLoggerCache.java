/*
 * Platform stand-in for thread logging: finds the thread-logging setting of a key. A key is
 * switched on by the property mxe.logging.thread.<key> (MAXPROPVALUE or a Java system property),
 * whose value is the level, e.g. mxe.logging.thread.ENTMIF.MAXADMIN=DEBUG.
 */
package com.ibm.tivoli.maximo.log;

import psdi.server.MXServer;

public class ThreadLoggerCache
{
	private static final ThreadLoggerCache instance = new ThreadLoggerCache();

	public static ThreadLoggerCache getInstance()
	{
		return instance;
	}

	/**
	 * The setting of a key, or null when thread logging is off for it (or the server is not started).
	 */
	public LogInfo getLogInfo(String key)
	{
		MXServer server = MXServer.getStartedServer();
		String level = server == null ? null : server.getProperty("mxe.logging.thread." + key);
		return level == null || level.trim().isEmpty() ? null : new LogInfo(key, level.trim());
	}
}
