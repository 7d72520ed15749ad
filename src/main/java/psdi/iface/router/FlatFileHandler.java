package psdi.iface.router;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.mos.IfaceColumnInfo;
import psdi.iface.mos.MboXMLUtil;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.util.XMLUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Writes each message as a delimited flat file into the folder FILEDIR (by default flatfiles
 * under the integration global folder): a line with the external system and the interface, a
 * line of column names (the structure's columns that the message holds, by their names in
 * messages), then one line per record, child records flattened into lines that repeat their
 * parent's values. DELIMITER (default ,) and TEXTQUALIFIER (default ") shape the lines. The
 * object structure must support flat files without alias conflicts. Data that is no XML (already
 * flat) is written unchanged.
 */
public class FlatFileHandler extends BaseRouterHandler
{
	public FlatFileHandler()
	{
	}

	public FlatFileHandler(MaxEndPointInfo endPointInfo)
	{
		super(endPointInfo);
	}

	/**
	 * Writes the file; there is no reply.
	 */
	@Override
	public byte[] invoke(Map<String, ?> metaData, byte[] data) throws MXException
	{
		data = super.invoke(metaData, data);
		String extSys = metaData == null || metaData.get("destination") == null ? "" : metaData.get("destination").toString();
		String iface = metaData == null || metaData.get("INTERFACE") == null ? "" : metaData.get("INTERFACE").toString();
		Document doc;
		try
		{
			doc = XMLUtils.convertBytesToDocument(data);
		}
		catch (MXException e)
		{
			doc = null;
		}
		String prefix = extSys.isEmpty() && iface.isEmpty() ? "flat" : extSys + "_" + iface;
		if (doc != null)
		{
			String mosName = MboXMLUtil.getMosName(doc);
			if (iface.isEmpty())
				prefix = mosName;
			data = toFlat(doc, mosName, extSys, iface);
		}
		Util.writeNewFile(getPropertyValue("FILEDIR"), "flatfiles", prefix, ".dat", data);
		return null;
	}

	private byte[] toFlat(Document doc, String mosName, String extSys, String iface) throws MXException
	{
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(mosName);
		if (mosInfo == null || !mosInfo.isFlatSupported())
			throw new MXApplicationException("iface", "notflatsupported");
		if (mosInfo.hasAliasConflict())
			throw new MXApplicationException("iface", "pubaliasconflict");
		String delimiter = getPropertyValue("DELIMITER") == null ? "," : getPropertyValue("DELIMITER");
		String qualifier = getPropertyValue("TEXTQUALIFIER") == null ? "\"" : getPropertyValue("TEXTQUALIFIER");

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Element set = (Element) doc.getRootElement().getChildren().get(0);
		for (Object record : set.getChildren())
			rows.addAll(flatten((Element) record, mosInfo.getPrimaryMosDetailInfo()));
		Set<String> present = new HashSet<String>();
		for (Map<String, String> row : rows)
			present.addAll(row.keySet());
		Set<String> columns = new LinkedHashSet<String>();
		for (MosDetailInfo detail : mosInfo.getMosDetailList())
		{
			for (IfaceColumnInfo column : detail.getColumns().values())
			{
				if (present.contains(column.getAliasName()))
					columns.add(column.getAliasName());
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append(qualify(extSys, delimiter, qualifier)).append(delimiter).append(qualify(iface, delimiter, qualifier)).append('\n');
		sb.append(String.join(delimiter, columns)).append('\n');
		for (Map<String, String> row : rows)
		{
			List<String> values = new ArrayList<String>();
			for (String column : columns)
				values.add(qualify(row.get(column), delimiter, qualifier));
			sb.append(String.join(delimiter, values)).append('\n');
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The lines of a record: its values by column name, joined to each line of its child records.
	 */
	private List<Map<String, String>> flatten(Element record, MosDetailInfo detail)
	{
		Map<String, String> values = new HashMap<String, String>();
		List<Map<String, String>> childRows = new ArrayList<Map<String, String>>();
		for (Object o : record.getChildren())
		{
			Element element = (Element) o;
			MosDetailInfo child = detail.getChild(element.getName());
			IfaceColumnInfo column = detail.getColumnForElement(element.getName());
			if (child != null)
				childRows.addAll(flatten(element, child));
			else if (column != null)
				values.put(column.getAliasName(), element.getText());
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		if (childRows.isEmpty())
			rows.add(values);
		for (Map<String, String> childRow : childRows)
		{
			Map<String, String> row = new HashMap<String, String>(values);
			row.putAll(childRow);
			rows.add(row);
		}
		return rows;
	}

	private static String qualify(String value, String delimiter, String qualifier)
	{
		if (value == null)
			return "";
		if (value.contains(delimiter) || value.contains(qualifier) || value.contains("\n") || value.contains("\r"))
			return qualifier + value.replace(qualifier, qualifier + qualifier) + qualifier;
		return value;
	}
}
