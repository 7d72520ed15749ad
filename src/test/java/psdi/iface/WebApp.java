package psdi.iface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import psdi.server.MXServer;

/**
 * The web application of src/main/webapp in an embedded Jetty, started once per test JVM, and
 * helpers to talk to it over HTTP and to read the database.
 */
public class WebApp
{
	private static String url;
	private static Exception failure;

	/**
	 * The base URL of the started web application (http://localhost:port/meaweb).
	 */
	public static synchronized String url() throws Exception
	{
		if (failure != null)
			throw failure;
		if (url == null)
		{
			try (ServerSocket socket = new ServerSocket(0))
			{
				System.setProperty("mxe.registry.port", String.valueOf(socket.getLocalPort()));
			}
			Server server = new Server(0);
			WebAppContext context = new WebAppContext("src/main/webapp", "/meaweb");
			context.setParentLoaderPriority(true);
			context.setThrowUnavailableOnStartupException(true);
			server.setHandler(context);
			try
			{
				server.start();
			}
			catch (Exception e)
			{
				failure = e;
				throw e;
			}
			url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/meaweb";
		}
		return url;
	}

	/**
	 * An HTTP reply: its status and body.
	 */
	public static class Reply
	{
		public final int status;
		public final String body;

		Reply(int status, String body)
		{
			this.status = status;
			this.body = body;
		}
	}

	/**
	 * Sends a request to a path of the web application, with headers given as name, value pairs.
	 */
	public static Reply send(String method, String path, String body, String... headers) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url() + path).openConnection();
		conn.setRequestMethod(method);
		for (int i = 0; i + 1 < headers.length; i += 2)
			conn.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null)
		{
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = conn.getResponseCode();
		InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null)
			in.transferTo(bytes);
		return new Reply(status, bytes.toString(StandardCharsets.UTF_8));
	}

	/**
	 * The first column of the first row of a query, or null (the web application is started first).
	 */
	public static String value(String sql, Object... params) throws Exception
	{
		url();
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/**
	 * Runs an update statement.
	 */
	public static int update(String sql, Object... params) throws Exception
	{
		url();
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			return ps.executeUpdate();
		}
	}
}
