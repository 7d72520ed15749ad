/*
 * Drives the /es and /os servlets with XML messages for MXASSET and checks both the HTTP reply and
 * the rows in the database through WebApp. asset and query build the message bodies, and save
 * writes definition rows through a record set; InboundProcessingTest, EndPointTest and
 * ServiceAndWorkflowTest reuse these helpers, and ServiceAndWorkflowTest reuses colonUserAuth.
 * Each test names its own asset numbers and reads them back with SQL after sending.
 */
package psdi.iface.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import psdi.iface.WebApp;
import psdi.iface.WebApp.Reply;
import psdi.iface.mic.EntMicService;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;

/**
 * Enterprise services (/es) and object-structure services (/os) over HTTP, on the sample structure
 * MXASSET of external system EXTSYS1.
 */
public class InboundServiceTest
{
	/**
	 * Builds a message whose root is msgType plus MXASSET in namespace urn:integration, holding
	 * one ASSET at site S1. A null description leaves out DESCRIPTION, and each meter adds one
	 * ASSETMETER child; for example asset("Sync", "A", null) gives <SyncMXASSET
	 * ...><MXASSETSet><ASSET><ASSETNUM>A</ASSETNUM><SITEID>S1</SITEID></ASSET></MXASSETSet></SyncMXASSET>.
	 */
	public static String asset(String msgType, String assetnum, String description, String... meters)
	{
		StringBuilder xml = new StringBuilder("<" + msgType + "MXASSET xmlns=\"urn:integration\"><MXASSETSet><ASSET><ASSETNUM>" + assetnum
			+ "</ASSETNUM><SITEID>S1</SITEID>");
		if (description != null)
			xml.append("<DESCRIPTION>").append(description).append("</DESCRIPTION>");
		for (String meter : meters)
			xml.append("<ASSETMETER><METERNAME>").append(meter).append("</METERNAME></ASSETMETER>");
		return xml.append("</ASSET></MXASSETSet></").append(msgType).append("MXASSET>").toString();
	}

	/**
	 * Saves a record through its record set: the first of a where clause, or a new one.
	 */
	public static void save(String object, String where, String... values) throws Exception
	{
		MboSetRemote set = MXServer.getMXServer().getMboSet(object, MXServer.getMXServer().getSystemUserInfo());
		// Without a where clause, 1=0 leaves the set empty so that add creates a fresh record;
		// with one, the first matching record is changed.
		set.setWhere(where == null ? "1=0" : where);
		MboRemote record = where == null ? set.add() : set.moveFirst();
		// values must come in name, value pairs; an odd count would index past the end on the last
		// name.
		for (int i = 0; i < values.length; i += 2)
			record.setValue(values[i], values[i + 1]);
		set.save();
	}

	/**
	 * rootAttributes go into the QueryMXASSET start tag as written, for example maxItems="1", and
	 * an empty string leaves only the namespace.
	 */
	static String query(String assetnum, String rootAttributes)
	{
		return "<QueryMXASSET xmlns=\"urn:integration\" " + rootAttributes + "><MXASSETQuery><ASSET><ASSETNUM>" + assetnum + "</ASSETNUM></ASSET></MXASSETQuery></QueryMXASSET>";
	}

	@Test
	public void servletsAnswerGet() throws Exception
	{
		assertTrue(WebApp.send("GET", "/es/EXTSYS1/MXASSETInterface", null).body.contains("Servlet is running"));
		assertTrue(WebApp.send("GET", "/os/MXASSET", null).body.contains("Servlet is running"));
	}

	@Test
	public void syncWritesRecordsAndReplacesChildren() throws Exception
	{
		Reply reply = WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", asset("Sync", "IN-1", "Pump", "TEMP", "PRESS"));
		assertEquals(200, reply.status);
		assertTrue(reply.body.contains("SyncMXASSETResponse"));
		assertEquals("Pump", WebApp.value("select description from asset where assetnum = 'IN-1'"));
		// Two meters give two ASSETMETER rows.
		assertEquals("2", WebApp.value("select count(*) from assetmeter where assetnum = 'IN-1'"));

		// A second Sync with one meter replaces the child set: TEMP stays and PRESS goes, leaving
		// one row.
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", asset("Sync", "IN-1", "Big pump", "TEMP"));
		assertEquals("Big pump", WebApp.value("select description from asset where assetnum = 'IN-1'"));
		assertEquals("TEMP", WebApp.value("select metername from assetmeter where assetnum = 'IN-1'"));
		assertEquals("1", WebApp.value("select count(*) from assetmeter where assetnum = 'IN-1'"));
	}

