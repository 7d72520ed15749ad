package psdi.iface.mic;

/**
 * A publish channel (a row of MAXIFACEOUT): the object structure it sends, its message type,
 * exits and XSL map, the JSON and event options and the message tracking settings.
 */
public class PublishInfo
{
	private final String pubChannelName;
	private final String mosName;
	private final String messageType;
	String exitClass;
	String userExitClass;
	String mapName;
	String ifaceTbName;
	String ifaceType = "MAXIMO";
	String eventFilterClass;
	boolean listenerEnabled;
	boolean publishJSON;
	String templateName;
	boolean skipDiffObject;
	boolean retainMbos;
	boolean txnTrkEnabled;
	boolean storeMsg;
	String extMsgIDField;
	String searchField;

	/**
	 * A channel of a name over an object structure and a message type.
	 */
	public PublishInfo(String pubChannelName, String mosName, String messageType)
	{
		this.pubChannelName = pubChannelName;
		this.mosName = mosName;
		this.messageType = messageType;
	}

	public String getPublishChannelName()
	{
		return pubChannelName;
	}

	public String getMosName()
	{
		return mosName;
	}

	/**
	 * Publish or Sync.
	 */
	public String getMessageType()
	{
		return messageType;
	}

	/**
	 * The Java exit class (a BaseExit) run on the outbound data, or null.
	 */
	public String getExitClass()
	{
		return exitClass;
	}

	/**
	 * The user exit class run on the outbound data, or null.
	 */
	public String getUserExitClass()
	{
		return userExitClass;
	}

	/**
	 * The XSL map applied to the outbound data, or null.
	 */
	public String getMapName()
	{
		return mapName;
	}

	/**
	 * The interface table of the channel, or null.
	 */
	public String getIfaceTbName()
	{
		return ifaceTbName;
	}

	public String getIfaceType()
	{
		return ifaceType;
	}

	/**
	 * The class that decides which events the channel drops (a MaximoEventFilter).
	 */
	public String getEventFilterClass()
	{
		return eventFilterClass == null ? MaximoEventFilter.class.getName() : eventFilterClass;
	}

	/**
	 * Whether the channel publishes the saves of its object (its event listener is on).
	 */
	public boolean isListenerEnabled()
	{
		return listenerEnabled;
	}

	/**
	 * Whether the channel's message is JSON instead of XML.
	 */
	public boolean publishJSON()
	{
		return publishJSON;
	}

	/**
	 * The query template that shapes the JSON message, or null.
	 */
	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * Whether events of objects other than the structure's primary object are skipped.
	 */
	public boolean isSkipDiffObject()
	{
		return skipDiffObject;
	}

	/**
	 * Whether the records serialized are kept for the processing rules.
	 */
	public boolean isRetainMbos()
	{
		return retainMbos;
	}

	/**
	 * Whether messages of the channel are tracked.
	 */
	public boolean isTxnTrkEnabled()
	{
		return txnTrkEnabled;
	}

	/**
	 * Whether a tracked message is stored with its tracking record.
	 */
	public boolean isStoreMsg()
	{
		return storeMsg;
	}

	/**
	 * The path in the message of the external message id that tracking records, or null.
	 */
	public String getExtMsgIDField()
	{
		return extMsgIDField;
	}

	/**
	 * The path in the message of the search value that tracking records, or null.
	 */
	public String getSearchField()
	{
		return searchField;
	}
}
