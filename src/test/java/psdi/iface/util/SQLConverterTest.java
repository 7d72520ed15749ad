/*
 * Runs configuration exports through EntMicService.tryObjectStructure with semicolon-separated
 * command strings and through SQLConverter.convert with request-style parameters, then reads the
 * written files from the global directory. mic and user are set once in start and shared by every
 * test. read checks that DBC output is well-formed XML before returning the text.
 */
package psdi.iface.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.iface.WebApp;
import psdi.iface.mic.EntMicService;
import psdi.iface.mic.MicUtil;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Configuration export as DBC and SQL scripts through the service that the command-line tool
 * calls, and through the parameter front end.
 */
public class SQLConverterTest
{
	static EntMicService mic;
	static UserInfo user;

	@BeforeClass
	public static void start() throws Exception
	{
		WebApp.url();
		mic = (EntMicService) MXServer.getMXServer().lookup("MIC");
		user = MXServer.getMXServer().getSystemUserInfo();
	}

	public static String read(String dir, String file) throws Exception
	{
		// The file is looked up as dir/file under the global directory.
		File f = new File(MicUtil.getMeaGlobalDir(false), dir + File.separator + file);
		if (file.endsWith(".dbc"))
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External DTD loading is off, so a .dbc file only has to be well-formed; the parse
			// result is discarded, and a parse error fails the test.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newDocumentBuilder().parse(f);
		}
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void definitions() throws Exception
	{
		// The first field picks the kind of export, here the MXASSET object structure, and the
		// last field is the output file name.
		mic.tryObjectStructure("DBC", "OS;0;0;MXASSET;0;null;null;null;null;cfgos.dbc", user);
		String os = read("os", "cfgos.dbc");
		// HIERARCHYPATH ASSET/ASSETMETER shows that the child object is exported with its parent.
		assertTrue(os, os.contains("<insert table=\"MAXINTOBJECT\">") && os.contains("column=\"HIERARCHYPATH\" string=\"ASSET/ASSETMETER\""));
		mic.tryObjectStructure("DBC", "MEA;0;0;0;MXASSETInterface;MXASSETPublish;0;null;cfgmea.sqs", user);
		String mea = read("mea", "cfgmea.sqs");
		assertTrue(mea, mea.contains("insert into maxifacein (") && mea.contains("insert into maxextifaceout (") && mea.contains("'MXASSETPublish'"));
	}

	@Test
	public void dataAndChanges() throws Exception
	{
		// The doubled quote stores one apostrophe, and the export must double it again and leave
		// out rowstamp.
		WebApp.update("insert into asset (assetid, assetnum, siteid, description) values (1601, 'CFG-1', 'S1', 'O''Neil pump')");
		mic.tryObjectStructure("DBC", "TABLE;0;0;asset;assetnum = 'CFG-1';0;null;cfg.db2", user);
		String table = read("table", "cfg.db2");
		assertTrue(table, table.contains("'CFG-1', null, null, 'O''Neil pump'") && !table.contains("rowstamp"));
		mic.tryObjectStructure("DBC", "BYOS;0;0;MXASSET;assetnum = 'CFG-1';0;null;cfgbyos.sql", user);
		assertTrue(read("os", "cfgbyos.sql").contains("'O''Neil pump'"));
		// A structure name holding a quote, with a where of 1=1, leaves the output file empty.
		mic.tryObjectStructure("DBC", "BYOS;0;0;O'NEIL;1=1;0;null;cfgbyos.sql", user);
		assertEquals("", read("os", "cfgbyos.sql"));
		try
		{
			// END before any START is refused with SKIP_TRANSACTION.
			mic.tryObjectStructure("DBC", "END;0;0;1;null;cfgend.dbc", user);
			fail("END before START");
		}
		catch (MXException e)
		{
			assertEquals("SKIP_TRANSACTION", e.getErrorKey());
		}
		// START begins recording, and after the update END writes the changed description into
		// record/cfgend.dbc.
		mic.tryObjectStructure("DBC", "START;0;0;cfg.dbc", user);
		WebApp.update("update asset set description = 'Changed' where assetnum = 'CFG-1'");
		mic.tryObjectStructure("DBC", "END;0;0;1;MAXINTOBJECT;cfgend.dbc", user);
		String end = read("record", "cfgend.dbc");
		assertTrue(end, end.contains("column=\"DESCRIPTION\" string=\"Changed\"") && !end.contains("P-1"));
	}

