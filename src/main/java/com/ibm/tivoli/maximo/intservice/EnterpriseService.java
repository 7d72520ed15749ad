/*
 * Runs the gateway bean's external-data calls outside an EJB container: each call builds a new
 * MEAGatewayBean, and the API-key calls resolve the key to its login through APIKeyCaller.loginOf,
 * which throws for an unknown key before the bean's method runs.
 */
package com.ibm.tivoli.maximo.intservice;

import psdi.iface.gateway.MEAGatewayBean;
import psdi.util.MXException;

/**
 * The enterprise services without an EJB container: for an API key, the gateway bean runs as the
 * key's user.
 */
public class EnterpriseService
{
	public byte[] maxAPIKeySecureProcessExternalDataSync(String apikey, byte[] data, String serviceName, String sender) throws MXException
	{
		return APIKeyCaller.bean(new MEAGatewayBean(), APIKeyCaller.loginOf(apikey)).secureProcessExternalDataSync(data, serviceName, sender);
	}

	public byte[] maxAPIKeySecureProcessExternalDataAsync(String apikey, byte[] data, String serviceName, String sender) throws MXException
	{
		return APIKeyCaller.bean(new MEAGatewayBean(), APIKeyCaller.loginOf(apikey)).secureProcessExternalDataAsync(data, serviceName, sender);
	}

	public byte[] wsProcessExternalData(byte[] data, String wsName) throws MXException
	{
		// No key is given here, so the bean's proxied context returns a null caller principal.
		return APIKeyCaller.bean(new MEAGatewayBean(), null).wsProcessExternalData(data, wsName);
	}

	public byte[] wsMaxAPIKeySecureProcessExternalData(String apikey, byte[] data, String wsName) throws MXException
	{
		return APIKeyCaller.bean(new MEAGatewayBean(), APIKeyCaller.loginOf(apikey)).wsSecureProcessExternalData(data, wsName);
	}
}
