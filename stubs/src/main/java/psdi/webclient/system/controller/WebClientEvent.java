/*
 * Platform stand-in for the web client: an event of the screen (a button, a row click, a dialog
 * answer) for a target (a bean or page id), with the row and the message-box answer it carries.
 */
package psdi.webclient.system.controller;

public class WebClientEvent
{
	private final String type;
	private final String targetId;
	private final Object value;
	private final WebClientSession session;
	private int row;
	private int messageReturn = -1;

	public WebClientEvent(String type, String targetId, Object value, WebClientSession session)
	{
		this.type = type;
		this.targetId = targetId;
		this.value = value;
		this.session = session;
	}

	/**
	 * The event's name, which is also the name of the bean method that handles it.
	 */
	public String getType()
	{
		return type;
	}

	public String getTargetId()
	{
		return targetId;
	}

	public Object getValue()
	{
		return value;
	}

	public WebClientSession getWebClientSession()
	{
		return session;
	}

	/**
	 * The row the event concerns.
	 */
	public int getRow()
	{
		return row;
	}

	public void setRow(int row)
	{
		this.row = row;
	}

	/**
	 * The user's answer to a message box (-1 when there is none).
	 */
	public int getMessageReturn()
	{
		return messageReturn;
	}

	public void setMessageReturn(int messageReturn)
	{
		this.messageReturn = messageReturn;
	}

	/**
	 * The control that raised the event: null, as the stand-in has no screen controls.
	 */
	public ControlInstance getSourceControlInstance()
	{
		return null;
	}
}
