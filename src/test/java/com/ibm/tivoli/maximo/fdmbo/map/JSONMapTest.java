/*
 * Exercises JSON maps against a running server: the map cache and its reload, inbound JSON posted
 * over HTTP (directly and through a queue), a single in-process processJSON call, outbound JSON
 * built from records, sets and XML structure data, and the field rules on map detail and property
 * records. All tests share the system user fetched once in start, and use small helpers to parse
 * JSON, open a map's detail set and check error keys. Tests that add maps insert rows by SQL and
 * then reload the JSONMAP cache, because the cache does not see new rows until it is reloaded.
 */
package com.ibm.tivoli.maximo.fdmbo.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArtifact;
import com.ibm.tivoli.maximo.fdmbo.map.app.FldJSONPropertyName;

import psdi.iface.WebApp;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.StructureData;
import psdi.iface.servlet.InboundServiceTest;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * JSON maps (JSONMAPPING and its details): the map cache, inbound JSON over HTTP, queues and in
 * one call, outbound JSON of messages and records, and the field rules of the map records.
 */
public class JSONMapTest
{
	static UserInfo user;

	/**
	 * Template for an asset with three meters, where %s takes the asset number. The inbound test
	 * expects the map to drop the OLD meter and to turn desc, state and changed into a composed
	 * description, a status and a change date rather than copying them.
	 */
	static final String METER_JSON = "{\"asset\":{\"id\":\"%s\",\"site\":\"S1\",\"desc\":\"Pump\",\"state\":1,\"changed\":1700000000000,"
		+ "\"meters\":[{\"name\":\"TEMP\",\"reading\":20,\"on\":\"2024-01-02\"},{\"name\":\"OLD\",\"reading\":1},{\"name\":\"PRESS\",\"reading\":3}]}}";

	@BeforeClass
	public static void start() throws Exception
	{
		WebApp.url();
		// All tests act as the system user, fetched once for the class.
		user = MXServer.getMXServer().getSystemUserInfo();
	}

