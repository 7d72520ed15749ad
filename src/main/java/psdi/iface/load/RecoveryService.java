package psdi.iface.load;

import psdi.util.MXException;

/**
 * Where a file consumer keeps its place in a file: the loaders write the position of each
 * document processed, and start after the stored one when a load is resumed.
 */
public interface RecoveryService
{
	/**
	 * Starts a load; true when a position of an earlier, unfinished load of the file is stored.
	 */
	boolean startRecovery() throws MXException;

	/**
	 * The stored position, or null.
	 */
	String readRecoveryUnit() throws MXException;

	/**
	 * Stores the position of the document just processed.
	 */
	void writeRecoveryUnit(String unit) throws MXException;
}
