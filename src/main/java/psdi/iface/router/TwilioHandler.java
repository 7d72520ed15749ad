package psdi.iface.router;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import psdi.iface.mic.MaxEndPointInfo;
import psdi.util.MXException;

/**
 * Sends a text message through an SMS gateway: a form POST of To, From (property FROM) and Body
 * (the data) to the end point's URL with its credentials, as HTTPHandler sends.
 */
public class TwilioHandler extends HTTPHandler
{
	private String to;

	public TwilioHandler()
	{
	}

	public TwilioHandler(MaxEndPointInfo endPointInfo)
	{
		super(endPointInfo);
	}

	/**
	 * The phone number the next message goes to.
	 */
	public void setTo(String to)
	{
		this.to = to;
	}

	/**
	 * Sends the data as the text of the message and gives the gateway's reply.
	 */
	@Override
	public byte[] invoke(Map<String, ?> metaData, byte[] data) throws MXException
	{
		Map<String, Object> meta = metaData == null ? new HashMap<String, Object>() : new HashMap<String, Object>(metaData);
		meta.put("HTTPMETHOD", "POST");
		meta.put("mimetype", "application/x-www-form-urlencoded");
		String body = "To=" + encode(to) + "&From=" + encode(getPropertyValue("FROM")) + "&Body="
			+ encode(data == null ? null : new String(data, StandardCharsets.UTF_8));
		return super.invoke(meta, body.getBytes(StandardCharsets.UTF_8));
	}

	private static String encode(String value)
	{
		return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
