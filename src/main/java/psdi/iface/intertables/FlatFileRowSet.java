package psdi.iface.intertables;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A record of a flat file, read from the {column, value} pairs the flat file parser gives.
 */
public class FlatFileRowSet implements FlatRowSet
{
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	/**
	 * @param record an iterator over the record's {column, value} pairs (String[])
	 */
	public FlatFileRowSet(Iterator<?> record)
	{
		while (record.hasNext())
		{
			String[] pair = (String[]) record.next();
			values.put(pair[0], pair[1]);
		}
	}

	/**
	 * The record's values by column name.
	 */
	@Override
	public Map<String, String> getColumnValues()
	{
		return values;
	}
}
