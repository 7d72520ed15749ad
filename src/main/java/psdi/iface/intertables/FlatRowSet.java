package psdi.iface.intertables;

import java.util.Map;

/**
 * One flat row (a record of a flat file): its values by column name, in column order.
 */
public interface FlatRowSet
{
	/**
	 * The row's values by column name (the names the columns have in messages).
	 */
	Map<String, String> getColumnValues();
}