	/**
	 * Parses the text as UTF-8 bytes into a JSON object or array, the form that processJSON takes.
	 */
	static JSONArtifact json(String text) throws Exception
	{
		return JSON.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Returns the detail set of the named map's first JSONMAPPING record. The name goes into the
	 * where clause as written, and the map must exist, because getMbo(0) is used without a check.
	 */
	static MboSetRemote details(String mapName) throws Exception
	{
		MboSetRemote maps = MXServer.getMXServer().getMboSet("JSONMAPPING", user);
		maps.setWhere("mapname = '" + mapName + "'");
		// reset applies the new where clause before the first record is read.
		maps.reset();
		return maps.getMbo(0).getMboSet("JSONMAPDETAIL");
	}

	/**
	 * Passes only when run throws an MXException with the given error key. The AssertionError from
	 * fail is not an MXException, so it escapes the catch and the test fails; any other exception
	 * also propagates.
	 */
	static void assertError(String key, ThrowingRunnable r) throws Exception
	{
		try
		{
			r.run();
			fail("expected " + key);
		}
		catch (MXException e)
		{
			assertEquals(key, e.getErrorKey());
		}
	}

	/**
	 * Like Runnable, but run may throw checked exceptions, so lambdas can call setValue, validate
	 * or constructors that declare them.
	 */
	interface ThrowingRunnable
	{
		void run() throws Exception;
	}

	@Test
	public void cacheIsLoadedAndReloadedByTheRegistry() throws Exception
	{
		// The loaded map nests ASSETMETER as the first child of the ASSET primary detail, and the
		// primary's sixth property (index 5) carries two property values.
		JSONMapInfo map = JSONMapperCache.getInstance().getMapInfo("MXASSETMETERJSON");
		assertEquals("ASSET", map.getPrimaryMapDetailInfo().getObjectName());
		assertEquals("ASSETMETER", map.getPrimaryMapDetailInfo().getChildren().get(0).getObjectName());
		assertEquals(2, map.getPrimaryMapDetailInfo().getProperties().get(5).getPropertyValues().size());

		WebApp.update("insert into jsonmapping (jsonmappingid, mapname, intobjectname, objectname, direction) values (90, 'MXRELOADJSON', 'MXASSET', 'ASSET', 'Inbound')");
		WebApp.update("insert into jsonmapdetail (jsonmapdetailid, mapname, objectname, hierarchypath, relproppath, relpropname, objectid, processorder) values (90, 'MXRELOADJSON', 'ASSET', 'ASSET', '$', '$', 1, 1)");
		// The cache answers only from what it has loaded: the map inserted by SQL stays null until
		// the JSONMAP reload, then appears.
		assertNull(JSONMapperCache.getInstance().getMapInfo("MXRELOADJSON"));
		MXServer.getMXServer().reloadMaximoCache("JSONMAP", true);
		assertNotNull(JSONMapperCache.getInstance().getMapInfo("MXRELOADJSON"));
		// Building a mapper for an unknown map name must fail with resource_not_exist.
		assertError("resource_not_exist", () -> new ExternalJSONMapper("NOSUCHMAP"));
	}

	@Test
	public void inboundJsonIsMappedOverHttpAndQueues() throws Exception
	{
		// The mappingid header selects the map; the call must answer 200 with the asset already
		// written when it returns.
		assertEquals(200, WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", String.format(METER_JSON, "JM-1"), "Content-Type", "application/json", "mappingid",
			"MXASSETMETERJSON").status);
		// The change date is formatted in UTC so the check does not depend on the server's time
		// zone, and the numeric changed value in the JSON must land as this time.
		assertEquals("Pump at S1|OPERATING|MXINTADM|2023-11-14 22:13:20",
			WebApp.value("select description || '|' || status || '|' || changeby || '|' || formatdatetime(changedate, 'yyyy-MM-dd HH:mm:ss', 'en', 'UTC') from asset where assetnum = 'JM-1'"));
		// listagg orders by meter name, so the string is stable; OLD is missing because the map
		// leaves it out.
		assertEquals("PRESS 3,TEMP 20", WebApp.value("select listagg(metername || ' ' || lastreading, ',') within group (order by metername) from assetmeter where assetnum = 'JM-1'"));
		// Only the date part of the reading date is compared.
		assertEquals("2024-01-02", WebApp.value("select cast(lastreadingdate as date) from assetmeter where assetnum = 'JM-1' and metername = 'TEMP'"));

		// The esqueue path accepts the message and processes it later, so the asset may not exist
		// yet when send returns.
		WebApp.send("POST", "/esqueue/EXTSYS1/MXASSETInterface", "{\"assetId\":\"JM-2\",\"site\":\"S1\",\"desc\":\"Queued\"}", "Content-Type", "application/json",
			"mappingid", "MXASSETJSON");
		// Polls every 500 ms, at most 60 times (about 30 seconds), and stops once the row appears;
		// a timeout shows up as a mismatch in the assert that follows.
		for (int i = 0; i < 60 && WebApp.value("select description from asset where assetnum = 'JM-2'") == null; i++)
			Thread.sleep(500);
		assertEquals("Queued", WebApp.value("select description from asset where assetnum = 'JM-2'"));
	}

	@Test
	public void inboundTextKeepsItsQuotes() throws Exception
	{
		// The Java literal sends the JSON string "6\" pipe"; the stored description must hold a
		// plain quote, with the escape removed and the quote kept.
		assertEquals(200, WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", "{\"assetId\":\"JM-5\",\"site\":\"S1\",\"desc\":\"6\\\" pipe\"}", "Content-Type",
			"application/json", "mappingid", "MXASSETJSON").status);
		assertEquals("6\" pipe", WebApp.value("select description from asset where assetnum = 'JM-5'"));
	}

