/*
 * Platform stand-in for the web client: a file the user uploaded.
 */
package psdi.webclient.system.controller;

import java.io.ByteArrayOutputStream;

public class UploadFile
{
	private final String fileName;
	private final String fullFileName;
	private final String contentType;
	private final ByteArrayOutputStream content;

	public UploadFile(String fileName, String fullFileName, String contentType, ByteArrayOutputStream content)
	{
		this.fileName = fileName;
		this.fullFileName = fullFileName;
		this.contentType = contentType;
		this.content = content;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * The file's content.
	 */
	public ByteArrayOutputStream getFileOutputStream()
	{
		return content;
	}
}
