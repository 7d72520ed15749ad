package psdi.iface.webservices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMXMLBuilderFactory;

import psdi.iface.mic.MicUtil;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Helpers of the web services: conversion of SOAP payloads and the web application's URLs.
 */
public class WebServicesUtil
{
	/** The web application's URL when property mxe.int.webappurl is not set. */
	private static final String DEFAULT_WEBAPP_URL = "http://localhost:8080/meaweb";

	/**
	 * The XML bytes (UTF-8) of an element.
	 */
	public static byte[] convertToBytes(OMElement element) throws MXException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			element.serialize(out);
			return out.toByteArray();
		}
		catch (XMLStreamException | OMException e)
		{
			throw new MXSystemException("iface", "xmlstrm", e);
		}
	}

	/**
	 * The element that XML bytes hold.
	 */
	public static OMElement convertToOMElement(byte[] data) throws MXException
	{
		try
		{
			OMElement element = OMXMLBuilderFactory.createOMBuilder(new ByteArrayInputStream(data)).getDocumentElement();
			element.build();
			return element;
		}
		catch (OMException e)
		{
			throw new MXSystemException("iface", "xmlstrm", e);
		}
	}

	/**
	 * A resource under a base URL: the two joined by one slash.
	 */
	public static String getResourceURL(String baseUrl, String resourcePath)
	{
		String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		return base + (resourcePath.startsWith("/") ? resourcePath : "/" + resourcePath);
	}

	/**
	 * The URL of the integration web application (property mxe.int.webappurl, else
	 * http://localhost:8080/meaweb), without a trailing slash.
	 */
	public static String getMEAWebAPPURL() throws MXException
	{
		String url = MicUtil.getProperty("mxe.int.webappurl");
		if (url == null || url.trim().isEmpty())
			url = DEFAULT_WEBAPP_URL;
		url = url.trim();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
