package psdi.iface.router;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import psdi.iface.mic.MaxEndPointInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;

/**
 * Sends data over HTTP: the method HTTPMETHOD (POST by default) to URL, with the HEADERS
 * (name:value,name:value), basic credentials USERNAME/PASSWORD and the timeouts CONNECTTIMEOUT
 * and READTIMEOUT (milliseconds). The metadata's values of these names replace the end point's.
 * A reply status of 400 or more is an error unless ERRORONSTATUS is false; a metadata map
 * RESPONSE_HEADERS receives the reply's headers, RESPONSE_STATUS and RESPONSE_STATUS_TEXT.
 */
public class HTTPHandler extends BaseRouterHandler
{
	public HTTPHandler()
	{
	}

	public HTTPHandler(MaxEndPointInfo endPointInfo)
	{
		super(endPointInfo);
	}

	/**
	 * Sends the data and gives the reply body (null when empty).
	 */
	@Override
	public byte[] invoke(Map<String, ?> metaData, byte[] data) throws MXException
	{
		data = super.invoke(metaData, data);
		String url = getValue(metaData, "URL");
		if (url == null)
			throw new MXApplicationException("iface", "nourl");
		String method = getValue(metaData, "HTTPMETHOD");
		method = method == null ? "POST" : method.toUpperCase();
		HttpURLConnection con = null;
		try
		{
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod(method);
			String timeout = getValue(metaData, "CONNECTTIMEOUT");
			con.setConnectTimeout(timeout == null ? 0 : Integer.parseInt(timeout));
			timeout = getValue(metaData, "READTIMEOUT");
			con.setReadTimeout(timeout == null ? 0 : Integer.parseInt(timeout));
			String mimeType = getValue(metaData, "mimetype");
			con.setRequestProperty("Content-Type", mimeType == null ? "text/xml; charset=UTF-8" : mimeType);
			String headers = getValue(metaData, "HEADERS");
			if (headers != null)
			{
				for (String header : headers.split(","))
				{
					int colon = header.indexOf(':');
					if (colon > 0)
						con.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
				}
			}
			String user = getValue(metaData, "USERNAME");
			if (user != null)
			{
				String password = getValue(metaData, "PASSWORD");
				String credentials = user + ":" + (password == null ? "" : password);
				con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			}
			if (data != null && !method.equals("GET"))
			{
				con.setDoOutput(true);
				try (OutputStream out = con.getOutputStream())
				{
					out.write(data);
				}
			}
			int status = con.getResponseCode();
			byte[] reply;
			try (InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream())
			{
				reply = in == null ? new byte[0] : in.readAllBytes();
			}
			Object respHeaders = metaData == null ? null : metaData.get("RESPONSE_HEADERS");
			if (respHeaders instanceof Map)
			{
				Map<String, String> map = (Map<String, String>) respHeaders;
				for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet())
				{
					if (header.getKey() != null)
						map.put(header.getKey(), String.join(",", header.getValue()));
				}
				map.put("RESPONSE_STATUS", String.valueOf(status));
				map.put("RESPONSE_STATUS_TEXT", con.getResponseMessage());
			}
			String errorOnStatus = getValue(metaData, "ERRORONSTATUS");
			if (status >= 400 && (errorOnStatus == null || MXFormat.stringToBoolean(errorOnStatus)))
				throw new MXApplicationException("iface", "httperror", new String[] { String.valueOf(status), new String(reply, StandardCharsets.UTF_8) });
			return reply.length == 0 ? null : reply;
		}
		catch (IOException | NumberFormatException e)
		{
			throw new MXSystemException("iface", "httpfailed", new String[] { url }, e);
		}
		finally
		{
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * The metadata's value of a name, else the end point's property.
	 */
	private String getValue(Map<String, ?> metaData, String name)
	{
		Object value = metaData == null ? null : metaData.get(name);
		if (value == null || value.toString().trim().isEmpty())
			return getPropertyValue(name);
		return value.toString().trim();
	}
}
