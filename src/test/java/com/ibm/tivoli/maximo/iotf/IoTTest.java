/*
 * Runs the IoT service, its configuration cache, the meter-reading exit, the AMOC cron task and
 * processor, and the device-feed cache against a com.sun HttpServer. That server logs every
 * request into received and answers from the replies map, keyed by path. startHttp must run first.
 * It starts the web application, points the IOTPLATFORM, CLOUDANT, AMOC_ALERTS and ATT_AMOC
 * endpoints at that server, seeds rows, reloads caches and registers the platform answers the
 * tests depend on. Tests call the service directly or post XML to /ss/IOTF, then check the request
 * log through last and the database through WebApp. Tests that flip shared rows or handler classes
 * put them back in finally blocks, because caches and rows outlive a single test.
 */
package com.ibm.tivoli.maximo.iotf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.devicefeed.DeviceFeedCache;
import com.sun.net.httpserver.HttpServer;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.iface.WebApp;
import psdi.iface.mic.EnterpriseServiceCache;
import psdi.iface.mic.EntMicService;
import psdi.iface.mic.StructureData;
import psdi.iface.router.EndPointTest;
import psdi.iface.router.Router;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;

/**
 * The IoT jobs against a local HTTP server that stands for the IoT platform, the historian
 * database and the AMOC services: it records each request and answers by path.
 */
public class IoTTest
{
	/**
	 * Bound to port 0 so the operating system picks a free port, which is read back after start to
	 * build every endpoint URL.
	 */
	static HttpServer http;
	/**
	 * Synchronized because the handler adds entries on server threads while tests read them. Each
	 * entry is method, full URI with query, a space and the body, so a GET with no body ends in a
	 * trailing space, as the exact-match assertions expect.
	 */
	static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Keyed by request path alone, without the query string. Tests fill it before the calls that
	 * read it.
	 */
	static final Map<String, String> replies = new HashMap<String, String>();

	@BeforeClass
	public static void startHttp() throws Exception
	{
		// Starts the embedded web application and its server once, so the database, caches and
		// endpoints exist before the properties and rows below are written.
		WebApp.url();
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// One context at "/" catches every path the services call.
		http.createContext("/", exchange -> {
			// The body is read in full before answering so it can be logged with the request.
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String path = exchange.getRequestURI().getPath();
			// getRequestURI keeps the query, so the log shows parameters such as _limit=1, while
			// the reply lookup below uses the path only.
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			String reply = replies.get(path);
			// A path with no registered reply gets the body "{}".
			byte[] bytes = (reply == null ? "{}" : reply).getBytes(StandardCharsets.UTF_8);
			// Status 404 only when no reply is registered and the path ends in /missing; every
			// other request gets 200. For example, an unregistered /amoc/x gets 200 with "{}".
			exchange.sendResponseHeaders(reply == null && path.endsWith("/missing") ? 404 : 200, bytes.length);
			exchange.getResponseBody().write(bytes);
			// Closing the exchange ends the response; without it the client would keep waiting for
			// the body.
			exchange.close();
		});
		http.start();
		// The port is only known after start, because the server was bound to port 0.
		String base = "http://localhost:" + http.getAddress().getPort();
		// The tests expect requests under /iot/IOTORG1/api, so the ctx:iotforg part of this
		// template is filled with the organization of the call.
		EndPointTest.setProperty("IOTPLATFORM", "URL", base + "/iot/ctx:iotforg/api");
		EndPointTest.setProperty("CLOUDANT", "URL", base + "/cloudant");
		// For the asset with deviceid D7 the alerts test expects exactly POST
		// /amoc/assets/D7/alerts?limit=100, so the attr part resolves to the device id and the
		// since part is left out.
		EndPointTest.setProperty("AMOC_ALERTS", "URL", base + "/amoc/assets/attr:-owner-$deviceid/alerts?limit=100&since=ctx:ts");
		EndPointTest.setProperty("ATT_AMOC", "URL", base + "/amoc");
		// The ATT_AMOC JSON resource is aimed at the telemetry search path that the AMOC processor
		// and the historian ping post to.
		WebApp.update("update jsonresource set url = ? where resourcename = 'ATT_AMOC'", base + "/amoc/telemetry/search");
		// Adds a configured type EMPTY next to PUMP for IOTORG1; the sync test expects its device
		// list to be asked for.
		WebApp.update("insert into iotfdevicetypecfg (iotfdevicetypecfgid, org, devicetype, extsysname, ifacename, usewith) values (1599, 'IOTORG1', 'EMPTY', 'EXTSYS1', 'MXASSETInterface', 'ASSETS')");
		// Both reloads are needed so the cached resource URL and the new device type are seen by
		// the services.
		MXServer.getMXServer().reloadMaximoCache("JSONRESOURCE", true);
		IoTFCache.getInstance().reload();
		replies.put("/iot/IOTORG1/api", "{\"org\":\"IOTORG1\"}");
		// Of the three types the platform lists, EMPTY and PUMP are configured, so OTHER is the
		// only unmapped one, as the first test asserts.
		replies.put("/iot/IOTORG1/api/device/types", "{\"results\":[{\"id\":\"EMPTY\"},{\"id\":\"PUMP\"},{\"id\":\"OTHER\"}]}");
		// The single PUMP device D1 carries assetnum IOT-D1, site S1 and its description, which
		// the sync test later finds as an asset row.
		replies.put("/iot/IOTORG1/api/device/types/PUMP/devices",
			"{\"results\":[{\"deviceId\":\"D1\",\"typeId\":\"PUMP\",\"assetnum\":\"IOT-D1\",\"siteid\":\"S1\",\"description\":\"Device D1\"}]}");
		// Event payloads are base64-encoded JSON. The last-message test expects them merged into
		// one d object, runhours 5 and flow 7.
		replies.put("/iot/IOTORG1/api/device/types/PUMP/devices/D1/events", "[{\"payload\":\"" + base64("{\"d\":{\"runhours\":5}}") + "\"},{\"payload\":\""
			+ base64("{\"d\":{\"flow\":7}}") + "\"}]");
	}

