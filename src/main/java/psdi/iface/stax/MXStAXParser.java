/*
 * Gives the text of each node an XPath selects in an XML message, through one shared instance.
 * Each call parses the bytes into a fresh namespace-aware DOM with external entities, external
 * DTDs and XInclude turned off. It then resolves the path's prefixes from the XPathExpression's
 * own map and evaluates it as a node set.
 */
package psdi.iface.stax;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Evaluates XPath expressions over XML messages.
 */
public class MXStAXParser
{
	/**
	 * Holds no state: each call builds its own factory, document and XPath.
	 */
	private static final MXStAXParser instance = new MXStAXParser();

	public static MXStAXParser getInstance()
	{
		return instance;
	}

	/**
	 * The text of each node that an expression selects in a message, in document order.
	 */
	public List<String> evaluateXPath(byte[] data, XPathExpression expr) throws MXException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Without namespace awareness, prefixed steps in the path could not match elements by
			// namespace URI.
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setXIncludeAware(false);
			org.w3c.dom.Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
			XPath xpath = XPathFactory.newInstance().newXPath();
			xpath.setNamespaceContext(new NamespaceContext()
			{
				public String getNamespaceURI(String prefix)
				{
					// A prefix missing from the map resolves to no namespace rather than null.
					String uri = expr.getNamespaces().get(prefix);
					return uri == null ? XMLConstants.NULL_NS_URI : uri;
				}

				public String getPrefix(String uri)
				{
					return null;
				}

				public Iterator<String> getPrefixes(String uri)
				{
					return null;
				}
			});
			NodeList nodes = (NodeList) xpath.evaluate(expr.getPath(), doc, XPathConstants.NODESET);
			List<String> values = new ArrayList<String>();
			for (int i = 0; i < nodes.getLength(); i++)
				values.add(nodes.item(i).getTextContent());
			return values;
		}
		catch (Exception e)
		{
			// Bad XML, a bad path, or a path that gives no node set all end up as this one
			// exception, named by the path.
			throw new MXSystemException("iface", "xpatheval", new Object[] { expr.getPath() }, e);
		}
	}
}
