/*
 * Platform stand-in: facts about how the server runs; here it always runs in the web
 * application's own process.
 */
package psdi.server;

public class MXServerInfo
{
	private static final MXServerInfo info = new MXServerInfo();

	public static MXServerInfo getMXServerInfo()
	{
		return info;
	}

	/**
	 * Whether the server runs in the same process (and thread) as the servlets.
	 */
	public boolean isStartedInProcess()
	{
		return true;
	}

	/**
	 * Whether the application server signs users in.
	 */
	public boolean useAppServerSecurity()
	{
		return psdi.webclient.system.websession.WebAppEnv.useAppServerSecurity();
	}
}
