/*
 * Platform stand-in for the REST layer: its helpers.
 */
package com.ibm.tivoli.maximo.rest;

import psdi.server.MXServer;

public class RESTUtil
{
	/**
	 * A property of the running server; null when there is none or the server is not started.
	 */
	public static String getProperty(String name)
	{
		MXServer server = MXServer.getStartedServer();
		return server == null ? null : server.getProperty(name);
	}
}
