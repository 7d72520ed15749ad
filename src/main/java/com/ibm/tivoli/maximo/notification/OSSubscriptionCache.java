package com.ibm.tivoli.maximo.notification;

import java.rmi.RemoteException;

import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The notification types of the subscriptions to object structure events: a user's notification
 * option is a value of the synonym domain NOTFTYPE whose internal value is SMS, EMAIL, SILENT or
 * PUSHNOTIFICATION.
 */
public class OSSubscriptionCache
{
	private static final OSSubscriptionCache instance = new OSSubscriptionCache();

	/**
	 * The cache.
	 */
	public static OSSubscriptionCache getInstance()
	{
		return instance;
	}

	/**
	 * Whether the notification option sends an e-mail.
	 */
	public boolean isEmail(String userNotfType)
	{
		return "EMAIL".equals(getInternalType(userNotfType));
	}

	/**
	 * Whether the notification option sends a text message.
	 */
	public boolean isSMS(String userNotfType)
	{
		return "SMS".equals(getInternalType(userNotfType));
	}

	/**
	 * Whether the notification option sends a push notification through the push service.
	 */
	public boolean isPushNotification(String userNotfType)
	{
		return "PUSHNOTIFICATION".equals(getInternalType(userNotfType));
	}

	/**
	 * The internal value of a notification option; an option that is not in the domain is taken
	 * as it is (as OSSubscriptionInfo takes it).
	 */
	private String getInternalType(String userNotfType)
	{
		if (userNotfType == null)
			return null;
		try
		{
			return MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("NOTFTYPE", userNotfType);
		}
		catch (RemoteException | MXException e)
		{
			return userNotfType;
		}
	}
}
