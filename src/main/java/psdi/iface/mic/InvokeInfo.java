package psdi.iface.mic;

/**
 * An invoke channel (a row of MAXIFACEINVOKE): the request and reply object structures with
 * their exits and maps, the end point, the message type and whether the reply is processed.
 */
public class InvokeInfo
{
	private final String ifaceName;
	private final String ifaceType;
	private final String mosName;
	private final String exitClass;
	private final String userExitClass;
	private final String mapName;
	private final String replyMosName;
	private final String replyExitClass;
	private final String replyUserExitClass;
	private final String replyMapName;
	private final String endPointName;
	private final String messageType;
	private final boolean processResponse;
	private final String bidiConfig;

	public InvokeInfo(String ifaceName, String ifaceType, String mosName, String exitClass, String userExitClass, String mapName,
		String replyMosName, String replyExitClass, String replyUserExitClass, String replyMapName, String endPointName,
		String messageType, boolean processResponse, String bidiConfig)
	{
		this.ifaceName = ifaceName;
		this.ifaceType = ifaceType;
		this.mosName = mosName;
		this.exitClass = exitClass;
		this.userExitClass = userExitClass;
		this.mapName = mapName;
		this.replyMosName = replyMosName;
		this.replyExitClass = replyExitClass;
		this.replyUserExitClass = replyUserExitClass;
		this.replyMapName = replyMapName;
		this.endPointName = endPointName;
		this.messageType = messageType;
		this.processResponse = processResponse;
		this.bidiConfig = bidiConfig;
	}

	/**
	 * The name of the invoke channel.
	 */
	public String getIfaceName()
	{
		return ifaceName;
	}

	public String getIfaceType()
	{
		return ifaceType;
	}

	/**
	 * The object structure of the request.
	 */
	public String getMosName()
	{
		return mosName;
	}

	public String getExitClass()
	{
		return exitClass;
	}

	public String getUserExitClass()
	{
		return userExitClass;
	}

	public String getMapName()
	{
		return mapName;
	}

	/**
	 * The object structure of the reply.
	 */
	public String getReplyMosName()
	{
		return replyMosName;
	}

	public String getReplyExitClass()
	{
		return replyExitClass;
	}

	public String getReplyUserExitClass()
	{
		return replyUserExitClass;
	}

	public String getReplyMapName()
	{
		return replyMapName;
	}

	/**
	 * The end point of the channel, or null when the caller names it.
	 */
	public String getEndPointName()
	{
		return endPointName;
	}

	public String getMessageType()
	{
		return messageType;
	}

	/**
	 * Whether the reply is written into the target record.
	 */
	public boolean isProcessResponse()
	{
		return processResponse;
	}

	public String getBidiConfig()
	{
		return bidiConfig;
	}
}
