/*
 * Converts XML between bytes, files and JDOM documents or elements, serializing always as raw
 * UTF-8. The element and file readers all parse through convertBytesToDocument. Writing goes
 * through a fresh outputter into an in-memory buffer, and file writes create missing folders
 * first. Bad XML surfaces as an application error and I/O failures as system errors.
 */
package psdi.iface.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Conversions between XML bytes, files and JDOM documents (UTF-8).
 */
public class XMLUtils
{
	private static XMLOutputter outputter()
	{
		// Raw format keeps the document's whitespace as it is and adds no indentation; each call
		// builds its own outputter, so callers share no formatting state.
		return new XMLOutputter(Format.getRawFormat().setEncoding("UTF-8"));
	}

	/**
	 * Parses XML bytes; bytes that are no XML give iface/invalidxml.
	 */
	public static Document convertBytesToDocument(byte[] data) throws MXException
	{
		// Null is refused up front with iface/nulldata instead of reaching the parser.
		if (data == null)
			throw new MXApplicationException("iface", "nulldata");
		try
		{
			SAXBuilder builder = new SAXBuilder();
			// These three features keep the parser from reading external entities or external
			// DTDs, so only the given bytes are parsed.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return builder.build(new ByteArrayInputStream(data));
		}
		catch (JDOMException | IOException e)
		{
			// Parse and read errors both become invalidxml, with the parser's message as the
			// parameter.
			throw new MXApplicationException("iface", "invalidxml", new String[] { e.getMessage() }, e);
		}
	}

	/**
	 * The root element of XML bytes, detached from its document.
	 */
	public static Element convertBytesToElement(byte[] data) throws MXException
	{
		// Detaching frees the root from its document; JDOM refuses to add an element that still
		// has a parent to another one.
		return (Element) convertBytesToDocument(data).getRootElement().detach();
	}

	public static byte[] convertDocumentToBytes(Document doc) throws MXException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			outputter().output(doc, out);
		}
		catch (IOException e)
		{
			throw new MXSystemException("system", "io", e);
		}
		return out.toByteArray();
	}

	public static byte[] convertElementToBytes(Element element) throws MXException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			outputter().output(element, out);
		}
		catch (IOException e)
		{
			throw new MXSystemException("system", "io", e);
		}
		return out.toByteArray();
	}

	public static String convertElementToString(Element element)
	{
		return outputter().outputString(element);
	}

	/**
	 * All bytes of a stream.
	 */
	public static byte[] readBinaryData(InputStream in) throws IOException
	{
		// Reads to the end of the stream but leaves it open; the caller closes it.
		return in.readAllBytes();
	}

	public static byte[] readXMLFileToBytes(String path) throws MXException
	{
		try
		{
			return Files.readAllBytes(new File(path).toPath());
		}
		catch (IOException e)
		{
			throw new MXSystemException("system", "io", new Object[] { path }, e);
		}
	}

	public static Document readXMLFileToDocument(String path) throws MXException
	{
		return convertBytesToDocument(readXMLFileToBytes(path));
	}

	/**
	 * Writes bytes to a file, making its folder.
	 */
	public static void writeBytesToXMLFile(byte[] data, String path) throws MXException
	{
		try
		{
			File file = new File(path);
			// A bare name such as "a.xml" has no parent and is written relative to the working
			// directory; a failed mkdirs shows up as the write's IOException.
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			// Creates the file or truncates an existing one.
			Files.write(file.toPath(), data);
		}
		catch (IOException e)
		{
			throw new MXSystemException("system", "io", new Object[] { path }, e);
		}
	}

	public static void writeDocumentToXMLFile(Document doc, String path) throws MXException
	{
		// The document is fully serialized before the file is opened, so a serialization failure
		// leaves the file untouched.
		writeBytesToXMLFile(convertDocumentToBytes(doc), path);
	}
}
