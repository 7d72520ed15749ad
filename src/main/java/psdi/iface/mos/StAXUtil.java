package psdi.iface.mos;

import java.io.ByteArrayOutputStream;
import java.rmi.RemoteException;
import java.util.Date;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import psdi.iface.jms.MessageUtil;
import psdi.iface.mic.MicUtil;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Helpers for writing integration messages with StAX: the root element in the integration
 * namespace (property mxe.int.xmlnamespace) and its common attributes.
 */
public class StAXUtil
{
	/**
	 * An empty response: the root element with its common attributes and no content.
	 */
	public static byte[] createEmptyResponse(String rootName, UserInfo userInfo) throws MXException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			createHeaderElements(writer, rootName);
			setCommonContentAttributes(writer, userInfo);
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.close();
		}
		catch (XMLStreamException e)
		{
			throw new MXSystemException("iface", "xmlstrm", e);
		}
		return out.toByteArray();
	}

	/**
	 * Starts the document and opens the root element, declaring the integration namespace as its
	 * default namespace.
	 */
	public static void createHeaderElements(XMLStreamWriter writer, String rootName) throws XMLStreamException, MXException
	{
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement(rootName);
		String ns = getNamespace();
		if (ns != null && !ns.isEmpty())
		{
			writer.setDefaultNamespace(ns);
			writer.writeDefaultNamespace(ns);
		}
	}

	/**
	 * Writes the common attributes on the element just opened: creationDateTime (ISO-8601),
	 * transLanguage (the user's language), baseLanguage (MAXVARS BASELANGUAGE, else EN) and messageID.
	 */
	public static void setCommonContentAttributes(XMLStreamWriter writer, UserInfo userInfo) throws XMLStreamException, MXException
	{
		String baseLanguage = MicUtil.getMaxVar("BASELANGUAGE");
		writer.writeAttribute("creationDateTime", ConversionUtil.dateToString(new Date()));
		writer.writeAttribute("transLanguage", userInfo == null ? "EN" : userInfo.getLangCode());
		writer.writeAttribute("baseLanguage", baseLanguage == null ? "EN" : baseLanguage);
		writer.writeAttribute("messageID", MessageUtil.generateUniqueID());
	}

	/**
	 * The integration namespace (property mxe.int.xmlnamespace), or null.
	 */
	public static String getNamespace() throws MXException
	{
		try
		{
			return MXServer.getMXServer().getProperty("mxe.int.xmlnamespace");
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}
}