	@Test
	public void parameterFrontEnd() throws Exception
	{
		SQLConverter converter = new SQLConverter();
		Map<String, String[]> params = new HashMap<String, String[]>();
		// Each row is an expected error key plus at most one parameter added before the call, so
		// parameters build up: none gives missingsource, source es alone gives missingfilename,
		// and filename cfges without an extension gives missingextension.
		for (String[] missing : new String[][] { { "missingsource" }, { "missingfilename", "source", "es" }, { "missingextension", "filename", "cfges" } })
		{
			if (missing.length > 1)
				params.put(missing[1], new String[] { missing[2] });
			try
			{
				converter.convert(params, user);
				fail(missing[0]);
			}
			catch (MXException e)
			{
				assertEquals(missing[0], e.getErrorKey());
			}
		}
		params.put("filename", new String[] { "cfges.csv" });
		params.put("name", new String[] { "MXASSETInterface" });
		new SQLConverter().convert(params, user);
		String csv = read("eservice", "cfges.csv");
		assertTrue(csv, csv.contains("\"MXASSETInterface\"") && csv.contains("\"EXTSYS1\"") && !csv.contains("commit"));
		String[] lines = csv.split("\n");
		// split with -1 keeps trailing empty fields, so the header and the first data line must
		// have the same field count.
		assertEquals(csv, lines[0].split(",", -1).length, lines[1].split(",", -1).length);
		params.put("source", new String[] { "gldir" });
		// The gldir source returns the global directory path, with a trailing separator, as its
		// bytes.
		assertEquals(MicUtil.getMeaGlobalDir(false) + File.separator, new String(converter.convert(params, user)));
	}

	@Test
	public void workCenterWithoutObjectStructuresOrUser() throws Exception
	{
		Map<String, String[]> params = new HashMap<String, String[]>();
		// A work center export with only a name, description and file name still writes a _auth
		// file whose GROUPNAME is the work center name.
		params.put("source", new String[] { "wc" });
		params.put("workcenter", new String[] { "CFGWC" });
		params.put("description", new String[] { "Center" });
		params.put("filename", new String[] { "cfgwc.dbc" });
		new SQLConverter().convert(params, user);
		String auth = read("workcenter", "cfgwc_auth.dbc");
		assertTrue(auth, auth.contains("column=\"GROUPNAME\" string=\"CFGWC\""));
	}

	@Test
	public void tenant() throws Exception
	{
		WebApp.update("create table cfgtenant (id integer primary key, tenantid integer, name varchar(20), rowstamp bigint)");
		WebApp.update("insert into cfgtenant values (1, 1, 'mine', 1), (2, 2, 'other', 2)");
		// The two maxtable rows pair CFGTENANT with TENANT and ASSET with SYSTEM.
		WebApp.update("insert into maxtable values ('CFGTENANT', 'TENANT'), ('ASSET', 'SYSTEM')");
		File cos = Files.createTempDirectory("cos").toFile();
		new File(cos, "attach-1").mkdir();
		Files.write(new File(cos, "attach-1/doc.txt").toPath(), "attached".getBytes());
		System.setProperty("mxe.cos.dir", cos.getPath());
		System.setProperty("mxe.mt.enabled", "1");
		try
		{
			// The TENANT export for T1 writes T1_zip/T1.zip and T1_zip/T1_attachment.zip under the
			// working directory; the property and the tenant context are cleared in finally.
			mic.tryObjectStructure("DBC", "TENANT;1;0;T1;1;storagetype = 'TENANT';attach;image;url;key;secret;cfg.sql", user);
		}
		finally
		{
			System.clearProperty("mxe.mt.enabled");
			MXServer.clearTenantContext();
		}
		try (ZipFile data = new ZipFile("T1_zip/T1.zip"); ZipFile attached = new ZipFile("T1_zip/T1_attachment.zip"))
		{
			assertEquals(1, data.size());
			String sql = new String(data.getInputStream(data.getEntry("CFGTENANT.sql")).readAllBytes(), StandardCharsets.UTF_8);
			// CFGTENANT.sql deletes tenant 1's rows and holds only the row with tenantid 1.
			assertTrue(sql, sql.contains("delete from cfgtenant where tenantid = 1") && sql.contains("'mine'") && !sql.contains("'other'"));
			assertTrue(attached.getEntry("doc.txt") != null);
		}
		finally
		{
			// Deletes the files first, because File.delete removes a directory only when it is
			// empty.
			for (File f : new File("T1_zip").listFiles())
				f.delete();
			new File("T1_zip").delete();
		}
	}
}
