/*
 * Deploys the MXASSET SOAP service on the test web app, parses its WSDL once, and builds
 * interactions from it that the MIC service runs through wsinteraction. The interaction helper
 * generates a plan for one operation, lets a test edit its text, stores it as a MAXINTERACTION row
 * and reloads the INTERACTION cache, so each test calls it before using that interaction. The
 * tests check that the reply is written into the record passed in, that failures surface as
 * MXException keys without changing the caller's integration context, and that an interaction
 * exports as DBC and SQL files.
 */
package com.ibm.tivoli.maximo.interaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

import com.ibm.tivoli.maximo.interaction.obp.OBPGenerator;
import com.ibm.tivoli.maximo.interaction.wsdl.PortInfo;
import com.ibm.tivoli.maximo.interaction.wsdl.WSDLInfo;
import com.ibm.tivoli.maximo.interaction.wsdl.WSDLParserFactory;

import psdi.iface.WebApp;
import psdi.iface.app.wsregistry.MaxWSRegistrySetRemote;
import psdi.iface.mic.EntMicService;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.util.SQLConverterTest;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Web-service interactions: a record sent through an operation of a SOAP service deployed here,
 * its reply written back into the record.
 */
public class InteractionTest
{
	static WSDLInfo wsdl;

	@BeforeClass
	public static void deploy() throws Exception
	{
		// The URL is set before deploying, so the deployed service's endpoint is on this web app,
		// as the port check in the first test expects.
		System.setProperty("mxe.int.webappurl", WebApp.url());
		MaxWSRegistrySetRemote set = (MaxWSRegistrySetRemote) MXServer.getMXServer().getMboSet("MAXWSREGISTRY", MXServer.getMXServer().getSystemUserInfo());
		// Registry record 2 is selected and deployed first, because the WSDL is read from the
		// deployed service.
		set.setWhere("maxwsregistryid = 2");
		set.selectAll();
		set.deployWebService(true);
		wsdl = WSDLParserFactory.getWSDLParser().parse(new InputSource(WebApp.url() + "/services/MXASSET?wsdl"));
	}

	/**
	 * Stores an interaction over the channel MXASSETWSInvoke with the plan of an operation of the
	 * MXASSET service; edit adjusts the plan as the interaction's configuration would.
	 */
	static void interaction(String name, String operation, String endPointUrl, java.util.function.UnaryOperator<String> edit) throws Exception
	{
		OBPGenerator generator = new OBPGenerator(name, true);
		// The plan for the port and operation is built, its request and then its response are
		// optimized, and it is turned to bytes; the bytes are stored as UTF-8 text after edit has
		// been applied.
		byte[] plan = OBPGenerator.toBytes(generator.optimizeResponse(generator.optimizeRequest(generator.create(wsdl, "MXASSET", "MXASSETSOAP11Port", operation))));
		// The new id is the largest existing one plus 1 (1 on an empty table), computed inside the
		// insert itself.
		WebApp.update("insert into maxinteraction (maxinteractionid, interaction, obp, channelname, operation, reqosname, resposname, endpointurl) values "
			+ "((select coalesce(max(maxinteractionid), 0) + 1 from maxinteraction), ?, ?, 'MXASSETWSInvoke', ?, 'MXASSET', 'MXASSET', ?)", name,
			edit.apply(new String(plan, StandardCharsets.UTF_8)), operation, endPointUrl);
		// The reload makes the stored interaction available to wsinteraction.
		MXServer.getMXServer().reloadMaximoCache("INTERACTION", true);
	}

