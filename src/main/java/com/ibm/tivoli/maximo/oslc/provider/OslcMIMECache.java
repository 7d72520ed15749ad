package com.ibm.tivoli.maximo.oslc.provider;

/**
 * The MIME types the REST interface answers in.
 */
public class OslcMIMECache
{
	private static final String[] RESPONSE_TYPES = { "application/json" };

	/**
	 * The supported answer types, comma separated.
	 */
	public static String getSupportedResponseMimeTypes()
	{
		return String.join(",", RESPONSE_TYPES);
	}
}
