package psdi.iface.mic;

import psdi.iface.jms.MessageUtil;

/**
 * The outbound message of a channel for one external system, as the exits and processing rules
 * left it, with the unique id it is queued under.
 */
public class ExternalDataInfo
{
	private final String extSysName;
	private final String ifaceName;
	private final String ifaceType;
	private final byte[] queueData;
	private final String uniqueId = MessageUtil.generateUniqueID();

	/**
	 * The data of an interface (channel) of a type for an external system; null data sends nothing.
	 */
	public ExternalDataInfo(String extSysName, String ifaceName, String ifaceType, byte[] queueData)
	{
		this.extSysName = extSysName;
		this.ifaceName = ifaceName;
		this.ifaceType = ifaceType;
		this.queueData = queueData;
	}

	public String getExtSysName()
	{
		return extSysName;
	}

	public String getIfaceName()
	{
		return ifaceName;
	}

	public String getIfaceType()
	{
		return ifaceType;
	}

	/**
	 * The message to put on the external system's outbound queue.
	 */
	public byte[] getQueueData()
	{
		return queueData;
	}

	/**
	 * The message id (MEAMessageID) of the message.
	 */
	public String getUniqueId()
	{
		return uniqueId;
	}
}
