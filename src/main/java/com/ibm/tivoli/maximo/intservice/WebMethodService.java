package com.ibm.tivoli.maximo.intservice;

import psdi.iface.action.MAXActionServiceBean;
import psdi.util.MXException;

/**
 * The standard services without an EJB container: for an API key, the bean runs as the key's user.
 */
public class WebMethodService
{
	public byte[] maxAPIKeySecureAction(String apikey, byte[] data, String serviceName) throws MXException
	{
		return APIKeyCaller.bean(new MAXActionServiceBean(), APIKeyCaller.loginOf(apikey)).secureAction(data, serviceName);
	}

	public byte[] wsAction(byte[] data, String wsName) throws MXException
	{
		return APIKeyCaller.bean(new MAXActionServiceBean(), null).wsAction(data, wsName);
	}

	public byte[] wsMaxAPIKeySecureAction(String apikey, byte[] data, String wsName) throws MXException
	{
		return APIKeyCaller.bean(new MAXActionServiceBean(), APIKeyCaller.loginOf(apikey)).wsSecureAction(data, wsName);
	}
}
