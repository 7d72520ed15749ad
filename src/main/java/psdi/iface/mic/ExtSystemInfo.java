package psdi.iface.mic;

/**
 * An external system (a row of MAXEXTSYSTEM): whether it is enabled, its queues, end point and bidi setting.
 */
public class ExtSystemInfo
{
	private final String extSysName;
	private final boolean enabled;
	private final String endPointName;
	private final String queueNameOut;
	private final String queueNameInSeq;
	private final String queueNameInCont;
	private final String bidiConfig;
	private final String jmsMessageEncoding;

	ExtSystemInfo(String extSysName, boolean enabled, String endPointName, String queueNameOut, String queueNameInSeq, String queueNameInCont, String bidiConfig, String jmsMessageEncoding)
	{
		this.extSysName = extSysName;
		this.enabled = enabled;
		this.endPointName = endPointName;
		this.queueNameOut = queueNameOut;
		this.queueNameInSeq = queueNameInSeq;
		this.queueNameInCont = queueNameInCont;
		this.bidiConfig = bidiConfig;
		this.jmsMessageEncoding = jmsMessageEncoding;
	}

	public String getExtSysName()
	{
		return extSysName;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public String getEndPointName()
	{
		return endPointName;
	}

	/**
	 * The outbound (sequential) queue.
	 */
	public String getQueueNameOut()
	{
		return queueNameOut;
	}

	/**
	 * The sequential inbound queue.
	 */
	public String getQueueNameInSeq()
	{
		return queueNameInSeq;
	}

	/**
	 * The continuous inbound queue.
	 */
	public String getQueueNameInCont()
	{
		return queueNameInCont;
	}

	/**
	 * The bidirectional-text format of the system's data, or null.
	 */
	public String getBidiConfig()
	{
		return bidiConfig;
	}

	/**
	 * The character encoding of the system's queue messages, or null.
	 */
	public String getJMSMessageEncoding()
	{
		return jmsMessageEncoding;
	}
}
