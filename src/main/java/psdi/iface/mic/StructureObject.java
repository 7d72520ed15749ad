package psdi.iface.mic;

import org.jdom.Element;

/**
 * One level (one business object) of a StructureData message; a StructureData itself stands for its current level.
 */
public class StructureObject
{
	private final Element element;

	public StructureObject(Element element)
	{
		this.element = element;
	}

	/**
	 * The object's name.
	 */
	public String getName()
	{
		return element.getName();
	}

	/**
	 * The object's element in the message.
	 */
	public Element getElement()
	{
		return element;
	}
}
