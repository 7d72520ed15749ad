/*
 * Exposes web-service operations for an IoT platform integration: it lists and filters device
 * types, reads a device's last events, validates historian endpoints and builds historian database
 * names, checks and clears meter references before a device type or org is deleted, and queues
 * device records as inbound messages. Per-org settings, device type maps and historian definitions
 * come from IoTFCache, and endpoint properties come from EndPointCache. HTTP calls go through
 * router handlers driven by a metadata map; after invoke, each caller reads the status from the
 * RESPONSE_HEADERS map it put in. The one instance field is the queue processor that createAsset
 * writes to.
 */
package com.ibm.tivoli.maximo.iotf;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.fdmbo.URLFormatter;
import com.ibm.tivoli.maximo.iotf.processor.IoTProcessor;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jws.WebMethod;
import javax.xml.bind.DatatypeConverter;

import psdi.iface.jms.MEAQueueProcessor;
import psdi.iface.mic.EndPointCache;
import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.mic.MaxEndPointPropInfo;
import psdi.iface.mic.MicUtil;
import psdi.iface.router.HTTPHandler;
import psdi.iface.router.Router;
import psdi.iface.router.RouterHandler;
import psdi.iface.webservices.action.GET;
import psdi.iface.webservices.action.SigOption;
import psdi.iface.webservices.action.WSMboKey;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class IoTFService extends AppService {

	/**
	 * Shared by every createAsset call on this service instance to write device JSON to the
	 * inbound queue.
	 */
	private MEAQueueProcessor queueProcessor = new MEAQueueProcessor();

	public IoTFService(MXServer mxServer) throws RemoteException {
		super(mxServer);
	}

	public IoTFService() throws RemoteException {
	}

	@Override
	public void init() {
		super.init();
	}

	/**
	 * Returns the device types from getAllDeviceTypes whose id is not in excludeTheseTypes,
	 * removing the rest in place from the same array. A null or empty exclude list returns the
	 * full list, and a null type list returns null. Example: types a, b, c with exclude [b] gives
	 * [a, c].
	 */
	@WebMethod
	@GET
	@SigOption("DEVICETYPENOTIN")
	public List<Object> getDeviceTypesNotIn(@WSMboKey("IOTFCFG") MboRemote iotf, List<String> excludeTheseTypes, String sort) throws RemoteException, MXException {

		// Get all device Types from IoTF
		JSONArray ja = (JSONArray) getAllDeviceTypes(iotf, sort);
		if (ja == null) {
			return null;
		} else {
			// Removal goes through this iterator, so the array can shrink while it is being
			// walked.
			Iterator itr = ja.iterator();
			if (excludeTheseTypes == null || excludeTheseTypes.size() == 0) {
				return ja;
			}
			while (itr.hasNext()) {
				JSONObject jo = (JSONObject) itr.next();
				if (excludeTheseTypes.contains(jo.get("id"))) {
					itr.remove();
				}
			}
			return ja;
		}
	}

	/**
	 * Drops the types whose id is already a key in the org's cached device type map, which leaves
	 * the types not yet configured. A null or empty map returns every type.
	 */
	@WebMethod
	@GET
	@SigOption("DEVICETYPENOTMAP")
	public List<Object> getNotMappedYetDeviceTypes(@WSMboKey("IOTFCFG") MboRemote iotf, String sort) throws RemoteException, MXException {

		// Get all device Types from IoTF
		JSONArray ja = (JSONArray) getAllDeviceTypes(iotf, sort);
		if (ja == null) {
			return null;
		} else {
			Iterator itr = ja.iterator();
			IoTFInfo iotfInfo = IoTFCache.getInstance().getIoTFInfo(iotf.getString("org"));
			Map<String, IoTFDeviceTypeInfo> map = iotfInfo.getDeviceTypeInfo();
			if (map == null || map.size() == 0) {
				return ja;
			}
			while (itr.hasNext()) {
				JSONObject jo = (JSONObject) itr.next();
				if (map.containsKey(jo.get("id"))) {
					itr.remove();
				}
			}
			return ja;
		}

	}

	/**
	 * The list always starts with a NONE entry, so callers have a "no historian" choice. One entry
	 * follows for each cached historian flagged as an IoT historian, giving its name, endpoint
	 * name and processor class.
	 */
	@WebMethod
	@GET
	@SigOption("IOTHISTORIAN")
	public List<Object> getAllIoTHistorians() throws RemoteException, MXException {
		JSONArray ja = new JSONArray();
		JSONObject jo = new JSONObject();
		jo.put("historian", "NONE");
		ja.add(jo);
		Map<String, IoTFHistorianInfo> allHistorians = IoTFCache.getInstance().getAllHistorians();
		Iterator itr = allHistorians.values().iterator();
		while (itr.hasNext()) {
			IoTFHistorianInfo info = (IoTFHistorianInfo) itr.next();
			if (!info.isIoTHistorian()) {
				continue;
			}
			JSONObject joi = new JSONObject();
			joi.put("historian", info.getHistorian());
			joi.put("endpointname", info.getEndPointName());
			joi.put("processor", info.getProcessorClass());
			ja.add(joi);
		}
		return ja;
	}

	/**
	 * Checks the arguments, builds a database name for the current date from the CLOUDANT
	 * historian's settings, then sends GET url/dbname/_all_docs?limit=0. This tests that the
	 * database and credentials work while asking for no rows. On success it returns the parsed
	 * JSON body.
	 */
	@WebMethod
	@GET
	@SigOption("VALIDHISTORIAN")
	public Map<String, Object> validateHistorianEndPoint(String orgid, String url, String user, String password, String bucket, String dbname) throws RemoteException, MXException {

		if (url == null) {
			throw new MXApplicationException("iotf", "missingurl");
		}
		if (user == null) {
			throw new MXApplicationException("iotf", "missingusername");
		}
		// A null bucket is rejected with the same invalid-bucket message, and null is passed as
		// the message parameter.
		if (bucket == null || (!(bucket.equals("MONTH") || bucket.equals("WEEK") || bucket.equals("DAY")))) {
			String params[] = { bucket };
			throw new MXApplicationException("iotf", "invalidbacketsize", params);
		}

		if (dbname == null) {
			throw new MXApplicationException("iotf", "missigdbname");
		}

		String endPointName = IoTFCache.getInstance().getIoTFHistorianInfo("CLOUDANT").getEndPointName();
		// Offset 0 with isDefault false names the bucket that holds today. For example, org o,
		// dbname d and bucket MONTH on a date in March give iotp_o_d_<year>-03.
		String histDBName = getAnyHistorianDatabaseName(orgid, "CLOUDANT", dbname, bucket, new Date(), 0, false);

		Map<String, Object> metaData = new HashMap<String, Object>();
		metaData.put("HEADERS", "accept:application/json");
		metaData.put("HTTPMETHOD", "GET");
		metaData.put("URL", url + "/" + histDBName + "/_all_docs?limit=0");
		metaData.put("USERNAME", user);
		// With no password argument, the call goes ahead only if the endpoint defines a PASSWORD
		// property; otherwise it fails before any request is sent.
		if (password == null) {
			if (EndPointCache.getInstance().getEndPointInfo(endPointName).getProperty("PASSWORD") == null) {
				throw new MXApplicationException("iotf", "missingpassword");
			}
		} else {
			metaData.put("PASSWORD", password);
		}
		// The status is read here from the response headers map that the handler fills in, rather
		// than being left to the handler.
		metaData.put("ERRORONSTATUS", false);
		Map<String, String> responseHeaders = new HashMap<String, String>();
		metaData.put("RESPONSE_HEADERS", responseHeaders);
		HTTPHandler handler = (HTTPHandler) Router.getHandler(endPointName);
		byte[] response = handler.invoke(metaData, null);

		String respStatus = responseHeaders.get("RESPONSE_STATUS");
		// A missing status header leaves status at 0, which counts as success.
		int status = 0;
		if (respStatus != null) {
			status = Integer.parseInt(respStatus);
		}
		if (status >= 400) {
			String[] params = { respStatus, responseHeaders.get("RESPONSE_STATUS_TEXT") };
			throw new MXApplicationException("iotf", "invalidresponse", params);
		}

		return OslcUtils.bytesToJSONObject(response);
	}

	/**
	 * Loads the default historian's processor class by reflection and delegates the ping to it,
	 * passing this service. It returns false when there is no default historian or no processor
	 * class. A class that cannot be loaded or instantiated raises noclass.
	 */
	@WebMethod
	@GET
	@SigOption("VALIDHISTORIAN")
	public boolean pingHistorian() throws RemoteException, MXException {

		String defaultHistoprian = IoTFCache.getInstance().getDefaultHistorian();
		if (defaultHistoprian == null) {
			return false;
		}

		HistorianProcessor histProcessor = null;
		String className = IoTFCache.getInstance().getIoTFHistorianInfo(defaultHistoprian).getProcessorClass();
		if (className == null) {
			return false;
		}
		try {
			histProcessor = (HistorianProcessor) Class.forName(className).newInstance();
		} catch (Exception e) {
			String[] params = { defaultHistoprian };
			throw new MXApplicationException("fdmbo", "noclass", params, e);
		}
		return histProcessor.pingHistorian(this);
	}

	/**
	 * Passes null for both database name and bucket, so both come from the endpoint properties.
	 * There is no offset, and the dated name is returned rather than the configuration name.
	 */
	@WebMethod
	@GET
	@SigOption("HISTDBNAME")
	public String getHistorianDatabaseName(String orgid, String historian, Date dt) throws RemoteException, MXException {
		return getAnyHistorianDatabaseName(orgid, historian, null, null, dt, 0, false);
	}

	/**
	 * The endpoint comes from the named historian, or from the org's historian endpoint when
	 * historian is null. A null choice or bucket is filled from the endpoint's DATABASENAME or
	 * BUCKETSIZE property. When isDefault is true, it returns the configuration database name
	 * before the bucket and date are looked at.
	 */
	@WebMethod
	@GET
	@SigOption("HISTDBNAME")
	public String getAnyHistorianDatabaseName(String orgid, String historian, String choice, String bucket, Date dt, int offset, boolean isDefault) throws RemoteException, MXException {

		String endPointName = null;
		if (historian != null) {
			endPointName = IoTFCache.getInstance().getIoTFHistorianInfo(historian).getEndPointName();
		} else {
			endPointName = IoTFCache.getInstance().getIoTFInfo(orgid).getHistorianEndPoint();
		}
		Map<String, MaxEndPointPropInfo> props = EndPointCache.getInstance().getEndPointProperties(endPointName);
		if (choice == null) {
			choice = props.get("DATABASENAME").getValue();
		}
		if (isDefault) {
			return "iotp_" + orgid + "_" + choice + "_configuration";
		}
		if (bucket == null) {
			bucket = props.get("BUCKETSIZE").getValue();
		}

		Calendar date = new GregorianCalendar();
		date.setTime(dt);
		// The offset moves the date by whole buckets before formatting, and Calendar.add carries
		// into the year. For example, offset -1 with MONTH on a January date gives December of the
		// year before. An unknown bucket is not moved here and is rejected below.
		if (offset != 0) {
			if (bucket.equals("MONTH")) {
				date.add(Calendar.MONTH, offset);
			} else if (bucket.equals("WEEK")) {
				date.add(Calendar.WEEK_OF_YEAR, offset);
			} else if (bucket.equals("DAY")) {
				date.add(Calendar.DAY_OF_MONTH, offset);

			}
		}
		int year = date.get(Calendar.YEAR);

		if (bucket.equals("MONTH") || bucket.equals("DAY")) {
			int month = date.get(Calendar.MONTH) + 1;
			// Pads to two digits, so month 3 becomes 03 and 11 stays 11; the day and week below
			// use the same rule.
			String mm = month < 10 ? "0" + String.valueOf(month) : String.valueOf(month);

			if (bucket.equals("MONTH")) {
				return "iotp_" + orgid + "_" + choice + "_" + year + "-" + mm;
			}
			int day = date.get(Calendar.DAY_OF_MONTH);
			String dd = day < 10 ? "0" + String.valueOf(day) : String.valueOf(day);
			return "iotp_" + orgid + "_" + choice + "_" + year + "-" + mm + "-" + dd;
		} else if (bucket.equals("WEEK")) {
			// Week names use -w and a two-digit week number, so week 7 gives iotp_o_d_<year>-w07.
			// Week numbering follows the default locale's GregorianCalendar rules.
			int week = date.get(Calendar.WEEK_OF_YEAR);
			String ww = week < 10 ? "0" + String.valueOf(week) : String.valueOf(week);
			return "iotp_" + orgid + "_" + choice + "_" + year + "-w" + ww;
		} else {
			String[] params = { bucket };
			throw new MXApplicationException("iotf", "invalidbacketsize", params);
		}
	}

	/**
	 * Calls device/types through the org's IoT connector, using the row's org, apikey and
	 * authtoken. A non-null sort adds a _sort query parameter. It returns the results array, or
	 * null when the response has no results key.
	 */
	@WebMethod
	@GET
	@SigOption("ADDDEVICETYPES")
	public List<Object> getAllDeviceTypes(@WSMboKey("IOTFCFG") MboRemote iotf, String sort) throws RemoteException, MXException {
		String iotfTypesURL = "device/types";
		if (sort != null) {
			iotfTypesURL = iotfTypesURL + "?_sort=" + sort;
		}
		IoTFInfo iotfInfo = IoTFCache.getInstance().getIoTFInfo(iotf.getString("org"));
		byte[] response = iotfInfo.getIoTConnector().invokeIoTAPI(iotf.getString("org"), iotf.getString("apikey"), iotf.getString("authtoken"), iotfTypesURL);
		JSONObject jo = OslcUtils.bytesToJSONObject(response);
		return (JSONArray) jo.get("results");
	}

	/**
	 * When the org is cached, its own connector does the ping. Otherwise the named processor class
	 * is instantiated to ping with the supplied credentials, so a connection can be tested before
	 * any configuration exists. A null or empty class name returns null. Any exception in the try,
	 * including one thrown by ping itself, is reported as noclass.
	 */
	@WebMethod
	@GET
	@SigOption("PINGIOTF")
	public Map<String, Object> pingIoT(String iotfOrg, String apiKey, String authToken, String processclass) throws MXException, RemoteException {

		IoTFInfo iotfInfo = IoTFCache.getInstance().getIoTFInfo(iotfOrg);

		if (iotfInfo != null) {
			if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
				MicUtil.INTEGRATIONLOGGER.debug("IOTConfig: Configuration exists");
			}
			return iotfInfo.getIoTConnector().ping(iotfOrg, apiKey, authToken);
		}

		if (processclass == null || processclass.equals("")) {
			return null;
		}
		try {
			IoTProcessor iotProcessor = (IoTProcessor) Class.forName(processclass).newInstance();
			if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled()) {
				MicUtil.INTEGRATIONLOGGER.debug("IOTConfig: No Configuration, class instantiated");
			}
			return iotProcessor.ping(iotfOrg, apiKey, authToken);
		} catch (Exception e) {
			String[] params = { processclass };
			throw new MXApplicationException("fdmbo", "noclass", params, e);
		}
	}

	@WebMethod
	@GET
	@Deprecated
	@SigOption("PINGIOTF")
	public Map<String, Object> pingIoTF(String iotfOrg, String apiKey, String authToken) throws MXException, RemoteException {

		// A null apiURL means the request goes to the base URL of the mxe.int.iotfep endpoint
		// itself.
		byte[] response = invokeIoTAPI(iotfOrg, apiKey, authToken, null);
		return OslcUtils.bytesToJSONObject(response);
	}

	@WebMethod
	@GET
	@SigOption("TESTCONNECTION")
	public Map<String, Object> testConnectivity(@WSMboKey("IOTFCFG") MboRemote iotfOrg) throws MXException, RemoteException {
		// Uses the deprecated endpoint path with the row's credentials, not the org's cached
		// connector.
		return pingIoTF(iotfOrg.getString("org"), iotfOrg.getString("apikey"), iotfOrg.getString("authtoken"));
	}

	/**
	 * Get last message and all reported metrics on any managed Devices under any of the Device Type Condition is that the device has reported at least once.
	 */
	@WebMethod
	@GET
	@SigOption("MESSAGEFROMCACHE")
	public Map<String, Object> getLastMessageFromCache(@WSMboKey("IOTFCFG") MboRemote iotf, String deviceType) throws RemoteException, MXException {

		// Asks for at most one device of the type and reads the last events of that first device.
		// It returns null when the type has no devices.
		JSONArray ja = (JSONArray) getDevices(iotf.getString("org"), iotf.getString("apikey"), iotf.getString("authtoken"), deviceType, 1);
		if (ja == null || ja.isEmpty()) {
			return null;
		}
		JSONObject dev = (JSONObject) ja.get(0);
		return getLastMessageFromCacheForDevice(iotf, deviceType, (String) dev.get("deviceId"));
	}

	/**
	 * Merges the device's last events into one JSON object; each event's payload is base64-encoded
	 * JSON. The first payload is copied whole. A later payload without d is merged at the top
	 * level. A later d is merged into the existing d, or at the top level when there is no d yet.
	 * Example: {d:{t:1}} then {d:{h:2}} gives {d:{t:1,h:2}}, and on a repeated key the later event
	 * wins.
	 */
	@WebMethod
	@GET
	@SigOption("MESSAGEFROMCACHE")
	public Map<String, Object> getLastMessageFromCacheForDevice(@WSMboKey("IOTFCFG") MboRemote iotf, String deviceType, String deviceid) throws RemoteException, MXException {
		JSONObject response = null;
		JSONArray ja = getLastMessageFromCache(iotf.getString("org"), iotf.getString("apikey"), iotf.getString("authtoken"), deviceType, deviceid);
		if (ja == null) {
			return null;
		}
		try {
			Iterator itr = ja.iterator();
			while (itr.hasNext()) {
				JSONObject jo = (JSONObject) itr.next();
				byte[] payload = DatatypeConverter.parseBase64Binary((String) jo.get("payload"));
				JSONObject po = OslcUtils.bytesToJSONObject(payload);
				if (response == null) {
					response = new JSONObject();
					response.putAll(po);
				} else {
					JSONObject d = (JSONObject) po.get("d");
					if (d == null) {
						response.putAll(po);
					} else {
						JSONObject responseD = (JSONObject) response.get("d");
						if (responseD == null) {
							response.putAll(d);
						} else {
							responseD.putAll(d);
						}
					}
				}
			}
			return response;
		} catch (Exception e) {
			// Any failure while decoding or parsing a payload is rethrown as a system error.
			throw new MXSystemException("system", "major", e);
		}
	}

	/**
	 * Returns the raw events array for one device, or null when the array is empty, so callers
	 * test a single value.
	 */
	public JSONArray getLastMessageFromCache(String org, String apiKey, String authToken, String type, String deviceid) throws RemoteException, MXException {
		String apiURL = "device/types/" + type + "/devices/" + deviceid + "/events";
		IoTFInfo iotfInfo = IoTFCache.getInstance().getIoTFInfo(org);
		byte[] response = iotfInfo.getIoTConnector().invokeIoTAPI(org, apiKey, authToken, apiURL);
		JSONArray ja = OslcUtils.bytesToJSONArray(response);
		if (ja.size() == 0) {
			return null;
		}
		return ja;
	}

	/**
	 * Runs the in-use check on every device type configured for the org, passing orgDelete true.
	 * The first type still referenced by a meter aborts with an exception, and returning normally
	 * means none is referenced.
	 */
	@WebMethod
	@GET
	public void canDeleteOrg(@WSMboKey("IOTFCFG") MboRemote iotf) throws RemoteException, MXException {

		Map<String, IoTFDeviceTypeInfo> deviceMap = IoTFCache.getInstance().getIoTFInfo(iotf.getString("org")).getDeviceTypeInfo();
		Iterator itr = deviceMap.keySet().iterator();
		while (itr.hasNext()) {
			String deviceType = (String) itr.next();
			IoTFDeviceTypeInfo info = deviceMap.get(deviceType);
			canDeleteDeviceType(iotf.getString("org"), deviceType, info.getUseWith(), true);
		}
	}

	@WebMethod
	@GET
	public void canDeleteDeviceType(@WSMboKey("IOTFDEVICETYPECFG") MboRemote iotf) throws RemoteException, MXException {

		canDeleteDeviceType(iotf.getString("org"), iotf.getString("devicetype"), iotf.getString("usewith"), false);
	}

	/**
	 * Looks for meter rows with this device type: LOCATIONMETER when useWith is LOCATIONS, and
	 * ASSETMETER for any other value. If the type is in use, deleting one type fails with
	 * deletedevicetype. An org delete fails with deleteorgleavetype when mxe.int.keepiotdevicetype
	 * is 1, and with deleteremovetype otherwise.
	 */
	private void canDeleteDeviceType(String orgid, String deviceType, String useWith, boolean orgDelete) throws RemoteException, MXException {
		String tableName = null;
		if (useWith.equals("LOCATIONS")) {
			tableName = "LOCATIONMETER";
		} else {
			tableName = "ASSETMETER";
		}
		MboSetRemote assetSet = MXServer.getMXServer().getMboSet(tableName, MXServer.getMXServer().getSystemUserInfo());
		SqlFormat sqf1 = new SqlFormat(MXServer.getMXServer().getSystemUserInfo(), "devicetype = :1");
		sqf1.setObject(1, tableName, "DEVICETYPE", deviceType);
		assetSet.setWhere(sqf1.format());
		boolean inUse = !assetSet.isEmpty();
		// The set is closed before any throw, so it is released whether the check passes or fails.
		assetSet.close();
		if (inUse) {
			if (!orgDelete) {
				throw new MXApplicationException("iotf", "deletedevicetype");
			} else {
				String keepDeviceType = MicUtil.getProperty("mxe.int.keepiotdevicetype");
				if (keepDeviceType != null && keepDeviceType.equals("1")) {
					throw new MXApplicationException("iotf", "deleteorgleavetype");
				}
				throw new MXApplicationException("iotf", "deleteremovetype");
			}
		}

	}

	/**
	 * When mxe.int.keepiotdevicetype is 1, references are left as they are. Otherwise deviceid and
	 * devicetype are set to null on every asset and location meter whose type is configured for
	 * the org. This is done with JDBC on the connection for the row's user connection key, which
	 * is freed in the outer finally.
	 */
	@WebMethod
	@GET
	@SigOption("DELETE")
	public void clearDeviceRefernceForOrg(@WSMboKey("IOTFCFG") MboRemote iotf) throws RemoteException, MXException {
		String keepDeviceType = MicUtil.getProperty("mxe.int.keepiotdevicetype");
		if (keepDeviceType != null && keepDeviceType.equals("1")) {
			return;
		}
		Connection conn = null;
		try {
			conn = MXServer.getMXServer().getDBManager().getConnection(iotf.getUserInfo().getConnectionKey());
			PreparedStatement ps = null;
			PreparedStatement ps1 = null;
			try {
				ps = conn.prepareStatement("update assetmeter set deviceid = null, devicetype = null where devicetype in (select devicetype from iotfdevicetypecfg where org = ?)");
				ps.setString(1, iotf.getString("org"));
				ps.executeUpdate();

				ps1 = conn.prepareStatement("update locationmeter set deviceid = null, devicetype = null where devicetype in (select devicetype from iotfdevicetypecfg where org = ?)");
				ps1.setString(1, iotf.getString("org"));
				ps1.executeUpdate();

			} catch (SQLException sqle) {
				MicUtil.INTEGRATIONLOGGER.error(sqle.getMessage(), sqle);
				throw new MXSystemException("system", "major", sqle);
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (ps1 != null) {
					try {
						ps1.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			if (conn != null) {
				MXServer.getMXServer().getDBManager().freeConnection(iotf.getUserInfo().getConnectionKey());
			}
		}
	}

	@WebMethod
	@GET
	@SigOption("DELETE")
	public void clearDeviceRefernce(@WSMboKey("IOTFDEVICETYPECFG") MboRemote iotf) throws RemoteException, MXException {

		String keepDeviceType = MicUtil.getProperty("mxe.int.keepiotdevicetype");
		if (keepDeviceType != null && keepDeviceType.equals("1")) {
			return;
		}
		Connection conn = null;
		try {
			conn = MXServer.getMXServer().getDBManager().getConnection(iotf.getUserInfo().getConnectionKey());
			PreparedStatement ps = null;
			try {
				if (iotf.getString("usewith").equals("LOCATIONS")) {
					ps = conn.prepareStatement("update locationmeter set deviceid = null, devicetype = null where devicetype = ?");
				} else {
					ps = conn.prepareStatement("update assetmeter set deviceid = null, devicetype = null where devicetype = ?");
				}
				ps.setString(1, iotf.getString("devicetype"));
				ps.executeUpdate();
			} catch (SQLException sqle) {
				MicUtil.INTEGRATIONLOGGER.error(sqle.getMessage(), sqle);
				throw new MXSystemException("system", "major", sqle);
			} finally {
				if (ps != null) {
					try {
						ps.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			if (conn != null) {
				MXServer.getMXServer().getDBManager().freeConnection(iotf.getUserInfo().getConnectionKey());
			}
		}
	}

	/**
	 * Looks up the IOTHISTORIAN cron task instance by name and returns its schedule and active
	 * flag. It returns an empty object when no such instance exists.
	 */
	@WebMethod
	@SigOption("READ")
	@GET
	public Map<String, Object> checkCronTaskInstance(String instancename) throws RemoteException, MXException {
		JSONObject jo = new JSONObject();
		MboSetRemote set = MXServer.getMXServer().getMboSet("CRONTASKINSTANCE", MXServer.getMXServer().getSystemUserInfo());
		SqlFormat sqf = new SqlFormat(MXServer.getMXServer().getSystemUserInfo(), "crontaskname = :1 and instancename = :2");
		sqf.setObject(1, "CRONTASKINSTANCE", "CRONTASKNAME", "IOTHISTORIAN");
		sqf.setObject(2, "CRONTASKINSTANCE", "INSTANCENAME", instancename);
		set.setWhere(sqf.format());
		MboRemote instMbo = set.getMbo(0);
		if (instMbo != null) {
			jo.put("schedule", instMbo.getString("schedule"));
			jo.put("active", instMbo.getInt("active"));
		}
		set.close();
		return jo;
	}

	/**
	 * Reads all device types, then fetches the devices for each type and queues every device
	 * through createAsset. When the org's type map is non-empty, types missing from it are
	 * skipped; a null or empty map lets every type through here. A response without results
	 * returns at once, and a type whose device list lacks results is skipped.
	 */
	@WebMethod
	@SigOption("SYNCSERVICE")
	public void syncDevices(String iotfOrg, UserInfo userInfo) throws RemoteException, MXException {

		String apiURL = "device/types";
		IoTFInfo iotfInfo = IoTFCache.getInstance().getIoTFInfo(iotfOrg);

		IoTProcessor iotProcessor = iotfInfo.getIoTConnector();

		byte[] response = iotProcessor.invokeIoTAPI(iotfInfo.getOrg(), iotfInfo.getApiKey(), iotfInfo.getAuthToken(), apiURL);
		Map<String, IoTFDeviceTypeInfo> types = iotfInfo.getDeviceTypeInfo();
		JSONObject typesJsonObject;
		try {
			typesJsonObject = OslcUtils.bytesToJSONObject(response);
			JSONArray typesArray = (JSONArray) typesJsonObject.get("results");
			if (typesArray == null) {
				return;
			}
			int typesSize = typesArray.size();
			for (int i = 0; i < typesSize; i++) {
				JSONObject typeJO = (JSONObject) typesArray.get(i);
				String typeId = (String) typeJO.get("id");
				if (types != null && types.size() > 0) {
					if (!types.containsKey(typeId)) {
						// Device type is restricted and not found, lets skip
						// it.
						continue;
					}
				}
				String apiDevicesForATypeURL = apiURL + "/" + typeId + "/devices";

				byte[] deviceData = iotProcessor.invokeIoTAPI(iotfInfo.getOrg(), iotfInfo.getApiKey(), iotfInfo.getAuthToken(), apiDevicesForATypeURL);
				// Parsed directly with JSON.parse, so an IOException here reaches the outer catch
				// and becomes a system error.
				JSONObject deviceCollection = (JSONObject) JSON.parse(new ByteArrayInputStream(deviceData));
				JSONArray deviceList = (JSONArray) deviceCollection.get("results");
				if (deviceList == null) {
					continue;
				}
				int deviceSize = deviceList.size();
				for (int j = 0; j < deviceSize; j++) {
					JSONObject deviceJO = (JSONObject) deviceList.get(j);
					createAsset(iotfOrg, typeId, deviceJO);
				}
			}
		} catch (IOException e) {
			throw new MXSystemException("system", "major", e);
		}
	}

	/**
	 * Same device lookup, using the org's cached api key and token instead of the caller's.
	 */
	@WebMethod
	@GET
	@SigOption("GETDEVICES")
	public List<Object> getDevices(String iotfOrg, UserInfo userInfo, String deviceType, int limit) throws RemoteException, MXException {
		IoTFInfo iotfInfo = IoTFCache.getInstance().getIoTFInfo(iotfOrg);
		return getDevices(iotfOrg, iotfInfo.getApiKey(), iotfInfo.getAuthToken(), deviceType, limit);
	}

	/**
	 * A limit of 0 adds no _limit parameter, so the platform's default page applies. It returns
	 * the results array, or null when the key is absent.
	 */
	public List<Object> getDevices(String iotfOrg, String apiKey, String apiToken, String deviceType, int limit) throws RemoteException, MXException {
		String apiURL = "device/types/" + deviceType + "/devices";
		if (limit != 0) {
			apiURL = apiURL + "?_limit=" + String.valueOf(limit);
		}
		IoTFInfo iotfInfo = IoTFCache.getInstance().getIoTFInfo(iotfOrg);
		byte[] response = iotfInfo.getIoTConnector().invokeIoTAPI(iotfOrg, apiKey, apiToken, apiURL);

		JSONObject deviceCollection = OslcUtils.bytesToJSONObject(response);
		JSONArray deviceList = (JSONArray) deviceCollection.get("results");
		return deviceList;
	}

	/**
	 * Takes the type from the device's typeid field and falls back to the deviceType argument. A
	 * type missing from the org's configured map is ignored, including when the map is empty.
	 * Otherwise the device JSON is written to the inbound queue, tagged with the type's external
	 * system as SENDER and its service name as INTERFACE.
	 */
	protected void createAsset(String iotfOrg, String deviceType, JSONObject deviceJO) throws MXException {
		Map<String, String> properties = new HashMap<String, String>();
		IoTFInfo iotfInfo = IoTFCache.getInstance().getIoTFInfo(iotfOrg);
		String typeid = (String) deviceJO.get("typeid");
		if (typeid == null) {
			typeid = deviceType;
		}
		IoTFDeviceTypeInfo deviceTypeInfo = iotfInfo.getDeviceTypeInfo().get(typeid);
		if (deviceTypeInfo == null) {
			return;
		}
		String serviceName = deviceTypeInfo.getServiceName();

		properties.put("SENDER", deviceTypeInfo.getExtSystem());
		properties.put("INTERFACE", serviceName);
		properties.put("mimetype", "application/json");
		queueProcessor.writeDataToQueueIn(OslcUtils.jsonToBytes(deviceJO), properties);
	}

	/**
	 * Deletes a document in two steps: a GET to read its _rev, then a DELETE at url?rev=<rev>. The
	 * caller's metadata map is changed in place: URL, HTTPMETHOD and RESPONSE_HEADERS are
	 * overwritten. A 404 on the GET means there is nothing to delete, and a 409 on the DELETE is
	 * ignored.
	 */
	public void deleteDocument(Map<String, Object> metaData, String postUrl, HTTPHandler handler) throws MXException, RemoteException {
		Map<String, String> responseHeaders = new HashMap<String, String>();
		metaData.put("RESPONSE_HEADERS", responseHeaders);
		metaData.put("URL", postUrl);
		metaData.put("HTTPMETHOD", "GET");

		byte[] response = handler.invoke(metaData, null);
		String respStatus = responseHeaders.get("RESPONSE_STATUS");
		int status = 0;
		if (respStatus != null) {
			status = Integer.parseInt(respStatus);
		}
		if (status >= 400) {
			if (status == 404) {
				// Document not exist,it is ok for us.
				return;
			}
			String[] params = { respStatus, responseHeaders.get("RESPONSE_STATUS_TEXT") };
			throw new MXApplicationException("iotf", "invalidresponse", params);
		}

		JSONObject jo = OslcUtils.bytesToJSONObject(response);
		String rev = (String) jo.get("_rev");
		// The DELETE names the revision just read, which the document store needs in order to
		// remove it.
		postUrl = postUrl + "?rev=" + rev;
		metaData.put("URL", postUrl);
		metaData.put("HTTPMETHOD", "DELETE");
		response = handler.invoke(metaData, null);

		String deleteStatus = responseHeaders.get("RESPONSE_STATUS");
		int stat = 0;
		if (deleteStatus != null) {
			stat = Integer.parseInt(deleteStatus);
		}
		if (stat >= 400) {
			if (stat == 409) {
				// document conflict, it is ok for us.
				return;
			}
			String[] params = { deleteStatus, responseHeaders.get("RESPONSE_STATUS_TEXT") };
			throw new MXApplicationException("iotf", "invalidresponse", params);
		}
	}

	/**
	 * Takes the endpoint from the mxe.int.iotfep property and appends "/" plus apiURL to its base
	 * URL. The api key and token are sent as the username and password. For example, device/types
	 * becomes <base>/device/types. Any status of 400 or above raises invalidresponse.
	 */
	@Deprecated
	public byte[] invokeIoTAPI(String org, String apiKey, String authToken, String apiURL) throws RemoteException, MXException {
		String endPointName = MicUtil.getProperty("mxe.int.iotfep");
		if (endPointName == null) {
			throw new MXApplicationException("iotf", "noep");
		}
		String iotfTypesURL = getBaseIoTURL(org, endPointName);
		if (apiURL != null) {
			iotfTypesURL = iotfTypesURL + "/" + apiURL;
		}

		RouterHandler iotfHandler = Router.getHandler(endPointName);
		Map<String, Object> metaData = new HashMap<String, Object>();
		metaData.put("URL", iotfTypesURL);
		metaData.put("USERNAME", apiKey);
		metaData.put("PASSWORD", authToken);
		Map<String, String> responseHeaders = new HashMap<String, String>();
		metaData.put("RESPONSE_HEADERS", responseHeaders);
		byte[] response = iotfHandler.invoke(metaData, null);
		String respStatus = responseHeaders.get("RESPONSE_STATUS");
		int status = 0;
		if (respStatus != null) {
			status = Integer.parseInt(respStatus);
		}
		if (status >= 400) {
			String[] params = { respStatus, responseHeaders.get("RESPONSE_STATUS_TEXT") };
			throw new MXApplicationException("iotf", "invalidresponse", params);
		}
		return response;
	}

	public String getBaseIoTURL(String org) throws RemoteException, MXException {

		String endPointName = MicUtil.getProperty("mxe.int.iotfep");
		if (endPointName == null) {
			throw new MXApplicationException("iotf", "noep");
		}
		return getBaseIoTURL(org, endPointName);
	}

	/**
	 * Formats the endpoint's URL property with URLFormatter, with the org under the key iotforg.
	 * One trailing slash is then cut, so callers can append "/" plus a path without a double
	 * slash; for example, <base>/ becomes <base>.
	 */
	public String getBaseIoTURL(String org, String endPointName) throws RemoteException, MXException {

		URLFormatter uf = new URLFormatter();
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("iotforg", org);
		uf.setContext(ctx);

		MaxEndPointInfo iotfEpInfo = EndPointCache.getInstance().getEndPointInfo(endPointName);
		String iotfBaseURL = iotfEpInfo.getProperty("URL").getValue();
		iotfBaseURL = uf.format(iotfBaseURL, null);
		return iotfBaseURL.endsWith("/") ? iotfBaseURL.substring(0, iotfBaseURL.length() - 1) : iotfBaseURL;
	}
}
