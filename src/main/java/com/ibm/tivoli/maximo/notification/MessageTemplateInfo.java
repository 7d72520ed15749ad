package com.ibm.tivoli.maximo.notification;

/**
 * A message template of notifications (table MSGTEMPLATE): its name and its message text.
 */
public class MessageTemplateInfo
{
	private final String templateName;
	private final String message;

	public MessageTemplateInfo(String templateName, String message)
	{
		this.templateName = templateName;
		this.message = message;
	}

	/**
	 * The name of the template.
	 */
	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * The message text of the template.
	 */
	public String getMessage()
	{
		return message;
	}
}
