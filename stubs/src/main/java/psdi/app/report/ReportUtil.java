/*
 * Platform stand-in: report helpers.
 */
package psdi.app.report;

import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

public class ReportUtil
{
	private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_$]*(?:\\s*[.(])?|.", Pattern.DOTALL);

	/**
	 * A where clause with the table's column names qualified by the table name (table.column), so
	 * that it can be joined with other tables. Names already qualified, quoted text, function
	 * names and subqueries stay as they are.
	 */
	public static String qualifyWhere(String where, String table) throws MXException, RemoteException
	{
		if (where == null || table == null)
			return where;
		MboSetInfo info = MXServer.getMXServer().getMaximoDD().getMboSetInfo(table);
		if (info == null)
			return where;
		StringBuilder sb = new StringBuilder();
		Matcher m = TOKEN.matcher(where);
		boolean afterDot = false;
		int depth = 0;
		int subquery = -1;
		while (m.find())
		{
			String token = m.group();
			if (token.endsWith("("))
				depth++;
			else if (token.equals(")") && --depth < subquery)
				subquery = -1;
			else if (token.equalsIgnoreCase("select") && subquery < 0)
				subquery = depth;
			boolean name = Character.isLetter(token.charAt(0)) || token.charAt(0) == '_';
			MboValueInfo column = name ? info.getMboValueInfo(token) : null;
			if (column != null && column.isPersistent() && subquery < 0 && !afterDot && !token.endsWith(".") && !token.endsWith("("))
				sb.append(table.toLowerCase()).append('.');
			sb.append(token);
			afterDot = token.endsWith(".");
		}
		return sb.toString();
	}
}
