/*
 * Platform stand-in for the in-server test harness: an assertion of a test failed (an
 * AssertionError, so test runners report it as a failure).
 */
package psdi.unittest;

public class AssertionFailedException extends AssertionError
{
	private static final long serialVersionUID = 1L;

	public AssertionFailedException(String message)
	{
		super(message);
	}
}
