package psdi.iface.webservices;

/**
 * The caller's credentials of the SOAP request that the current thread serves (the user name
 * token of the SOAP security header), which a SOAP stack's security handler would give; no handler
 * here reads that header, so no thread has a context.
 */
public class WebServiceContext
{
	private final String userName;
	private final String password;

	/**
	 * The credentials of a SOAP request.
	 */
	public WebServiceContext(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}

	/**
	 * The context of the current thread: null, as no handler fills one.
	 */
	public static WebServiceContext getCurrentContext()
	{
		return null;
	}

	/**
	 * The user name of the token.
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * The password of the token.
	 */
	public String getPassword()
	{
		return password;
	}
}
