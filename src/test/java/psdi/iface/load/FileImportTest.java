/*
 * Drives file imports the way the web client's import dialog does. importFile opens the EXTSYS
 * application on EXTSYS1, selects one enterprise service, fills the options of a LoadBean and
 * posts an importdata event with the uploaded text. Later checks then poll the asset table, read
 * counts from the options record, or open the error extract named by the URL the session opened.
 * The static app field is replaced by each import, so the checks after an import read from that
 * import's session. A last test covers the REST importfile action and export and delete through
 * MAXIFACELOAD records.
 */
package psdi.iface.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.iface.WebApp;
import psdi.iface.app.common.MaxIfaceLoadRemote;
import psdi.iface.app.common.MaxIfaceLoadSetRemote;
import psdi.iface.mic.MicUtil;
import psdi.iface.servlet.InboundServiceTest;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.webclient.beans.extsystem.LoadBean;
import psdi.webclient.beans.interror.ExtractErrorsBean;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.controller.WebClientSession;

/**
 * File import through the web client's import dialog (LoadBean on an enterprise service of
 * EXTSYS1): flat and JSON files to the inbound queue, previews and the error extract.
 */
public class FileImportTest
{
	/**
	 * Replaced by each importFile call; tests read opened URLs and message boxes from the latest
	 * one.
	 */
	static AppInstance app;

	@BeforeClass
	public static void start() throws Exception
	{
		System.setProperty("mxe.int.mdbdelay", "500");
		WebApp.url();
	}

	/**
	 * Checks up to 120 times, 500 ms apart, then asserts once more so a failure reports the last
	 * value.
	 */
	static void waitFor(String expected, String sql) throws Exception
	{
		for (int i = 0; i < 120 && !expected.equals(WebApp.value(sql)); i++)
			Thread.sleep(500);
		assertEquals(expected, WebApp.value(sql));
	}

	/**
	 * Opens the import dialog of an enterprise service of EXTSYS1 with the options and the file,
	 * and sends the event importdata; gives the dialog's bean.
	 */
	static LoadBean importFile(String service, String fileName, String content, String fileType, boolean preview, boolean extract) throws Exception
	{
		// A new session for each import keeps opened URLs and message boxes apart between calls.
		WebClientSession session = new WebClientSession(MXServer.getMXServer().getUserInfo("maxadmin", "maxadmin"), null);
		app = session.openApp("EXTSYS", "MAXEXTSYSTEM", new AppBean());
		app.getAppBean().setAppWhere("extsysname = 'EXTSYS1'");
		DataBean services = app.addBean("services", new DataBean(), app.getAppBean(), "MAXEXTIFACEIN");
		// Walks the service rows until getMbo gives null and makes the matching one current; if
		// none matches, the current row is left as it was.
		for (int i = 0; services.getMbo(i) != null; i++)
			if (services.getMbo(i).getString("ifacename").equals(service))
				services.setCurrentRow(i);
		// The load bean hangs off the services bean, so it works on the selected service.
		LoadBean load = app.addBean("load", new LoadBean(), services, "MAXIFACELOAD");
		// setup() gives the non-persistent options record that the dialog edits.
		MboRemote options = ((NonPersistentMboSetRemote) load.getMboSet()).setup();
		options.setValue("filetype", fileType);
		options.setValue("ispreview", preview);
		options.setValue("isfileextract", extract);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bytes.write(content.getBytes(StandardCharsets.UTF_8));
		// The upload is stored under importfile with the same value as file name and path.
		app.put("importfile", new UploadFile(fileName, fileName, "text/plain", bytes));
		// The event targets the bean id "load" given to addBean above.
		session.handleEvent(new WebClientEvent("importdata", "load", null, session));
		return load;
	}

	@Test
	public void flatFileGoesThroughTheInboundQueue() throws Exception
	{
		// First line: system and service; second: header; the quoted field keeps its comma, so
		// FF-1's description is "Pump, flat".
		importFile("MXASSETInterface", "assets.txt", "EXTSYS1,MXASSETInterface\nASSETNUM,SITEID,DESCRIPTION\nFF-1,S1,\"Pump, flat\"\nFF-2,S1,Fan\n", "FLAT", false, false);
		// FF-2 is waited for, after which FF-1 is only read once.
		waitFor("Fan", "select description from asset where assetnum = 'FF-2'");
		assertEquals("Pump, flat", WebApp.value("select description from asset where assetnum = 'FF-1'"));
	}