	@AfterClass
	public static void stopHttp()
	{
		// A delay of 0 stops the server without waiting for open exchanges.
		http.stop(0);
	}

	static String base64(String s)
	{
		// Encodes the UTF-8 bytes; used for event payloads and for Basic sign-in headers.
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static IoTFService service() throws Exception
	{
		// Looks the service up by the name IOTF and casts it; the cast fails if another class is
		// registered there.
		return (IoTFService) MXServer.getMXServer().lookup("IOTF");
	}

	static MboRemote mbo(String object, String where) throws Exception
	{
		// The set is read as the system user, so the tests see every row whatever site or security
		// limits apply.
		MboSetRemote set = MXServer.getMXServer().getMboSet(object, MXServer.getMXServer().getSystemUserInfo());
		set.setWhere(where);
		return set.moveFirst();
	}

	static MboRemote iotfcfg(String org) throws Exception
	{
		// The where clause is built by concatenation; the org values passed in these tests contain
		// no quotes.
		return mbo("IOTFCFG", "org = '" + org + "'");
	}

	static String last(String prefix)
	{
		// Scans from the newest entry, so a repeated request returns its latest occurrence. A
		// prefix ending in a space, such as "GET /iot/IOTORG1/api ", matches only that exact path
		// with no query, not its sub-paths.
		for (int i = received.size() - 1; i >= 0; i--)
			if (received.get(i).startsWith(prefix))
				return received.get(i);
		return null;
	}

	@Test
	public void configurationServiceAsksThePlatformAndTheHistorian() throws Exception
	{
		MboRemote iotf = iotfcfg("IOTORG1");
		// Returns the platform's types minus the configured ones; with the replies above that is
		// OTHER alone.
		List<Object> types = service().getNotMappedYetDeviceTypes(iotf, null);
		assertEquals(1, types.size());
		assertEquals("OTHER", ((JSONObject) types.get(0)).get("id"));
		// testConnectivity and pingIoT both end at /iot/IOTORG1/api, answered with org IOTORG1.
		assertEquals("IOTORG1", service().testConnectivity(iotf).get("org"));
		assertEquals("IOTORG1", service().pingIoT("IOTORG1", "key1", "token1", null).get("org"));
		// If no such request was logged, last returns null and startsWith throws, so a missing
		// request fails the test.
		assertTrue(last("GET /iot/IOTORG1/api ").startsWith("GET /iot/IOTORG1/api "));
		// Lists the type's devices with _limit=1, then fetches D1's events. That is why the
		// device-list request sits second from the end of the log, just before the events request.
		Map<String, Object> message = service().getLastMessageFromCache(iotf, "PUMP");
		assertEquals("{\"runhours\":5,\"flow\":7}", message.get("d").toString().replace(" ", ""));
		assertEquals("GET /iot/IOTORG1/api/device/types/PUMP/devices?_limit=1 ", received.get(received.size() - 2));

		// validateHistorianEndPoint probes the database of the current month, named
		// iotp_<org>_<name>_yyyy-MM, with _all_docs?limit=0.
		String month = new SimpleDateFormat("yyyy-MM").format(new Date());
		service().validateHistorianEndPoint("IOTORG1", "http://localhost:" + http.getAddress().getPort() + "/cloudant", "u", "p", "MONTH", "maximo");
		assertEquals("GET /cloudant/iotp_IOTORG1_maximo_" + month + "/_all_docs?limit=0 ", last("GET /cloudant"));
		// The same naming through the XML service for the fixed date 2024-03-05 gives the month
		// bucket 2024-03.
		assertTrue(WebApp.send("POST", "/ss/IOTF", "<iotfgetHistorianDatabaseName xmlns=\"urn:integration\"><orgid>IOTORG1</orgid><historian>CLOUDANT</historian>"
			+ "<dt>2024-03-05T10:00:00</dt></iotfgetHistorianDatabaseName>", "Authorization", "Basic " + base64("maxadmin:maxadmin")).body
			.contains("<return>iotp_IOTORG1_maximo_2024-03</return>"));
		// With the WEEK bucket the same date gives 2024-w10.
		assertEquals("iotp_IOTORG1_maximo_2024-w10", service().getAnyHistorianDatabaseName("IOTORG1", "CLOUDANT", null, "WEEK", new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"), 0, false));
		// An inactive instance H1 of IOTHISTORIAN with schedule 5m, which checkCronTaskInstance
		// returns among its fields.
		WebApp.update("insert into crontaskinstance (crontaskinstanceid, crontaskname, instancename, schedule, active) values (1596, 'IOTHISTORIAN', 'H1', '5m', 0)");
		assertEquals("5m", service().checkCronTaskInstance("H1").get("schedule"));
	}

	@Test
	public void deleteChecksFindMetersOfADeviceTypeUntilTheyAreCleared() throws Exception
	{
		// A meter row bound to device X1 of type PUMP is what blocks both deletes below.
		WebApp.update("insert into assetmeter (assetmeterid, assetnum, siteid, metername, deviceid, devicetype) values (1591, 'DEL-1', 'S1', 'RUNHOURS', 'X1', 'PUMP')");
		MboRemote type = mbo("IOTFDEVICETYPECFG", "org = 'IOTORG1' and devicetype = 'PUMP'");
		try
		{
			// While a meter refers to the type, canDeleteDeviceType throws deletedevicetype and
			// canDeleteOrg throws deleteremovetype.
			service().canDeleteDeviceType(type);
			fail();
		}
		catch (MXApplicationException e)
		{
			assertEquals("deletedevicetype", e.getErrorKey());
		}
		try
		{
			service().canDeleteOrg(iotfcfg("IOTORG1"));
			fail();
		}
		catch (MXApplicationException e)
		{
			assertEquals("deleteremovetype", e.getErrorKey());
		}
		// The operation name is used as it stands. It clears the device type on the meters of
		// IOTORG1/PUMP, after which the same delete check returns without throwing.
		assertEquals(200, WebApp.send("POST", "/ss/IOTF", "<iotfclearDeviceRefernce xmlns=\"urn:integration\"><iotf><IOTFDEVICETYPECFG><ORG>IOTORG1</ORG>"
			+ "<DEVICETYPE>PUMP</DEVICETYPE></IOTFDEVICETYPECFG></iotf></iotfclearDeviceRefernce>", "Authorization", "Basic " + base64("maxadmin:maxadmin")).status);
		assertNull(WebApp.value("select devicetype from assetmeter where assetnum = 'DEL-1'"));
		service().canDeleteDeviceType(type);
	}

	@Test
	public void deviceSyncQueuesEachDeviceOfEachConfiguredType() throws Exception
	{
		// Sync asks each configured type for its devices. EMPTY is asked and gets "{}", while
		// OTHER is never asked because it is not configured.
		String reply = WebApp.send("POST", "/ss/IOTF", "<iotfsyncDevices xmlns=\"urn:integration\"><iotfOrg>IOTORG1</iotfOrg></iotfsyncDevices>", "Authorization",
			"Basic " + base64("maxadmin:maxadmin")).body;
		assertTrue(reply, reply.contains("syncDevicesResponse"));
		assertTrue(received.contains("GET /iot/IOTORG1/api/device/types/EMPTY/devices "));
		assertTrue(received.stream().noneMatch(r -> r.contains("OTHER/devices")));
		// Assets are created after the reply, so the test polls up to 40 times at 500 ms, about 20
		// seconds.
		for (int i = 0; i < 40 && WebApp.value("select description from asset where assetnum = 'IOT-D1'") == null; i++)
			Thread.sleep(500);
		assertEquals("Device D1", WebApp.value("select description from asset where assetnum = 'IOT-D1'"));
	}

	@Test
	public void configurationCacheLoadsOrganizationsTypesMappingsAndHistorians() throws Exception
	{
		IoTFCache cache = IoTFCache.getInstance();
		// Default historian, processor class, org endpoint, mapping and service name all come from
		// seed data.
		assertEquals("CLOUDANT", cache.getDefaultHistorian());
		assertEquals("com.ibm.tivoli.maximo.iotf.AMOCProcessor", cache.getIoTFHistorianInfo("ATT_AMOC").getProcessorClass());
		IoTFInfo org = cache.getIoTFInfo("IOTORG1");
		assertEquals("CLOUDANT", org.getHistorianEndPoint());
		assertEquals("runhours", org.getDeviceTypeInfo("PUMP").getDeviceMappingInfo().get("RUNHOURS").getFeedMappingName());
		assertEquals("MXASSETInterface", org.getDeviceTypeInfo("PUMP").getServiceName());
		WebApp.update("insert into iotfdevicemapping (iotfdevicemappingid, org, devicetype, metername, feedmappingprop) values (1598, 'IOTORG1', 'EMPTY', 'FLOW', 'flow')");
		// Reloading IOTF through the server refreshes the same singleton, so the cache variable
		// fetched earlier sees the new FLOW mapping of type EMPTY.
		MXServer.getMXServer().reloadMaximoCache("IOTF", true);
		assertEquals("flow", cache.getIoTFInfo("IOTORG1").getDeviceTypeInfo("EMPTY").getDeviceMappingInfo().get("FLOW").getFeedMappingName());
		// The row is removed and the cache reloaded so later tests see the original mappings.
		WebApp.update("delete from iotfdevicemapping where iotfdevicemappingid = 1598");
		cache.reload();
	}

	@Test
	public void anInactiveOrganizationIsLoadedWithoutItsDeviceTypes() throws Exception
	{
		// With ATT_AMOC inactive, a reload loads the organization without device types, and
		// canDeleteOrg then passes with nothing left to block it.
		WebApp.update("update iotfcfg set active = 0 where org = 'ATT_AMOC'");
		try
		{
			MXServer.getMXServer().reloadMaximoCache("IOTF", true);
			assertTrue(IoTFCache.getInstance().getIoTFInfo("ATT_AMOC").getDeviceTypeInfo().isEmpty());
			service().canDeleteOrg(iotfcfg("ATT_AMOC"));
		}
		finally
		{
			WebApp.update("update iotfcfg set active = 1 where org = 'ATT_AMOC'");
			IoTFCache.getInstance().reload();
		}
	}

	static void process(StructureData message, IOTAssetMeterReadingExit exit) throws Exception
	{
		// Feeds the message through inbound processing of MXASSETInterface as EXTSYS1 under the
		// exit's user, in one transaction that save then commits.
		MXTransaction txn = MXServer.getMXServer().createMXTransaction();
		((EntMicService) MXServer.getMXServer().lookup("MIC")).processDataIn(message, EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo("MXASSETInterface"),
			"EXTSYS1", exit.getUserInfo(), txn);
		txn.save();
	}

	@Test
	public void deviceDataBecomesMeterReadings() throws Exception
	{
		// Asset IOT-M1 with a RUNHOURS meter bound to device M1 of type PUMP, whose mapping reads
		// the runhours property.
		WebApp.update("insert into asset (assetid, assetnum, siteid, description) values (1590, 'IOT-M1', 'S1', 'Metered')");
		WebApp.update("insert into assetmeter (assetmeterid, assetnum, siteid, metername, deviceid, devicetype) values (1590, 'IOT-M1', 'S1', 'RUNHOURS', 'M1', 'PUMP')");
		IoTFDeviceTypeInfo pump = IoTFCache.getInstance().getIoTFInfo("IOTORG1").getDeviceTypeInfo("PUMP");
		// An anonymous subclass whose initializer calls initExitsIn to set the external system,
		// user, service, object structure and Sync action before any mapping.
		IOTAssetMeterReadingExit exit = new IOTAssetMeterReadingExit()
		{
			{
				initExitsIn("EXTSYS1", null, MXServer.getMXServer().getSystemUserInfo(), "MXASSETInterface", null, "MXASSET", "Sync");
			}
		};
		// The real-time value runhours 12 maps to RUNHOURS, so lastreading becomes 12.
		JSONObject event = JSONObject.parse("{\"d\":{\"runhours\":12},\"timestamp\":\"2024-01-02T10:00:00\"}");
		StructureData rti = exit.mapRTIData(event, "M1", null, pump);
		process(rti, exit);
		assertEquals("12", WebApp.value("select lastreading from assetmeter where assetnum = 'IOT-M1'"));

		// The historian aggregate has sum 40, count 2 and max 30. The expected reading 30 is the
		// max, not the average of 20.
		JSONObject history = JSONObject.parse("{\"runhours\":1,\"value\":[{\"sum\":40,\"count\":2,\"max\":30}]}");
		StructureData hist = exit.mapHistorianData(history, "M1", new SimpleDateFormat("yyyy-MM-dd").parse("2024-01-03"), pump);
		process(hist, exit);
		assertEquals("30", WebApp.value("select lastreading from assetmeter where assetnum = 'IOT-M1'"));
		try
		{
			// An unknown device makes the exit refuse the message with SKIP_TRANSACTION instead of
			// mapping it.
			exit.mapRTIData(event, "NOSUCH", null, pump);
			fail();
		}
		catch (MXApplicationException e)
		{
			assertEquals("SKIP_TRANSACTION", e.getErrorKey());
		}
	}

	@Test
	public void amocAlertsCronTaskWritesMappedReadings() throws Exception
	{
		// Asset AMOC-1 carries deviceid D7, which the alerts URL uses, and has a TEMP meter of
		// type GAUGE.
		WebApp.update("insert into asset (assetid, assetnum, siteid, description, deviceid) values (1591, 'AMOC-1', 'S1', 'Watched', 'D7')");
		WebApp.update("insert into assetmeter (assetmeterid, assetnum, siteid, metername) values (1592, 'AMOC-1', 'S1', 'TEMP')");
		WebApp.update("insert into meter (meterid, metername, metertype) values (1592, 'TEMP', 'GAUGE')");
		// Of the two alert values, only temperature 42 is expected to land, on TEMP.
		replies.put("/amoc/assets/D7/alerts", "{\"results\":[{\"values\":[{\"name\":\"temperature\",\"value\":\"42\",\"timestamp\":\"t\",\"unit\":\"C\"},{\"name\":\"other\",\"value\":\"1\"}]}]}");
		AMOCAlertsCronTask task = new AMOCAlertsCronTask();
		// The task runs under the seeded instance AMOCALERTS01, which supplies its settings.
		task.setCrontaskInstance((CrontaskInstanceRemote) mbo("CRONTASKINSTANCE", "instancename = 'AMOCALERTS01'"));
		task.start();
		// The request must carry the ascending sort on alertDateTimeUtc as its body and limit=100
		// in the query.
		assertTrue(received.contains("POST /amoc/assets/D7/alerts?limit=100 {\"sort\": [{\"name\": \"alertDateTimeUtc\",\"direction\": \"asc\"}]}"));
		assertEquals("42", WebApp.value("select lastreading from assetmeter where assetnum = 'AMOC-1' and metername = 'TEMP'"));
	}

	@Test
	public void amocHistorianReadsTheReadingsOfAMeterAndPings() throws Exception
	{
		// Of the two streams, only temperature is kept, as value and timestamp, as the
		// single-entry assertion below shows.
		replies.put("/amoc/telemetry/search", "{\"results\":[{\"streams\":[{\"name\":\"temperature\",\"value\":21,\"ts\":\"2024-01-01\"},{\"name\":\"other\",\"value\":1}]}]}");
		WebApp.update("insert into assetmeter (assetmeterid, assetnum, siteid, metername) values (1593, 'AMOC-2', 'S1', 'TEMP')");
		MboRemote meter = mbo("ASSETMETER", "assetnum = 'AMOC-2'");
		// Reads the readings of meter AMOC-2 through the processor with the arguments given here.
		JSONObject readings = (JSONObject) new AMOCProcessor().processResource(null, meter, meter.getUserInfo(), 10, 1, null);
		assertEquals("[{\"value\":21,\"timestamp\":\"2024-01-01\"}]", readings.get("readings").toString().replace(" ", ""));
		assertTrue(last("POST /amoc/telemetry/search").startsWith("POST /amoc/telemetry/search "));

		// 1 - isdefault swaps the 0 and 1 flags, so the historian that was not default becomes
		// default; running it again in finally swaps them back.
		WebApp.update("update iotfhistorian set isdefault = 1 - isdefault");
		try
		{
			IoTFCache.getInstance().reload();
			// The log is cleared so the ping's request is the first entry.
			received.clear();
			assertTrue(service().pingHistorian());
			assertEquals("POST /amoc/telemetry/search {}", received.get(0));
		}
		finally
		{
			WebApp.update("update iotfhistorian set isdefault = 1 - isdefault");
			IoTFCache.getInstance().reload();
		}
	}

	@Test
	public void historianRuleAndTheCloudantTestHandler() throws Exception
	{
		MboRemote iotf = iotfcfg("IOTORG1");
		// Sets NONE with the given access flags; moving back to CLOUDANT is then refused with
		// devicemappingexists.
		iotf.setValue("historian", "NONE", 11L);
		try
		{
			iotf.setValue("historian", "CLOUDANT");
			fail();
		}
		catch (MXApplicationException e)
		{
			assertEquals("devicemappingexists", e.getErrorKey());
		}

		// Swaps the IOTCLOUDANT handler for the test handler, whose fixed rev answer is checked
		// below. The endpoint cache must be reloaded for the swap to take effect, and finally
		// restores the original class the same way.
		WebApp.update("update maxhandler set handlerclass = 'com.ibm.tivoli.maximo.iotf.unittest.TestIoTHandler' where handlername = 'IOTCLOUDANT'");
		MXServer.getMXServer().reloadMaximoCache("ENDPOINT", true);
		try
		{
			Map<String, Object> meta = new HashMap<String, Object>();
			meta.put("HTTPMETHOD", "GET");
			meta.put("URL", "https://ut.cloudant.com/db/_design/default_bydevice");
			assertEquals("{\"_rev\":\"1_11111\"}", new String(Router.getHandler("CLOUDANT").invoke(meta, null), StandardCharsets.UTF_8).replace(" ", ""));
		}
		finally
		{
			WebApp.update("update maxhandler set handlerclass = 'com.ibm.tivoli.maximo.iotf.IoTCloudantHTTPHandler' where handlername = 'IOTCLOUDANT'");
			MXServer.getMXServer().reloadMaximoCache("ENDPOINT", true);
		}
	}

	@Test
	public void deviceFeedCacheFallsBackFromDeviceToTypeToOrganization() throws Exception
	{
		// A mapper for device D5 alone. D6 gets the seeded MXASSETJSON mapper for its type or
		// organization, and an unknown organization gets null.
		WebApp.update("insert into devicefeedmapper (devicefeedmapperid, deviceorg, devicetype, deviceid, mapper, mappertype, active, osname) values (1597, 'IOTORG1', 'PUMP', 'D5', 'MXASSETMETERJSON', 'JSON', 1, 'MXASSET')");
		MXServer.getMXServer().reloadMaximoCache("DEVFEEDMAP", true);
		DeviceFeedCache cache = DeviceFeedCache.getInstance();
		assertEquals("MXASSETMETERJSON", cache.getDeviceFeedInfo("IOTORG1", "PUMP", "D5").getMapper());
		assertEquals("MXASSETJSON", cache.getDeviceFeedInfo("IOTORG1", "PUMP", "D6").getMapper());
		assertNull(cache.getDeviceFeedInfo("OTHERORG", "PUMP", "D6"));
	}
}
