package psdi.iface.load;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Reads a delimited flat file: a first line "external system, enterprise service[, action[,
 * language]]", a line of column names, then one record per line. A value enclosed in the text
 * qualifier may hold the delimiter, line breaks and the qualifier doubled. Blank lines are
 * skipped; empty values are left out of the record.
 */
public class FlatFileParser
{
	private final BufferedReader reader;
	private final String delimiter;
	private final char textQualifier;
	private final int startIndex;
	private String extSysName;
	private String iface;
	private String action;
	private String transLanguage;
	private String colHeader;
	private final List<String> columns = new ArrayList<String>();
	private String lastText;
	/** Index (from 0) of the last line read. */
	private int lineIndex = -1;
	/** Index (from 0) of the first line of the current record. */
	private int currentLine = -1;

	/**
	 * Reads the two header lines.
	 * @param startIndex records on lines up to this index (as getCurrentLine gives it) are skipped
	 */
	public FlatFileParser(BufferedReader reader, String delimiter, char textQualifier, int startIndex) throws IOException, MXException
	{
		this.reader = reader;
		this.delimiter = delimiter;
		this.textQualifier = textQualifier;
		this.startIndex = startIndex;
		List<String> head = readValues();
		if (head != null)
		{
			extSysName = field(head, 0);
			iface = field(head, 1);
			action = field(head, 2);
			transLanguage = field(head, 3);
			List<String> names = readValues();
			if (names != null)
			{
				colHeader = lastText;
				for (String name : names)
					columns.add(name.trim());
			}
		}
	}

	private static String field(List<String> values, int i)
	{
		return i < values.size() && !values.get(i).trim().isEmpty() ? values.get(i).trim() : null;
	}

	private String readLine() throws IOException
	{
		String line = reader.readLine();
		if (line != null)
			lineIndex++;
		return line;
	}

	/**
	 * The values of the next record that is not blank, or null at the end.
	 */
	private List<String> readValues() throws IOException, MXException
	{
		String text = readLine();
		while (text != null && text.trim().isEmpty())
			text = readLine();
		if (text == null)
			return null;
		currentLine = lineIndex;
		List<String> values = split(text, delimiter, textQualifier);
		while (values == null)
		{
			String more = readLine();
			if (more == null)
				throw new MXApplicationException("iface", "flatunterminatedvalue", new String[] { String.valueOf(currentLine + 1) });
			text = text + "\n" + more;
			values = split(text, delimiter, textQualifier);
		}
		lastText = text;
		return values;
	}

	/**
	 * The values of a delimited line; null when a qualified value is not closed.
	 */
	public static List<String> split(String text, String delimiter, char textQualifier)
	{
		List<String> values = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (quoted && c == textQualifier && i + 1 < text.length() && text.charAt(i + 1) == textQualifier)
			{
				sb.append(c);
				i++;
			}
			else if (c == textQualifier)
				quoted = !quoted;
			else if (!quoted && text.startsWith(delimiter, i))
			{
				values.add(sb.toString());
				sb.setLength(0);
				i += delimiter.length() - 1;
			}
			else
				sb.append(c);
		}
		if (quoted)
			return null;
		values.add(sb.toString());
		return values;
	}

	/**
	 * The next record as {column, value} pairs (non-empty values only), or null at the end of the
	 * file. A record with more values than columns gives iface/flatcolumnmismatch.
	 */
	public List<String[]> nextRecord() throws IOException, MXException
	{
		List<String> values;
		do
		{
			values = readValues();
			if (values == null)
				return null;
		}
		while (currentLine <= startIndex);
		if (values.size() > columns.size())
			throw new MXApplicationException("iface", "flatcolumnmismatch", new String[] { String.valueOf(currentLine + 1) });
		List<String[]> record = new ArrayList<String[]>();
		for (int i = 0; i < values.size(); i++)
		{
			if (!values.get(i).isEmpty())
				record.add(new String[] { columns.get(i), values.get(i) });
		}
		return record;
	}

	/**
	 * The external system of the first line, or null.
	 */
	public String getExtSysName()
	{
		return extSysName;
	}

	/**
	 * The enterprise service of the first line, or null.
	 */
	public String getInterface()
	{
		return iface;
	}

	/**
	 * The action of the first line (Add, Change, AddChange, Replace, Delete), or null.
	 */
	public String getAction()
	{
		return action;
	}

	/**
	 * The language of the first line, or null.
	 */
	public String getTransLanguage()
	{
		return transLanguage;
	}

	/**
	 * The line of column names as written in the file.
	 */
	public String getColHeader()
	{
		return colHeader;
	}

	/**
	 * The index (from 0) of the first line of the current record.
	 */
	public int getCurrentLine()
	{
		return currentLine;
	}

	/**
	 * The index (from 0) of the last line read.
	 */
	public int getCurrentLineIndex()
	{
		return lineIndex;
	}
}
