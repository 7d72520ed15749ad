package psdi.iface.jms;

/**
 * Whether and to whom an e-mail about a queue error goes: recipients, sender and subject.
 */
public class QueueEmailInfo
{
	private boolean sendEmail = false;
	private String[] toAddresses = null;
	private String emailFrom = null;
	private String emailSubject = null;

	/**
	 * Whether an e-mail is to be sent.
	 */
	public boolean isSendEmail()
	{
		return sendEmail;
	}

	/**
	 * Sets whether an e-mail is to be sent.
	 */
	public void setSendEmail(boolean sendEmail)
	{
		this.sendEmail = sendEmail;
	}

	/**
	 * The recipients.
	 */
	public String[] getToAddresses()
	{
		return toAddresses;
	}

	/**
	 * Sets the recipients.
	 */
	public void setToAddresses(String[] toAddresses)
	{
		this.toAddresses = toAddresses;
	}

	/**
	 * The sender.
	 */
	public String getEmailFrom()
	{
		return emailFrom;
	}

	/**
	 * Sets the sender.
	 */
	public void setEmailFrom(String emailFrom)
	{
		this.emailFrom = emailFrom;
	}

	/**
	 * The subject.
	 */
	public String getEmailSubject()
	{
		return emailSubject;
	}

	/**
	 * Sets the subject.
	 */
	public void setEmailSubject(String emailSubject)
	{
		this.emailSubject = emailSubject;
	}
}
