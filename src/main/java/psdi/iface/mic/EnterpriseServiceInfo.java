package psdi.iface.mic;

import psdi.iface.gateway.Interpreter;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * An enterprise service (a row of MAXIFACEIN): the object structure and message type it takes, its
 * exits and XSL maps for the request and the reply.
 */
public class EnterpriseServiceInfo
{
	private final String ifaceName;
	private final String mosName;
	private final String messageType;
	String exitClass;
	String userExitClass;
	String mapName;
	String replyExitClass;
	String replyUserExitClass;
	String replyMapName;
	String ifaceTbName;
	String ifaceType = "MAXIMO";
	String interpreterClass;
	boolean txnTrkEnabled;
	boolean storeMsg;
	String extMsgIDField;
	String searchField;

	/**
	 * A service of a name over an object structure and a message type.
	 */
	public EnterpriseServiceInfo(String ifaceName, String mosName, String messageType)
	{
		this.ifaceName = ifaceName;
		this.mosName = mosName;
		this.messageType = messageType;
	}

	public String getIfaceName()
	{
		return ifaceName;
	}

	public String getMosName()
	{
		return mosName;
	}

	/**
	 * Sync, Create, Update, Delete or Query.
	 */
	public String getMessageType()
	{
		return messageType;
	}

	/**
	 * Whether the service answers with data: a Create (the keys made) or a Query (the result set).
	 */
	public boolean isReplyRequired()
	{
		return "Create".equals(messageType) || "Query".equals(messageType);
	}

	/**
	 * Whether this is the service's own object structure (each service has one).
	 */
	public boolean isPrimaryMos()
	{
		return true;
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
	 * The interface table of the service, or null.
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
	 * Whether messages of the service are tracked.
	 */
	public boolean isTxnTrkEnabled()
	{
		return txnTrkEnabled;
	}

	/**
	 * Whether tracked messages are kept with their data.
	 */
	public boolean isStoreMsg()
	{
		return storeMsg;
	}

	/**
	 * The path of the message's external id, or null.
	 */
	public String getExtMsgIDField()
	{
		return extMsgIDField;
	}

	/**
	 * The path of the message's search value, or null.
	 */
	public String getSearchField()
	{
		return searchField;
	}

	/**
	 * The interpreter that reads queue properties from the service's messages (MAXIFACEIN.INTERPRETER), or null.
	 */
	public Interpreter getInterpreter() throws MXException
	{
		if (interpreterClass == null)
			return null;
		try
		{
			return (Interpreter) Class.forName(interpreterClass).getConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new MXSystemException("system", "noclass", new Object[] { interpreterClass }, e);
		}
	}
}
