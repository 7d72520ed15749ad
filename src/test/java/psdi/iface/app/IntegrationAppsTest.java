/*
 * Opens integration applications in a WebClientSession signed in as maxadmin. The situations they
 * act on are created through the web application's inbound endpoints and SQL. Tests then fire
 * WebClientEvents and check what the session returns: event results, message-box keys, current
 * pages and database rows. Queue processing happens asynchronously, so waitFor polls a query until
 * the expected value appears. The one session is shared by every test, so lastMessage reads the
 * newest message box it has collected.
 */
package psdi.iface.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.iface.WebApp;
import psdi.iface.servlet.InboundServiceTest;
import psdi.iface.app.intmsgtrk.MaxIntMsgTrk;
import psdi.iface.mic.EntMicService;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.beans.common.LaunchEntryDataBean;
import psdi.webclient.beans.extsystem.CreateIntTabDialogBean;
import psdi.webclient.beans.interror.ExtractErrorsBean;
import psdi.webclient.beans.interror.InterrorAppBean;
import psdi.webclient.beans.interror.InterrorDetailsBean;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.controller.WebClientSession;

/**
 * The applications of the integration framework on the web-client stand-in: message reprocessing,
 * launch in context, interface tables; and message tracking.
 */
public class IntegrationAppsTest
{
	/**
	 * Created once per class and shared by all tests.
	 */
	static WebClientSession session;

	@BeforeClass
	public static void start() throws Exception
	{
		// The web application must be running before the session, so the server and user maxadmin
		// exist.
		WebApp.url();
		session = new WebClientSession(MXServer.getMXServer().getUserInfo("maxadmin", "maxadmin"), MXSession.getSession());
	}

	static void waitFor(String expected, String sql) throws Exception
	{
		// Polls up to 60 times at 500 ms, about 30 seconds, then asserts, so a timeout reports the
		// last value seen.
		for (int i = 0; i < 60 && !expected.equals(WebApp.value(sql)); i++)
			Thread.sleep(500);
		assertEquals(expected, WebApp.value(sql));
	}

	static String lastMessage()
	{
		// Throws when the session has shown no message box yet.
		return session.getMessageBoxes().get(session.getMessageBoxes().size() - 1).getErrorKey();
	}

	static int event(String type, String target, int row) throws Exception
	{
		// The row picks which record of the target bean the event applies to.
		WebClientEvent event = new WebClientEvent(type, target, null, session);
		event.setRow(row);
		return session.handleEvent(event);
	}

