package psdi.iface.webservices;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Helpers for XML that follows the generated schemas.
 */
public class SchemaUtil
{
	/** The XML schema instance namespace. */
	public static final Namespace XSI = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

	/**
	 * Whether an element stands for no value (xsi:nil="true" or "1").
	 */
	public static boolean isNil(Element element)
	{
		String nil = element.getAttributeValue("nil", XSI);
		return "true".equals(nil) || "1".equals(nil);
	}
}
