/*
 * Checks the integration end-point handlers by pointing their properties at a local JDK HTTP
 * server and an embedded SSH server, then looking at what those servers received or what was
 * written to disk. The HTTP server is started once for the class and appends one line per request
 * to the shared received list, so each test reads the last entry right after its own call.
 * Properties change through setProperty, which updates the endpoint table and reloads the ENDPOINT
 * cache before the next handler lookup, and some tests reset theirs in finally blocks.
 */
package psdi.iface.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import psdi.iface.WebApp;
import psdi.iface.mic.EntMicService;
import psdi.iface.servlet.InboundServiceTest;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * End points, their handlers, the end point test and invoke channels, against a local HTTP
 * server that records what it receives and answers with a reply of the MXASSET structure.
 */
public class EndPointTest
{
	static HttpServer http;
	/**
	 * Synchronized because server threads add to it while the test thread reads it. Each entry is
	 * the method, the Authorization header, the X-Test header and the body joined by single
	 * spaces, and a missing header shows as the text null.
	 */
	static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void startHttp() throws Exception
	{
		WebApp.url();
		http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
				+ exchange.getRequestHeaders().getFirst("X-Test") + " " + body);
			// Paths ending in /fail answer 503 and all others answer 200.
			int status = exchange.getRequestURI().getPath().endsWith("/fail") ? 503 : 200;
			// A body holding <ASSETNUM> is answered with an asset message whose description is
			// Replied and whose SyncMXASSET tags are renamed InvokeMXASSETResponse, and any other
			// body gets the reply done.
			byte[] reply = (body.contains("<ASSETNUM>") ? InboundServiceTest.asset("Sync", "EP-1", "Replied").replace("SyncMXASSET", "InvokeMXASSETResponse") : "done")
				.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		http.start();
		setProperty("MXHTTP", "URL", "http://localhost:" + http.getAddress().getPort() + "/in");
	}

	@AfterClass
	public static void stopHttp()
	{
		http.stop(0);
	}

	/**
	 * Updates one property row and reloads the ENDPOINT cache; a null value goes straight into the
	 * update, which is how the tests clear a property.
	 */
	public static void setProperty(String endPoint, String property, String value) throws Exception
	{
		WebApp.update("update maxendpointdtl set value = ? where endpointname = ? and property = ?", value, endPoint, property);
		MXServer.getMXServer().reloadMaximoCache("ENDPOINT", true);
	}

	/**
	 * Encodes data as UTF-8, invokes the end point's handler and decodes the reply the same way; a
	 * null reply stays null.
	 */
	static String send(String endPoint, Map<String, ?> metaData, String data) throws Exception
	{
		byte[] reply = Router.getHandler(endPoint).invoke(metaData, data.getBytes(StandardCharsets.UTF_8));
		return reply == null ? null : new String(reply, StandardCharsets.UTF_8);
	}

	@Test
	public void httpAndSmsDeliver() throws Exception
	{
		setProperty("MXHTTP", "USERNAME", "ext");
		setProperty("MXHTTP", "HEADERS", "X-Test: yes");
		try
		{
			assertEquals("done", send("MXHTTP", null, "hello"));
			assertEquals("POST Basic ZXh0Og== yes hello", received.get(received.size() - 1));
			try
			{
				// A URL in the metadata replaces the configured one for this call, and the 503
				// from /fail must surface as an MXException with key httperror.
				send("MXHTTP", Collections.singletonMap("URL", "http://localhost:" + http.getAddress().getPort() + "/fail"), "x");
				throw new AssertionError("no error on status 503");
			}
			catch (MXException e)
			{
				assertEquals("httperror", e.getErrorKey());
			}
		}
		finally
		{
			setProperty("MXHTTP", "USERNAME", null);
			setProperty("MXHTTP", "HEADERS", null);
		}
		setProperty("TWILIOSMS", "URL", "http://localhost:" + http.getAddress().getPort() + "/sms");
		setProperty("TWILIOSMS", "FROM", "+1555");
		TwilioHandler sms = (TwilioHandler) Router.getHandler("TWILIOSMS");
		sms.setTo("+1666");
		sms.invoke(null, "Pump down".getBytes(StandardCharsets.UTF_8));
		// The body is form encoded, so + becomes %2B and the space becomes +; neither header is
		// sent, so both show as null.
		assertEquals("POST null null To=%2B1666&From=%2B1555&Body=Pump+down", received.get(received.size() - 1));
	}

	@Test
	public void filesAreWritten() throws Exception
	{
		Path dir = Files.createTempDirectory("endpoint");
		setProperty("MXXMLFILE", "FILEDIR", dir.toString());
		setProperty("MXFLATFILE", "FILEDIR", dir.toString());
		WebApp.update("update maxintobject set flatsupported = 1 where intobjectname = 'MXASSET'");
		MXServer.getMXServer().reloadMaximoCache("INTOBJECT", true);
		Map<String, String> metaData = new HashMap<String, String>();
		metaData.put("destination", "EXTSYS1");
		metaData.put("INTERFACE", "MXASSETInterface");
		String message = InboundServiceTest.asset("Sync", "EP-F", "Pump, big", "TEMP", "RPM");
		send("MXXMLFILE", metaData, message);
		send("MXFLATFILE", metaData, message);
		List<String> written = new ArrayList<String>();
		try (var files = Files.list(dir))
		{
			files.forEach(f -> written.add(f.getFileName() + ":" + read(f)));
		}
		assertEquals(2, written.size());
		// Puts the .dat entry first: the comparator answers -1 when the left entry contains .dat:
		// and 1 otherwise, which orders a pair holding one of each file.
		Collections.sort(written, (a, b) -> a.indexOf(".dat:") < 0 ? 1 : -1);
		// Expects a line of system and interface, a header row, then one row per meter that
		// repeats the asset fields, with the description that holds a comma in quotes.
		assertTrue(written.get(0), written.get(0).matches("EXTSYS1_MXASSETInterface.*\\.dat:EXTSYS1,MXASSETInterface\n"
			+ "ASSETNUM,SITEID,DESCRIPTION,METERNAME\nEP-F,S1,\"Pump, big\",TEMP\nEP-F,S1,\"Pump, big\",RPM\n"));
		assertTrue(written.get(1), written.get(1).matches("EXTSYS1_MXASSETInterface.*\\.xml:.*<ASSETNUM>EP-F</ASSETNUM>.*"));
	}

	static String read(Path file)
	{
		try
		{
			return Files.readString(file);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	@Test
	public void sshRunsTheCommand() throws Exception
	{
		// Accepts only the user and password in its authenticator and runs each command as a local
		// process.
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("localhost");
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> user.equals("ops") && password.equals("secret"));
		sshd.setCommandFactory(new ProcessShellCommandFactory());
		sshd.start();
		try
		{
			setProperty("MXSSH", "PORTNO", String.valueOf(sshd.getPort()));
			setProperty("MXSSH", "USERNAME", "ops");
			setProperty("MXSSH", "PASSWORD", "secret");
			// The command inside SERVICEINVOKECMD runs on the server, and its output, trailing
			// newline included, comes back as the reply.
			assertEquals("ssh ok\n", send("MXSSH", null, "<CMD><SERVICEINVOKECMD>echo ssh ok</SERVICEINVOKECMD></CMD>"));
			setProperty("MXSSH", "PASSWORD", "wrong");
			try
			{
				send("MXSSH", null, "echo x");
				throw new AssertionError("signed in with a wrong password");
			}
			catch (MXException e)
			{
				assertEquals("SSHError", e.getErrorKey());
			}
		}
		finally
		{
			sshd.stop();
		}
	}

	@Test
	public void endPointTestKeepsTheReply() throws Exception
	{
		MboSetRemote endPoints = MXServer.getMXServer().getMboSet("MAXENDPOINT", MXServer.getMXServer().getSystemUserInfo());
		endPoints.setWhere("endpointname = 'MXHTTP'");
		MboSetRemote tests = endPoints.getMbo(0).getMboSet("MAXENDPOINTTEST");
		// setup gives the test record, and execute sends its testdata through MXHTTP and stores
		// the server's reply in response.
		MboRemote test = ((psdi.iface.app.endpoint.MaxEndPointTestSet) tests).setup();
		test.setValue("testdata", "<Ping/>");
		((psdi.iface.app.endpoint.MaxEndPointTestSet) tests).execute();
		assertEquals("done", test.getString("response"));
		assertTrue(received.get(received.size() - 1).endsWith("<Ping/>"));
	}

	@Test
	public void invokeChannelWritesTheReplyIntoTheRecord() throws Exception
	{
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "EP-1", "Sent"));
		MboSetRemote assets = MXServer.getMXServer().getMboSet("ASSET", MXServer.getMXServer().getSystemUserInfo());
		assets.setWhere("assetnum = 'EP-1'");
		MboRemote asset = assets.getMbo(0);
		((EntMicService) MXServer.getMXServer().lookup("MIC")).invokeChannel("MXASSETInvoke", asset);
		assertTrue(received.get(received.size() - 1).contains("<DESCRIPTION>Sent</DESCRIPTION>"));
		assets.save();
		assertEquals("Replied", WebApp.value("select description from asset where assetnum = 'EP-1'"));
	}
}
