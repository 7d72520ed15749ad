package psdi.iface.webservices;

/**
 * The caller's credentials of the SOAP request that the current thread serves (the user name
 * token of the SOAP security header), set by the SOAP stack's security handler.
 */
public class WebServiceContext
{
	private static final ThreadLocal<WebServiceContext> current = new ThreadLocal<WebServiceContext>();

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
	 * The context of the current thread, or null when the request carried no credentials.
	 */
	public static WebServiceContext getCurrentContext()
	{
		return current.get();
	}

	/**
	 * Sets (or, with null, clears) the context of the current thread.
	 */
	public static void setCurrentContext(WebServiceContext context)
	{
		if (context == null)
			current.remove();
		else
			current.set(context);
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
