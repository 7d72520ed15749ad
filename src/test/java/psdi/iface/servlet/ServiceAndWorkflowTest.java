/*
 * Calls standard service methods under /ss and workflow actions under /wf over HTTP and checks the
 * database afterwards. loadRequest prepares a temporary directory with a config file and one asset
 * file and returns a micloadSystemData request that points at it, so each standard-service call
 * here loads one asset whose description is Loaded.
 */
package psdi.iface.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import psdi.iface.WebApp;
import psdi.iface.WebApp.Reply;

/**
 * Standard services (/ss) and workflows (/wf) over HTTP.
 */
public class ServiceAndWorkflowTest
{
	private static String loadRequest(String assetnum) throws Exception
	{
		Path dir = Files.createTempDirectory("load");
		// config.xml names assets.xml as its only file, and that file holds one Sync message for
		// the given asset.
		Files.write(dir.resolve("config.xml"), "<config><FILELIST><FILENAME>assets.xml</FILENAME></FILELIST></config>".getBytes(StandardCharsets.UTF_8));
		Files.write(dir.resolve("assets.xml"), InboundServiceTest.asset("Sync", assetnum, "Loaded").getBytes(StandardCharsets.UTF_8));
		return "<micloadSystemData xmlns=\"urn:integration\"><directory>" + dir + "</directory><intLevel>1</intLevel></micloadSystemData>";
	}

	@Test
	public void servletsAnswerGet() throws Exception
	{
		assertTrue(WebApp.send("GET", "/ss/MIC", null).body.contains("Servlet is running"));
		assertTrue(WebApp.send("GET", "/wf/ASSETWF", null).body.contains("Servlet is running"));
	}

	@Test
	public void methodOfAServiceRunsFromXml() throws Exception
	{
		// Request tracking is on only for this call, and the log row must show app WMMIF and
		// status 200.
		System.setProperty("mxe.int.tracksynchttprequests", "1");
		Reply reply;
		try
		{
			reply = WebApp.send("POST", "/ss/MIC", loadRequest("SS-1"));
		}
		finally
		{
			System.clearProperty("mxe.int.tracksynchttprequests");
		}
		assertTrue(reply.body, reply.body.contains("micloadSystemDataResponse"));
		assertEquals("Loaded", WebApp.value("select description from asset where assetnum = 'SS-1'"));
		assertEquals("200", WebApp.value("select status from requestlog where app = 'WMMIF'"));

		// A root in another namespace and an unknown method name are each refused with their own
		// error key.
		assertTrue(WebApp.send("POST", "/ss/MIC", "<micloadSystemData xmlns=\"urn:other\"/>").body.contains("invalidnamespace"));
		assertTrue(WebApp.send("POST", "/ss/MIC", "<micnoSuchMethod xmlns=\"urn:integration\"/>").body.contains("invalidrootxmlelement"));
	}

	@Test
	public void methodThatIsASignatureOptionNeedsAGrant() throws Exception
	{
		// Once LOADSYSTEMDATA is a signature option, the call is refused with ssmethodnopriv until
		// MXINTADM is put in INTGROUP and that group is granted the option. Only the option row is
		// deleted in finally; the group rows stay.
		WebApp.update("insert into sigoption (app, optionname, description) values ('MIC', 'LOADSYSTEMDATA', 'Load')");
		try
		{
			assertTrue(WebApp.send("POST", "/ss/MIC", loadRequest("SS-2")).body.contains("ssmethodnopriv"));
			assertEquals(null, WebApp.value("select assetnum from asset where assetnum = 'SS-2'"));
			WebApp.update("insert into groupuser (groupname, userid) values ('INTGROUP', 'MXINTADM')");
			WebApp.update("insert into applicationauth (groupname, app, optionname) values ('INTGROUP', 'MIC', 'LOADSYSTEMDATA')");
			WebApp.send("POST", "/ss/MIC", loadRequest("SS-2"));
			assertEquals("Loaded", WebApp.value("select description from asset where assetnum = 'SS-2'"));
		}
		finally
		{
			WebApp.update("delete from sigoption where app = 'MIC'");
		}
	}

