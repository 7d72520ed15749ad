/*
 * Runs the SOAP web-service layer end to end against the web app that start() touches before any
 * test. The registry(), deploy(), envelope(), asset() and soap11() helpers build registry sets,
 * deploy selected rows, wrap payloads in SOAP envelopes and post them to /services/<name>. Several
 * tests insert registry rows with fixed ids (31 to 34) straight into MAXWSREGISTRY and then deploy
 * them, so the deployed flag and WSRegistryCache are what later requests see. Deploying writes
 * WSDL files and a deplmodule.dar under the global directory, which JAXWSMerge folds into a web
 * module. Outbound tests call the same server back through JAXWSClient and EJBClient, and each
 * test checks its effect in the asset table with WebApp.value.
 */
package psdi.iface.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import javax.naming.NameNotFoundException;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import psdi.iface.WebApp;
import psdi.iface.app.wsregistry.MaxWSRegistrySetRemote;
import psdi.iface.mic.MicUtil;
import psdi.iface.util.EJBClient;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;

/**
 * The SOAP web services: the registry, deployment with its WSDL and module, the provider endpoint
 * under /services and outbound SOAP and EJB calls.
 */
public class WebServiceTest
{
	/**
	 * SOAP 1.1 envelope namespace, used by soap11() and by the outbound fault test.
	 */
	static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
	/**
	 * SOAP 1.2 envelope namespace; the SOAP 1.2 test also expects the reply to begin with an
	 * envelope in this namespace.
	 */
	static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

	@BeforeClass
	public static void start() throws Exception
	{
		// Called only for its effect before any test runs; the outbound tests later use its return
		// value as the base URL for /services.
		WebApp.url();
	}

	static MaxWSRegistrySetRemote registry(String where) throws Exception
	{
		// The system user's UserInfo lets the tests read and deploy registry rows without a login.
		MaxWSRegistrySetRemote set = (MaxWSRegistrySetRemote) MXServer.getMXServer().getMboSet("MAXWSREGISTRY",
			MXServer.getMXServer().getSystemUserInfo());
		// The where clause only narrows the rows; deploy and undeploy act on the selected rows, so
		// callers must still select them (see the table_noselectedrows case).
		set.setWhere(where);
		return set;
	}

	/** Deploys the registry rows of a where clause, as the registry's Deploy does. */
	static void deploy(String where) throws Exception
	{
		MaxWSRegistrySetRemote set = registry(where);
		// Without this selection, deployWebService fails with table_noselectedrows, as
		// unknownAndUndeployedWebServicesAreRefused shows.
		set.selectAll();
		set.deployWebService(true);
	}

	static String envelope(String ns, String body)
	{
		return "<e:Envelope xmlns:e=\"" + ns + "\"><e:Body>" + body + "</e:Body></e:Envelope>";
	}

	static String asset(String verb, String assetnum, String description)
	{
		// The verb prefixes the root element, so asset("Sync", "WS-1", "Soap") yields <SyncMXASSET
		// xmlns="urn:integration"> holding one ASSET in site S1; values are inserted as given,
		// without XML escaping.
		return "<" + verb + "MXASSET xmlns=\"urn:integration\"><MXASSETSet><ASSET><ASSETNUM>" + assetnum + "</ASSETNUM><SITEID>S1</SITEID><DESCRIPTION>"
			+ description + "</DESCRIPTION></ASSET></MXASSETSet></" + verb + "MXASSET>";
	}

	static WebApp.Reply soap11(String ws, String body, String... headers) throws Exception
	{
		// Four slots hold the fixed name/value pairs, followed by the caller's pairs; one extra
		// pair such as MAXAUTH gives an array of six.
		String[] all = new String[headers.length + 4];
		System.arraycopy(new String[] { "Content-Type", "text/xml; charset=utf-8", "SOAPAction", "\"\"" }, 0, all, 0, 4);
		System.arraycopy(headers, 0, all, 4, headers.length);
		// Every request made here is SOAP 1.1, with an empty quoted SOAPAction.
		return WebApp.send("POST", "/services/" + ws, envelope(SOAP11, body), all);
	}

