/*
 * Pulls sensor alerts per asset from the AMOC_ALERTS HTTP endpoint and writes mapped values as
 * asset meter readings. processAMOCAlerts builds a sensor-to-meter map from name=meter pairs and
 * loads assets that have device IDs. For each device it then calls getAmocAlerts, flattens the
 * JSON with parseAlerts, and updates the matching ASSETMETER row for each alert. The userInfo
 * field is created anew on each processAMOCAlerts call and used by every MboSet opened during it.
 */
package com.ibm.tivoli.maximo.iotf;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.fdmbo.URLFormatter;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import psdi.app.asset.AssetMeterRemote;
import psdi.app.asset.AssetMeterSetRemote;
import psdi.common.condition.MaxCondition;
import psdi.iface.mic.EndPointCache;
import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.mos.ConversionUtil;
import psdi.iface.router.HTTPHandler;
import psdi.iface.router.Router;
import psdi.iface.util.SecurityUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class AMOCAlertsProcessor {
	
	private UserInfo userInfo = null;
	/**
	 * Access modifier passed to setValue when the reading date is written.
	 */
	public static final long NOACCESSCHECK = 2L;

	private static final MXLogger integrationLogger = MXLoggerFactory.getLogger("maximo.integration");

	
	public AMOCAlertsProcessor() throws MXException, RemoteException {

	}
	
	@SuppressWarnings("unchecked")
	public void processAMOCAlerts(String condition, List<String> amocToMeterName, Date lastRun) throws MXException, RemoteException {
		// create the userInfo used to run the processor under
		
		MaxEndPointInfo amocEpInfo = EndPointCache.getInstance().getEndPointInfo("AMOC_ALERTS");
		// The endpoint definition supplies the URL template and the handler name that
		// getAmocAlerts uses for every device.
		userInfo = SecurityUtil.getNewUserInfo();

		Map<String, String> meterMapping = new HashMap<String, String>();

		// put AMOC name / Maximo name pairs in map
		for (int i=0; i < amocToMeterName.size(); i++) {
			String meterEntry = amocToMeterName.get(i);
			if (meterEntry.contains("=")) {
				// Entries without '=' are skipped. The -1 limit keeps a trailing empty value, so
				// "temp=" maps temp to "". Only the first two parts are used, so "a=b=c" maps a to
				// b. A repeated sensor name keeps the later pair.
				String[] entryParts = meterEntry.split("=", -1);
				String key = entryParts[0];
				String meterValue = entryParts[1];
				meterMapping.put(key, meterValue);
			}
		}

		// A named condition whose expression is not blank replaces this clause entirely, so assets
		// without a device can then be returned; the loop below skips them.
		String assetCondition = "deviceid is not null";
		
		MboSetRemote mboSet = MXServer.getMXServer().getMboSet("ASSET", userInfo);
		
		if (condition != null && !condition.equals("")) {
			// The condition is looked up by name in the server's condition cache and turned into a
			// where clause against the ASSET set.
			MaxCondition maxCondition = MXServer.getMXServer().getConditionCache().get(condition);
			if(maxCondition.getExpression() != null && !maxCondition.getExpression().trim().equals(""))
				assetCondition = maxCondition.toWhereClause(mboSet);
		}
		
		mboSet.setUserWhere(assetCondition);
		mboSet.reset();
		
		Map<String, Map<String, String>> assetsWithDevices = new HashMap<String, Map<String, String>>();

		// The map is keyed by device ID, so when two assets share a device the one read later
		// overwrites the earlier, and only that asset receives the device's readings.
		for (MboRemote currMbo = mboSet.moveFirst(); currMbo != null; currMbo = mboSet.moveNext()) {
			String assetnum = currMbo.getString("ASSETNUM");
			String deviceid = currMbo.getString("DEVICEID");
			String siteid = currMbo.getString("SITEID");
			System.out.println("ASSET NUM = " + assetnum + " : AMOC ASSETID = " + deviceid );
			
			if (deviceid != null && !deviceid.trim().equals("")) {
				Map<String, String> assetValues = new HashMap<String, String>();
				assetValues.put("assetnum", assetnum);
				assetValues.put("siteid", siteid);
				assetsWithDevices.put(deviceid, assetValues);
			}
			else {
				System.out.println("***************************** SOMETHING IS WRONG ASSET NUM = " + assetnum + " : AMOC ASSETID = " + deviceid );

			}
		}

		
		// The asset set is closed before any HTTP call; afterwards only the copied assetnum and
		// siteid strings are used.
		mboSet.close();
		
		//pull the amoc alert for each and check for corresponding sensor values to update current reading
		
		if (!assetsWithDevices.isEmpty()) {
			
			Iterator<String> assetKeys = assetsWithDevices.keySet().iterator();
			while (assetKeys.hasNext()) {
				// keys are the device ids
				String deviceid = assetKeys.next().toString();
		
				Map<String, String> allValues = assetsWithDevices.get(deviceid);
				String assetNum = allValues.get("assetnum");
				String siteid = allValues.get("siteid");
				
				// One HTTP request is made per device. A null result, from an empty body, skips
				// the device; an error status or a parse failure throws out of this method and
				// stops all remaining devices.
				JSONObject alerts = getAmocAlerts(deviceid, amocEpInfo,lastRun);
				if (alerts != null) {
					ArrayList<Map<String,String>> alertValues = parseAlerts(alerts);

					if (alertValues != null && !alertValues.isEmpty() ) {
						for (int x=0; x < alertValues.size();x++) {
							Map<String,String> jsonValues = alertValues.get(x);
							
							String amocSensor = jsonValues.get("name");
							// Alerts whose sensor name has no mapping are ignored. Each mapped
							// alert opens, saves and closes its own ASSETMETER set, so several
							// alerts for one sensor are written one after another in list order.
							if (meterMapping.containsKey(amocSensor)) {
								String sensorValue = jsonValues.get("value");
								String meterName = meterMapping.get(amocSensor);
								String dateTime = jsonValues.get("timestamp");
								String unit = jsonValues.get("unit");
								AssetMeterSetRemote ams = null;
								try {
									ams = (AssetMeterSetRemote) MXServer.getMXServer().getMboSet("ASSETMETER", userInfo);
									// Single quotes are doubled so that values stay inside the SQL
									// string literals; O'NEIL becomes O''NEIL.
									ams.setWhere("METERNAME='" + meterName.replace("'", "''") + "' and ASSETNUM='" + assetNum.replace("'", "''") + "' and SITEID = '" + siteid.replace("'", "''") + "'");
									ams.reset();
									AssetMeterRemote amr = (AssetMeterRemote) ams.getMbo(0);
									// No such meter on the asset: the set is closed and the loop
									// moves on to the next alert.
									if (amr == null) {
										integrationLogger.info( "cronAction AMOC Alerts METER " + meterName + " does not exist on asset " + assetNum);
										ams.close();
										continue;
									}
									// For a continuous meter with no reading before now, the value
									// is first recorded through addReading, then set again below
									// as the new reading that is saved with the set.
									MboRemote mr  = amr.getPreviousMeterReading(new Date());
									if (mr == null && amr.getTheMeter().isContinuous()) {
										String lastReading =  amr.getString("LASTREADING");
										amr.setValue("NEWREADINGDATE", MXServer.getMXServer().getDate(), NOACCESSCHECK);
										amr.setValue("NEWREADING", sensorValue);
										amr.addReading();
									}
									// The reading date is the server's current time.
									amr.setValue("NEWREADINGDATE", MXServer.getMXServer().getDate(), NOACCESSCHECK);
									amr.setValue("NEWREADING", sensorValue);
									
									ams.save();
									ams.close();
								}
								catch (psdi.util.MXException mxe) {
									integrationLogger.error( "cronAction AMOC Alerts could not update METER " + meterName + " on asset " + assetNum, mxe);
									if (ams != null) {
										ams.close();
									}
								}	
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Flattens every entry of results[i].values into a single list of name/value/timestamp/unit
	 * maps, without recording which result each came from. Returns null when results is missing or
	 * empty, and an empty list when results exist but none has values.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<Map<String,String>> parseAlerts(JSONObject alerts) throws MXException, RemoteException {
		ArrayList<Map<String, String>> retValues = new ArrayList<Map<String, String>>();
		
		JSONObject json = null;
		try
		{			
			JSONArray results = (JSONArray) alerts.get("results");
			if (results == null || results.isEmpty()) {
				return null;
			}
			for (int i=0; i<results.size();i++) {

				JSONObject output = (JSONObject) results.get(i);
				JSONArray attrs = (JSONArray) output.get("values");
				if( (attrs == null ) || (attrs.isEmpty())) {
					continue;
				}
				for (int x=0; x < attrs.size();x++) {
					json = (JSONObject) attrs.get(x);
					// Each field is cast to String, so a numeric JSON value raises
					// ClassCastException, which the catch below turns into an
					// MXApplicationException.
					String sensorName = (String) json.get("name");
					String sensorValue = (String) json.get("value");
					String alertTS = (String) json.get("timestamp");
					String valUnit = (String) json.get("unit");
					
					Map<String,String> mapValues = new HashMap<String, String>();
					
					mapValues.put("name", sensorName);
					mapValues.put("value", sensorValue);
					mapValues.put("timestamp", alertTS);
					mapValues.put("unit", valUnit);
					
					retValues.add(mapValues);
					
				}
			}
			
			return retValues;	
		}
		catch(Exception e)
		{	
			// Every failure in parsing, including casting errors and a non-array results, surfaces
			// as this one pmoncloud message.
			throw new  MXApplicationException("pmoncloud", "cannot read pm on cloud predicted failure file");
		}
	}
	
	
	/**
	 * Fills the endpoint's URL template for one device and sends a fixed JSON body asking for
	 * alerts sorted by alertDateTimeUtc ascending through the endpoint's HTTP handler. Returns the
	 * parsed JSON body, or null when the body is empty.
	 */
	private JSONObject getAmocAlerts(String deviceid, MaxEndPointInfo amocEpInfo, Date lastRun) throws RemoteException, MXException {
		
		JSONObject alerts = null;
		
		String url = amocEpInfo.getProperty("URL").getValue();
		// The template token attr:-owner-$deviceid receives the URL-encoded device ID, and ctx:ts
		// receives the encoded last run date.
		url = url.replace("attr:-owner-$deviceid", URLFormatter.encode(deviceid));
		if (lastRun != null) {
			String sinceDate = ConversionUtil.dateToString(lastRun);
			url = url.replace("ctx:ts", URLFormatter.encode(sinceDate));
		}
		else {
			// Without a last run, everything from &since onward is cut off; for example
			// ?owner=X&since=ctx:ts&limit=10 becomes ?owner=X, so parameters after since are
			// dropped as well.
			int sinceIndex = url.indexOf("&since");
			if (sinceIndex >= 0) {
				url = url.substring(0, sinceIndex);
			}
		}
		
		String headers = amocEpInfo.getProperty("HEADERS").getValue();
		String httpMethod = amocEpInfo.getProperty("HTTPMETHOD").getValue();
		
		Map<String,Object> metaData = new HashMap<String,Object>();
		
		metaData.put("URL", url);
		// The handler receives ERRORONSTATUS false and the RESPONSE_HEADERS map, and the status is
		// then read from that map after invoke returns.
		metaData.put("ERRORONSTATUS", false);
		Map<String, String> responseHeaders = new HashMap<String, String>();
		metaData.put("RESPONSE_HEADERS", responseHeaders);
		byte[] data = "{\"sort\": [{\"name\": \"alertDateTimeUtc\",\"direction\": \"asc\"}]}".getBytes();

		HTTPHandler handler = (HTTPHandler)Router.getHandler(amocEpInfo.getEndPointName());
		byte[] response = handler.invoke(metaData,data);
		String respStatus = responseHeaders.get("RESPONSE_STATUS");
		// A missing status counts as 0 and passes. A status of 400 or above, such as 404, throws
		// invalidresponse carrying the status code and its text.
		int status = 0;
		if (respStatus != null) {
			status = Integer.parseInt(respStatus);
		}
		if (status >= 400) {
			String[] params = {respStatus, responseHeaders.get("RESPONSE_STATUS_TEXT")};
			throw new MXApplicationException("pmoncloud", "invalidresponse", params);
		}
		// A null or empty body yields null, which the caller treats as no alerts for the device.
		if (response != null && response.length > 0) {
			alerts = OslcUtils.bytesToJSONObject(response);
		}
		return alerts;
	}
}