	@Test
	public void aChildWithoutItsKeyIsNotTakenForAnother() throws Exception
	{
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", asset("Sync", "IN-5", "Pump", "TEMP"));
		// The added meter has a reading but no METERNAME, and the check shows that it was not
		// matched to TEMP, whose reading stays empty.
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", asset("Sync", "IN-5", "Pump").replace("</ASSET>", "<ASSETMETER><LASTREADING>5</LASTREADING></ASSETMETER></ASSET>"));
		assertEquals("TEMP none", WebApp.value("select metername || ' ' || coalesce(lastreading, 'none') from assetmeter where assetnum = 'IN-5'"));
	}

	@Test
	public void serviceFromHeadersWithSignIn() throws Exception
	{
		String basic = "Basic " + Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8));
		// The path is only /es, so the system and interface come from the SENDER and INTERFACE
		// headers.
		Reply reply = WebApp.send("POST", "/es", asset("Sync", "IN-2", "Fan"), "SENDER", "EXTSYS1", "INTERFACE", "MXASSETInterface", "Authorization", basic);
		assertEquals(200, reply.status);
		assertEquals("Fan", WebApp.value("select description from asset where assetnum = 'IN-2'"));

		String wrong = Base64.getEncoder().encodeToString("maxadmin:wrong".getBytes(StandardCharsets.UTF_8));
		// MAXAUTH carries the encoded user:password pair without the Basic prefix; a wrong
		// password must give status 500, the key invaliduser and no record.
		reply = WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", asset("Sync", "IN-3", "Fan"), "MAXAUTH", wrong);
		assertEquals(500, reply.status);
		assertTrue(reply.body.contains("invaliduser"));
		assertEquals(null, WebApp.value("select assetnum from asset where assetnum = 'IN-3'"));
	}

	@Test
	public void wrongRequestsAnswerWithTheError() throws Exception
	{
		// Each request breaks one rule and must be refused with the error key shown, and IN-4 is
		// never written.
		assertTrue(WebApp.send("POST", "/es/EXTSYS1/NOSUCH", asset("Sync", "IN-4", "x")).body.contains("invalid_interface"));
		assertTrue(WebApp.send("POST", "/es/EXTSYS1/MXASSETCreate", asset("Sync", "IN-4", "x")).body.contains("invalidroot"));
		save("MAXEXTSYSTEM", null, "extsysname", "OFFSYS", "enabled", "0");
		assertTrue(WebApp.send("POST", "/es/OFFSYS/MXASSETInterface", asset("Sync", "IN-4", "x")).body.contains("disable_ext_system"));
		assertTrue(WebApp.send("POST", "/es/EXTSYS2/MXASSETDelete", asset("Delete", "IN-4", null)).body.contains("Interfaceindisabled"));
		assertEquals(null, WebApp.value("select assetnum from asset where assetnum = 'IN-4'"));
	}

	@Test
	public void savedDefinitionsTakeEffectAtOnce() throws Exception
	{
		// The definitions are saved through record sets with no cache reload, and the new service
		// must accept a message right away.
		save("MAXIFACEIN", null, "ifacename", "MXASSETSaved", "intobjectname", "MXASSET", "messagetype", "Sync");
		save("MAXEXTSYSTEM", null, "extsysname", "SAVEDSYS", "enabled", "1");
		save("MAXEXTIFACEIN", null, "extsysname", "SAVEDSYS", "ifacename", "MXASSETSaved");
		assertEquals(200, WebApp.send("POST", "/es/SAVEDSYS/MXASSETSaved", asset("Sync", "IN-9", "Saved")).status);
		assertEquals("Saved", WebApp.value("select description from asset where assetnum = 'IN-9'"));
		save("MAXEXTIFACEOUT", null, "extsysname", "SAVEDSYS", "ifacename", "MXASSETPublish", "endpointname", "MXXMLFILE");
		EntMicService mic = (EntMicService) MXServer.getMXServer().lookup("MIC");
		mic.exportData("MXASSETPublish", "SAVEDSYS", "assetnum = 'IN-9'", mic.getNewUserInfo(), 0);
		// Disables the outbound link again after the export; only the first row for SAVEDSYS is
		// changed.
		save("MAXEXTIFACEOUT", "extsysname = 'SAVEDSYS'", "enabled", "0");
	}

	@Test
	public void queryThroughEnterpriseService() throws Exception
	{
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", asset("Sync", "IN-5A", "Valve"));
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", asset("Sync", "IN-5B", "Valve"));
		Reply reply = WebApp.send("POST", "/es/EXTSYS1/MXASSETQuery", query("IN-5", "maxItems=\"1\""));
		// maxItems="1" caps the reply at one record, IN-5A, while rsTotal still counts both
		// matches.
		assertTrue(reply.body, reply.body.contains("rsCount=\"1\"") && reply.body.contains("rsTotal=\"2\""));
		assertTrue(reply.body.contains("<ASSETNUM>IN-5A</ASSETNUM>"));
		assertTrue(WebApp.send("POST", "/es/EXTSYS1/MXASSETQuery", query("IN-5", "uniqueResult=\"1\"")).body.contains("uniqueResult"));
	}

	@Test
	public void objectStructureServiceCreatesUpdatesDeletesAndQueries() throws Exception
	{
		Reply reply = WebApp.send("POST", "/os/MXASSET", asset("Create", "IN-6", "Motor"));
		String id = WebApp.value("select assetid from asset where assetnum = 'IN-6'");
		// The Create reply must carry the new record's ASSETID, as read from the table.
		assertTrue(reply.body, reply.body.contains("<ASSETID>" + id + "</ASSETID>"));
		WebApp.send("POST", "/os/MXASSET", asset("Update", "IN-6", "Old motor"));
		reply = WebApp.send("POST", "/os/MXASSET", query("IN-6", ""));
		// Query replies must not contain ROWSTAMP.
		assertTrue(reply.body, reply.body.contains("<DESCRIPTION>Old motor</DESCRIPTION>") && !reply.body.contains("ROWSTAMP"));
		WebApp.send("POST", "/os/MXASSET", asset("Delete", "IN-6", null));
		assertEquals(null, WebApp.value("select assetnum from asset where assetnum = 'IN-6'"));
		// An Update for the deleted record answers recordnotfound.
		assertTrue(WebApp.send("POST", "/os/MXASSET", asset("Update", "IN-6", "x")).body.contains("recordnotfound"));
	}

	@Test
	public void apiKeyRunsAsTheKeysUser() throws Exception
	{
		// The token row ties the key to a user, so a request carrying the apikey header runs as
		// that user, while an unknown key is refused with invalidapikey.
		WebApp.update("insert into apikeytoken (apikeytokenid, apikey, userid) values (90, 'key-90', 'maxadmin')");
		assertEquals(200, WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", asset("Sync", "IN-7", "Keyed"), "apikey", "key-90").status);
		assertEquals("Keyed", WebApp.value("select description from asset where assetnum = 'IN-7'"));
		assertTrue(WebApp.send("POST", "/os/MXASSET", asset("Sync", "IN-8", "x"), "apikey", "wrong").body.contains("invalidapikey"));
	}

	/**
	 * Stores a user whose password holds a colon and gives its MAXAUTH header.
	 */
	public static String colonUserAuth() throws Exception
	{
		// merge keyed on maxuserid lets the call run again without a duplicate row, so both test
		// classes can call it.
		WebApp.update("merge into maxuser (maxuserid, loginid, userid, personid, password, status) key (maxuserid) values (91, 'coluser', 'COLUSER', 'COLUSER', 'a:b', 'ACTIVE')");
		return Base64.getEncoder().encodeToString("coluser:a:b".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void passwordWithAColonSignsIn() throws Exception
	{
		String auth = colonUserAuth();
		assertEquals(200, WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", asset("Sync", "IN-10", "Colon"), "MAXAUTH", auth).status);
		assertEquals("Colon", WebApp.value("select description from asset where assetnum = 'IN-10'"));
		Reply reply = WebApp.send("POST", "/os/MXASSET", query("IN-10", ""), "MAXAUTH", auth);
		assertTrue(reply.body, reply.body.contains("<DESCRIPTION>Colon</DESCRIPTION>"));
	}
}