	@Test
	public void registryFillsCandidatesKeepsTheSelectedAndDeploys() throws Exception
	{
		MaxWSRegistrySetRemote set = registry("1=1");
		// Adds candidate rows for every service of one source type; rows that already exist are
		// not selected.
		set.fillNewRegistry("Enterprise Service");
		assertTrue(set.count() > 1);
		// the enterprise service registered already gets a new name
		MboRemote candidate = candidate(set, "EXTSYS1_MXASSETInterface");
		// A name already in the registry gets a _1 suffix instead of a duplicate.
		assertEquals("EXTSYS1_MXASSETInterface_1", candidate.getString("wsname"));
		candidate.select();
		set.save();
		set.deployWebService(true);
		set.commit();
		// The backslash escapes the underscore in LIKE, so '\_1' matches a literal "_1" rather
		// than any character followed by 1.
		assertEquals("1", WebApp.value("select count(*) from maxwsregistry where wsname like 'EXTSYS1_%\\_1' escape '\\'"));
		// Concatenating deployed and classname checks both columns in one value: "1" followed by
		// the proxy class name.
		assertEquals("1psdi.iface.webservices.ESWebServiceProxy",
			WebApp.value("select deployed || classname from maxwsregistry where maxwsregistryid = ?", set.getNewRowID()));
		assertTrue(WSRegistryCache.getInstance().getWSRegistryInfo("EXTSYS1_MXASSETInterface_1").isDeployed());

		set = registry("1=1");
		set.fillNewRegistry("Standard Service");
		assertEquals("MIC_1", candidate(set, "MIC").getString("wsname"));
	}

	static MboRemote candidate(MboSetRemote set, String sourceName) throws Exception
	{
		// Walks the set until getMbo returns null; the first row with that source name wins, and
		// no match raises an AssertionError.
		for (int i = 0; set.getMbo(i) != null; i++)
			if (set.getMbo(i).getString("sourcename").equals(sourceName))
				return set.getMbo(i);
		throw new AssertionError(sourceName + " is no candidate");
	}

