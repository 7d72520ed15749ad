/*
 * Platform stand-in for the web client: the file part of a multipart/form-data request (an upload),
 * read from the request body.
 */
package psdi.webclient.system.controller;

import java.io.ByteArrayOutputStream;

import javax.servlet.http.HttpServletRequest;

import com.ibm.tivoli.maximo.oslc.provider.MPPartInfo;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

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
	 * Reads the first file part of the request (parts read by the REST servlet's MPFormData); a file
	 * above maxFileSize megabytes is refused.
	 */
	public MPFormData(HttpServletRequest request, int maxFileSize) throws MXException
	{
		for (MPPartInfo part : new com.ibm.tivoli.maximo.oslc.provider.MPFormData(request).getParts().values())
		{
			if (part.getFileName() == null)
				continue;
			if (part.getData().length > maxFileSize * 1024 * 1024)
				throw new MXApplicationException("jspmessages", "filetoolarge", new Object[] { String.valueOf(maxFileSize) });
			fullFileName = part.getFileName();
			fileName = fullFileName.substring(Math.max(fullFileName.lastIndexOf('/'), fullFileName.lastIndexOf('\\')) + 1);
			contentType = part.getContentType();
			content.write(part.getData(), 0, part.getData().length);
			break;
		}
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
