package com.ibm.tivoli.maximo.iotf;

/**
 * A historian of device data (a row of IOTFHISTORIAN): the end point that reaches it and the
 * HistorianProcessor class that reads it.
 */
public class IoTFHistorianInfo
{
	private final String historian;
	private final String endPointName;
	private final String processorClass;
	private final boolean isDefault;
	private final boolean isIoTHistorian;

	public IoTFHistorianInfo(String historian, String endPointName, String processorClass, boolean isDefault, boolean isIoTHistorian)
	{
		this.historian = historian;
		this.endPointName = endPointName;
		this.processorClass = processorClass;
		this.isDefault = isDefault;
		this.isIoTHistorian = isIoTHistorian;
	}

	/**
	 * The name of the historian.
	 */
	public String getHistorian()
	{
		return historian;
	}

	/**
	 * The end point through which the historian is reached.
	 */
	public String getEndPointName()
	{
		return endPointName;
	}

	/**
	 * The HistorianProcessor class of the historian, or null.
	 */
	public String getProcessorClass()
	{
		return processorClass;
	}

	/**
	 * Whether the historian is the one offered for configuration of an IoT organization.
	 */
	public boolean isIoTHistorian()
	{
		return isIoTHistorian;
	}
}
