/*
 * Drives the REST servlet of the embedded web application over HTTP with WebApp.send, or with
 * HttpReply where response headers are needed. Every request carries its own sign-in as a header
 * or query parameters, and tests assert on status codes and on substrings of the body. Some tests
 * first add rows such as routes, messages, queues or applications and reload the matching cache.
 * System properties that switch the error form, CORS and multi-tenancy are set inside try blocks
 * and cleared in finally, so later tests run with defaults.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.oslc.provider.app.FldOslcQueryAppName;

import psdi.iface.WebApp;
import psdi.iface.WebApp.Reply;
import psdi.iface.jms.MEAQueueProcessor;
import psdi.iface.jms.MaxQueueCache;
import psdi.iface.servlet.InboundServiceTest;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

/**
 * The REST servlet under /oslc and /api: service document, sign-in, routes, deletes, bus resources,
 * actions, errors, CORS and answers, the tenant filter, and the application field of a structure's query.
 */
public class RestServletTest
{
	/**
	 * A name and value pair, passed whole as varargs, or as ADMIN[0] and ADMIN[1] when other
	 * headers go with it.
	 */
	static final String[] ADMIN = { "Authorization", "Basic " + base64("maxadmin:maxadmin") };

	static String base64(String s)
	{
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static Reply get(String path, String... headers) throws Exception
	{
		// A GET sends no body.
		return WebApp.send("GET", path, null, headers);
	}

	/**
	 * A route that asks question ASK1 until the user has answered it, then gives the answer.
	 */
	public static class AskRouteHandler extends AbstractRouteHandler
	{
		/**
		 * getUserInput gives the stored answer to ASK1, or a negative value when there is none. In
		 * that case the thrown question becomes a 400 reply. Once the caller answers through the
		 * yncuserinput header, the answer is returned: ASK1:no gives 16 and ASK1:8 gives 8.
		 */
		public OslcResourceResponse handleRequest(OslcRequest request) throws MXException, java.rmi.RemoteException
		{
			int answer = MXApplicationYesNoCancelException.getUserInput("ASK1", MXServer.getMXServer(), request.getUserInfo());
			if (answer < 0)
				throw new MXApplicationYesNoCancelException("ASK1", "oslc", "asktest", null);
			JSONObject jo = new JSONObject();
			jo.put("answer", answer);
			return okJSONResponse(jo);
		}
	}

	@Test
	public void serviceDocument() throws Exception
	{
		// Answers in JSON by default; asking for rdf+xml in Accept gets 406.
		Reply root = get("/oslc/", ADMIN);
		assertEquals(200, root.status);
		assertTrue(root.body, root.body.contains("\"spi:routes\"") && root.body.contains("/meaweb/oslc/os\""));
		assertEquals(406, get("/oslc/", "Authorization", ADMIN[1], "Accept", "application/rdf+xml").status);
	}

	@Test
	public void signInAndSession() throws Exception
	{
		// MAXAUTH takes base64 user:password without the Basic prefix.
		assertEquals(200, get("/oslc/", "MAXAUTH", base64("mxintadm:mxintadm")).status);
		// Merge keyed on the id, so the key row exists whether or not an earlier run added it.
		WebApp.update("merge into apikeytoken (apikeytokenid, apikey, userid) key (apikeytokenid) values (91, 'K91', 'maxadmin')");
		assertTrue(get("/oslc/", "apikey", "K91").body.contains("\"spi:loginid\":\"maxadmin\""));
		assertEquals(401, get("/oslc/", "Authorization", "Basic " + base64("maxadmin:wrong")).status);
		// lean, relativeuri and csrf give a relative href and a csrftoken header, which is why
		// HttpReply is used here.
		HttpReply lean = HttpReply.get("/api/?lean=1&relativeuri=1&csrf=1", ADMIN);
		assertTrue(lean.body, lean.body.startsWith("{\"href\":\"/meaweb/api/\""));
		assertTrue(lean.headers.containsKey("csrftoken"));
	}

	@Test
	public void signInThatIsNotBase64IsRefused() throws Exception
	{
		// Credentials that are not base64 are refused like a wrong password.
		assertEquals(401, get("/oslc/", "Authorization", "Basic maxadmin:maxadmin").status);
	}

	@Test
	public void unknownRouteIsRefusedForEveryMethod() throws Exception
	{
		// An unknown route gives 404 for GET, POST and DELETE alike.
		assertEquals(404, get("/oslc/nosuch", ADMIN).status);
		assertEquals(404, WebApp.send("POST", "/oslc/nosuch", "{}", "Content-Type", "application/json", ADMIN[0], ADMIN[1]).status);
		assertEquals(404, WebApp.send("DELETE", "/oslc/nosuch/1", null, ADMIN).status);
	}

	@Test
	public void deleteRecordOfStructure() throws Exception
	{
		// The asset is created through the inbound service so the REST calls have a record and its
		// id.
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "RD-1", "Delete me"), ADMIN);
		String id = WebApp.value("select assetid from asset where assetnum = 'RD-1'");
		// MXLICASSET is forbidden (403) for delete, read and report alike.
		assertEquals(403, WebApp.send("DELETE", "/oslc/os/MXLICASSET/" + id, null, ADMIN).status);
		assertEquals(403, get("/oslc/os/MXLICASSET/" + id, ADMIN).status);
		assertEquals(403, get("/oslc/os/MXLICASSET?action=genreport&reportname=asset.rptdesign&reportformat=csv", ADMIN).status);
		// DELETE on the collection, without an id, gets 405. With an id it gets 204 and removes
		// the row.
		assertEquals(405, WebApp.send("DELETE", "/oslc/os/MXAPIASSET", null, ADMIN).status);
		assertEquals(204, WebApp.send("DELETE", "/oslc/os/MXAPIASSET/" + id, null, ADMIN).status);
		assertNull(WebApp.value("select assetid from asset where assetnum = 'RD-1'"));
	}

	@Test
	public void jmsQueueResources() throws Exception
	{
		String queue = "jms/maximo/int/queues/rest";
		// The queue row is inserted and the cache reloaded before anything is written to it.
		WebApp.update("insert into maxqueue (maxqueueid, queuename, isinbound, issequential, qconfactjndiname, maxtrycount) values (98, ?, 1, 1, 'jms/maximo/int/cf/intcf', 1)", queue);
		MaxQueueCache.getInstance().reload();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("SENDER", "EXTSYS1");
		// The message id contains a quote, so it and the queue name go through encodeResourceId
		// before they become path segments.
		properties.put("MEAMessageID", "M'1");
		new MEAQueueProcessor().writeToQueue("<hello/>".getBytes(StandardCharsets.UTF_8), properties, queue);
		String base = "/oslc/bus/jmsqueue/" + OslcUtils.encodeResourceId(queue) + "/";
		assertTrue(get(base + "testProviderConnection?lean=1", ADMIN).body.contains("\"spi:canConnect\":true"));
		Reply browse = get(base + "messages?lean=1", ADMIN);
		assertTrue(browse.body, browse.body.contains("\"spi:MEAMessageID\":\"M'1\""));
		assertEquals("<hello/>", get(base + "messages/" + OslcUtils.encodeResourceId("M'1"), ADMIN).body);
	}

	@Test
	public void reportOfStructure() throws Exception
	{
		WebApp.send("POST", "/es/EXTSYS1/MXASSETInterface", InboundServiceTest.asset("Sync", "RR-1", "Reported"), ADMIN);
		Reply report = get("/oslc/os/MXAPIASSET?action=genreport&reportname=asset.rptdesign&reportformat=csv&attachments=1", ADMIN);
		assertEquals(200, report.status);
		assertTrue(report.body, report.body.contains("\"RR-1\",\"S1\",\"Reported\""));
		assertEquals(404, get("/oslc/os/MXAPIASSET?action=genreport&reportname=none", ADMIN).status);
	}

	static Reply ask(String... headers) throws Exception
	{
		// Headers the caller passes overwrite the "x-ask","1" pair at positions 4 and 5, so at
		// most one pair fits. With none, x-ask 1 is sent.
		String[] all = { "Content-Type", "application/json", ADMIN[0], ADMIN[1], "x-ask", "1" };
		System.arraycopy(headers, 0, all, 4, headers.length);
		return WebApp.send("POST", "/oslc/ask", "{}", all);
	}

	@Test
	public void errorsAsJsonWithQuestionsAndAnswers() throws Exception
	{
		// Registers the ask route to AskRouteHandler and the asktest message whose options give
		// the yes value 8 in the question, then reloads the route cache.
		WebApp.update("insert into apiroute (apirouteid, route, httpmethod, classname) values (91, 'ask', 'POST', ?)", AskRouteHandler.class.getName());
		WebApp.update("insert into maxmessages (msggroup, msgkey, value, msgid, options) values ('oslc', 'asktest', 'Go on?', 'TEST0001Q', 28)");
		OslcRouteCache.getInstance().reload();
		// With this property set, errors come back as JSON carrying the question options and
		// reasonCode.
		System.setProperty("mxe.oslc.errorresponse", "1");
		try
		{
			Reply question = ask();
			assertEquals(400, question.status);
			assertTrue(question.body, question.body.contains("\"yncuserinputoptions\":{") && question.body.contains("\"yes\":\"8\"")
				&& question.body.contains("\"spi:reasonCode\":\"TEST0001Q\""));
			assertEquals("{\"answer\":16}", ask("yncuserinput", "ASK1:no").body);
			// Several answers are separated by ";", and only the one for ASK1 is used, so the
			// reply is 8.
			assertEquals("{\"answer\":8}", ask("yncuserinput", "X:2;ASK1:8").body);
			assertTrue(get("/oslc/error/messages/TEST0001Q?lean=1", ADMIN).body.contains("\"msgkey\":\"asktest\""));
			assertTrue(get("/oslc/os/NOSUCH", ADMIN).body.contains("\"oslc:statusCode\":\"404\""));
		}
		finally
		{
			System.clearProperty("mxe.oslc.errorresponse");
		}
	}

	@Test
	public void corsPreflight() throws Exception
	{
		// With an empty allowed origin, OPTIONS still answers with an Allow header. With an origin
		// set, it is echoed and credentials are allowed.
		System.setProperty("mxe.oslc.aclalloworigin", "");
		try
		{
			assertTrue(HttpReply.send("OPTIONS", "/oslc/os").headers.containsKey("Allow"));
			System.setProperty("mxe.oslc.aclalloworigin", "http://client");
			HttpReply options = HttpReply.send("OPTIONS", "/oslc/os");
			assertEquals("http://client", options.headers.get("Access-Control-Allow-Origin"));
			assertEquals("true", options.headers.get("Access-Control-Allow-Credentials"));
		}
		finally
		{
			System.clearProperty("mxe.oslc.aclalloworigin");
		}
	}

	@Test
	public void tenantFilter() throws Exception
	{
		// Without multi-tenancy, no sign-in gets 401.
		assertEquals(401, get("/oslc/").status);
		String colonUser = InboundServiceTest.colonUserAuth();
		System.setProperty("mxe.mt.enabled", "1");
		try
		{
			// With the tenant filter on, no sign-in or a wrong password gets 500. A colon user in
			// MAXAUTH or _lid/_lpwd parameters gets 200.
			assertEquals(500, get("/oslc/").status);
			assertEquals(200, get("/oslc/", "MAXAUTH", colonUser).status);
			assertEquals(200, get("/oslc/?_lid=maxadmin&_lpwd=maxadmin").status);
			assertEquals(500, get("/oslc/", "MAXAUTH", base64("maxadmin:wrong")).status);
		}
		finally
		{
			System.clearProperty("mxe.mt.enabled");
		}
	}

	@Test
	public void applicationOfStructureQuery() throws Exception
	{
		// WOTRACK is an ordinary application, while MXAPIASSET is of type OS.
		WebApp.update("merge into maxapps (maxappsid, app, description, maintbname, apptype) key (maxappsid) values (91, 'WOTRACK', 'Work', 'WORKORDER', 'RUN'), (92, 'MXAPIASSET', 'Structure', 'ASSET', 'OS')");
		MboSetRemote structures = MXServer.getMXServer().getMboSet("MAXINTOBJECT", MXServer.getMXServer().getSystemUserInfo());
		structures.setWhere("intobjectname = 'MXAPIASSET'");
		MboRemote query = structures.moveFirst().getMboSet("OSLCQUERY").add();
		query.setValue("clausename", "Q1");
		// Both an unknown name and the OS-type MXAPIASSET are refused with appnotfound.
		for (String app : new String[] { "NOSUCH", "MXAPIASSET" })
		{
			try
			{
				query.setValue("app", app);
				fail(app);
			}
			catch (MXException e)
			{
				assertEquals("appnotfound", e.getErrorKey());
			}
		}
		// A valid application is accepted and clears the clause name set before.
		query.setValue("app", "WOTRACK");
		assertTrue(query.isNull("clausename"));
		// The value list of the app field offers WOTRACK alone in this database.
		MboSetRemote list = new FldOslcQueryAppName(((Mbo) query).getMboValue("app")).getList();
		assertEquals(1, list.count());
		assertEquals("WOTRACK", list.getMbo(0).getString("app"));
	}

	/**
	 * A reply with its headers (HttpURLConnection, no sign-in kept).
	 */
	static class HttpReply
	{
		String body;
		/**
		 * Holds the first value of each header name; HttpURLConnection reports the status line
		 * under the null key.
		 */
		Map<String, String> headers = new HashMap<String, String>();

		static HttpReply get(String path, String... headers) throws Exception
		{
			return send("GET", path, headers);
		}

		static HttpReply send(String method, String path, String... headers) throws Exception
		{
			java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(WebApp.url() + path).openConnection();
			conn.setRequestMethod(method);
			for (int i = 0; i + 1 < headers.length; i += 2)
				conn.setRequestProperty(headers[i], headers[i + 1]);
			HttpReply reply = new HttpReply();
			// getInputStream throws on error statuses, so this helper is for calls expected to
			// succeed.
			reply.body = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			conn.getHeaderFields().forEach((k, v) -> reply.headers.put(k, v.get(0)));
			return reply;
		}
	}
}
