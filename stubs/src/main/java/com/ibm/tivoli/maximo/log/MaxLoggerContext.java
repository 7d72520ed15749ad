/*
 * Platform stand-in for thread logging: the logging context of the current thread while it serves
 * one request with thread logging on. Its start and end are logged under maximo.thread.<key>.
 */
package com.ibm.tivoli.maximo.log;

import psdi.security.UserInfo;
import psdi.util.logging.MXLoggerFactory;

public class MaxLoggerContext
{
	private static final ThreadLocal<MaxLoggerContext> current = new ThreadLocal<MaxLoggerContext>();
	private final LogInfo logInfo;
	private final String id;
	private final String loginId;

	private MaxLoggerContext(LogInfo logInfo, String id, UserInfo userInfo)
	{
		this.logInfo = logInfo;
		this.id = id;
		this.loginId = userInfo == null ? null : userInfo.getLoginID();
	}

	/**
	 * Gives the current thread a logging context of a setting, with the request's id and user.
	 */
	public static void createCurrentContext(LogInfo logInfo, String id, UserInfo userInfo)
	{
		MaxLoggerContext context = new MaxLoggerContext(logInfo, id, userInfo);
		current.set(context);
		context.log("started for user " + context.loginId + " at level " + logInfo.getLevel());
	}

	/**
	 * Ends the current thread's logging context, if it has one.
	 */
	public static void destroyCurrentContext()
	{
		MaxLoggerContext context = current.get();
		if (context != null)
		{
			current.remove();
			context.log("ended");
		}
	}

	private void log(String text)
	{
		MXLoggerFactory.getLogger("maximo.thread." + logInfo.getKey()).info("Thread logging " + id + " " + text);
	}
}
