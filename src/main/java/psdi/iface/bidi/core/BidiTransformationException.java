package psdi.iface.bidi.core;

/**
 * A bidirectional-text transformation that cannot be made: 100 = the output format is the input
 * format, 101 = a logical-to-logical change of orientation other than LTR/RTL, 102 = invalid format
 * flags, 103 = no format given.
 */
public class BidiTransformationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public BidiTransformationException(int code)
	{
		super("Bidi transformation error " + code);
	}
}
