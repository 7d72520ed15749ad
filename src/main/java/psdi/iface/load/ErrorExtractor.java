package psdi.iface.load;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

import psdi.iface.mic.MicUtil;
import psdi.iface.util.XMLUtils;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Writes the error extract of a file import: the documents of the file, each with its error in a
 * MAXINTERRORMSG element, as an XML message or, for flat files, as a flat file of the same layout
 * with a MAXINTERRORMSG column. Parts are written to temporary files and merged into one file in
 * the folder errorextract/&lt;external system&gt;/&lt;file type&gt;files of the integration global folder.
 */
public class ErrorExtractor
{
	private static final String ERRORCOLUMN = "MAXINTERRORMSG";

	/**
	 * Adds a document's record to the set element (&lt;mosName&gt;Set) of the master document.
	 */
	public static void addToMasterDoc(Document masterDoc, Element record, String mosName, String operation)
	{
		Element root = masterDoc.getRootElement();
		root.getChild(mosName + "Set", root.getNamespace()).addContent(record);
	}

	/**
	 * Writes the records of the master document in the file format (FLAT: the lines external
	 * system and service, the column header with MAXINTERRORMSG added, then a line per record;
	 * otherwise XML). With temp a temporary file is written and its path given; otherwise the
	 * file goes to the extract folder and its name is given.
	 */
	public static String writeExtractData(Document masterDoc, String extSys, String iface, String fileFormat, String fileName, String delimiter,
		String textQualifier, String colHeader, Date date, boolean temp) throws MXException
	{
		byte[] data;
		if ("FLAT".equalsIgnoreCase(fileFormat))
		{
			List<String> columns = new ArrayList<String>();
			for (String column : FlatFileParser.split(colHeader, delimiter, textQualifier.charAt(0)))
				columns.add(column.trim());
			columns.add(ERRORCOLUMN);
			Element root = masterDoc.getRootElement();
			data = toFlat(((Element) root.getChildren().get(0)).getChildren(), extSys, iface, columns, delimiter, textQualifier).getBytes(StandardCharsets.UTF_8);
		}
		else
			data = XMLUtils.convertDocumentToBytes(masterDoc);
		try
		{
			File file = temp ? File.createTempFile("mxextract", suffix(fileFormat)) : new File(extractDir(extSys, fileFormat), extractName(fileName, date, fileFormat));
			try (OutputStream out = new FileOutputStream(file))
			{
				out.write(data);
			}
			return temp ? file.getPath() : file.getName();
		}
		catch (IOException e)
		{
			throw new MXSystemException("iface", "ioerror", e);
		}
	}

	/**
	 * Merges the temporary extract files into one file in the extract folder (the header lines of
	 * flat files once; the records of XML files in one message), deletes them and gives the name
	 * of the merged file.
	 */
	public static String mergeFiles(List<String> tempFiles, String extSys, String fileType, String fileName, Date date, String mosName,
		String operation) throws MXException
	{
		File out = new File(extractDir(extSys, fileType), extractName(fileName, date, fileType));
		try
		{
			if ("FLAT".equalsIgnoreCase(fileType))
			{
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < tempFiles.size(); i++)
				{
					try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(tempFiles.get(i)), StandardCharsets.UTF_8)))
					{
						int n = 0;
						for (String line = in.readLine(); line != null; line = in.readLine())
						{
							if (i == 0 || n++ >= 2)
								sb.append(line).append('\n');
						}
					}
				}
				try (OutputStream os = new FileOutputStream(out))
				{
					os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			else
			{
				Document merged = XMLUtils.readXMLFileToDocument(tempFiles.get(0));
				Element set = merged.getRootElement().getChild(mosName + "Set", merged.getRootElement().getNamespace());
				for (int i = 1; i < tempFiles.size(); i++)
				{
					Element root = XMLUtils.readXMLFileToDocument(tempFiles.get(i)).getRootElement();
					for (Object record : new ArrayList<Object>(root.getChild(mosName + "Set", root.getNamespace()).getChildren()))
						set.addContent(((Element) record).detach());
				}
				XMLUtils.writeDocumentToXMLFile(merged, out.getPath());
			}
		}
		catch (IOException e)
		{
			throw new MXSystemException("iface", "ioerror", e);
		}
		for (String tempFile : tempFiles)
			new File(tempFile).delete();
		return out.getName();
	}

	/**
	 * A flat file of records of an object-structure message: the line external system and
	 * service, the line of columns, and a line per record (a record with child records gives a
	 * line per child record, repeating its own values). Without columns, the element names of
	 * the records' values are the columns.
	 */
	public static String toFlat(List<?> records, String extSys, String iface, List<String> columns, String delimiter, String textQualifier)
	{
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Object record : records)
			rows.addAll(flatten((Element) record));
		if (columns == null)
		{
			Set<String> names = new LinkedHashSet<String>();
			for (Map<String, String> row : rows)
				names.addAll(row.keySet());
			columns = new ArrayList<String>(names);
		}
		StringBuilder sb = new StringBuilder();
		sb.append(qualify(extSys, delimiter, textQualifier)).append(delimiter).append(qualify(iface, delimiter, textQualifier)).append('\n');
		List<String> header = new ArrayList<String>();
		for (String column : columns)
			header.add(qualify(column, delimiter, textQualifier));
		sb.append(String.join(delimiter, header)).append('\n');
		for (Map<String, String> row : rows)
		{
			List<String> values = new ArrayList<String>();
			for (String column : columns)
				values.add(qualify(row.get(column.toUpperCase()), delimiter, textQualifier));
			sb.append(String.join(delimiter, values)).append('\n');
		}
		return sb.toString();
	}

	private static List<Map<String, String>> flatten(Element record)
	{
		Map<String, String> values = new HashMap<String, String>();
		List<Map<String, String>> childRows = new ArrayList<Map<String, String>>();
		for (Object o : record.getChildren())
		{
			Element element = (Element) o;
			if (element.getChildren().isEmpty())
				values.put(element.getName().toUpperCase(), element.getText());
			else
				childRows.addAll(flatten(element));
		}
		if (childRows.isEmpty())
			return Collections.singletonList(values);
		for (Map<String, String> childRow : childRows)
		{
			for (Map.Entry<String, String> e : values.entrySet())
				childRow.putIfAbsent(e.getKey(), e.getValue());
		}
		return childRows;
	}

	private static String qualify(String value, String delimiter, String textQualifier)
	{
		if (value == null)
			return "";
		if (value.contains(delimiter) || value.contains(textQualifier) || value.contains("\n") || value.contains("\r"))
			return textQualifier + value.replace(textQualifier, textQualifier + textQualifier) + textQualifier;
		return value;
	}

	private static File extractDir(String extSys, String fileType) throws MXException
	{
		File dir = new File(MicUtil.getMeaGlobalDir() + File.separator + "errorextract" + File.separator + extSys + File.separator
			+ fileType.toLowerCase() + "files");
		dir.mkdirs();
		return dir;
	}

	private static String extractName(String fileName, Date date, String fileType)
	{
		String base = fileName == null ? "extract" : new File(fileName).getName();
		if (base.lastIndexOf('.') > 0)
			base = base.substring(0, base.lastIndexOf('.'));
		return base + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date) + suffix(fileType);
	}

	private static String suffix(String fileType)
	{
		return "FLAT".equalsIgnoreCase(fileType) ? ".txt" : ".xml";
	}
}
