package com.ibm.tivoli.maximo.oslc;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.provider.OslcRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.ConversionUtil;
import psdi.iface.mos.IfaceColumnInfo;
import psdi.iface.mos.MosDetailInfo;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Helpers of the REST interface: JSON bytes, the JSON form of object-structure records, resource
 * ids in URIs, the web application URL, CORS headers and the answers to questions.
 * <p>
 * The JSON of a record holds the columns of its structure node by lower-case alias name (null values
 * are left out), the child records as arrays under the lower-case child object name, and for a top
 * record its "href".
 */
public class OslcUtils
{
	private static final MXLogger logger = MXLoggerFactory.getLogger("maximo.oslc");

	private static final String[] YNC_OPTIONS = { "close", "ok", "cancel", "yes", "no" };

	/**
	 * The logger of the REST interface.
	 */
	public static MXLogger getLogger()
	{
		return logger;
	}

	/**
	 * How long (ms) the timed resource cache keeps a resource: property mxe.oslc.timedcachelifespan
	 * in seconds, 300 by default.
	 */
	public static long getLifeSpanForTimedCache() throws MXException
	{
		return MicUtil.getIntegerProperty("mxe.oslc.timedcachelifespan", 300) * 1000L;
	}

	/**
	 * The option value of an answer named close, ok, cancel, yes or no (1, 2, 4, 8, 16), null for
	 * another text.
	 */
	public static Integer getYNCOptionValue(String option)
	{
		for (int i = 0; i < YNC_OPTIONS.length; i++)
		{
			if (YNC_OPTIONS[i].equalsIgnoreCase(option))
				return 1 << i;
		}
		return null;
	}

	/**
	 * Checks that the request may use a signature option of an application. The platform keeps no
	 * grants, so a signed-in user holds every option; a request without a user is refused.
	 */
	public static void checkAuth(String app, String sigOption, OslcRequest request, MboRemote mbo) throws MXException
	{
		if (app != null && request.getUserInfo() == null)
			throw new MXAccessException("access", "notauthorized", new String[] { app, sigOption });
	}