	@Test
	public void processJsonReturnsTheRecordAndKeepsTheCallersContext() throws Exception
	{
		// The context created here stands for a caller already inside an integration call;
		// processJSON must reuse it rather than replace or destroy it, which the checks after the
		// call prove.
		IntegrationContext context = IntegrationContext.createCurrentContext();
		try
		{
			context.setProperty("caller", "kept");
			MboRemote asset = new ExternalJSONMapper("MXASSETJSON").processJSON(json("{\"assetId\":\"JM-3\",\"site\":\"S1\",\"desc\":\"One call\"}"), "Sync", "MXASSET",
				user, null);
			assertEquals("One call", asset.getString("description"));
			assertSame(context, IntegrationContext.getCurrentContext());
			assertEquals("kept", context.getStringProperty("caller"));
		}
		finally
		{
			// Destroyed in finally, so a failed check does not leave a current context on this
			// thread for later tests.
			IntegrationContext.destroyCurrentContext();
		}
	}

	@Test
	public void outboundJsonOfMessagesRecordsAndSets() throws Exception
	{
		// Loads JM-4 through the inbound map, so the outbound map has an asset with meters to
		// read.
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", String.format(METER_JSON, "JM-4"), "Content-Type", "application/json", "mappingid", "MXASSETMETERJSON");
		ExternalJSONMapper mapper = new ExternalJSONMapper("MXASSETOUTJSON");
		MboSetRemote assets = MXServer.getMXServer().getMboSet("ASSET", user);
		assets.setWhere("assetnum = 'JM-4'");
		// A single record and its set both yield a one-element array. The outbound map appends the
		// site in parentheses to desc, writes changed as a date only, and lists PRESS before TEMP
		// with no OLD meter.
		String expected = "[{\"id\":\"JM-4\",\"desc\":\"Pump at S1 (S1)\",\"changed\":\"2023-11-14\",\"meters\":[{\"name\":\"PRESS\",\"reading\":3},{\"name\":\"TEMP\",\"reading\":20}]}]";
		assertEquals(expected, mapper.mapMboToJSON(assets.getMbo(0), user).toString());
		assertEquals(expected, mapper.mapMboSetToJSON(assets, user).toString());

		// Structure data with two assets: X-1 has a meter but no CHANGEDATE, X-2 a date but no
		// meters. The expected JSON writes changed as null for the missing date and leaves out
		// meters where there are none.
		String xml = "<SyncMXASSET xmlns=\"urn:integration\"><MXASSETSet><ASSET><ASSETNUM>X-1</ASSETNUM><SITEID>S1</SITEID><DESCRIPTION>Fan</DESCRIPTION>"
			+ "<ASSETMETER><METERNAME>RPM</METERNAME><LASTREADING>7</LASTREADING></ASSETMETER></ASSET>"
			+ "<ASSET><ASSETNUM>X-2</ASSETNUM><SITEID>S1</SITEID><DESCRIPTION>Cooler</DESCRIPTION><CHANGEDATE>2024-03-04T10:00:00Z</CHANGEDATE></ASSET></MXASSETSet></SyncMXASSET>";
		assertEquals("[{\"id\":\"X-1\",\"desc\":\"Fan (S1)\",\"changed\":null,\"meters\":[{\"name\":\"RPM\",\"reading\":7}]},{\"id\":\"X-2\",\"desc\":\"Cooler (S1)\",\"changed\":\"2024-03-04\"}]",
			mapper.mapOSToJSON(new StructureData(xml.getBytes(StandardCharsets.UTF_8)), user).toString());

		// A one-property outbound map on MAXINTERRORMSG writes the BLOB attribute MSGDATA as data;
		// the reload is needed for the new map to be found.
		WebApp.update("insert into jsonmapping (jsonmappingid, mapname, objectname, direction) values (91, 'MXERRJSON', 'MAXINTERRORMSG', 'Outbound')");
		WebApp.update("insert into jsonmapdetail (jsonmapdetailid, mapname, objectname, hierarchypath, relproppath, relpropname, objectid, processorder) values (91, 'MXERRJSON', 'MAXINTERRORMSG', 'MAXINTERRORMSG', '$', '$', 1, 1)");
		WebApp.update("insert into jsonmapprops (jsonmappropsid, mapname, objectid, processorder, attributename, propertyname, type) values (91, 'MXERRJSON', 1, 1, 'MSGDATA', 'data', 'BLOB')");
		WebApp.update("insert into maxinterrormsg (maxinterrormsgid, messageid, msgdata) values (91, 'JM-MSG', X'414243')");
		MXServer.getMXServer().reloadMaximoCache("JSONMAP", true);
		MboSetRemote messages = MXServer.getMXServer().getMboSet("MAXINTERRORMSG", user);
		messages.setWhere("messageid = 'JM-MSG'");
		// The blob bytes must come out as base64 text.
		assertEquals("{\"data\":\"QUJD\"}", new ExternalJSONMapper("MXERRJSON").mapMboToJSON(messages.getMbo(0), user).toString());
	}