	/**
	 * A message held on the sequential inbound queue (a second Add of an asset) for the error
	 * application.
	 */
	static AppInstance heldMessage(String assetnum) throws Exception
	{
		// The first Sync creates the asset at once. The second, sent as an Add of the same
		// assetnum through the queue, fails and is held, with status HOLD and deleteflag 0.
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", assetnum, "First"));
		WebApp.send("POST", "/esqueue/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", assetnum, "Again").replace("<ASSET>", "<ASSET action=\"Add\">"));
		waitFor("HOLD 0", "select status || ' ' || deleteflag from maxinterror where ifacename = 'MXASSETInterface'");
		// The extract table bean is added by hand under the name the error application expects.
		AppInstance app = session.openApp("interror", "MAXINTERROR", new InterrorAppBean());
		app.addBean("select_error_extract_table", new ExtractErrorsBean(), null, "MAXINTERROREXTRACT");
		return app;
	}

	@Test
	public void correctedMessageIsReprocessedFromTheDetailDialog() throws Exception
	{
		AppInstance app = heldMessage("RP-1");
		// The detail event returns 1 and moves to the details page, whose bean over MAXINTERRORMSG
		// is then added.
		assertEquals(1, event("detail", "interror", 0));
		assertEquals("details", app.getCurrentPageId());
		InterrorDetailsBean details = app.addBean("details", new InterrorDetailsBean(), app.getAppBean(), "MAXINTERRORMSG");
		// The held data is replaced by a corrected message for a new assetnum, RP-2.
		details.getMbo().setValue("errordata", InboundServiceTest.asset("Sync", "RP-2", "Corrected"));
		// Processing from the dialog succeeds at once, returns to the list, and the error rows are
		// removed afterwards.
		assertEquals(1, event("process", "details", 0));
		assertEquals("ProcessSuccess", lastMessage());
		assertEquals("Corrected", WebApp.value("select description from asset where assetnum = 'RP-2'"));
		assertEquals("interror", app.getCurrentPageId());
		waitFor("0", "select count(*) from maxinterror");
	}

	@Test
	public void correctionSavedInTheDetailDialogIsProcessedByTheQueue() throws Exception
	{
		AppInstance app = heldMessage("RP-5");
		event("detail", "interror", 0);
		InterrorDetailsBean details = app.addBean("details", new InterrorDetailsBean(), app.getAppBean(), "MAXINTERRORMSG");
		details.getMbo().setValue("errordata", InboundServiceTest.asset("Sync", "RP-6", "Saved"));
		// noprocess only saves the corrected data; the queue then processes it and clears the
		// error.
		assertEquals(1, event("noprocess", "details", 0));
		waitFor("Saved", "select description from asset where assetnum = 'RP-6'");
		waitFor("0", "select count(*) from maxinterror");
	}

	@Test
	public void messageThatFailsAgainKeepsItsErrorUntilDeleted() throws Exception
	{
		AppInstance app = heldMessage("RP-3");
		// The record must be selected before PROCESSALL acts on it.
		app.getAppBean().getMbo(0).select();
		assertEquals(0, event("PROCESSALL", "interror", 0));
		assertEquals("reprocess", lastMessage());
		// Reprocessing fails again because the asset exists, so the error keeps iface#recordexists
		// with deleteflag 0.
		assertEquals("iface#recordexists 0", WebApp.value("select m.msgid || ' ' || e.deleteflag from maxinterrormsg m join maxinterror e on e.messageid = m.messageid"));
		app.getAppBean().getMbo(0).select();
		assertEquals(0, event("DELETE", "interror", 0));
		assertEquals("ProceedDelete", lastMessage());
		WebClientEvent yes = new WebClientEvent("DELETE", "interror", null, session);
		// The confirming DELETE repeats the event with message return 2, which deletes the error
		// while the asset keeps its first description.
		yes.setMessageReturn(2);
		assertEquals(1, session.handleEvent(yes));
		waitFor("0", "select count(*) from maxinterror");
		assertEquals("First", WebApp.value("select description from asset where assetnum = 'RP-3'"));
	}

	/**
	 * An application over assets whose launch event opens the launch-entry dialog.
	 */
	public static class AssetApp extends AppBean
	{
		public int launch() throws MXException, RemoteException
		{
			// Opens the launch-entry dialog on this application and returns 1.
			app.addBean("launchentry", new LaunchEntryDataBean(), this, null);
			return 1;
		}
	}

	@Test
	public void launchEntryOpensItsUrlForTheRecord() throws Exception
	{
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "LC-1", "Launch"));
		// The URL carries {HOSTNAME}, {ASSETNUM} and {SITEID} and an encoded space. Two hosts for
		// TOOL give two entries to pick from.
		WebApp.update("insert into maxlaunchentry (maxlaunchentryid, launchentryname, consoleurl, targetwindow, ompproductname) values (1201, 'CONSOLE', 'http://{HOSTNAME}/asset%20view?num={ASSETNUM}&site={SITEID}', 'console', 'TOOL')");
		WebApp.update("insert into omp (ompid, productname, hostname) values (1201, 'TOOL', 'host1'), (1202, 'TOOL', 'host2')");
		AppInstance app = session.openApp("asset", "ASSET", new AssetApp());
		app.getAppBean().setAppWhere("assetnum = 'LC-1'");
		session.handleEvent(new WebClientEvent("launch", "asset", new Object[] { null, "CONSOLE" }, session));
		assertEquals(2, app.getDataBean("launchentry").count());
		event("launchselectedentry", "launchentry", 1);
		// Choosing row 1 opens the host2 URL with %20 decoded to a space.
		assertEquals("[http://host2/asset view?num=LC-1&site=S1]", app.getOpenedURLs().toString());

		// With one host left, getTargetWindow returns the host1 URL with %20 still encoded, plus
		// the target window console.
		WebApp.update("delete from omp where ompid = 1202");
		EntMicService mic = (EntMicService) MXServer.getMXServer().lookup("MIC");
		String[] target = mic.getTargetWindow("CONSOLE", app.getAppBean().getMbo());
		assertEquals("http://host1/asset%20view?num=LC-1&site=S1 console", target[0] + " " + target[1]);
		try
		{
			mic.getTargetWindow("NONE", app.getAppBean().getMbo());
			fail();
		}
		catch (MXException e)
		{
			assertEquals("NotValidLaunchEntry", e.getErrorKey());
		}
	}

	@Test
	public void interfaceTableOfAChosenServiceIsCreated() throws Exception
	{
		// An endpoint on the IFACETABLE handler, a system EXTSYS3 using it, and MXASSETDelete
		// enabled there with table MXASSET_IFACE form the row the dialog lists.
		WebApp.update("insert into maxendpoint (maxendpointid, endpointname, handlername) values (1201, 'MXIFACETB', 'IFACETABLE')");
		WebApp.update("insert into maxextsystem (maxextsystemid, extsysname, enabled, endpointname) values (1201, 'EXTSYS3', 1, 'MXIFACETB')");
		WebApp.update("insert into maxextifacein (maxextifaceinid, extsysname, ifacename, enabled) values (1201, 'EXTSYS3', 'MXASSETDelete', 1)");
		WebApp.update("update maxifacein set ifacetbname = 'MXASSET_IFACE' where ifacename = 'MXASSETDelete'");
		AppInstance app = session.openApp("extsystem", "MAXEXTSYSTEM", new AppBean());
		app.getAppBean().setAppWhere("extsysname = 'EXTSYS3'");
		CreateIntTabDialogBean dialog = app.addBean("createinttab", new CreateIntTabDialogBean(), app.getAppBean(), "MAXIFACETBDATA");
		assertEquals("MXASSETDelete MXASSET_IFACE MXIFACETB", dialog.getString("ifacename") + " " + dialog.getString("ifacetbname") + " " + dialog.getString("endpointname"));
		// Without a selected row, createconfirm returns 0 and shows selectifaceforinttab. After
		// selecting, it returns 2, and confirmok builds the table.
		assertEquals(0, event("createconfirm", "createinttab", 0));
		assertEquals("selectifaceforinttab", lastMessage());
		dialog.getMbo().select();
		assertEquals(2, event("createconfirm", "createinttab", 0));
		assertEquals(1, event("confirmok", "createinttab", 0));
		assertEquals("inttbcomplete", lastMessage());
		assertEquals("3", WebApp.value("select count(*) from information_schema.columns where table_name = 'MXASSET_IFACE' and column_name in ('TRANSID', 'ASSETNUM', 'METERNAME')"));
	}

	@Test
	public void messagesOfATrackedServiceAreTrackedWithTheirData() throws Exception
	{
		// Turns on tracking and message storing for the service; finally turns both off so other
		// tests are untracked.
		InboundServiceTest.save("MAXIFACEIN", "ifacename = 'MXASSETInterface'", "msgtrkenabled", "1", "storemsg", "1");
		try
		{
			WebApp.send("POST", "/esqueue/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "MT-1", "Tracked"));
			waitFor("PROCESSED", "select status from maxintmsgtrk where ifacename = 'MXASSETInterface'");
			// The details record RECEIVED then PROCESSED, in id order.
			assertEquals("RECEIVED PROCESSED", WebApp.value("select listagg(d.status, ' ') within group (order by d.maxintmsgtrkdtlid) from maxintmsgtrkdtl d join maxintmsgtrk t on t.maxintmsgtrkid = d.maxintmsgtrkid where t.ifacename = 'MXASSETInterface'"));
			MboSetRemote tracked = MXServer.getMXServer().getMboSet("MAXINTMSGTRK", session.getUserInfo());
			tracked.setWhere("ifacename = 'MXASSETInterface'");
			// displayMsg returns the stored message unchanged from what was sent.
			assertEquals(InboundServiceTest.asset("Sync", "MT-1", "Tracked"), ((MaxIntMsgTrk) tracked.getMbo(0)).displayMsg());
		}
		finally
		{
			InboundServiceTest.save("MAXIFACEIN", "ifacename = 'MXASSETInterface'", "msgtrkenabled", "0", "storemsg", "0");
		}
	}
}
