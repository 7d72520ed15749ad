/*
 * Checks publish channels: records saved while a channel's listener is on, and exports through the
 * MIC service, are expected to reach the MXXMLFILE end point as files in one temporary folder.
 * Each test filters that shared folder by a text of its own through published(), which rereads
 * every file on each poll. Channel settings are changed through MaxIfaceOutRemote records or
 * direct SQL followed by a cache reload. Tests that switch a listener, JSON output, a filter or a
 * host listener on undo it in finally blocks so other tests see the defaults.
 */
package psdi.iface.mic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.iface.WebApp;
import psdi.iface.app.publish.MaxIfaceOutRemote;
import psdi.iface.router.EndPointTest;
import psdi.mbo.MboEventRegistry;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Publish channels: records saved while the listener of MXASSETPublish is on go through the
 * outbound queue sqout to the channel's end point (XML files in a folder of the test).
 */
public class PublishTest
{
	/**
	 * Shared by all tests, so published() tells their messages apart only by the text they
	 * contain.
	 */
	static Path dir;
	static EntMicService mic;

	@BeforeClass
	public static void start() throws Exception
	{
		WebApp.url();
		mic = (EntMicService) MXServer.getMXServer().lookup("MIC");
		dir = Files.createTempDirectory("publish");
		// Every message delivered through MXXMLFILE is written into this folder.
		EndPointTest.setProperty("MXXMLFILE", "FILEDIR", dir.toString());
	}

	/**
	 * The published messages that contain a text, waiting for them up to 30 seconds.
	 */
	static List<String> published(String text, int count) throws Exception
	{
		List<String> found = new ArrayList<String>();
		// Runs at least once and then until count messages are found or 60 passes of 500 ms (30
		// seconds) have gone. With count 0 it makes exactly one pass, since found.size() < 0 never
		// holds.
		for (int i = 0; i == 0 || i < 60 && found.size() < count; i++)
		{
			Thread.sleep(500);
			// The list is rebuilt each pass, so files seen earlier are not counted twice.
			found.clear();
			for (File file : dir.toFile().listFiles())
			{
				String message = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				if (message.contains(text))
					found.add(message);
			}
		}
		return found;
	}

	static MaxIfaceOutRemote channel(String name) throws Exception
	{
		MboSetRemote channels = MXServer.getMXServer().getMboSet("MAXIFACEOUT", mic.getNewUserInfo());
		// The WHERE text is built by concatenation, so name must not contain quotes.
		channels.setWhere("ifacename = '" + name + "'");
		return (MaxIfaceOutRemote) channels.moveFirst();
	}

	static void saveAsset(String assetnum, String description) throws Exception
	{
		MboSetRemote assets = MXServer.getMXServer().getMboSet("ASSET", mic.getNewUserInfo());
		MboRemote asset = assets.add();
		asset.setValue("assetnum", assetnum);
		asset.setValue("siteid", "S1");
		asset.setValue("description", description);
		// Each call adds and saves one asset at site S1.
		assets.save();
	}