	@Test
	public void parentFieldsSetParentAndPath() throws Exception
	{
		MboSetRemote details = details("MXASSETMETERJSON");
		// Setting parentobjname on a new detail must fill parentobjid with the parent's objectid
		// in this map (1, the ASSET root) and extend the hierarchy path to ASSET/ASSETMETER.
		MboRemote meter = details.add();
		meter.setValue("objectname", "ASSETMETER");
		meter.setValue("parentobjname", "ASSET");
		assertEquals("1|ASSET/ASSETMETER", meter.getString("parentobjid") + "|" + meter.getString("hierarchypath"));
		// A parent name that is not in the map is refused.
		assertError("InvalidTableMosDetail", () -> meter.setValue("parentobjname", "NOSUCH"));

		// The same result must follow when the path is set first and parentpath then names the
		// parent.
		MboRemote byPath = details.add();
		byPath.setValue("hierarchypath", "ASSETMETER");
		byPath.setValue("parentpath", "ASSET");
		assertEquals("1|ASSET/ASSETMETER", byPath.getString("parentobjid") + "|" + byPath.getString("hierarchypath"));
		// A detail reloaded from the database has already been saved, so its parent can no longer
		// change.
		assertError("cant_change_prntmbo_aftersave", () -> details("MXASSETMETERJSON").getMbo(1).setValue("parentpath", "X"));
	}

	@Test
	public void parentFieldsShowTheParentOfTheirOwnMap() throws Exception
	{
		// MXMETERJSON reverses the nesting: ASSETMETER is its root with objectid 1, and ASSET is
		// the child with objectid 3 and parent 1. In MXASSETMETERJSON objectid 1 is ASSET, so the
		// expected ASSETMETER values prove that the parent is looked up within the detail's own
		// map.
		WebApp.update("insert into jsonmapping (jsonmappingid, mapname, intobjectname, objectname, direction) values (92, 'MXMETERJSON', 'MXASSET', 'ASSETMETER', 'Inbound')");
		WebApp.update("insert into jsonmapdetail (jsonmapdetailid, mapname, intobjectname, objectname, hierarchypath, objectid, parentobjid, processorder) values "
			+ "(92, 'MXMETERJSON', 'MXASSET', 'ASSETMETER', 'ASSETMETER', 1, null, 1), (93, 'MXMETERJSON', 'MXASSET', 'ASSET', 'ASSETMETER/ASSET', 3, 1, 2)");
		MboSetRemote details = details("MXMETERJSON");
		// The where clause takes effect on reset, which keeps only the child detail.
		details.setWhere("objectid = 3");
		details.reset();
		assertEquals("ASSETMETER|ASSETMETER", details.getMbo(0).getString("parentobjname") + "|" + details.getMbo(0).getString("parentpath"));
	}

