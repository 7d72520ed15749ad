/*
 * Sends asset messages to enterprise services over HTTP and checks in the database what exits,
 * scripts, the bidi setting of a system and request tracking did to them. Services and scripts are
 * added as plain rows, and the SCRIPT cache is reloaded after the scripts are inserted and before
 * the message is sent.
 */
package psdi.iface.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import psdi.iface.WebApp;
import psdi.server.MXServer;

/**
 * What an enterprise service does with a message on its way in: exits (scripts), bidi text, request log.
 */
public class InboundProcessingTest
{
	/**
	 * Adds a Sync interface on MXASSET with the given exit classes and links it to the external
	 * system; null class names are passed to setValue as they are.
	 */
	private static void addService(String name, String extSys, String exitClass, String userExitClass) throws Exception
	{
		InboundServiceTest.save("MAXIFACEIN", null, "ifacename", name, "intobjectname", "MXASSET", "messagetype", "Sync", "ifaceexitclass", exitClass,
			"ifaceuserexitclass", userExitClass);
		InboundServiceTest.save("MAXEXTIFACEIN", null, "extsysname", extSys, "ifacename", name);
	}

	private static void addScript(String name, String source) throws Exception
	{
		// Inserts an active javascript automation script under the given name with the given
		// source.
		WebApp.update("insert into autoscript (autoscript, scriptlanguage, source, active) values (?, 'javascript', ?, 1)", name, source);
	}

	@Test
	public void exitsRunInOrderBeforeTheRecordIsWritten() throws Exception
	{
		addService("MXASSETScripted", "EXTSYS1", "com.ibm.tivoli.maximo.script.ScriptExternalExit", "com.ibm.tivoli.maximo.script.ScriptUserExit");
		addScript("SYNC.MXASSETSCRIPTED.USEREXIT.IN.BEFORE", "erData.setCurrentData('DESCRIPTION', erData.getCurrentData('DESCRIPTION') + 'B');");
		addScript("SYNC.MXASSETSCRIPTED.EXTEXIT.IN", "erData.setCurrentData('DESCRIPTION', erData.getCurrentData('DESCRIPTION') + 'E');");
		addScript("SYNC.MXASSETSCRIPTED.USEREXIT.IN.AFTER", "irData.setCurrentData('DESCRIPTION', irData.getCurrentData('DESCRIPTION') + 'A');");
		addScript("SYNC.MXASSETSCRIPTED.USEREXIT.IN.MBO", "mbo.setValue('STATUS', 'MBO');");
		MXServer.getMXServer().reloadMaximoCache("SCRIPT", true);

		WebApp.send("POST", "/es/EXTSYS1/MXASSETScripted", InboundServiceTest.asset("Sync", "EX-1", "x"));
		// Each script appends its own letter to x, so xBEA shows the user exit before, then the
		// external exit, then the user exit after ran in that order; the MBO script sets the
		// status directly.
		assertEquals("xBEA", WebApp.value("select description from asset where assetnum = 'EX-1'"));
		assertEquals("MBO", WebApp.value("select status from asset where assetnum = 'EX-1'"));
	}

	@Test
	public void replyScriptsAreToldWhetherTheyRunBeforeTheExternalExit() throws Exception
	{
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "EX-2", "x"));
		InboundServiceTest.save("MAXIFACEIN", null, "ifacename", "MXASSETQScripted", "intobjectname", "MXASSET", "messagetype", "Query",
			"replyuserexitclass", "com.ibm.tivoli.maximo.script.ScriptUserExit");
		InboundServiceTest.save("MAXEXTIFACEIN", null, "extsysname", "EXTSYS1", "ifacename", "MXASSETQScripted");
		// The OUT.BEFORE script writes beforeExtExit into the description and the OUT.AFTER script
		// appends it again, so the reply holds both values.
		addScript("QUERY.MXASSETQSCRIPTED.USEREXIT.OUT.BEFORE", "irData.setCurrentData('DESCRIPTION', 'before ' + beforeExtExit);");
		addScript("QUERY.MXASSETQSCRIPTED.USEREXIT.OUT.AFTER", "erData.setCurrentData('DESCRIPTION', erData.getCurrentData('DESCRIPTION') + ', after ' + beforeExtExit);");
		MXServer.getMXServer().reloadMaximoCache("SCRIPT", true);
		String reply = WebApp.send("POST", "/es/EXTSYS1/MXASSETQScripted", InboundServiceTest.query("EX-2", "")).body;
		// true then false shows that the before script ran ahead of the external exit and the
		// after script ran behind it.
		assertTrue(reply, reply.contains("before true, after false<"));
	}

	@Test
	public void bidiTextOfTheSystemIsStoredInLogicalOrder() throws Exception
	{
		InboundServiceTest.save("MAXEXTSYSTEM", null, "extsysname", "BIDISYS", "enabled", "1", "bidiconfig", "VLYNN");
		addService("MXASSETBidi", "BIDISYS", null, null);
		// The stored description must be the sent characters in reverse order.
		WebApp.send("POST", "/es/BIDISYS/MXASSETBidi", InboundServiceTest.asset("Sync", "BD-1", "\u05dd\u05d5\u05dc\u05e9"));
		assertEquals("\u05e9\u05dc\u05d5\u05dd", WebApp.value("select description from asset where assetnum = 'BD-1'"));
	}

	@Test
	public void trackedRequestsAreLogged() throws Exception
	{
		// Tracking is switched on only around this one send and cleared in finally.
		System.setProperty("mxe.int.tracksynchttprequests", "1");
		try
		{
			WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "RL-1", "x"));
		}
		finally
		{
			System.clearProperty("mxe.int.tracksynchttprequests");
		}
		// The newest request log row with status 200 must belong to app ENTMIF.
		assertEquals("ENTMIF", WebApp.value("select app from requestlog where status = 200 order by requestlogid desc"));
	}
}
