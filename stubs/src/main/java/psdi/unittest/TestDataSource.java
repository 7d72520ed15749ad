/*
 * Platform stand-in for the in-server test harness: where test data comes from; each test data
 * resource is a named set of test data.
 */
package psdi.unittest;

public class TestDataSource
{
	/**
	 * The test data of one resource.
	 */
	public static class TestDataSet
	{
		private final String name;

		public TestDataSet(String name)
		{
			this.name = name;
		}

		/**
		 * The resource the test data came from.
		 */
		public String getName()
		{
			return name;
		}
	}
}
