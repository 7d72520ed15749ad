/*
 * Holds one user's subscription settings for a notification event: the target user, endpoint name,
 * push URI template, tag and title, snooze date, condition, message template name and delivery
 * type. Each constructor turns an empty template name into null and maps the given delivery type
 * to an internal value through the data dictionary translator under the "NOTFTYPE" domain. From
 * that value it sets at most one of four channel flags. Getters then expose the stored values, and
 * getMessageTemplateInfo resolves the template name through MessageTemplateCache.
 */
package com.ibm.tivoli.maximo.notification;

import java.rmi.RemoteException;
import java.sql.Date;

import psdi.server.MXServer;
import psdi.util.MXException;

public class OSSubscriptionInfo
{
	private String eventForUser;
	private String epName;
	private String pushUriTemplate;
	private String pushTag;
	private String pushTitle;
	private Date snoozeTill;
	private String userCondition;
	private String msgTemplate;
	/**
	 * At most one of these four flags ends up true; all stay false when the type is null or its
	 * internal value matches none of the four checked strings.
	 */
	private boolean email = false;
	private boolean sms = false;
	private boolean silent = false;
	private boolean pushNotification = false;
	private String userNotfType = null;
	private String userNotfInternalType = null;
	
	/**
	 * Left at 0 when the constructor without an id is used.
	 */
	private long osUserSubscriptionId;

	
	
	
	public OSSubscriptionInfo(String eventForUser, String epName,
		String pushUriTemplate, String pushTag, String pushTitle,
		Date snoozeTill, String userCondition, String msgTemplate,
		String userNotfType) 
	{
		super();
		this.eventForUser = eventForUser;
		this.epName = epName;
		this.pushUriTemplate = pushUriTemplate;
		this.pushTag = pushTag;
		this.pushTitle = pushTitle;
		// Blank and missing template names are both stored as null, so getMessageTemplateInfo can
		// skip the cache lookup with a single null check.
		this.msgTemplate = msgTemplate==null||msgTemplate.isEmpty()?null:msgTemplate;
		this.userNotfType = userNotfType;
		this.snoozeTill = snoozeTill;
		this.userCondition = userCondition;
		if(userNotfType != null){
			try {
				// If translation fails with a remote or application error, the raw type given by
				// the caller is used as the internal value instead.
				userNotfInternalType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("NOTFTYPE", userNotfType);
			} catch (RemoteException | MXException e) {
				userNotfInternalType = userNotfType;
			}
			// The comparison is exact and case-sensitive. An internal value of "EMAIL" sets email,
			// while "Email" or an unknown value sets no flag.
			if(userNotfInternalType.equals("SMS"))
				sms = true;
			else if (userNotfInternalType.equals("EMAIL"))
				email = true;
			else if (userNotfInternalType.equals("SILENT"))
				silent = true;
			else if (userNotfInternalType.equals("PUSHNOTIFICATION"))
				pushNotification = true;
		}
	}
	
	/**
	 * Same steps as the other constructor, and it also records the subscription id.
	 */
	public OSSubscriptionInfo(String eventForUser, String epName,
		String pushUriTemplate, String pushTag, String pushTitle,
		Date snoozeTill, String userCondition, String msgTemplate,
		String userNotfType, long osUserSubscriptionId) {
		super();
		this.eventForUser = eventForUser;
		this.epName = epName;
		this.pushUriTemplate = pushUriTemplate;
		this.pushTag = pushTag;
		this.pushTitle = pushTitle;
		this.msgTemplate = msgTemplate==null||msgTemplate.isEmpty()?null:msgTemplate;
		this.userNotfType = userNotfType;
		this.snoozeTill = snoozeTill;
		this.userCondition = userCondition;
		this.osUserSubscriptionId = osUserSubscriptionId;
		if(userNotfType != null){
			try {
				userNotfInternalType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("NOTFTYPE", userNotfType);
			} catch (RemoteException | MXException e) {
				userNotfInternalType = userNotfType;
			}
			if(userNotfInternalType.equals("SMS"))
				sms = true;
			else if (userNotfInternalType.equals("EMAIL"))
				email = true;
			else if (userNotfInternalType.equals("SILENT"))
				silent = true;
			else if (userNotfInternalType.equals("PUSHNOTIFICATION"))
				pushNotification = true;
		}
	}



	public boolean isSilent() {
		return silent;
	}
	
	public String getUserNotificationType(){
		return userNotfType;
	}

	public boolean isEmail() {
		return email;
	}

	public boolean isSMS() {
		return sms;
	}

	public boolean isPushNotification() {
		return pushNotification;
	}
	
	public String getMessageTemplate() {
		return msgTemplate;
	}

	public MessageTemplateInfo getMessageTemplateInfo()
	{
		// Returns null without touching the cache when no template name was stored.
		return msgTemplate == null?null:MessageTemplateCache.getInstance().getMessageTemplate(msgTemplate);
	}

	public Date getSnoozeTill() {
		return snoozeTill;
	}

	public String getUserCondition() {
		return userCondition;
	}

	public String getPushUriTemplate() {
		return pushUriTemplate;
	}



	public String getPushTag() {
		return pushTag;
	}

	public String getPushTitle() {
		return pushTitle;
	}

	public String getEventForUser() {
		return eventForUser;
	}

	public String getEpName() {
		return epName;
	}
	
	public long getOsUserSubscriptionId() {
		return osUserSubscriptionId;
	}
}
