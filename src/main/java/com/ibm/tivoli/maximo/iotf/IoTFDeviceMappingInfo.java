package com.ibm.tivoli.maximo.iotf;

/**
 * The mapping of a meter to a property of the device data (a row of IOTFDEVICEMAPPING): the
 * meter, the data property that feeds it and how historian values are aggregated.
 */
public class IoTFDeviceMappingInfo
{
	private final String meterName;
	private final String feedMappingProp;
	private final String propAggregation;
	private final String groupLevel;
	private final String histQuery;
	private final String ruleName;
	private final String instanceName;

	public IoTFDeviceMappingInfo(String meterName, String feedMappingProp, String propAggregation, String groupLevel, String histQuery, String ruleName,
		String instanceName)
	{
		this.meterName = meterName;
		this.feedMappingProp = feedMappingProp;
		this.propAggregation = propAggregation;
		this.groupLevel = groupLevel;
		this.histQuery = histQuery;
		this.ruleName = ruleName;
		this.instanceName = instanceName;
	}

	/**
	 * The meter that takes the readings.
	 */
	public String getMeterName()
	{
		return meterName;
	}

	/**
	 * The property of the device data that holds the reading.
	 */
	public String getFeedMappingName()
	{
		return feedMappingProp;
	}

	/**
	 * The aggregate of historian values that is the reading (sum, count, min, max, avg), or null.
	 */
	public String getPropAggregation()
	{
		return propAggregation;
	}
}
