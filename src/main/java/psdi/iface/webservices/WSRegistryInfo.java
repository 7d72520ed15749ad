package psdi.iface.webservices;

/**
 * A web service of the registry (a row of MAXWSREGISTRY).
 */
public class WSRegistryInfo
{
	private final String wsName;
	private final String source;
	private final String serviceName;
	private final String extSystem;
	private final boolean synchronous;
	private final boolean deployed;
	private final String className;
	private final String soapVersion;
	private final String description;
	private final String longDescription;

	WSRegistryInfo(String wsName, String source, String serviceName, String extSystem, boolean synchronous, boolean deployed,
		String className, String soapVersion, String description, String longDescription)
	{
		this.wsName = wsName;
		this.source = source;
		this.serviceName = serviceName;
		this.extSystem = extSystem;
		this.synchronous = synchronous;
		this.deployed = deployed;
		this.className = className;
		this.soapVersion = soapVersion;
		this.description = description;
		this.longDescription = longDescription;
	}

	/**
	 * The web service name.
	 */
	public String getWsName()
	{
		return wsName;
	}

	/**
	 * Enterprise Service, Object Structure Service or Standard Service.
	 */
	public String getSource()
	{
		return source;
	}

	/**
	 * The service behind the web service: the enterprise service, object structure or standard
	 * service name.
	 */
	public String getServiceName()
	{
		return serviceName;
	}

	/**
	 * The external system of an enterprise-service web service.
	 */
	public String getExtSystem()
	{
		return extSystem;
	}

	/**
	 * Whether an enterprise service is processed at once (else through its inbound queue).
	 */
	public boolean isSynchronous()
	{
		return synchronous;
	}

	/**
	 * Whether the web service is deployed (the endpoint serves only deployed ones).
	 */
	public boolean isDeployed()
	{
		return deployed;
	}

	/**
	 * The class that serves the web service's requests.
	 */
	public String getServiceImplClassName()
	{
		return className;
	}

	/**
	 * SOAP11 or SOAP12.
	 */
	public String getSoapVersion()
	{
		return soapVersion;
	}

	/**
	 * The short description.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * The long description, or null.
	 */
	public String getLongDescription()
	{
		return longDescription;
	}
}