	@Test
	public void savedRecordIsPublishedWhileTheListenerIsOn() throws Exception
	{
		MaxIfaceOutRemote channel = channel("MXASSETPublish");
		// The listener change takes effect only after the set is saved.
		channel.enableListner();
		channel.getThisMboSet().save();
		saveAsset("PUB-1", "Published");
		List<String> messages = published("PUB-1", 1);
		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).contains("PublishMXASSET") && messages.get(0).contains("Published"));
		// JSON output is switched by SQL, so the channel cache is reloaded to pick it up.
		WebApp.update("update maxifaceout set publishjson = 1 where ifacename = 'MXASSETPublish'");
		MXServer.getMXServer().reloadMaximoCache("PUBLISHCHANNEL", true);
		saveAsset("PUB-3", "As JSON");
		String json = published("PUB-3", 1).get(0);
		// Reset before the assertion, so a failure does not leave the channel on JSON.
		WebApp.update("update maxifaceout set publishjson = 0 where ifacename = 'MXASSETPublish'");
		MXServer.getMXServer().reloadMaximoCache("PUBLISHCHANNEL", true);
		assertTrue(json, json.startsWith("{") && json.contains("As JSON"));

		// A fresh record is read before turning the listener off.
		channel = channel("MXASSETPublish");
		channel.disableListner();
		channel.getThisMboSet().save();
		saveAsset("PUB-2", "Quiet");
		// Seven seconds with the listener off, then one pass, shows that PUB-2 was not published.
		Thread.sleep(7000);
		assertEquals(0, published("PUB-2", 0).size());
	}

	@Test
	public void workOrderChangedByItsParentIsNotPublished() throws Exception
	{
		MaxIfaceOutRemote channel = channel("MXWOPublish");
		channel.enableListner();
		channel.getThisMboSet().save();
		try
		{
			MboSetRemote orders = MXServer.getMXServer().getMboSet("WORKORDER", mic.getNewUserInfo());
			for (String wonum : new String[] { "WO-1", "WO-2" })
			{
				MboRemote order = orders.add();
				order.setValue("wonum", wonum);
				// Only WO-2 is marked as changed by its parent; the test expects it not to be
				// published.
				order.setValue("changebyparent", wonum.equals("WO-2"));
			}
			orders.save();
			assertTrue(published("<WONUM>WO-1<", 1).get(0).contains("PublishMXWO"));
			// Six seconds of waiting give a WO-2 message time to show up before the single check.
			Thread.sleep(6000);
			assertEquals(0, published("WO-2", 0).size());
		}
		finally
		{
			channel = channel("MXWOPublish");
			channel.disableListner();
			channel.getThisMboSet().save();
		}
	}

	static int records(String prefix) throws Exception
	{
		// The default marker is the opening ASSETNUM tag followed by the prefix, e.g.
		// "<ASSETNUM>EXA-".
		return records(prefix, "<ASSETNUM>" + prefix);
	}

	/**
	 * The records of the messages that contain a prefix, counted by the text that starts a record.
	 */
	static int records(String prefix, String marker) throws Exception
	{
		// Waits seven seconds for every page, then does one pass. Splitting on the marker gives
		// one piece more than the number of records, so a message with two EXA- records splits
		// into 3 and counts 2.
		Thread.sleep(7000);
		int count = 0;
		for (String message : published(prefix, 0))
			count += message.split(marker).length - 1;
		return count;
	}

	@Test
	public void exportSendsTheMatchingRecordsUpToTheMaximumCount() throws Exception
	{
		for (int i = 1; i <= 3; i++)
		{
			saveAsset("EXA-" + i, "Export");
			saveAsset("EXB-" + i, "Export");
			saveAsset("EXC-" + i, "Export");
		}
		// A last argument of 2 is expected to limit three matching assets to 2 records.
		mic.exportData("MXASSETPublish", "EXTSYS1", "assetnum like 'EXA-%'", mic.getNewUserInfo(), 2);
		assertEquals(2, records("EXA-"));
		// With an order by assetnum and the same limit, 2 of the three EXB- records are expected.
		mic.exportData("MXASSETPublish", "EXTSYS1", "assetnum like 'EXB-%'", "assetnum", 1, mic.getNewUserInfo(), 2);
		assertEquals(2, records("EXB-"));
		// A limit of 0 is expected to send all 3.
		mic.exportData("MXASSETPublish", "EXTSYS1", "assetnum like 'EXC-%'", "assetnum", 2, mic.getNewUserInfo(), 0);
		assertEquals(3, records("EXC-"));

		WebApp.update("update maxifaceout set publishjson = 1 where ifacename = 'MXASSETPublish'");
		MXServer.getMXServer().reloadMaximoCache("PUBLISHCHANNEL", true);
		try
		{
			for (int i = 1; i <= 3; i++)
				saveAsset("EXJ-" + i, "Export");
			mic.exportData("MXASSETPublish", "EXTSYS1", "assetnum like 'EXJ-%'", mic.getNewUserInfo(), 2);
			// In JSON each record shows its assetnum as a quoted value, so the marker is the
			// prefix after a quote.
			assertEquals(2, records("EXJ-", "\"EXJ-"));
		}
		finally
		{
			WebApp.update("update maxifaceout set publishjson = 0 where ifacename = 'MXASSETPublish'");
			MXServer.getMXServer().reloadMaximoCache("PUBLISHCHANNEL", true);
		}
	}

	@Test
	public void eventFiltersDecideWhatIsPublished() throws Exception
	{
		// An active script under the channel's event filter name marks the asset described "Skip"
		// for filtering; FLT-1 is expected not to be published.
		WebApp.update("insert into autoscript (autoscript, scriptlanguage, source, active) values ('PUBLISH.MXASSETPUBLISH.EVENTFILTER', 'javascript', ?, 1)",
			"if (mbo.getString('description') == 'Skip') evalresult = true;");
		// A filter class is also set on the channel; both caches are reloaded so that the script
		// and the class take effect.
		WebApp.update("update maxifaceout set eventfilterclass = 'psdi.iface.app.inspection.AHInspectionResultFilter' where ifacename = 'MXASSETPublish'");
		MXServer.getMXServer().reloadMaximoCache("SCRIPT", true);
		MXServer.getMXServer().reloadMaximoCache("PUBLISHCHANNEL", true);
		MaxIfaceOutRemote channel = channel("MXASSETPublish");
		channel.enableListner();
		channel.getThisMboSet().save();
		try
		{
			saveAsset("FLT-1", "Skip");
			saveAsset("FLT-2", "Keep");
			// FLT-3 arrives through an inbound service, and the test expects it not to be
			// published either.
			WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", psdi.iface.servlet.InboundServiceTest.asset("Sync", "FLT-3", "Inbound"), "Content-Type", "text/xml");
			assertEquals(1, published("FLT-2", 1).size());
			Thread.sleep(6000);
			assertEquals(0, published("FLT-1", 0).size());
			assertEquals(0, published("FLT-3", 0).size());
		}
		finally
		{
			channel = channel("MXASSETPublish");
			channel.disableListner();
			channel.getThisMboSet().save();
			// Deletes every script row, leaving the table as it was before the insert.
			WebApp.update("delete from autoscript");
			MXServer.getMXServer().reloadMaximoCache("SCRIPT", true);
		}
	}

	@Test
	public void exportNeedsTheChannelEnabledForTheSystem() throws Exception
	{
		// Disables the channel for every external system, then reloads the cache so the export
		// sees it.
		WebApp.update("update maxextifaceout set enabled = 0");
		MXServer.getMXServer().reloadMaximoCache("MAXEXTIFACEOUT", true);
		try
		{
			mic.exportData("MXASSETPublish", "EXTSYS1", null, mic.getNewUserInfo(), 0);
			// fail throws an AssertionError, which the catch below does not take, so the test
			// fails if no MXException comes.
			fail();
		}
		catch (MXException e)
		{
			assertEquals("disable_ext_iface", e.getErrorKey());
		}
		finally
		{
			WebApp.update("update maxextifaceout set enabled = 1");
			MXServer.getMXServer().reloadMaximoCache("MAXEXTIFACEOUT", true);
		}
	}

	@Test
	public void scheduledExportSendsTheChangedRecordsInPages() throws Exception
	{
		for (int i = 1; i <= 3; i++)
			saveAsset("EXP-" + i, "Scheduled");
		// Three changed assets are expected in two pages, the first one reporting rsTotal 3.
		List<String> pages = published("Scheduled", 2);
		assertEquals(2, pages.size());
		assertTrue(pages.get(0).contains("rsTotal=\"3\""));
		// The stored export stamp must equal the highest rowstamp of the exported assets.
		String stamp = WebApp.value("select exportts from exportdatats");
		assertEquals(WebApp.value("select max(rowstamp) from asset where assetnum like 'EXP%'"), stamp);

		MboSetRemote assets = MXServer.getMXServer().getMboSet("ASSET", mic.getNewUserInfo());
		assets.setWhere("assetnum = 'EXP-2'");
		assets.moveFirst().setValue("description", "Rescheduled");
		assets.save();
		// Changing one asset gives a page with rsTotal 1.
		assertTrue(published("Rescheduled", 1).get(0).contains("rsTotal=\"1\""));
		Thread.sleep(6000);
		// Three messages in all, two pages plus the one change, so the earlier records were not
		// sent again.
		assertEquals(3, published("Scheduled", 0).size() + published("Rescheduled", 0).size());
	}

	/**
	 * A structure over a non-persistent object with the definition class MoutGLProcess: the host's
	 * transaction events (here a listener on MATRECTRANS) are copied into it, and the class's rules
	 * publish a material receipt with cost information when it is added, and nothing else.
	 */
	@Test
	public void glDefinitionClassPublishesOnlyWhatItsRulesKeep() throws Exception
	{
		// Creates the host table and the metadata of a non-persistent GLTXN object with one
		// DESCRIPTION column.
		WebApp.update("create table matrectrans (matrectransid bigint primary key, costinfo smallint, description varchar(50))");
		WebApp.update("insert into maxobject (objectname, persistent) values ('MATRECTRANS', 1), ('GLTXN', 0)");
		WebApp.update("insert into maxattribute (objectname, attributename, maxtype, length, persistent) values ('GLTXN', 'DESCRIPTION', 'ALN', 50, 0)");
		WebApp.update("insert into maxintobject (maxintobjectid, intobjectname, usewith, defclass) values (71, 'GLOS', 'INTEGRATION', 'psdi.iface.app.gl.MoutGLProcess')");
		WebApp.update("insert into maxintobjdetail (maxintobjdetailid, intobjectname, objectname, objectid, hierarchypath, objectorder, processorder) values (71, 'GLOS', 'GLTXN', 1, 'GLTXN', 1, 1)");
		WebApp.update("insert into maxintobjcols (maxintobjcolsid, intobjectname, objectname, objectid, hierarchypath, name, intobjfldtype) values (71, 'GLOS', 'GLTXN', 1, 'GLTXN', 'DESCRIPTION', 'NONPERSISTENT')");
		// A publish channel GLOSPublish over GLOS, enabled for EXTSYS1 with the MXXMLFILE end
		// point.
		WebApp.update("insert into maxifaceout (maxifaceoutid, ifacename, intobjectname, messagetype) values (71, 'GLOSPublish', 'GLOS', 'Publish')");
		WebApp.update("insert into maxextifaceout (maxextifaceoutid, extsysname, ifacename, enabled, endpointname) values (71, 'EXTSYS1', 'GLOSPublish', 1, 'MXXMLFILE')");
		for (String cache : new String[] { "INTOBJECT", "PUBLISHCHANNEL", "MAXEXTIFACEOUT" })
			MXServer.getMXServer().reloadMaximoCache(cache, true);
		// Publishes every MATRECTRANS event through GLOSPublish; what gets out is left to the
		// definition class.
		MboEventRegistry.Listener host = (mbo, kind) -> PublishChannelCache.getInstance().getPublishChannel("GLOSPublish").publish(mbo, true);
		MboEventRegistry.addListener("MATRECTRANS", host);
		try
		{
			MboSetRemote receipts = MXServer.getMXServer().getMboSet("MATRECTRANS", mic.getNewUserInfo());
			// Two receipts with ids 71 and 72, costinfo 0 and 1; then the costinfo 1 receipt is
			// changed.
			for (int costInfo = 0; costInfo < 2; costInfo++)
			{
				MboRemote receipt = receipts.add();
				receipt.setValue("matrectransid", 71 + costInfo);
				receipt.setValue("costinfo", costInfo);
				receipt.setValue("description", "GL cost " + costInfo);
			}
			receipts.save();
			receipts = MXServer.getMXServer().getMboSet("MATRECTRANS", mic.getNewUserInfo());
			receipts.setWhere("costinfo = 1");
			receipts.moveFirst().setValue("description", "GL cost changed");
			receipts.save();
		}
		finally
		{
			// Removed in finally so later saves of MATRECTRANS are not published.
			MboEventRegistry.removeListener("MATRECTRANS", host);
		}
		// Asks for 2 but expects 1, so published() waits the full 30 seconds and would catch a
		// late second message.
		List<String> messages = published("PublishGLOS", 2);
		assertEquals(1, messages.size());
		// Only the added receipt with costinfo 1 is expected, as an Add of GLTXN.
		assertTrue(messages.get(0), messages.get(0).contains("<GLTXN action=\"Add\"><DESCRIPTION>GL cost 1</DESCRIPTION>"));
	}
}
