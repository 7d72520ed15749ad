package com.ibm.tivoli.maximo.interaction.wsdl;

/**
 * A port of a WSDL service: its binding, the binding's protocol and the address it is served at.
 */
public class PortInfo
{
	private final String bindingName;
	private final String bindingType;
	private final String endPointUrl;

	PortInfo(String bindingName, String bindingType, String endPointUrl)
	{
		this.bindingName = bindingName;
		this.bindingType = bindingType;
		this.endPointUrl = endPointUrl;
	}

	/**
	 * The local name of the port's binding.
	 */
	public String getBindingName()
	{
		return bindingName;
	}

	/**
	 * The binding's protocol: SOAP11, SOAP12 or HTTP.
	 */
	public String getBindingType()
	{
		return bindingType;
	}

	/**
	 * The address of the port.
	 */
	public String getEndPointUrl()
	{
		return endPointUrl;
	}
}
