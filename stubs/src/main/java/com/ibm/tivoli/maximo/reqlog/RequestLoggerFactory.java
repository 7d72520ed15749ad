/*
 * Platform stand-in for the request log: hands out the logger that records HTTP and SOAP requests
 * in table REQUESTLOG.
 */
package com.ibm.tivoli.maximo.reqlog;

public class RequestLoggerFactory
{
	private static final RequestLogger logger = new RequestLogger();

	public static RequestLogger getRequestLogger()
	{
		return logger;
	}
}