	/**
	 * The URL of the REST web application, ending with "/": the request's public URI, else property
	 * mxe.oslc.webappurl, else "/oslc/".
	 */
	public static String getOslcWebAppURL() throws MXException
	{
		String url = null;
		if (IntegrationContext.getCurrentContext() != null)
			url = IntegrationContext.getCurrentContext().getStringProperty("publicuri");
		if (url == null)
			url = MicUtil.getProperty("mxe.oslc.webappurl");
		if (url == null)
			url = "/oslc/";
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * The base of resource links: the web application URL, without scheme and host when the
	 * request asked for relative URIs.
	 */
	public static String getResourceBaseURI() throws MXException
	{
		String url = getOslcWebAppURL();
		IntegrationContext ctx = IntegrationContext.getCurrentContext();
		int hostEnd = url.indexOf("://") < 0 ? -1 : url.indexOf('/', url.indexOf("://") + 3);
		if (ctx != null && "1".equals(ctx.getStringProperty("relativeuri")) && hostEnd > 0)
			return url.substring(hostEnd);
		return url;
	}

	public static byte[] jsonToBytes(JSONObject jo)
	{
		return jo.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static byte[] jsonarrayToBytes(JSONArray ja)
	{
		return ja.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Parses JSON bytes (an object or an array).
	 */
	public static JSONArtifact bytesToJSON(byte[] data) throws MXException
	{
		try
		{
			return JSON.parse(new ByteArrayInputStream(data));
		}
		catch (IOException e)
		{
			throw new MXApplicationException("oslc", "invalidjson", e);
		}
	}

	public static JSONObject bytesToJSONObject(byte[] data) throws MXException
	{
		JSONArtifact json = bytesToJSON(data);
		if (!(json instanceof JSONObject))
			throw new MXApplicationException("oslc", "invalidjson");
		return (JSONObject) json;
	}

	public static JSONArray bytesToJSONArray(byte[] data) throws MXException
	{
		JSONArtifact json = bytesToJSON(data);
		if (!(json instanceof JSONArray))
			throw new MXApplicationException("oslc", "invalidjson");
		return (JSONArray) json;
	}

	/**
	 * A new unique id.
	 */
	public static String generateUniqueID()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Checks an uploaded file for viruses. No virus scanner is part of this installation, so every
	 * file passes.
	 */
	public static void fileVirusScanner(String fileName, InputStream in)
	{
		logger.debug("no virus scanner configured, file " + fileName + " not scanned");
	}

	/**
	 * A resource id for a URI path segment: "_" and the value in URL-safe Base64.
	 */
	public static String encodeResourceId(String id)
	{
		if (id == null)
			return null;
		return "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(id.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The value of a resource id made by encodeResourceId; another segment is returned as it is.
	 */
	public static String recoverResourceId(String id)
	{
		if (id == null || !id.startsWith("_"))
			return id;
		return new String(Base64.getUrlDecoder().decode(id.substring(1)), StandardCharsets.UTF_8);
	}

	/**
	 * Sets the CORS headers when property mxe.oslc.aclalloworigin is set.
	 */
	public static void setCORSHeaders(HttpServletRequest request, HttpServletResponse response)
	{
		String origin = getServerProperty("mxe.oslc.aclalloworigin");
		if (response == null || origin == null || origin.isEmpty())
			return;
		response.setHeader("Access-Control-Allow-Origin", origin);
		response.setHeader("Access-Control-Allow-Credentials", "true");
		setHeader(response, "Access-Control-Allow-Methods", getServerProperty("mxe.oslc.aclallowmethods"));
		setHeader(response, "Access-Control-Allow-Headers", getServerProperty("mxe.oslc.aclallowheaders"));
		setHeader(response, "Access-Control-Expose-Headers", getServerProperty("mxe.oslc.aclexposeheaders"));
	}

	private static String getServerProperty(String name)
	{
		MXServer server = MXServer.getStartedServer();
		return server == null ? null : server.getProperty(name);
	}

	private static void setHeader(HttpServletResponse response, String name, String value)
	{
		if (value != null && !value.isEmpty())
			response.setHeader(name, value);
	}

	/**
	 * The messages of warnings, one a line, in the language of the request's user.
	 */
	public static String createStatusText(MXException[] warnings, OslcRequest request) throws MXException, RemoteException
	{
		StringBuilder text = new StringBuilder();
		MboSetRemote maxuser = request.getUserInfo() == null ? null : MXServer.getMXServer().getMboSet("maxuser", request.getUserInfo());
		try
		{
			for (int i = 0; warnings != null && i < warnings.length; i++)
			{
				if (i > 0)
					text.append('\n');
				text.append(maxuser == null ? warnings[i].getMessage() : warnings[i].getMessage(maxuser));
			}
		}
		finally
		{
			if (maxuser != null)
				maxuser.close();
		}
		return text.toString();
	}

	/**
	 * Restricts a set of a structure's top object by the where clause of the structure's top node
	 * (MAXINTOBJDETAIL.RESTRICTWHERE), when it has one.
	 */
	public static void setRestrictWhere(MboSetRemote mboSet, MosInfo mosInfo) throws MXException, RemoteException
	{
		String sql = "select restrictwhere from maxintobjdetail where intobjectname = ? and hierarchypath = ?";
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection(); PreparedStatement ps = conn.prepareStatement(sql))
		{
			ps.setString(1, mosInfo.getIntObjectName());
			ps.setString(2, mosInfo.getPrimaryMosDetailInfo().getHierarchyPath());
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next() && rs.getString(1) != null && !rs.getString(1).trim().isEmpty())
					mboSet.setUserWhere(rs.getString(1));
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * The JSON of a record of a structure (event records get "_action": Add, Delete or Replace).
	 */
	public static byte[] serializeResourceAsObject(MboRemote mbo, String osName, String queryTemplate, boolean event) throws MXException, RemoteException
	{
		MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName);
		JSONObject jo = serializeMbo(mbo, mosInfo.getPrimaryMosDetailInfo(), getResourceURI(osName, mbo));
		if (event)
			jo.put("_action", mbo.toBeAdded() ? "Add" : mbo.toBeDeleted() ? "Delete" : "Replace");
		return jsonToBytes(jo);
	}

	/**
	 * The JSON array of the records of a set of a structure's top object; null when the set is empty.
	 * Query templates are not kept here: the record holds the structure's columns.
	 */
	public static byte[] serializeResourceAsObject(MboSetRemote mboSet, String osName, String queryTemplate) throws MXException, RemoteException
	{
		return serializeResourceAsObject(mboSet, osName, queryTemplate, 0, Integer.MAX_VALUE);
	}

	/**
	 * The JSON array of count records of the set from position start; null when there are none.
	 */
	public static byte[] serializeResourceAsObject(MboSetRemote mboSet, String osName, String queryTemplate, int start, int count) throws MXException, RemoteException
	{
		JSONArray ja = serializeMboSet(mboSet, osName, start, count);
		return ja.isEmpty() ? null : jsonarrayToBytes(ja);
	}

	/**
	 * The JSON of count records of a set from position start.
	 */
	public static JSONArray serializeMboSet(MboSetRemote mboSet, String osName, int start, int count) throws MXException, RemoteException
	{
		MosDetailInfo primary = ObjectStructureCache.getInstance().getMosInfo(osName).getPrimaryMosDetailInfo();
		JSONArray ja = new JSONArray();
		MboRemote mbo;
		for (int i = start; ja.size() < count && (mbo = mboSet.getMbo(i)) != null; i++)
			ja.add(serializeMbo(mbo, primary, getResourceURI(osName, mbo)));
		return ja;
	}

	/**
	 * The link of a top record of a structure: &lt;base&gt;os/&lt;os&gt;/&lt;unique id&gt;.
	 */
	public static String getResourceURI(String osName, MboRemote mbo) throws MXException, RemoteException
	{
		return getResourceBaseURI() + "os/" + osName.toLowerCase() + "/" + mbo.getUniqueIDValue();
	}

	/**
	 * The JSON of a record of a structure node with its child records; href may be null.
	 */
	public static JSONObject serializeMbo(MboRemote mbo, MosDetailInfo detail, String href) throws MXException, RemoteException
	{
		JSONObject jo = new JSONObject();
		if (href != null)
			jo.put("href", href);
		for (IfaceColumnInfo column : detail.getColumns().values())
		{
			if (!mbo.isNull(column.getName()))
				jo.put(column.getAliasName().toLowerCase(), getValue(mbo, column.getName()));
		}
		for (MosDetailInfo child : detail.getChildren())
		{
			JSONArray children = new JSONArray();
			MboSetRemote childSet = mbo.getMboSet(child.getRelation());
			MboRemote childMbo;
			for (int i = 0; (childMbo = childSet.getMbo(i)) != null; i++)
				children.add(serializeMbo(childMbo, child, null));
			if (!children.isEmpty())
				jo.put(child.getObjectName().toLowerCase(), children);
		}
		return jo;
	}

	private static Object getValue(MboRemote mbo, String attr) throws MXException, RemoteException
	{
		int type = mbo.getThisMboSet().getMboSetInfo().getMboValueInfo(attr).getTypeAsInt();
		if (ConversionUtil.isMaxTypeLong(type))
			return mbo.getLong(attr);
		if (ConversionUtil.isMaxTypeDouble(type))
			return mbo.getDouble(attr);
		if (ConversionUtil.isMaxTypeDate(type))
			return ConversionUtil.dateToString(mbo.getDate(attr));
		if ("YORN".equals(mbo.getThisMboSet().getMboSetInfo().getMboValueInfo(attr).getMaxType()))
			return mbo.getBoolean(attr);
		return mbo.getString(attr);
	}
}
