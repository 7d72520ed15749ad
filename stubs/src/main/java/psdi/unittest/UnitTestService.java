/*
 * Platform stand-in for the in-server test harness: its logger.
 */
package psdi.unittest;

import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class UnitTestService
{
	/** The logger of the in-server tests. */
	public static final MXLogger UTLOGGER = MXLoggerFactory.getLogger("maximo.unittest");
}
