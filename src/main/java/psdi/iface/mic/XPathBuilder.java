package psdi.iface.mic;

import java.util.HashMap;
import java.util.Map;

import psdi.iface.mos.StAXUtil;
import psdi.util.MXException;

/**
 * Turns a path over a message written without prefixes (/PublishMXASSET/MXASSETSet/ASSET/ASSETNUM,
 * or ASSET/ASSETNUM for such elements anywhere) into an XPath over the message's namespace: each
 * element step without prefix gets the prefix mx, bound to the integration namespace
 * (property mxe.int.xmlnamespace). Predicates are left as they are.
 */
public class XPathBuilder
{
	private final String path;
	private final Map<String, String> namespaces = new HashMap<String, String>();

	public XPathBuilder(String field) throws MXException
	{
		String ns = StAXUtil.getNamespace();
		String p = field.trim();
		if (!p.startsWith("/"))
			p = "//" + p;
		if (ns == null || ns.isEmpty())
		{
			path = p;
			return;
		}
		namespaces.put("mx", ns);
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		for (int i = 0; i < p.length(); i++)
		{
			char c = p.charAt(i);
			if (c == '[')
				depth++;
			else if (c == ']')
				depth--;
			sb.append(c);
			if (c == '/' && depth == 0 && i + 1 < p.length() && isStepStart(p, i + 1))
				sb.append("mx:");
		}
		path = sb.toString();
	}

	/**
	 * Whether an element name without prefix starts at a position (not an attribute, a function,
	 * an axis or a wildcard).
	 */
	private static boolean isStepStart(String p, int i)
	{
		if (!Character.isLetter(p.charAt(i)) && p.charAt(i) != '_')
			return false;
		int end = i;
		while (end < p.length() && (Character.isLetterOrDigit(p.charAt(end)) || "_-.".indexOf(p.charAt(end)) >= 0))
			end++;
		return end == p.length() || (p.charAt(end) != ':' && p.charAt(end) != '(');
	}

	/**
	 * The XPath.
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * The namespaces of the XPath's prefixes (prefix to URI).
	 */
	public Map<String, String> getNamespaces()
	{
		return namespaces;
	}
}