	@Test
	public void interactionWritesTheServicesReplyIntoTheRecord() throws Exception
	{
		PortInfo port = wsdl.getServiceInfo("MXASSET").getPorts().get(0);
		assertEquals(WebApp.url() + "/services/MXASSET", port.getEndPointUrl());
		// the query is by the asset's keys; the query element is a wrapper
		interaction("ASSETLOOKUP", "QueryMXASSET", port.getEndPointUrl(),
			plan -> plan.replace(" object=\"MXASSETQUERY\"", "").replaceAll("<wsio name=\"(?!ASSETNUM\"|SITEID\")\\w+\"[^>]*max=\"-1\" />", ""));
		WebApp.update("insert into asset (assetid, assetnum, siteid, description) values (1701, 'WSI-1', 'S1', 'Local')");
		MboSetRemote assets = MXServer.getMXServer().getMboSet("ASSET", MXServer.getMXServer().getSystemUserInfo());
		assets.setWhere("assetnum = 'WSI-1'");
		MboRemote asset = assets.getMbo(0);
		// The record was read before this SQL change, so Remote and OPERATING can reach it only
		// through the service's reply, not through a reread.
		WebApp.update("update asset set description = 'Remote', status = 'OPERATING' where assetnum = 'WSI-1'");
		((EntMicService) MXServer.getMXServer().lookup("MIC")).wsinteraction("ASSETLOOKUP", asset);
		assertEquals("Remote", asset.getString("description"));
		assertEquals("OPERATING", asset.getString("status"));
	}

	@Test
	public void unknownInteractionsAndFailedCallsAreErrorsAndLeaveTheCallersContext() throws Exception
	{
		// NOSERVICE points to a service path that is not deployed, so its call fails at HTTP.
		interaction("NOSERVICE", "QueryMXASSET", WebApp.url() + "/services/NOSUCHWS", plan -> plan);
		WebApp.update("insert into asset (assetid, assetnum, siteid) values (1702, 'WSI-2', 'S1')");
		MboSetRemote assets = MXServer.getMXServer().getMboSet("ASSET", MXServer.getMXServer().getSystemUserInfo());
		assets.setWhere("assetnum = 'WSI-2'");
		EntMicService mic = (EntMicService) MXServer.getMXServer().lookup("MIC");
		IntegrationContext ctx = IntegrationContext.createCurrentContext();
		try
		{
			// NOSUCHINTERACTION is never stored and must give interactionnotactive; NOSERVICE must
			// give httpfailed.
			for (String name : new String[] { "NOSUCHINTERACTION", "NOSERVICE" })
			{
				try
				{
					mic.wsinteraction(name, assets.getMbo(0));
					fail(name);
				}
				catch (MXException e)
				{
					assertEquals(name.equals("NOSERVICE") ? "httpfailed" : "interactionnotactive", e.getErrorKey());
				}
			}
			// After both failures no INTERACTIONINFO is left on the caller's context, and that
			// context is still the current one.
			assertNull(ctx.getProperty("INTERACTIONINFO"));
			assertSame(ctx, IntegrationContext.getCurrentContext());
		}
		finally
		{
			IntegrationContext.destroyCurrentContext();
		}
	}

	@Test
	public void exportsAsDBCScript() throws Exception
	{
		interaction("CFGINT", "QueryMXASSET", WebApp.url() + "/services/MXASSET", plan -> plan);
		((EntMicService) MXServer.getMXServer().lookup("MIC")).tryObjectStructure("DBC", "INT;0;0;CFGINT;1;cfgint.dbc", MXServer.getMXServer().getSystemUserInfo());
		// The export writes cfgint.dbc, which holds the interaction's invoke channel, and
		// cfgint_obp.ora, an insert that carries the plan; both are read back from the interaction
		// folder.
		String dbc = SQLConverterTest.read("interaction", "cfgint.dbc");
		assertTrue(dbc, dbc.contains("<insert table=\"MAXIFACEINVOKE\">") && dbc.contains("string=\"MXASSETWSInvoke\""));
		String obp = SQLConverterTest.read("interaction", "cfgint_obp.ora");
		assertTrue(obp, obp.startsWith("insert into maxinteraction (") && obp.contains("'CFGINT'") && obp.contains("operation=\"QueryMXASSET\""));
	}
}
