/*
 * Platform stand-in: tells whether work runs inside an integration (MEA) transaction.
 */
package psdi.dm.util;

import psdi.iface.mic.IntegrationContext;
import psdi.txn.MXTransaction;

public class DMUtil
{
	/**
	 * Whether the current thread does integration work: its integration context names the source
	 * of the data (property "sourcetype", set by the integration service for inbound data).
	 */
	public static boolean inMEATransaction()
	{
		IntegrationContext context = IntegrationContext.getCurrentContext();
		return context != null && context.getStringProperty("sourcetype") != null;
	}

	/**
	 * Whether a transaction is an integration transaction: it is marked INTEGRATION or carries an
	 * INTLEVEL (system data load), or the current thread does integration work.
	 */
	public static boolean inMEATransaction(MXTransaction txn)
	{
		return (txn != null && (txn.getBoolean("INTEGRATION") || txn.getString("INTLEVEL") != null)) || inMEATransaction();
	}
}
