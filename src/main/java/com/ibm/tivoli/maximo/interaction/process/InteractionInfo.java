package com.ibm.tivoli.maximo.interaction.process;

/**
 * A web-service interaction (a row of MAXINTERACTION): the operation of a WSDL it calls, its
 * binding plan (OBP), the invoke channel that runs it with the object structures of its request
 * and response, and the application option it is offered under.
 */
public class InteractionInfo
{
	private final String interactionName;
	private final String description;
	private final String wsdlURL;
	private final int ignoreAttributes;
	private final String serviceName;
	private final String portName;
	private final byte[] obp;
	private final String channelName;
	private final String operationName;
	private final String requestOSName;
	private String responseOSName;
	private final String appName;
	private final String mapOption;
	private final String endPointURL;
	private final int showRequest;
	private final int showResponse;
	private final int commitResponse;
	private final int active;

	/**
	 * An interaction with the values of its row.
	 */
	public InteractionInfo(String interactionName, String description, String wsdlURL, int ignoreAttributes, String serviceName, String portName, byte[] obp,
		String channelName, String operationName, String requestOSName, String responseOSName, String appName, String mapOption, String endPointURL,
		int showRequest, int showResponse, int commitResponse, int active)
	{
		this.interactionName = interactionName;
		this.description = description;
		this.wsdlURL = wsdlURL;
		this.ignoreAttributes = ignoreAttributes;
		this.serviceName = serviceName;
		this.portName = portName;
		this.obp = obp;
		this.channelName = channelName;
		this.operationName = operationName;
		this.requestOSName = requestOSName;
		this.responseOSName = responseOSName;
		this.appName = appName;
		this.mapOption = mapOption;
		this.endPointURL = endPointURL;
		this.showRequest = showRequest;
		this.showResponse = showResponse;
		this.commitResponse = commitResponse;
		this.active = active;
	}

	public String getInteractionName()
	{
		return interactionName;
	}

	/**
	 * The binding plan as XML.
	 */
	public byte[] getObp()
	{
		return obp;
	}

	/**
	 * The invoke channel that runs the interaction.
	 */
	public String getChannelName()
	{
		return channelName;
	}

	public String getRequestOSName()
	{
		return requestOSName;
	}

	public String getResponseOSName()
	{
		return responseOSName;
	}

	public void setResponseOSName(String responseOSName)
	{
		this.responseOSName = responseOSName;
	}

	/**
	 * The application the interaction is offered in.
	 */
	public String getAppName()
	{
		return appName;
	}

	/**
	 * The signature option of the application that runs the interaction.
	 */
	public String getMapOption()
	{
		return mapOption;
	}

	/**
	 * The address to call instead of the end point's, or null.
	 */
	public String getEndPointURL()
	{
		return endPointURL;
	}

	/**
	 * True when the record is saved once the response is in it.
	 */
	public boolean isCommitResponse()
	{
		return commitResponse == 1;
	}

	public boolean isActive()
	{
		return active == 1;
	}
}