	@Test
	public void workflowStartsAndWakesUp() throws Exception
	{
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "WF-1", "x"));
		String key = "<ASSETMboKey><ASSETNUM>WF-1</ASSETNUM><SITEID>S1</SITEID></ASSETMboKey>";
		Reply reply = WebApp.send("POST", "/wf/ASSETWF", "<InitiateASSETWF xmlns=\"urn:integration\">" + key + "</InitiateASSETWF>");
		assertTrue(reply.body, reply.body.contains("InitiateASSETWFResponse"));
		String ownerid = WebApp.value("select assetid from asset where assetnum = 'WF-1'");
		// Initiate leaves an active instance for the asset, and Wakeup then ends it, so active
		// goes from 1 to 0.
		assertEquals("1", WebApp.value("select active from wfinstance where ownertable = 'ASSET' and ownerid = ?", ownerid));
		WebApp.send("POST", "/wf/ASSETWF", "<WakeupASSETWF xmlns=\"urn:integration\">" + key + "</WakeupASSETWF>");
		assertEquals("0", WebApp.value("select active from wfinstance where ownertable = 'ASSET' and ownerid = ?", ownerid));

		// Initiate is repeated with multitenancy on, a MAXAUTH header and a text/xml content type,
		// and the property is cleared in finally.
		System.setProperty("mxe.mt.enabled", "1");
		try
		{
			reply = WebApp.send("POST", "/wf/ASSETWF", "<InitiateASSETWF xmlns=\"urn:integration\">" + key + "</InitiateASSETWF>", "MAXAUTH", "bWF4YWRtaW46bWF4YWRtaW4=",
				"Content-Type", "text/xml");
		}
		finally
		{
			System.clearProperty("mxe.mt.enabled");
		}
		assertTrue(reply.body, reply.body.contains("InitiateASSETWFResponse"));

		// OLDWF is inserted with active 0, so initiating it is refused with wfnotactive.
		WebApp.update("insert into wfprocess (wfprocessid, processname, processrev, active, objectname) values (91, 'OLDWF', 1, 0, 'ASSET')");
		assertTrue(WebApp.send("POST", "/wf/OLDWF", "<InitiateOLDWF xmlns=\"urn:integration\">" + key + "</InitiateOLDWF>").body.contains("wfnotactive"));
	}

	@Test
	public void apiKeyOnBothPaths() throws Exception
	{
		// One key works on both paths: it loads SS-3 through /ss and starts the active KEYWF
		// process on that asset through /wf.
		WebApp.update("insert into apikeytoken (apikeytokenid, apikey, userid) values (91, 'key-91', 'maxadmin')");
		WebApp.send("POST", "/ss/MIC", loadRequest("SS-3"), "apikey", "key-91");
		assertEquals("Loaded", WebApp.value("select description from asset where assetnum = 'SS-3'"));
		WebApp.update("insert into wfprocess (wfprocessid, processname, processrev, active, objectname) values (92, 'KEYWF', 1, 1, 'ASSET')");
		Reply reply = WebApp.send("POST", "/wf/KEYWF", "<InitiateKEYWF xmlns=\"urn:integration\"><ASSETMboKey><ASSETNUM>SS-3</ASSETNUM><SITEID>S1</SITEID></ASSETMboKey></InitiateKEYWF>",
			"apikey", "key-91");
		assertTrue(reply.body, reply.body.contains("InitiateKEYWFResponse"));
	}

	@Test
	public void passwordWithAColonSignsIn() throws Exception
	{
		// Reuses the user with a colon in its password for both /ss and /wf.
		String auth = InboundServiceTest.colonUserAuth();
		WebApp.send("POST", "/ss/MIC", loadRequest("SS-4"), "MAXAUTH", auth);
		assertEquals("Loaded", WebApp.value("select description from asset where assetnum = 'SS-4'"));
		String key = "<ASSETMboKey><ASSETNUM>SS-4</ASSETNUM><SITEID>S1</SITEID></ASSETMboKey>";
		Reply reply = WebApp.send("POST", "/wf/ASSETWF", "<InitiateASSETWF xmlns=\"urn:integration\">" + key + "</InitiateASSETWF>", "MAXAUTH", auth);
		assertTrue(reply.body, reply.body.contains("InitiateASSETWFResponse"));
	}
}