	@Test
	public void jsonFileGoesThroughTheInboundQueue() throws Exception
	{
		importFile("MXASSETInterface", "assets.json", "[{\"assetnum\":\"JF-1\",\"siteid\":\"S1\",\"description\":\"Json one\"},"
			+ "{\"assetnum\":\"JF-2\",\"siteid\":\"S1\",\"description\":\"Json two\"}]", "JSON", false, false);
		waitFor("Json two", "select description from asset where assetnum = 'JF-2'");
		assertEquals("Json one", WebApp.value("select description from asset where assetnum = 'JF-1'"));
	}

	@Test
	public void previewWritesTheFailingRecordsIntoTheExtractFile() throws Exception
	{
		// PX-1 is created first, so the Add in the file fails for it.
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "PX-1", "Exists"));
		// Preview with extract: of 2 records, 1 is valid and 1 invalid, and PX-2 is not created
		// because nothing is committed.
		LoadBean load = importFile("MXASSETInterface", "preview.txt", "EXTSYS1,MXASSETInterface,Add\nASSETNUM,SITEID,DESCRIPTION\nPX-1,S1,Twice\nPX-2,S1,New\n", "FLAT", true, true);
		MboRemote options = load.getMbo();
		assertEquals("2 1 1", options.getInt("totaldoc") + " " + options.getInt("validdoc") + " " + options.getInt("invaliddoc"));
		assertEquals(null, WebApp.value("select description from asset where assetnum = 'PX-2'"));
		String url = app.getOpenedURLs().get(0);
		// The URL points to the error extract of EXTSYS1, named after the preview.
		assertTrue(url, url.startsWith("/intdownload/errorextract/EXTSYS1/flatfiles/preview_"));
		// substring(13) drops "/intdownload/" (13 characters); the rest is a path under the global
		// directory.
		String extract = Files.readString(new File(MicUtil.getMeaGlobalDir(), url.substring(13)).toPath());
		// The extract repeats the system and service line without the action, and adds a
		// MAXINTERRORMSG column to the header.
		assertTrue(extract, extract.startsWith("EXTSYS1,MXASSETInterface\nASSETNUM,SITEID,DESCRIPTION,MAXINTERRORMSG\nPX-1,S1,Twice,"));
		// Three lines: the system line, the header and the one failing record.
		assertEquals(3, extract.split("\n").length);
	}

	@Test
	public void jsonPreviewExtractIsNamedAfterTheFile() throws Exception
	{
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "JX-1", "Exists"));
		// In JSON the action is given per record with _action; only JX-1, which already exists, is
		// expected to fail.
		importFile("MXASSETInterface", "assets.json", "[{\"assetnum\":\"JX-1\",\"siteid\":\"S1\",\"_action\":\"Add\"},{\"assetnum\":\"JX-2\",\"siteid\":\"S1\"}]", "JSON", true, true);
		String url = app.getOpenedURLs().get(0);
		assertTrue(url, url.startsWith("/intdownload/errorextract/EXTSYS1/jsonfiles/assets_"));
		String extract = Files.readString(new File(MicUtil.getMeaGlobalDir(), url.substring(13)).toPath());
		// The JSON extract holds the failing record as XML with its recordexists reason, and not
		// the good record.
		assertTrue(extract, extract.contains("<ASSETNUM>JX-1</ASSETNUM>") && extract.contains("recordexists") && !extract.contains("JX-2"));
	}

	@Test
	public void emptyFilePreviewsAndAFailureOfAFileWithoutNameIsShown() throws Exception
	{
		// A file with only the system line and the header still previews successfully.
		LoadBean load = importFile("MXASSETInterface", "empty.txt", "EXTSYS1,MXASSETInterface\nASSETNUM,SITEID\n", "FLAT", true, false);
		assertTrue(load.getMbo().getString("warningmsg"), load.getMbo().getString("warningmsg").contains("preview_successful"));
		// An empty file name on a real import is expected to end in the import_process_error
		// message box.
		importFile("MXASSETInterface", "", "EXTSYS1,MXASSETCreate\nASSETNUM,SITEID\nNN-1,S1\n", "FLAT", false, false);
		assertEquals("import_process_error", app.getWebClientSession().getMessageBoxes().get(0).getErrorKey());
	}

	@Test
	public void failedMessagesOfAnImportAreExtractedFromTheExtractList() throws Exception
	{
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "EX-1", "Exists"));
		// Not a preview, so the records go through the queue with extract on; EX-1 fails and EX-2
		// is created.
		importFile("MXASSETCreate", "create.txt", "EXTSYS1,MXASSETCreate\nASSETNUM,SITEID,DESCRIPTION\nEX-1,S1,Again\nEX-2,S1,Created\n", "FLAT", false, true);
		waitFor("Created", "select description from asset where assetnum = 'EX-2'");
		// The failed message takes status EXTRACT instead of being held.
		waitFor("EXTRACT", "select status from maxinterror where ifacename = 'MXASSETCreate'");
		// The extract row counts 2 imported records and 1 sent to the queue for this source file.
		assertEquals("2 1", WebApp.value("select importedcount || ' ' || filetoqueue from maxinterrorextract where sourcefile = 'create.txt'"));

		ExtractErrorsBean list = app.addBean("extracts", new ExtractErrorsBean(), null, "MAXINTERROREXTRACT");
		list.setAppWhere("sourcefile = 'create.txt'");
		WebClientEvent event = new WebClientEvent("extracterrors", "extracts", null, app.getWebClientSession());
		app.getWebClientSession().handleEvent(event);
		String url = app.getOpenedURLs().get(0);
		assertTrue(url, url.startsWith("/intdownload/errorextract/EXTSYS1/flatfiles/create_"));
		// This URL carries a query string, so the path is cut at '?' as well as after the
		// 13-character prefix.
		String extract = Files.readString(new File(MicUtil.getMeaGlobalDir(), url.substring(13, url.indexOf('?'))).toPath());
		assertTrue(extract, extract.startsWith("EXTSYS1,MXASSETCreate\nASSETNUM,SITEID,DESCRIPTION,MAXINTERRORMSG\nEX-1,S1,Again,"));
		assertEquals(3, extract.split("\n").length);
		// marked as handled, the message is dropped on its next delivery
		WebApp.update("update maxinterror set deleteflag = 1 where ifacename = 'MXASSETCreate'");
		waitFor("0", "select count(*) from maxinterror where ifacename = 'MXASSETCreate'");
	}

	@Test
	public void restImportAndExportThroughTheLoadRecord() throws Exception
	{
		// Basic authentication header for maxadmin.
		String basic = "Basic " + Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8));
		// A REST import of a CSV body; the reply counts the valid records, here 2.
		assertEquals("{\"validdoc\":2}", WebApp.send("POST", "/oslc/os/MXAPIASSET?action=importfile", "MXAPIASSET,ASSET\nASSETNUM,SITEID,DESCRIPTION\nRI-1,S1,Rest\nRI-2,S1,\"Rest, two\"\n",
			"Content-Type", "text/csv", "filetype", "FLAT", "Authorization", basic).body);
		assertEquals("Rest, two", WebApp.value("select description from asset where assetnum = 'RI-2'"));
		// RI-0 has no site, so the first file has 0 valid records and the second, which adds RI-3,
		// has 1.
		for (String[] file : new String[][] { { "0", "" }, { "1", "RI-3,S1,Good\n" } })
			assertEquals("{\"validdoc\":" + file[0] + "}", WebApp.send("POST", "/oslc/os/MXAPIASSET?action=importfile",
				"MXAPIASSET,ASSET\nASSETNUM,SITEID,DESCRIPTION\nRI-0,,No site\n" + file[1], "Content-Type", "text/csv", "filetype", "FLAT", "Authorization", basic).body);

		UserInfo user = MXServer.getMXServer().getUserInfo("maxadmin", "maxadmin");
		MboSetRemote assets = MXServer.getMXServer().getMboSet("ASSET", user);
		assets.setWhere("assetnum like 'RI-%'");
		MaxIfaceLoadRemote export = load("IFEXPORT", user);
		// Exports every RI- asset to a flat file and returns its name under the FLAT export
		// directory.
		String fileName = export.exportData(assets, "ASSET");
		byte[] file = Files.readAllBytes(new File(MicUtil.getAppExportDir("FLAT"), fileName).toPath());
		// The exported file starts with its own system and object line, which the delete below
		// reads back.
		assertTrue(new String(file, StandardCharsets.UTF_8).startsWith("MXASSET,ASSET\n"));
		MaxIfaceLoadRemote delete = load("IFIMPORT", user);
		// Importing the same file with action Delete removes all the RI- assets, RI-3 included.
		delete.setValue("action", "Delete");
		delete.importData(new ByteArrayInputStream(file));
		assertEquals("0", WebApp.value("select count(*) from asset where assetnum like 'RI-%'"));
	}

	/**
	 * Builds a MAXIFACELOAD record for export or import of ASSET through MXASSET as a flat file;
	 * the option picks which.
	 */
	static MaxIfaceLoadRemote load(String option, UserInfo user) throws Exception
	{
		MaxIfaceLoadSetRemote set = (MaxIfaceLoadSetRemote) MXServer.getMXServer().getMboSet("MAXIFACELOAD", user);
		set.setImportExport(option, "ASSET", "ASSET", false, 100);
		MaxIfaceLoadRemote load = (MaxIfaceLoadRemote) set.setup();
		load.setValue("intobjectname", "MXASSET");
		load.setValue("filetype", "FLAT");
		return load;
	}
}
