/*
 * Exercises the embedded broker's queues from end to end. Messages enter inbound queues by posts
 * to /esqueue or through MEAQueueProcessor.writeToQueue, and outbound queues deliver to file and
 * push end points. Because consumers run asynchronously, each test polls the database, a folder or
 * a local HTTP server until the expected result appears. Failed messages are rewritten with
 * correct(), and some tests delete their MAXINTERROR and MAXINTERRORMSG rows afterwards. The
 * static MIC service, looked up once in start(), backs queue viewing, recovery and notifications.
 */
package psdi.iface.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import psdi.iface.WebApp;
import psdi.iface.app.extsystem.MaxQueueRemote;
import psdi.iface.mic.EntMicService;
import psdi.iface.mic.MicUtil;
import psdi.iface.router.EndPointTest;
import psdi.iface.servlet.InboundServiceTest;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * Inbound and outbound queues of the embedded broker with their consumers (the cron tasks of
 * CRONTASKINSTANCE, the message-driven beans of ejb-jar.xml), errors, queue administration and
 * notifications.
 */
public class QueueTest
{
	/**
	 * JNDI prefix of every queue used here; names such as sqin, cqin, sqout and admin are appended
	 * to it.
	 */
	static final String QUEUES = "jms/maximo/int/queues/";
	/**
	 * Assigned once in start() and shared by all tests for queue views, recovery and notification
	 * writes.
	 */
	static EntMicService mic;

	@BeforeClass
	public static void start() throws Exception
	{
		// Set before WebApp.url() and the MIC lookup so that anything read while they run sees the
		// 500 value.
		System.setProperty("mxe.int.mdbdelay", "500");
		WebApp.url();
		mic = (EntMicService) MXServer.getMXServer().lookup("MIC");
	}

	/**
	 * Polls the first column of the query up to 120 times, 500 ms apart (about 60 seconds), and
	 * returns on the first match. expected must not be null, because equals is called on it.
	 */
	static void waitFor(String expected, String sql, Object... params) throws Exception
	{
		for (int i = 0; i < 120; i++)
		{
			if (expected.equals(WebApp.value(sql, params)))
				return;
			Thread.sleep(500);
		}
		// Queries once more after the time runs out, so a failure reports the last value seen.
		assertEquals(expected, WebApp.value(sql, params));
	}

	static String create(String assetnum, String description)
	{
		return InboundServiceTest.asset("Create", assetnum, description);
	}

	@Test
	public void sequentialQueueIsDrainedByItsCronTask() throws Exception
	{
		// A 200 status only says the post was accepted; the asset shows up later, when the queue's
		// consumer has processed it.
		assertEquals(200, WebApp.send("POST", "/esqueue/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "QS-1", "Queued")).status);
		waitFor("Queued", "select description from asset where assetnum = 'QS-1'");
	}

	@Test
	public void continuousQueueIsProcessedByItsBean() throws Exception
	{
		WebApp.send("POST", "/esqueue/EXTSYS1/MXASSETCreate", create("QC-1", "Continuous"));
		waitFor("Continuous", "select description from asset where assetnum = 'QC-1'");
	}

	@Test
	public void sequentialQueueHoldsAtAnErrorUntilItIsCorrected() throws Exception
	{
		// The synchronous /es path creates QE-1 first, so the Add of the same asset below fails on
		// the queue.
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "QE-1", "First"));
		// Forcing action Add on an asset that already exists makes this the failing message at the
		// head of sqin.
		WebApp.send("POST", "/esqueue/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "QE-1", "Again").replace("<ASSET>", "<ASSET action=\"Add\">"));
		// QE-3 is valid but queued behind the failure; the test expects it to wait there.
		WebApp.send("POST", "/esqueue/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "QE-3", "Behind"));
		// The error row for sqin must reach status HOLD with deleteflag 0 before the queue is
		// checked for blocking.
		waitFor("HOLD 0", "select status || ' ' || deleteflag from maxinterror where queuename = ?", QUEUES + "sqin");
		assertTrue(WebApp.value("select errordata from maxinterrormsg where errordata like '%QE-1%'").contains("QE-1"));
		// Six seconds with QE-3 still missing shows that the sequential queue does not skip the
		// held message.
		Thread.sleep(6000);
		assertEquals(null, WebApp.value("select description from asset where assetnum = 'QE-3'"));

		// Rewriting the failed QE-1 message into a Sync of QE-2 lets the queue go on; QE-2 and
		// then QE-3 must appear and the error table must end up empty.
		correct("QE-1", InboundServiceTest.asset("Sync", "QE-2", "Corrected"));
		waitFor("Corrected", "select description from asset where assetnum = 'QE-2'");
		waitFor("Behind", "select description from asset where assetnum = 'QE-3'");
		assertEquals("0", WebApp.value("select count(*) from maxinterror"));
	}

