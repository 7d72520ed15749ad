package com.ibm.tivoli.maximo.interaction.obp;

/**
 * The binding plan of a web-service operation for an interaction: the operation with its SOAP
 * action and version, and the trees of its request and response (null for a one-way operation).
 */
public class OBPInfo
{
	final String interactionName;
	final String serviceName;
	final String portName;
	final String operationName;
	final String soapAction;
	final String soapVersion;
	final WSIO request;
	final WSIO response;

	OBPInfo(String interactionName, String serviceName, String portName, String operationName, String soapAction, String soapVersion, WSIO request, WSIO response)
	{
		this.interactionName = interactionName;
		this.serviceName = serviceName;
		this.portName = portName;
		this.operationName = operationName;
		this.soapAction = soapAction;
		this.soapVersion = soapVersion;
		this.request = request;
		this.response = response;
	}

	/**
	 * The SOAP action of the operation, or null.
	 */
	public String getSoapAction()
	{
		return soapAction;
	}

	/**
	 * The SOAP version of the binding: SOAP11 or SOAP12.
	 */
	public String getSoapVersion()
	{
		return soapVersion;
	}

	/**
	 * The tree of the operation's request.
	 */
	public WSIO getRequest()
	{
		return request;
	}

	/**
	 * The tree of the operation's response, or null.
	 */
	public WSIO getResponse()
	{
		return response;
	}
}
