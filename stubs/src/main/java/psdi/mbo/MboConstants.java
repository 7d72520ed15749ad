/*
 * Platform stand-in: the flags of setValue, delete and setFieldFlag.
 */
package psdi.mbo;

public interface MboConstants
{
	/** Skip the field classes' validate. */
	long NOVALIDATION = 1L;
	/** Skip the read-only check. */
	long NOACCESSCHECK = 2L;
	/** Skip the field classes' action. */
	long NOACTION = 8L;
	/** Field or record flag: read-only. */
	long READONLY = 7L;
	/** Field flag: a value is required. */
	long REQUIRED = 128L;
}