	@Test
	public void untransactedSequentialQueueTakesTheKeptMessagesThatHaveData() throws Exception
	{
		// Cleared in the finally block so later tests run with session transactions again.
		System.setProperty("mxe.int.disablejmssessiontx", "1");
		try
		{
			WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "QK-1", "First"));
			// A body that is not a message; the test expects it kept as an error row whose
			// errordata is null.
			WebApp.send("POST", "/esqueue/EXTSYS1/MXASSETInterface", "no message");
			waitFor("1", "select count(*) from maxinterrormsg where errordata is null");
			WebApp.send("POST", "/esqueue/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "QK-1", "Again").replace("<ASSET>", "<ASSET action=\"Add\">"));
			// Waits for the real failure to be recorded after the kept empty one.
			waitFor("1", "select count(*) from maxinterrormsg where errordata like '%QK-1%'");
			correct("QK-1", InboundServiceTest.asset("Sync", "QK-2", "Corrected"));
			waitFor("Corrected", "select description from asset where assetnum = 'QK-2'");
		}
		finally
		{
			System.clearProperty("mxe.int.disablejmssessiontx");
			// Deletes the maxinterror rows before the maxinterrormsg rows, because the subquery
			// finds them through maxinterrormsg; the reverse order would leave those rows behind.
			WebApp.update("delete from maxinterror where messageid in (select messageid from maxinterrormsg where errordata is null)");
			WebApp.update("delete from maxinterrormsg where errordata is null");
		}
	}

	@Test
	public void continuousQueueRetriesThenMovesTheMessageToItsErrorQueue() throws Exception
	{
		// Creating QC-2 synchronously first makes the Create sent to the continuous queue fail.
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "QC-2", "First"));
		WebApp.send("POST", "/esqueue/EXTSYS1/MXASSETCreate", create("QC-2", "Again"));
		// The error row on cqin, with its service name and deleteflag 0, shows that the message
		// has left the retry loop.
		waitFor("MXASSETCreate 0", "select ifacename || ' ' || deleteflag from maxinterror where queuename = ?", QUEUES + "cqin");
		// Counting with -1 and true expects no message left on cqin itself.
		assertEquals(0, mic.viewQueueData(QUEUES + "cqin", null, -1, mic.getNewUserInfo(), true));
		correct("QC-2", create("QC-3", "From the error queue"));
		waitFor("From the error queue", "select description from asset where assetnum = 'QC-3'");
		// The maxinterrormsg rows are deleted first, since they are found through the maxinterror
		// rows of cqin.
		WebApp.update("delete from maxinterrormsg where messageid in (select messageid from maxinterror where queuename = ?)", QUEUES + "cqin");
		WebApp.update("delete from maxinterror where queuename = ?", QUEUES + "cqin");
	}

	/**
	 * Saves a correction of the failed message that holds an asset, as the error application does.
	 */
	static void correct(String assetnum, String message) throws Exception
	{
		// msgdata holds the compressed bytes and msglength the uncompressed UTF-8 length. Rows
		// match by LIKE on errordata, so "QE-1" rewrites every failed message that contains that
		// text, including one for QE-10.
		byte[] corrected = message.getBytes(StandardCharsets.UTF_8);
		WebApp.update("update maxinterrormsg set msgdata = ?, msglength = ? where errordata like ?", MessageUtil.compressMessage(corrected), corrected.length, "%" + assetnum + "%");
	}

	@Test
	public void outboundQueueDeliversToTheEndPoint() throws Exception
	{
		// A fresh folder becomes the FILEDIR of the MXXMLFILE end point, so only this test's
		// output lands in it.
		Path dir = Files.createTempDirectory("out");
		EndPointTest.setProperty("MXXMLFILE", "FILEDIR", dir.toString());
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("SENDER", "EXTSYS1");
		properties.put("INTERFACE", "MXASSETInterface");
		properties.put("endpoint", "MXXMLFILE");
		new MEAQueueProcessor().writeToQueue(create("QO-1", "Out").getBytes(StandardCharsets.UTF_8), properties, QUEUES + "sqout");
		// Waits up to 60 × 500 ms for the first file, then reads whichever file is listed first.
		for (int i = 0; i < 60 && dir.toFile().list().length == 0; i++)
			Thread.sleep(500);
		assertTrue(new String(Files.readAllBytes(dir.toFile().listFiles()[0].toPath()), StandardCharsets.UTF_8).contains("QO-1"));
	}

	@Test
	public void queueAdministration() throws Exception
	{
		String queue = QUEUES + "admin";
		// A sequential inbound queue row with id 99 and maxtrycount 1; the cache is reloaded right
		// after so that the queue is known before messages are written to it.
		WebApp.update("insert into maxqueue (maxqueueid, queuename, isinbound, issequential, qconfactjndiname, maxtrycount) values (99, ?, 1, 1, 'jms/maximo/int/cf/intcf', 1)", queue);
		MaxQueueCache.getInstance().reload();
		MaxQueueCache.getInstance().canCreateConnectionTo(queue);
		// Two Create messages; nothing later in the test expects them to be consumed, so the
		// counts below start from 2.
		for (String assetnum : new String[] { "QA-1", "QA-2" })
		{
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("SENDER", "EXTSYS1");
			properties.put("INTERFACE", "MXASSETCreate");
			new MEAQueueProcessor().writeToQueue(create(assetnum, "Admin").getBytes(StandardCharsets.UTF_8), properties, queue);
		}

		MboSetRemote queues = MXServer.getMXServer().getMboSet("MAXQUEUE", mic.getNewUserInfo());
		queues.setWhere("queuename = '" + queue + "'");
		MaxQueueRemote maxQueue = (MaxQueueRemote) queues.moveFirst();
		// -1 for maxcount makes viewQueue return one file path per message; the second path holds
		// QA-2, the second one written.
		maxQueue.setValue("maxcount", -1);
		List<String> files = maxQueue.viewQueue();
		assertEquals(2, files.size());
		assertTrue(new String(Files.readAllBytes(new File(files.get(1)).toPath()), StandardCharsets.UTF_8).contains("QA-2"));
		// With countonly set, viewQueue ends in an MXException whose first parameter is the count,
		// here "2".
		maxQueue.setValue("countonly", true);
		assertEquals("2", error(() -> maxQueue.viewQueue()));
		// Deleting one message reports "1" the same way and leaves one message on the queue.
		maxQueue.setValue("deletecount", 1);
		assertEquals("1", error(() -> maxQueue.deleteQueue()));

		// View files go to a folder named after the queue with slashes turned to dots, for example
		// jms.maximo.int.queues.admin; emptying it first lets the count after the call reflect
		// only that call.
		File view = new File(MicUtil.getMeaGlobalDir(), "view/" + queue.replace('/', '.'));
		for (File file : view.listFiles())
			file.delete();
		// %1$s fills both the opening and the closing tag with the same operation name.
		String request = "<mic%1$s xmlns=\"urn:integration\"><queueName>" + queue + "</queueName><count>-1</count></mic%1$s>";
		assertTrue(WebApp.send("POST", "/ss/MIC", String.format(request, "viewQueueDataApi")).body.contains("micviewQueueDataApiResponse"));
		// One file is expected: the single message left after the delete.
		assertEquals(1, view.list().length);

		Map<String, String> properties = new HashMap<String, String>();
		// Flat key/value pairs, read two at a time into the property map.
		String[] recovery = { "destjndiname", queue, "SENDER", "EXTSYS1", "INTERFACE", "MXASSETCreate", "destination", "EXTSYS1", "interfacetype", "MAXIMO", "MEAMessageID", "R-1" };
		for (int i = 0; i < recovery.length; i += 2)
			properties.put(recovery[i], recovery[i + 1]);
		// Writes the recovery file for QA-3; processJMSRecovery is expected to put it back, so the
		// queue holds 2: the one left plus the recovered one.
		XMLUtils.writeDocumentToXMLFile(MessageUtil.convertBytesToRecoveryData(create("QA-3", "Recovered").getBytes(StandardCharsets.UTF_8), properties),
			MessageUtil.getJMSREcoveryFileName(properties));
		mic.processJMSRecovery(queue, mic.getNewUserInfo());
		assertEquals(2, mic.viewQueueData(queue, null, -1, mic.getNewUserInfo(), true));

		// A count of -1 deletes everything, leaving the queue empty.
		WebApp.send("POST", "/ss/MIC", String.format(request, "deleteQueueData"));
		assertEquals(0, mic.viewQueueData(queue, null, -1, mic.getNewUserInfo(), true));

		// As in the hold test, a duplicate Add leaves a held error message on sqin.
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "QA-4", "First"));
		WebApp.send("POST", "/esqueue/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "QA-4", "Again").replace("<ASSET>", "<ASSET action=\"Add\">"));
		waitFor("1", "select count(*) from maxinterrormsg where errordata like '%QA-4%'");
		String id = WebApp.value("select messageid from maxinterrormsg where errordata like '%QA-4%'");
		// Deletes that message by a selector on MEAMessageID; a reply containing ">1<" means one
		// message was removed.
		assertTrue(WebApp.send("POST", "/ss/MIC", "<micdeleteQueueData xmlns=\"urn:integration\"><queueName>" + QUEUES + "sqin</queueName><selector>MEAMessageID = '"
			+ id + "'</selector><count>1</count></micdeleteQueueData>").body.contains(">1<"));
		// The union checks both error tables at once for the deleted message id.
		assertEquals("0", WebApp.value("select count(*) from (select messageid from maxinterror union all select messageid from maxinterrormsg) where messageid = ?", id));
	}

	/**
	 * Lets the lambdas given to error() throw checked exceptions.
	 */
	interface Call
	{
		void run() throws Exception;
	}

	/**
	 * The parameter of the message that a call ends with.
	 */
	static String error(Call call) throws Exception
	{
		try
		{
			call.run();
		}
		catch (MXException e)
		{
			// The first message parameter holds the value asserted on, such as a count.
			return e.getParameters()[0].toString();
		}
		// A call that ends without an MXException fails the test; the return below only satisfies
		// the compiler.
		fail("no message");
		return null;
	}

	@Test
	public void notificationsGoOutByMailAndPush() throws Exception
	{
		StringBuilder pushed = new StringBuilder();
		// Port 0 binds a free port. The handler collects each request body so the push can be
		// checked.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", exchange -> {
			pushed.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		http.start();
		// Points the ANDROIDPUSH end point at the local server's /push path.
		EndPointTest.setProperty("ANDROIDPUSH", "URL", "http://localhost:" + http.getAddress().getPort() + "/push");
		try
		{
			// One notification for each option, each written in its own transaction and committed.
			for (String option : new String[] { "EMAIL", "SILENT" })
			{
				Map<String, String> properties = new HashMap<String, String>();
				properties.put("destjndiname", mic.getQueueToWrite());
				properties.put("persontonotify", "MAXADMIN");
				properties.put("usernotfoption", option);
				properties.put("eventname", "MXASSETCHANGE");
				properties.put("eventosname", "MXASSET");
				MXTransaction txn = new MXTransaction();
				mic.writeDataToNotificationQueue(txn, "MAXADMIN", properties, mic.getNewUserInfo(), null, "Asset P-1 changed", false);
				txn.commit();
			}
			// The EMAIL notification is expected as a mailoutbox row with address, subject and
			// body.
			waitFor("maxadmin@localhost An asset has changed Asset P-1 changed", "select toaddr || ' ' || subject || ' ' || body from mailoutbox");
			// Waits up to 30 seconds for the push request to arrive.
			for (int i = 0; i < 60 && pushed.length() == 0; i++)
				Thread.sleep(500);
			assertTrue(pushed.toString(), pushed.toString().contains("DEVICE1") && pushed.toString().contains("Asset P-1 changed"));
			// One osusernotification row per option, so two in all.
			assertEquals("2", WebApp.value("select count(*) from osusernotification where eventforuser = 'MAXADMIN'"));
		}
		finally
		{
			// Stops at once, even if the test failed.
			http.stop(0);
		}
	}
}
