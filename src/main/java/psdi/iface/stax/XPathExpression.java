package psdi.iface.stax;

import java.util.Collections;
import java.util.Map;

/**
 * An XPath with the namespaces (prefix to URI) its prefixes stand for.
 */
public class XPathExpression
{
	private final String path;
	private final Map<String, String> namespaces;

	public XPathExpression(String path, Map<String, String> namespaces)
	{
		this.path = path;
		this.namespaces = namespaces == null ? Collections.<String, String> emptyMap() : namespaces;
	}

	public String getPath()
	{
		return path;
	}

	public Map<String, String> getNamespaces()
	{
		return namespaces;
	}
}
