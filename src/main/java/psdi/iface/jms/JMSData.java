package psdi.iface.jms;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One queue message: its body (bytes, or text for a text message) and its string properties.
 */
public class JMSData
{
	private final byte[] messageBody;
	private final String textMessageBody;
	private final Map<String, String> properties;
	private final boolean compress;

	/**
	 * A bytes message, sent uncompressed.
	 */
	public JMSData(byte[] messageBody, Map<String, String> properties)
	{
		this(messageBody, properties, false);
	}

	/**
	 * A bytes message, sent compressed when compress is true.
	 */
	public JMSData(byte[] messageBody, Map<String, String> properties, boolean compress)
	{
		this.messageBody = messageBody;
		this.textMessageBody = null;
		this.properties = properties;
		this.compress = compress;
	}

	/**
	 * A text message.
	 */
	public JMSData(String textMessageBody, Map<String, String> properties)
	{
		this.messageBody = null;
		this.textMessageBody = textMessageBody;
		this.properties = properties;
		this.compress = false;
	}

	/**
	 * The body as bytes; a text body in the character set of property "encoding" (UTF-8 when not set).
	 */
	public byte[] getMessageBody()
	{
		if (textMessageBody == null)
			return messageBody;
		String encoding = properties == null ? null : properties.get("encoding");
		return textMessageBody.getBytes(encoding == null || encoding.trim().isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(encoding));
	}

	/**
	 * The text of a text message, else null.
	 */
	public String getTextMessageBody()
	{
		return textMessageBody;
	}

	/**
	 * Whether this is a text message.
	 */
	public boolean isTextMessage()
	{
		return textMessageBody != null;
	}

	/**
	 * The properties (the map itself: changes go with the message).
	 */
	public Map<String, String> getMessageProperties()
	{
		return properties;
	}

	/**
	 * Whether the body is compressed when sent.
	 */
	public boolean isCompress()
	{
		return compress;
	}
}