	@Test
	public void propertyNameLookupOfTheMapsSampleJson() throws Exception
	{
		// Uses the detail with objectid 2, whose lookup lists the meter paths of the sample JSON.
		MboSetRemote details = details("MXASSETMETERJSON");
		details.setWhere("objectid = 2");
		details.reset();
		MboRemote prop = details.getMbo(0).getMboSet("JSONMAPPROPS").add();
		FldJSONPropertyName field = new FldJSONPropertyName(((Mbo) prop).getMboValue("propertyname"));
		MboSetRemote list = field.getList();
		StringBuilder names = new StringBuilder();
		for (int i = 0; list.getMbo(i) != null; i++)
			names.append(list.getMbo(i).getString("propertyname")).append(' ');
		// The list holds three &...& variables and then the JSON paths found at this level of the
		// map's sample JSON, in that order.
		assertEquals("&USERNAME& &SITEID& &SYSDATE& $.name $.reading $.on ", names.toString());
		// Text already in the field is kept: picking entry 4 ($.reading) appends its path after "2
		// * ", which gives an expression.
		prop.setValue("propertyname", "2 * ");
		field.setValueFromLookup(list.getMbo(4));
		field.validate();
		assertEquals("2 * $.reading", prop.getString("propertyname"));

		details = details("MXASSETOUTJSON");
		MboRemote outProp = details.getMbo(0).getMboSet("JSONMAPPROPS").add();
		FldJSONPropertyName outField = new FldJSONPropertyName(((Mbo) outProp).getMboValue("propertyname"));
		list = outField.getList();
		// In the outbound map, entry 2 is changed; picking it also sets the property type to
		// DATETIME.
		outField.setValueFromLookup(list.getMbo(2));
		outField.validate();
		assertEquals("changed|DATETIME", outProp.getString("propertyname") + "|" + outProp.getString("type"));
		outProp.setValue("propertyname", "nosuch");
		// A name that is not found for the detail fails validation with norelationship.
		assertError("norelationship", outField::validate);
	}

	@Test
	public void recordsAddedForTheMapTakeItsSiteAndOrganization() throws Exception
	{
		// Organization OMAP with item set ISMAP, and site SMAP under it, supply the values that
		// the add must derive.
		InboundServiceTest.save("ORGANIZATION", null, "orgid", "OMAP", "itemsetid", "ISMAP");
		InboundServiceTest.save("SITE", null, "siteid", "SMAP", "orgid", "OMAP");
		// A new table with a MAXOBJECT row of siteorgtype SITE makes MAPSITE a site-level object
		// with no further setup.
		WebApp.update("create table mapsite (name varchar(10), siteid varchar(8), orgid varchar(8), itemsetid varchar(8))");
		WebApp.update("insert into maxobject (objectname, entityname, persistent, siteorgtype) values ('MAPSITE', 'MAPSITE', 1, 'SITE')");
		MboSetRemote set = MXServer.getMXServer().getMboSet("MAPSITE", user);
		// setForInsert takes the site from the JSON; records added to the set afterwards get that
		// site plus its organization's orgid and itemsetid.
		new ExternalJSONMapper("MXASSETMETERJSON").setForInsert(null, "{\"SITEID\":\"SMAP\"}", set);
		MboRemote mbo = set.add();
		assertEquals("SMAP OMAP ISMAP", mbo.getString("siteid") + " " + mbo.getString("orgid") + " " + mbo.getString("itemsetid"));
	}

	@Test
	public void recordsAddedForTheMapTakeItsCompanySet() throws Exception
	{
		WebApp.update("create table mapcs (name varchar(10), companysetid varchar(8))");
		// With siteorgtype COMPANYSET only companysetid is expected from the JSON; the ITEMSETID
		// also given is not checked.
		WebApp.update("insert into maxobject (objectname, entityname, persistent, siteorgtype) values ('MAPCS', 'MAPCS', 1, 'COMPANYSET')");
		MboSetRemote set = MXServer.getMXServer().getMboSet("MAPCS", user);
		new ExternalJSONMapper("MXASSETMETERJSON").setForInsert(null, "{\"COMPANYSETID\":\"CSMAP\",\"ITEMSETID\":\"ISMAP\"}", set);
		assertEquals("CSMAP", set.add().getString("companysetid"));
	}

}
