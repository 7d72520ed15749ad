package psdi.iface.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.tivoli.maximo.messagehub.IMHConsumer;
import com.ibm.tivoli.maximo.messagehub.MessageHubProviderFactory;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.iface.WebApp;
import psdi.iface.mic.EntMicService;
import psdi.iface.router.EndPointTest;
import psdi.iface.servlet.InboundServiceTest;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;

/**
 * Queues on the message hub MYHUB (the topics of EXTSYS2): inbound and outbound messages, their
 * consumer cron tasks, browsing over REST and the clean-up of error rows.
 */
public class MessageHubTest
{
	static EntMicService mic;

	@BeforeClass
	public static void start() throws Exception
	{
		WebApp.url();
		mic = (EntMicService) MXServer.getMXServer().lookup("MIC");
	}

	static String asset(String verb, String assetnum, String description)
	{
		return InboundServiceTest.asset(verb, assetnum, description);
	}

	static JSONArray browse(String path) throws Exception
	{
		WebApp.Reply reply = WebApp.send("GET", "/oslc/bamessages/MYHUB/" + path, null, "Authorization", "Basic bWF4YWRtaW46bWF4YWRtaW4=");
		assertEquals(reply.body, 200, reply.status);
		return (JSONArray) JSON.parse(new ByteArrayInputStream(reply.body.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void inboundTopicIsConsumedOnceAndHoldsAtAnError() throws Exception
	{
		assertEquals(200, WebApp.send("POST", "/esqueue/EXTSYS2/MXASSETInterface", asset("Sync", "KS-1", "On the hub")).status);
		QueueTest.waitFor("On the hub", "select description from asset where assetnum = 'KS-1'");

		// the group's position goes back to the start: the records already processed are skipped
		WebApp.update("update asset set description = 'Changed' where assetnum = 'KS-1'");
		Map<String, String> configs = new HashMap<String, String>();
		configs.put("topic", "kfkin");
		configs.put("group.id", "kfkin");
		IMHConsumer consumer = (IMHConsumer) MessageHubProviderFactory.getInstance("MYHUB").getMessageHubConsumer(configs);
		consumer.commit(Map.of(0, 0L, 1, 0L, 2, 0L));
		consumer.close();

		WebApp.send("POST", "/esqueue/EXTSYS2/MXASSETInterface", asset("Sync", "KS-2", "Bad").replace("<ASSET>", "<ASSET action=\"Add\">").replace("KS-2", "KS-1"));
		WebApp.send("POST", "/esqueue/EXTSYS2/MXASSETInterface", asset("Sync", "KS-3", "Behind"));
		QueueTest.waitFor("HOLD", "select status from maxinterror where queuename = 'kfkin'");
		Thread.sleep(6000);
		assertEquals("Changed", WebApp.value("select description from asset where assetnum = 'KS-1'"));
		assertEquals(null, WebApp.value("select description from asset where assetnum = 'KS-3'"));

		QueueTest.correct("KS-1", asset("Sync", "KS-4", "Corrected"));
		QueueTest.waitFor("Corrected", "select description from asset where assetnum = 'KS-4'");
		QueueTest.waitFor("Behind", "select description from asset where assetnum = 'KS-3'");
	}

	@Test
	public void continuousTopicRequeuesThenCopiesToItsErrorTopic() throws Exception
	{
		WebApp.send("POST", "/es/EXTSYS2/MXASSETInterface", asset("Sync", "KC-1", "First"));
		WebApp.send("POST", "/esqueue/EXTSYS2/MXASSETCreate", asset("Create", "KC-1", "Again"));
		WebApp.send("POST", "/esqueue/EXTSYS2/MXASSETCreate", asset("Create", "KC-2", "Created"));
		QueueTest.waitFor("Created", "select description from asset where assetnum = 'KC-2'");
		for (int i = 0; i < 60 && browse("kfkcinerr").isEmpty(); i++)
			Thread.sleep(500);
		JSONArray failed = browse("kfkcinerr");
		assertTrue(failed.toString(), ((Map<?, ?>) failed.get(0)).get("payload").toString().contains("KC-1"));
		assertEquals("1", ((Map<?, ?>) failed.get(0)).get("redelivered"));
		assertEquals("First", WebApp.value("select description from asset where assetnum = 'KC-1'"));
		QueueTest.waitFor("1", "select count(*) from msghuboffset where topic = 'kfkcinerr'");
		WebApp.update("delete from maxinterrormsg where messageid in (select messageid from maxinterror where queuename like 'kfk%')");
		WebApp.update("delete from maxinterror where queuename like 'kfk%'");
	}

	@Test
	public void publishedRecordsAndNotificationsReachTheirTopicsAtCommit() throws Exception
	{
		Path dir = Files.createTempDirectory("hubout");
		EndPointTest.setProperty("KFKXMLFILE", "FILEDIR", dir.toString());
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", asset("Sync", "KO-1", "Published"));
		mic.exportData("MXASSETPublish", "EXTSYS2", "assetnum = 'KO-1'", mic.getNewUserInfo(), 0);
		for (int i = 0; i < 60 && dir.toFile().list().length == 0; i++)
			Thread.sleep(500);
		assertTrue(new String(Files.readAllBytes(dir.toFile().listFiles()[0].toPath()), StandardCharsets.UTF_8).contains("KO-1"));

		Map<String, String> properties = new HashMap<String, String>();
		properties.put("destjndiname", "kfknotf");
		properties.put("persontonotify", "MXINTADM");
		properties.put("eventname", "KFKEVENT");
		properties.put("eventosname", "MXASSET");
		MXTransaction txn = new MXTransaction();
		mic.writeDataToNotificationQueue(txn, "MXINTADM", properties, mic.getNewUserInfo(), null, "Asset KO-1 changed", false);
		assertTrue(browse("kfknotf").toString().indexOf("KO-1") < 0);
		txn.commit();
		assertTrue(browse("kfknotf").toString().contains("Asset KO-1 changed"));
		assertEquals("1", WebApp.value("select count(*) from osusernotification where eventname = 'KFKEVENT'"));
	}

	@Test
	public void browsingPagesPartitionsAndGroups() throws Exception
	{
		for (String assetnum : new String[] { "KB-1", "KB-2", "KB-3", "KB-4" })
		{
			Map<String, String> properties = new HashMap<String, String>();
			properties.put("SENDER", assetnum);
			properties.put("INTERFACE", "MXASSETInterface");
			new MEAQueueProcessor().writeToMessageProvider(asset("Sync", assetnum, "Browsed").getBytes(StandardCharsets.UTF_8), properties, "kfknotf", "MYHUB", true);
		}
		// records of different partitions at the same offset are all listed
		assertEquals(4, browse("kfknotf?oslc.pageSize=20").stream().filter(m -> String.valueOf(((Map<?, ?>) m).get("SENDER")).startsWith("KB-")).count());
		JSONArray page = browse("kfknotf?oslc.pageSize=1&pageno=2");
		assertEquals(1, page.size());
		String partition = (String) ((Map<?, ?>) page.get(0)).get("partition");
		for (Object message : browse("kfknotf?partition=" + partition))
			assertEquals(partition, ((Map<?, ?>) message).get("partition"));
		// under a group only what it has not consumed is listed
		Map<String, String> configs = new HashMap<String, String>();
		configs.put("topic", "kfknotf");
		configs.put("group.id", "reader");
		IMHConsumer consumer = (IMHConsumer) MessageHubProviderFactory.getInstance("MYHUB").getMessageHubConsumer(configs);
		consumer.commit(Map.of(0, 100L, 1, 100L, 2, 100L));
		consumer.close();
		assertEquals(0, browse("kfknotf?groupid=reader").size());
	}

	@Test
	public void cleanUpDeletesFlaggedErrorRowsPastTheRetention() throws Exception
	{
		Timestamp old = new Timestamp(System.currentTimeMillis() - 25 * 3600000L);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Object[][] rows = { { 1001, "KE-1", 1, old }, { 1002, "KE-2", 1, now }, { 1003, "KE-3", 0, old } };
		for (Object[] row : rows)
		{
			WebApp.update("insert into maxinterror (maxinterrorid, messageid, queuename, deleteflag, changedate) values (?, ?, 'kfkout', ?, ?)", row);
			WebApp.update("insert into maxinterrormsg (maxinterrormsgid, messageid) values (?, ?)", row[0], row[1]);
		}
		MboSetRemote instances = MXServer.getMXServer().getMboSet("CRONTASKINSTANCE", mic.getNewUserInfo());
		instances.setWhere("instancename = 'CLEANUP'");
		KafkaErrorsCleanupCronTask task = new KafkaErrorsCleanupCronTask();
		task.setCrontaskInstance((CrontaskInstanceRemote) instances.moveFirst());
		task.cronAction();
		assertEquals("KE-2 KE-3", WebApp.value("select listagg(messageid, ' ') within group (order by messageid) from maxinterror where queuename = 'kfkout'"));
		assertEquals("2", WebApp.value("select count(*) from maxinterrormsg where messageid like 'KE-%'"));

		// with multi-tenancy, once for each active tenant
		WebApp.update("update maxinterror set changedate = ? where messageid = 'KE-2'", old);
		new KafkaTenantErrorsCleanUp().cleanErrors();
		MXServer.setTenantContext(mic.getNewUserInfo());
		assertEquals("KE-3", WebApp.value("select listagg(messageid, ' ') within group (order by messageid) from maxinterror where queuename = 'kfkout'"));
		WebApp.update("delete from maxinterror where queuename = 'kfkout'");
		WebApp.update("delete from maxinterrormsg where messageid like 'KE-%'");
	}
}
