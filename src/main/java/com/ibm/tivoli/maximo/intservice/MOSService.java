package com.ibm.tivoli.maximo.intservice;

import psdi.iface.mos.MOSServiceBean;
import psdi.util.MXException;

/**
 * The object-structure services without an EJB container: for an API key, the bean runs as the key's user.
 */
public class MOSService
{
	public byte[] maxAPIKeySecureProcessMOS(String apikey, byte[] data, String mosName) throws MXException
	{
		return APIKeyCaller.bean(new MOSServiceBean(), APIKeyCaller.loginOf(apikey)).secureProcessMOS(data, mosName);
	}

	public byte[] wsMaxAPIKeySecureProcessMOS(String apikey, byte[] data, String wsName) throws MXException
	{
		return APIKeyCaller.bean(new MOSServiceBean(), APIKeyCaller.loginOf(apikey)).wsSecureProcessMOS(data, wsName);
	}

	public byte[] processMOS(byte[] data, String mosName) throws MXException
	{
		return APIKeyCaller.bean(new MOSServiceBean(), null).processMOS(data, mosName);
	}
}
