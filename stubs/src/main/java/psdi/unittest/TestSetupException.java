/*
 * Platform stand-in for the in-server test harness: test data could not be set up.
 */
package psdi.unittest;

public class TestSetupException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TestSetupException(String message)
	{
		super(message);
	}

	public TestSetupException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
