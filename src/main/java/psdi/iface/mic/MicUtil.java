package psdi.iface.mic;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Static helpers of the integration framework: its logger, its properties, its global folder.
 */
public class MicUtil
{
	public static final MXLogger INTEGRATIONLOGGER = MXLoggerFactory.getLogger("maximo.integration");

	/**
	 * A system property, null when not set.
	 */
	public static String getProperty(String name)
	{
		MXServer server = MXServer.getStartedServer();
		return server == null ? null : server.getProperty(name);
	}

	/**
	 * A yes/no system property (1, Y or true), or the default when not set.
	 */
	public static boolean getBooleanProperty(String name, boolean defaultValue) throws MXApplicationException
	{
		try
		{
			String value = MXServer.getMXServer().getProperty(name);
			return value == null || value.trim().isEmpty() ? defaultValue : MXFormat.stringToBoolean(value);
		}
		catch (RemoteException e)
		{
			throw new MXApplicationException("system", "remoteexception", e);
		}
	}

	/**
	 * A number system property, or the default when not set or no number.
	 */
	public static int getIntegerProperty(String name, int defaultValue) throws MXException
	{
		String value = getProperty(name);
		try
		{
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * The integration global folder (property mxe.int.globaldir, else meaglobal under the temporary folder).
	 */
	public static String getMeaGlobalDir() throws MXException
	{
		String dir = getProperty("mxe.int.globaldir");
		if (dir == null || dir.trim().isEmpty())
			dir = System.getProperty("java.io.tmpdir") + File.separator + "meaglobal";
		new File(dir).mkdirs();
		return dir;
	}

	/**
	 * The global folder; with multi-tenancy and tenantFolder, the current tenant's folder in it.
	 */
	public static String getMeaGlobalDir(boolean tenantFolder) throws MXException
	{
		String dir = getMeaGlobalDir();
		if (tenantFolder && MXServer.isMTEnabled())
		{
			dir = dir + File.separator + MXServer.getTenantContext();
			new File(dir).mkdirs();
		}
		return dir;
	}

	/**
	 * The folder of application exports of a file type (appexport/&lt;type&gt;files): with
	 * multi-tenancy relative to the global folder, else under it as a full path.
	 */
	public static String getAppExportDir(String fileType) throws MXException
	{
		String dir = "appexport" + File.separator + fileType.toLowerCase() + "files";
		return MXServer.isMTEnabled() ? dir : getMeaGlobalDir() + File.separator + dir;
	}

	/**
	 * A value of table MAXVARS (for example MXSYSID, the name of this system).
	 */
	public static String getMaxVar(String varName) throws MXException
	{
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("select varvalue from maxvars where varname = ?"))
		{
			ps.setString(1, varName);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
		catch (SQLException | RemoteException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * Marks the records of an object that a where clause selects as sent by this system (MXSYSID).
	 */
	public static void updateSendersysid(String objectName, String where, Connection conn) throws MXException
	{
		String table;
		try
		{
			table = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName).getEntityName();
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
		try (PreparedStatement ps = conn.prepareStatement("update " + table + " set sendersysid = ? where " + where))
		{
			ps.setString(1, getMaxVar("MXSYSID"));
			ps.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	/**
	 * Joins values with a separator, cut to a length.
	 */
	public static String getConcatenatedValuesList(List<String> values, char separator, int maxLength)
	{
		StringBuilder sb = new StringBuilder();
		for (String value : values)
		{
			if (sb.length() > 0)
				sb.append(separator);
			sb.append(value);
		}
		return sb.length() > maxLength ? sb.substring(0, maxLength) : sb.toString();
	}

	/**
	 * Who gets the integration error e-mails (property mxe.int.admintoemail).
	 */
	public static String getToEmail()
	{
		return getProperty("mxe.int.admintoemail");
	}

	/**
	 * Who sends the integration error e-mails (property mxe.int.adminfromemail, else mxe.adminEmail).
	 */
	public static String getFromEmail()
	{
		String from = serverProperty("mxe.int.adminfromemail");
		return from == null ? serverProperty("mxe.adminEmail") : from;
	}

	/**
	 * The internal value of a value of a synonym domain.
	 */
	public static String getInternalValueList(String domainId, String value) throws MXException
	{
		try
		{
			return MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString(domainId, value);
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "remoteexception", e);
		}
	}

	private static String serverProperty(String name)
	{
		MXServer server = MXServer.getStartedServer();
		return server == null ? null : server.getProperty(name);
	}

	/**
	 * Whether the licences of an object are held: an object without licence keys needs none; no
	 * licence key is granted here, so an object with keys is refused.
	 */
	public static boolean checkLicense(Set<String> licenseKeys)
	{
		return licenseKeys == null || licenseKeys.isEmpty();
	}
}
