/*
 * Serves launch entries read from MAXLAUNCHENTRY. getLaunchEntry reads one row by name, and
 * getOMPList gives the OMP records of the entry's product. getURL fills the entry's console URL
 * with values of a record and an OMP host. Each call reads the table anew.
 */
package psdi.iface.omp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.iface.app.omp.OmpRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The launch-in-context service ("OMP"): launch entries (MAXLAUNCHENTRY) open their console URL,
 * filled with the values of a record, on an installation of their product (OMP).
 */
public class OmpService extends AppService implements OmpServiceRemote
{
	private static final long serialVersionUID = 1L;
	/**
	 * Matches a word in braces, such as {ASSETNUM}; group 1 is the attribute name.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+)\\}");

	public OmpService() throws RemoteException
	{
		super();
	}

	public OmpService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	public MaxLaunchEntryInfo getLaunchEntry(String launchEntryName) throws RemoteException, MXException
	{
		try (Connection conn = MXServer.getMXServer().getDBManager().getSystemConnection();
			PreparedStatement ps = conn.prepareStatement("select consoleurl, targetwindow, ompproductname from maxlaunchentry where launchentryname = ?"))
		{
			ps.setString(1, launchEntryName);
			try (ResultSet rs = ps.executeQuery())
			{
				// Only the first row is used, and an unknown name gives null.
				return rs.next() ? new MaxLaunchEntryInfo(rs.getString(1), rs.getString(2), rs.getString(3)) : null;
			}
		}
		catch (SQLException e)
		{
			throw new MXSystemException("system", "sql", e);
		}
	}

	public MboSetRemote getOMPList(String launchEntryName, MboRemote mainMbo) throws RemoteException, MXException
	{
		MaxLaunchEntryInfo entry = getLaunchEntry(launchEntryName);
		if (entry == null || entry.getOmpProductName() == null)
		{
			return null;
		}
		// Without a record, the set is opened as the system user.
		MboSetRemote ompSet = MXServer.getMXServer().getMboSet("OMP", mainMbo == null ? MXServer.getMXServer().getSystemUserInfo() : mainMbo.getUserInfo());
		// Exact match, so the product name is compared whole rather than as a contains match.
		ompSet.setQbeExactMatch(true);
		ompSet.setQbe("productname", entry.getOmpProductName());
		return ompSet;
	}

	public String getURL(String launchEntryName, OmpRemote omp, MboRemote mainMbo) throws RemoteException, MXException
	{
		MaxLaunchEntryInfo entry = getLaunchEntry(launchEntryName);
		if (entry == null || entry.getConsoleUrl() == null)
		{
			return null;
		}
		Matcher m = PLACEHOLDER.matcher(entry.getConsoleUrl());
		StringBuffer url = new StringBuffer();
		while (m.find())
		{
			String attr = m.group(1);
			// HOSTNAME with an OMP record takes that record's hostname unencoded. Any other name,
			// or HOSTNAME without an OMP record, takes the record's value URL-encoded, or an empty
			// string when there is no record. For {HOSTNAME}/view?id={ASSETNUM} with host h1 and
			// ASSETNUM "A 1", the result is h1/view?id=A+1.
			String value = attr.equalsIgnoreCase("HOSTNAME") && omp != null ? omp.getString("hostname")
				: URLEncoder.encode(mainMbo == null ? "" : mainMbo.getString(attr), StandardCharsets.UTF_8);
			// quoteReplacement keeps any $ or \ in the value literal instead of having it read as
			// a group reference.
			m.appendReplacement(url, Matcher.quoteReplacement(value));
		}
		m.appendTail(url);
		return url.toString();
	}
}