	@Test
	public void deployWritesWsdlAndModuleThatMergesIntoAWebModule() throws Exception
	{
		// Rows 1 to 3 are rows the tests find already in the registry, not ones inserted here.
		deploy("maxwsregistryid in (1, 2, 3)");
		assertEquals("3", WebApp.value("select count(*) from maxwsregistry where maxwsregistryid in (1, 2, 3) and deployed = 1"));
		String wsdl = Files.readString(new File(MicUtil.getMeaGlobalDir(), "wsdl/MIC.wsdl").toPath());
		assertTrue(wsdl, wsdl.contains("element=\"mx:micloadSystemData\"") && wsdl.contains("soapAction=\"urn:action\""));
		File jaxws = new File(MicUtil.getMeaGlobalDir(), "jaxws");
		try (JarFile dar = new JarFile(new File(jaxws, "deplmodule.dar")))
		{
			assertTrue(dar.getEntry("WEB-INF/wsdl/EXTSYS1_MXASSETInterface.wsdl") != null && dar.getEntry("WEB-INF/wsdl/MXASSETService.xsd") != null);
			String web = new String(dar.getInputStream(dar.getEntry("WEB-INF/mergeweb.xml")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(web, web.contains("<url-pattern>/services/MXASSET</url-pattern>") && web.contains("<param-name>JAXWS_MIC</param-name>"));
		}
		// A scratch module with a bare web.xml, so the counts below come only from what the merge
		// adds.
		File module = Files.createTempDirectory("webmodule").toFile();
		Files.writeString(new File(module, "web.xml").toPath(), "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\"/>");
		new JAXWSMerge().merge(jaxws.getPath(), module.getPath());
		assertEquals(3, count(new File(module, "webservices.xml"), "<webservice-description>"));
		assertEquals(3, count(new File(module, "web.xml"), "<servlet-mapping>"));
		assertTrue(new File(module, "wsdl/MXASSET.wsdl").exists());

		MaxWSRegistrySetRemote set = registry("maxwsregistryid = 2");
		set.selectAll();
		// After undeploying row 2, a second merge drops its servlet mapping and its MXASSET.wsdl;
		// each merge follows the current deploy state.
		set.undeployWebService(true);
		assertEquals("0", WebApp.value("select deployed from maxwsregistry where maxwsregistryid = 2"));
		new JAXWSMerge().merge(jaxws.getPath(), module.getPath());
		assertEquals(2, count(new File(module, "web.xml"), "<servlet-mapping>"));
		assertTrue(!new File(module, "wsdl/MXASSET.wsdl").exists());
		// Puts row 2 back to deployed, as it was after the deploy at the start of this test.
		deploy("maxwsregistryid = 2");
	}

	@Test
	public void deployPublishesTheWsdlInAUddiRegistryWhenOneIsSet() throws Exception
	{
		String ns = "urn:integration/UDDIWS";
		StringBuilder calls = new StringBuilder();
		// Port 0 lets the OS pick a free port, which is read back into base below.
		HttpServer uddi = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		uddi.createContext("/", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Captures the local name of the first element after the Body tag, so
			// "<e:Body><save_tModel ..." records "save_tModel"; each call is logged as "path:name
			// ".
			String call = request.replaceAll("(?s).*:Body><(\\w+).*", "$1");
			calls.append(exchange.getRequestURI().getPath()).append(':').append(call).append(' ');
			// find_tModel answers with a tModel named after the service namespace and keyed
			// uuid:k1, so the undeploy can find what it must delete; save_tModel echoes that key.
			String reply = call.equals("find_tModel") ? "<tModelList><tModelInfos><tModelInfo tModelKey=\"uuid:k1\"><name>" + ns
				+ "</name></tModelInfo></tModelInfos></tModelList>" : call.equals("save_tModel") ? "<tModelDetail><tModel tModelKey=\"uuid:k1\"/></tModelDetail>" : "<done/>";
			// replaceFirst puts the UDDI v2 namespace on the root element of the reply only.
			byte[] body = envelope(SOAP11, reply.replaceFirst("<(\\w+)", "<$1 xmlns=\"urn:uddi-org:api_v2\"")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		uddi.start();
		String base = "http://localhost:" + uddi.getAddress().getPort();
		// The UDDI URLs are set as system properties only for this test and cleared in finally, so
		// other deploys make no UDDI calls.
		System.setProperty("mxe.int.uddiinqurl", base + "/inquiry");
		System.setProperty("mxe.int.uddipuburl", base + "/publish");
		try
		{
			WebApp.update("insert into maxwsregistry (maxwsregistryid, wsname, source, sourcename, servicename, classname, deployed) values "
				+ "(34, 'UDDIWS', 'Standard Service', 'MIC', 'MIC', 'psdi.iface.webservices.ActionWebServiceProxy', 0)");
			deploy("maxwsregistryid = 34");
			// Deploying publishes once; undeploying then looks the tModel up by inquiry and
			// deletes it by publish.
			assertEquals("/publish:save_tModel ", calls.toString());
			MaxWSRegistrySetRemote set = registry("maxwsregistryid = 34");
			set.selectAll();
			set.undeployWebService(true);
			assertEquals("/publish:save_tModel /inquiry:find_tModel /publish:delete_tModel ", calls.toString());
		}
		finally
		{
			System.clearProperty("mxe.int.uddiinqurl");
			System.clearProperty("mxe.int.uddipuburl");
			uddi.stop(0);
		}
	}

	static int count(File file, String text) throws Exception
	{
		// A limit of -1 keeps trailing empty strings, so a match at the very end still counts:
		// "a<x>b<x>" splits into 3 parts, giving 2.
		return Files.readString(file.toPath()).split(text, -1).length - 1;
	}

	@Test
	public void soapRequestsReachTheServicesOfTheRegistry() throws Exception
	{
		WebApp.update("insert into maxwsregistry (maxwsregistryid, wsname, source, sourcename, servicename, classname, deployed) values "
			+ "(31, 'ASSETWS', 'Object Structure Service', 'MXASSET', 'MXASSET', 'psdi.iface.webservices.OSWebServiceProxy', 0)");
		deploy("maxwsregistryid in (1, 3, 31)");
		// MAXAUTH carries user:password in Base64.
		String maxauth = Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes());
		WebApp.Reply reply = soap11("ASSETWS", asset("Sync", "WS-1", "Soap"), "MAXAUTH", maxauth);
		assertTrue(reply.body, reply.status == 200 && reply.body.contains("SyncMXASSETResponse"));
		assertEquals("Soap", WebApp.value("select description from asset where assetnum = 'WS-1'"));
		reply = soap11("ASSETWS", asset("Sync", "WS-3", "Wrong password"), "MAXAUTH", Base64.getEncoder().encodeToString("maxadmin:wrong".getBytes()));
		// A bad password must fail the request and leave no WS-3 row.
		assertTrue(reply.body, reply.status != 200 && WebApp.value("select assetnum from asset where assetnum = 'WS-3'") == null);

		// Turns the Sync payload into a query by renaming MXASSETSet to MXASSETQuery and dropping
		// DESCRIPTION, so the returned description can only come from the row written above.
		reply = soap11("ASSETWS", asset("Query", "WS-1", "Soap").replace("MXASSETSet", "MXASSETQuery").replace("<DESCRIPTION>Soap</DESCRIPTION>", ""));
		assertTrue(reply.body, reply.body.contains("<DESCRIPTION>Soap</DESCRIPTION>"));

		// Sent without soap11(): a SOAP 1.2 content type and no SOAPAction or MAXAUTH header.
		reply = WebApp.send("POST", "/services/EXTSYS1_MXASSETInterface", envelope(SOAP12, asset("Sync", "WS-2", "Soap12")), "Content-Type",
			"application/soap+xml; charset=utf-8");
		assertTrue(reply.body, reply.body.startsWith("<soap:Envelope xmlns:soap=\"" + SOAP12) && reply.body.contains("SyncMXASSETResponse"));
		assertEquals("Soap12", WebApp.value("select description from asset where assetnum = 'WS-2'"));

		// An API key row for maxadmin; the MIC service accepts it through the apikey header and
		// rejects an unknown key with invalidapikey.
		WebApp.update("insert into apikeytoken (apikeytokenid, apikey, userid) values (93, 'key-93', 'maxadmin')");
		String view = "<micviewQueueDataApi xmlns=\"urn:integration\"><queueName>jms/maximo/int/queues/cqinerr</queueName><count>-1</count></micviewQueueDataApi>";
		assertTrue(soap11("MIC", view, "apikey", "key-93").body.contains("micviewQueueDataApiResponse"));
		assertTrue(soap11("MIC", view, "apikey", "bad").body.contains("invalidapikey"));

		// A GET with ?wsdl returns the WSDL, whose address names the service path.
		reply = WebApp.send("GET", "/services/ASSETWS?wsdl", null);
		assertTrue(reply.body, reply.body.contains("<wsdl:operation name=\"QueryMXASSET\">") && reply.body.contains("services/ASSETWS\""));
	}

	@Test
	public void unknownAndUndeployedWebServicesAreRefused() throws Exception
	{
		WebApp.update("insert into maxwsregistry (maxwsregistryid, wsname, source, sourcename, servicename, classname, deployed) values "
			+ "(32, 'IDLEWS', 'Object Structure Service', 'MXASSET', 'MXASSET', 'psdi.iface.webservices.OSWebServiceProxy', 0)");
		// Row 32 was inserted by SQL, so the registry cache is reloaded to tell an unknown name
		// (wsdoesnotexists) apart from a known but undeployed one (ws_not_deployed).
		MXServer.getMXServer().reloadMaximoCache("WSREGISTRY", true);
		String query = "<QueryMXASSET xmlns=\"urn:integration\"><MXASSETQuery/></QueryMXASSET>";
		assertTrue(soap11("NOSUCHWS", query).body.contains("wsdoesnotexists"));
		assertTrue(soap11("IDLEWS", query).body.contains("ws_not_deployed"));
		assertEquals(404, WebApp.send("GET", "/services/IDLEWS?wsdl", null).status);
		try
		{
			// No rows are selected here, so deploying must fail with table_noselectedrows.
			registry("maxwsregistryid = 32").deployWebService(true);
			fail();
		}
		catch (MXApplicationException e)
		{
			assertEquals("table_noselectedrows", e.getErrorKey());
		}
	}

	@Test
	public void outboundSoapCallsAndEjbCalls() throws Exception
	{
		WebApp.update("insert into maxwsregistry (maxwsregistryid, wsname, source, sourcename, servicename, classname, deployed) values "
			+ "(33, 'OUTWS', 'Object Structure Service', 'MXASSET', 'MXASSET', 'psdi.iface.webservices.OSWebServiceProxy', 0)");
		deploy("maxwsregistryid = 33");
		String url = WebApp.url() + "/services/OUTWS";
		Map<String, List<String>> http = new HashMap<String, List<String>>();
		// Transport headers for the outbound client; each header maps to a list of values.
		http.put("MAXAUTH", Collections.singletonList(Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes())));
		JAXWSClient client = new JAXWSClient();
		// A SOAP 1.2 call with action urn:processDocument and a timeout argument of 10.
		byte[] reply = client.invoke(asset("Sync", "OUT-1", "Outbound").getBytes(), "OUTWS", url, "urn:processDocument", "SOAP12", null, null, null, http, 10);
		assertTrue(new String(reply), new String(reply).contains("SyncMXASSETResponse"));
		assertEquals("Outbound", WebApp.value("select description from asset where assetnum = 'OUT-1'"));

		// SOAP headers go in a whole envelope; the reply has none
		Map<QName, List<String>> headers = Collections.singletonMap(new QName("urn:test", "Trace"),
			Collections.singletonList("<t:Trace xmlns:t=\"urn:test\">1</t:Trace>"));
		Map<QName, List<String>> replyHeaders = new HashMap<QName, List<String>>();
		String query = "<QueryMXASSET xmlns=\"urn:integration\"><MXASSETQuery><ASSET><ASSETNUM>OUT-1</ASSETNUM></ASSET></MXASSETQuery></QueryMXASSET>";
		// This overload also takes SOAP headers to send and a map that it fills with the reply's
		// headers; that map must stay empty here.
		reply = client.invoke(query.getBytes(), "OUTWS", url, "", "SOAP11", null, null, null, http, 10, 5, headers, replyHeaders);
		assertTrue(new String(reply), new String(reply).contains("<DESCRIPTION>Outbound</DESCRIPTION>") && replyHeaders.isEmpty());

		// Fire-and-forget returns null at once, so the asset row appears later; the loop polls up
		// to 50 times at 100 ms, about 5 seconds.
		assertNull(client.invoke(asset("Sync", "OUT-2", "OneWay").getBytes(), "OUTWS", url, "", "SOAP11", null, null, JAXWSClient.MEP_FIREANDFORGET, http, 10));
		for (int i = 0; i < 50 && WebApp.value("select assetnum from asset where assetnum = 'OUT-2'") == null; i++)
			Thread.sleep(100);
		assertEquals("OneWay", WebApp.value("select description from asset where assetnum = 'OUT-2'"));

		EJBClient ejb = new EJBClient("ejb/maximo/remote/enterpriseservice");
		// The payload goes through the remote enterprise-service EJB with an interface name and an
		// external system name instead of over HTTP.
		ejb.invoke("processExternalDataSync", new Class[] { byte[].class, String.class, String.class },
			new Object[] { asset("Sync", "EJB-1", "Remote").getBytes(), "MXASSETInterface", "EXTSYS1" });
		assertEquals("Remote", WebApp.value("select description from asset where assetnum = 'EJB-1'"));
	}

	@Test
	public void outboundFaultsAndTimeouts() throws Exception
	{
		JAXWSClient client = new JAXWSClient();
		String url = WebApp.url() + "/services/NOSUCHWS";
		try
		{
			// A SOAP fault from the server comes back as a WebServiceException whose message
			// carries the error key.
			client.invoke("<QueryMXASSET xmlns=\"urn:integration\"/>".getBytes(), "NOSUCHWS", url, "", "SOAP11", null, null, null, null, 10);
			fail();
		}
		catch (WebServiceException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("wsdoesnotexists"));
		}
		// A socket that accepts connections but never answers; with a timeout argument of 1, the
		// call must fail well within 5 seconds.
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0))
		{
			long start = System.currentTimeMillis();
			try
			{
				client.invoke("<a/>".getBytes(), "X", "http://localhost:" + silent.getLocalPort() + "/x", "", "SOAP11", null, null, null, null, 1);
				fail();
			}
			catch (WebServiceException e)
			{
				assertTrue(System.currentTimeMillis() - start < 5000);
			}
		}
		try
		{
			// An unknown JNDI name fails as soon as the client is constructed, before any call is
			// made.
			new EJBClient("ejb/maximo/remote/nosuchservice");
			fail();
		}
		catch (NameNotFoundException e)
		{
			assertTrue(e.getMessage().contains("nosuchservice"));
		}
	}
}
