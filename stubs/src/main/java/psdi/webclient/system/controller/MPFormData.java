/*
 * Platform stand-in for the web client: the file part of a multipart/form-data request (an upload),
 * read from the request body.
 */
package psdi.webclient.system.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class MPFormData
{
	private String fileName;
	private String fullFileName;
	private String contentType;
	private final ByteArrayOutputStream content = new ByteArrayOutputStream();

	/**
	 * Whether a request carries multipart/form-data.
	 */
	public static boolean isRequestMultipart(HttpServletRequest request)
	{
		String type = request.getContentType();
		return type != null && type.toLowerCase().startsWith("multipart/");
	}

	/**
	 * Reads the first file part of the request; a body above maxFileSize megabytes is refused.
	 */
	public MPFormData(HttpServletRequest request, int maxFileSize) throws MXException
	{
		String type = request.getContentType();
		int b = type.indexOf("boundary=");
		if (b < 0)
			throw new MXApplicationException("jspmessages", "nomultipartboundary");
		String boundary = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
		byte[] body;
		try (InputStream in = request.getInputStream())
		{
			body = in.readNBytes(maxFileSize * 1024 * 1024 + 1);
		}
		catch (IOException e)
		{
			throw new MXSystemException("jspmessages", "uploadfailed", e);
		}
		if (body.length > maxFileSize * 1024 * 1024)
			throw new MXApplicationException("jspmessages", "filetoolarge", new Object[] { String.valueOf(maxFileSize) });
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
			String name = header(headers, "filename=\"", "\"");
			if (name != null)
			{
				fullFileName = new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				fileName = fullFileName.substring(Math.max(fullFileName.lastIndexOf('/'), fullFileName.lastIndexOf('\\')) + 1);
				contentType = header(headers, "Content-Type:", "\r\n");
				content.write(body, headerEnd + 4, next - headerEnd - 4);
				break;
			}
			pos = next + 2;
		}
	}

	private static String header(String headers, String start, String end)
	{
		int i = headers.toLowerCase().indexOf(start.toLowerCase());
		if (i < 0)
			return null;
		i += start.length();
		int j = headers.indexOf(end, i);
		return (j < 0 ? headers.substring(i) : headers.substring(i, j)).trim();
	}

	/**
	 * The file's name without the client's folders.
	 */
	public String getFileName()
	{
		return fileName;
	}

	/**
	 * The file's name as the client sent it.
	 */
	public String getFullFileName()
	{
		return fullFileName;
	}

	public String getFileContentType()
	{
		return contentType;
	}

	/**
	 * The file's content.
	 */
	public ByteArrayOutputStream getFileOutputStream()
	{
		return content;
	}
}
