package psdi.iface.mos;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Helpers for object-structure XML messages.
 */
public class MboXMLUtil
{
	/**
	 * The name of the object structure of a message: the name of the element under the root
	 * (MXASSETSet, MXASSETQuery) without its Set or Query ending.
	 */
	public static String getMosName(Document doc)
	{
		Element root = doc.getRootElement();
		if (root.getChildren().isEmpty())
			return null;
		String name = ((Element) root.getChildren().get(0)).getName();
		if (name.endsWith("Set"))
			return name.substring(0, name.length() - 3);
		if (name.endsWith("Query"))
			return name.substring(0, name.length() - 5);
		return name;
	}
}
