package com.ibm.tivoli.maximo.oslc.provider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import psdi.iface.util.XMLUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The parts of a multipart/form-data request body, by part name.
 */
public class MPFormData
{
	private final Map<String, MPPartInfo> parts = new LinkedHashMap<String, MPPartInfo>();

	/**
	 * Reads the parts of the request body.
	 */
	public MPFormData(HttpServletRequest request) throws MXException
	{
		String type = request.getContentType();
		int b = type.indexOf("boundary=");
		if (b < 0)
			throw new MXApplicationException("oslc", "invalidmultipart");
		String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
		byte[] body;
		try (InputStream in = request.getInputStream())
		{
			body = XMLUtils.readBinaryData(in);
		}
		catch (IOException e)
		{
			throw new MXApplicationException("oslc", "invalidmultipart", e);
		}
		// ISO-8859-1 maps each byte to one char, so text positions are byte positions
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (int pos = text.indexOf(boundary); pos >= 0;)
		{
			int headerStart = pos + boundary.length() + 2;
			int headerEnd = text.indexOf("\r\n\r\n", headerStart);
			int next = headerEnd < 0 ? -1 : text.indexOf("\r\n" + boundary, headerEnd);
			if (next < 0)
				break;
			String headers = text.substring(headerStart, headerEnd);
			String name = header(headers, "name=\"", "\"");
			if (name != null)
			{
				String fileName = header(headers, "filename=\"", "\"");
				parts.put(name, new MPPartInfo(name, fileName == null ? null : new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
					header(headers, "Content-Type:", "\r\n"), Arrays.copyOfRange(body, headerEnd + 4, next)));
			}
			pos = next + 2;
		}
	}

	/**
	 * The value after start (a whole word: at the beginning, or after a space, ';' or line break) up to end.
	 */
	private static String header(String headers, String start, String end)
	{
		Matcher m = Pattern.compile("(^|[\\s;])" + Pattern.quote(start), Pattern.CASE_INSENSITIVE).matcher(headers);
		if (!m.find())
			return null;
		int to = headers.indexOf(end, m.end());
		return (to < 0 ? headers.substring(m.end()) : headers.substring(m.end(), to)).trim();
	}

	/**
	 * The parts by name.
	 */
	public Map<String, MPPartInfo> getParts()
	{
		return parts;
	}
}
