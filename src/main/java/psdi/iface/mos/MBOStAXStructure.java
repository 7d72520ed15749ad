package psdi.iface.mos;

import java.rmi.RemoteException;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import psdi.mbo.MboRemote;
import psdi.mbo.MboValueInfo;
import psdi.util.MXException;

/**
 * Writes records of a business object with all their persistent attributes, outside any object
 * structure; the set element is named by the object (ASSETSet).
 */
public class MBOStAXStructure extends StAXStructure
{
	/**
	 * Null values left out; arrays, lists and sets inside a set element.
	 */
	public MBOStAXStructure()
	{
		this(false, true);
	}

	public MBOStAXStructure(boolean includeNulls, boolean asSet)
	{
		this.includeNulls = includeNulls;
		this.asSet = asSet;
	}

	@Override
	protected String getSetElementName(MboRemote first) throws MXException, RemoteException
	{
		return first.getName() + "Set";
	}

	@Override
	protected boolean writeMbo(XMLStreamWriter writer, MboRemote mbo) throws XMLStreamException, MXException, RemoteException
	{
		writer.writeStartElement(mbo.getName());
		for (Iterator<MboValueInfo> it = mbo.getThisMboSet().getMboSetInfo().getAttributeIterator(); it.hasNext();)
		{
			MboValueInfo info = it.next();
			if (info.isPersistent())
				writeText(writer, info.getName(), valueText(mbo, info));
		}
		writer.writeEndElement();
		return true;
	}
}
