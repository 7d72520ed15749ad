package psdi.iface.omp;

/**
 * A launch entry (a row of MAXLAUNCHENTRY): the console URL it opens, the window it opens it in
 * and the product it opens it on.
 */
public class MaxLaunchEntryInfo
{
	private final String consoleUrl;
	private final String targetWindow;
	private final String ompProductName;

	public MaxLaunchEntryInfo(String consoleUrl, String targetWindow, String ompProductName)
	{
		this.consoleUrl = consoleUrl;
		this.targetWindow = targetWindow;
		this.ompProductName = ompProductName;
	}

	/**
	 * The URL with {ATTRIBUTE} placeholders for the record's values and {HOSTNAME} for the installation's host.
	 */
	public String getConsoleUrl()
	{
		return consoleUrl;
	}

	/**
	 * The window the URL opens in: a name, or _usecurrent for the current one.
	 */
	public String getTargetWindow()
	{
		return targetWindow;
	}

	/**
	 * The product whose installations the entry opens on, or null.
	 */
	public String getOmpProductName()
	{
		return ompProductName;
	}
}
