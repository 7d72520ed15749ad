package com.ibm.tivoli.maximo.oslc.provider;

/**
 * A part of a multipart/form-data request: its name, file name, content type and data.
 */
public class MPPartInfo
{
	private final String name;
	private final String fileName;
	private final String contentType;
	private final byte[] data;

	public MPPartInfo(String name, String fileName, String contentType, byte[] data)
	{
		this.name = name;
		this.fileName = fileName;
		this.contentType = contentType;
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The file name of a file part, or null.
	 */
	public String getFileName()
	{
		return fileName;
	}

	public String getContentType()
	{
		return contentType;
	}

	public byte[] getData()
	{
		return data;
	}
}
