/*
 * Platform stand-in: the table behind an object.
 */
package psdi.mbo;

public class Entity
{
	private final boolean rowStamp;

	Entity(boolean rowStamp)
	{
		this.rowStamp = rowStamp;
	}

	/**
	 * Whether the table has a ROWSTAMP column.
	 */
	public boolean hasRowStamp()
	{
		return rowStamp;
	}
}
