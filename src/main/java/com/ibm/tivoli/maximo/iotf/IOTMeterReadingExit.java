package com.ibm.tivoli.maximo.iotf;

import java.rmi.RemoteException;
import java.util.Date;

import com.ibm.json.java.JSONObject;

import psdi.iface.mic.StructureData;
import psdi.iface.migexits.ExternalExit;
import psdi.iface.mos.ConversionUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The base of the exits that turn the data of an IoT device into a meter-reading message: a
 * reading (NEWREADING, NEWREADINGDATE) for each meter of the device that the device type maps to
 * a property of the data.
 */
public abstract class IOTMeterReadingExit extends ExternalExit
{
	/**
	 * Adds to the message a child level (of the set's object) for each meter of the set whose
	 * mapped property is in the real-time event (in its "d" object, else at its top), with the
	 * property's value as the new reading and the event's timestamp (else now) as its date.
	 */
	protected void setReadingsForRTIData(JSONObject jo, MboSetRemote set, StructureData sd, IoTFDeviceTypeInfo deviceTypeInfo) throws MXException, RemoteException
	{
		JSONObject data = jo.get("d") instanceof JSONObject ? (JSONObject) jo.get("d") : jo;
		Object ts = jo.get("timestamp");
		String readingDate = ts != null ? ts.toString() : ConversionUtil.dateToString(new Date());
		for (int i = 0; set.getMbo(i) != null; i++)
		{
			MboRemote meter = set.getMbo(i);
			IoTFDeviceMappingInfo mappingInfo = deviceTypeInfo.getDeviceMappingInfo().get(meter.getString("metername"));
			if (mappingInfo == null || data.get(mappingInfo.getFeedMappingName()) == null)
				continue;
			sd.createChildrenData(set.getName(), true);
			sd.setCurrentData("METERNAME", mappingInfo.getMeterName());
			if (set.getName().equalsIgnoreCase("ASSETMETER"))
				sd.setCurrentData("LINEARASSETMETERID", "0");
			sd.setCurrentData("NEWREADING", String.valueOf(data.get(mappingInfo.getFeedMappingName())));
			sd.setCurrentData("NEWREADINGDATE", readingDate);
			sd.setParentAsCurrent();
		}
	}

	/**
	 * Sets the reading of the current meter level from a historian value and returns to the
	 * parent level. The value is a number, or the statistics of a period (sum, count, min, max)
	 * of which the mapping's aggregation is taken (avg: sum / count).
	 */
	protected void setReadingsForHistorianData(JSONObject jo, StructureData sd, Object feedData, IoTFDeviceMappingInfo mappingInfo, Date readingDate)
		throws MXException, RemoteException
	{
		Object value = feedData;
		if (feedData instanceof JSONObject)
		{
			JSONObject stats = (JSONObject) feedData;
			String aggregation = mappingInfo.getPropAggregation() == null ? "" : mappingInfo.getPropAggregation().toLowerCase();
			if (stats.get(aggregation) != null)
				value = stats.get(aggregation);
			else if (aggregation.startsWith("av") && stats.get("sum") instanceof Number && stats.get("count") instanceof Number)
				value = ((Number) stats.get("sum")).doubleValue() / ((Number) stats.get("count")).doubleValue();
			else
				value = stats.get(mappingInfo.getFeedMappingName());
		}
		if (value != null)
			sd.setCurrentData("NEWREADING", String.valueOf(value));
		if (readingDate != null)
			sd.setCurrentData("NEWREADINGDATE", ConversionUtil.dateToString(readingDate));
		sd.setParentAsCurrent();
	}
}
