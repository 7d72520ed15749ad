package psdi.iface.mos;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.util.MXException;

/**
 * Writes records with a StAX writer: one element per record, named by its object, holding one
 * element per attribute value (dates in ISO-8601, yes/no as 1 or 0, binary values in base64).
 * Null values are left out, or written as empty elements with xsi:nil="true" when includeNulls is
 * set. With asSet, the records of an array, list or set are written inside a set element.
 * Subclasses decide which attributes and child records a record has.
 */
public abstract class StAXStructure
{
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	protected boolean includeNulls;
	protected boolean asSet;

	/**
	 * Writes the records of an array.
	 */
	public void serializeMboArray(XMLStreamWriter writer, MboRemote[] mbos) throws XMLStreamException, MXException, RemoteException
	{
		serializeMboList(writer, Arrays.asList(mbos));
	}

	/**
	 * Writes the records of a list.
	 */
	public void serializeMboList(XMLStreamWriter writer, List<MboRemote> mbos) throws XMLStreamException, MXException, RemoteException
	{
		if (mbos.isEmpty())
			return;
		if (asSet)
			writer.writeStartElement(getSetElementName(mbos.get(0)));
		for (MboRemote mbo : mbos)
			writeMbo(writer, mbo);
		if (asSet)
			writer.writeEndElement();
	}

	/**
	 * Writes one record.
	 */
	public void serializeMbo(XMLStreamWriter writer, MboRemote mbo) throws XMLStreamException, MXException, RemoteException
	{
		writeMbo(writer, mbo);
	}

	/**
	 * Writes the records of a set.
	 */
	public void serializeMboSet(XMLStreamWriter writer, MboSetRemote mboSet) throws XMLStreamException, MXException, RemoteException
	{
		List<MboRemote> mbos = new ArrayList<MboRemote>();
		for (int i = 0; mboSet.getMbo(i) != null; i++)
			mbos.add(mboSet.getMbo(i));
		serializeMboList(writer, mbos);
	}

	/**
	 * The name of the set element around the records.
	 */
	protected abstract String getSetElementName(MboRemote first) throws MXException, RemoteException;

	/**
	 * Writes a record; false when it was left out.
	 */
	protected abstract boolean writeMbo(XMLStreamWriter writer, MboRemote mbo) throws XMLStreamException, MXException, RemoteException;

	/**
	 * The text of an attribute value of a record, null when it has none.
	 */
	protected static String valueText(MboRemote mbo, MboValueInfo info) throws MXException, RemoteException
	{
		String attr = info.getName();
		if (mbo.isNull(attr))
			return null;
		if (ConversionUtil.isMaxTypeDate(info.getTypeAsInt()))
			return ConversionUtil.dateToString(mbo.getDate(attr));
		if ("YORN".equals(info.getMaxType()))
			return mbo.getBoolean(attr) ? "1" : "0";
		if ("BLOB".equals(info.getMaxType()))
			return Base64.getEncoder().encodeToString(mbo.getBytes(attr));
		return mbo.getString(attr);
	}

	/**
	 * The text of a value given as an object, null for null.
	 */
	protected static String objectText(Object value)
	{
		if (value == null)
			return null;
		if (value instanceof Date)
			return ConversionUtil.dateToString((Date) value);
		if (value instanceof Boolean)
			return (Boolean) value ? "1" : "0";
		if (value instanceof byte[])
			return Base64.getEncoder().encodeToString((byte[]) value);
		return value.toString();
	}

	/**
	 * Writes an element holding a text; a null text as a nil element or not at all.
	 */
	protected void writeText(XMLStreamWriter writer, String elementName, String text) throws XMLStreamException
	{
		if (text == null && !includeNulls)
			return;
		writer.writeStartElement(elementName);
		if (text == null)
		{
			writer.writeNamespace("xsi", XSI);
			writer.writeAttribute("xsi", XSI, "nil", "true");
		}
		else
			writer.writeCharacters(text);
		writer.writeEndElement();
	}
}
