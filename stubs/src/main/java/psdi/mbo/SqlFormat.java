/*
 * Platform stand-in: fills the placeholders of a where clause (:1, :2, ... set by setObject, and
 * :attr from a record) with SQL literals of the values.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

public class SqlFormat
{
	private static final Pattern PLACEHOLDER = Pattern.compile(":([0-9]+)");

	private final String sql;
	private final MboRemote mbo;
	private final Map<Integer, String> literals = new HashMap<Integer, String>();

	public SqlFormat(String sql)
	{
		this.sql = sql;
		this.mbo = null;
	}

	public SqlFormat(UserInfo userInfo, String sql)
	{
		this(sql);
	}

	/**
	 * A clause whose :attr binds take the values of a record.
	 */
	public SqlFormat(MboRemote mbo, String sql)
	{
		this.sql = sql;
		this.mbo = mbo;
	}

	/**
	 * Sets placeholder :n to a value of an attribute, as the attribute's type writes it.
	 */
	public void setObject(int n, String objectName, String attr, String value) throws MXException, RemoteException
	{
		MboSetInfo info = MXServer.getMXServer().getMaximoDD().getMboSetInfo(objectName);
		MboValueInfo valueInfo = info == null ? null : info.getMboValueInfo(attr);
		literals.put(n, literal(valueInfo == null ? value : MboValue.convert(value, valueInfo.getMaxType())));
	}

	/**
	 * Sets placeholder :n to a number.
	 */
	public void setInt(int n, int value)
	{
		literals.put(n, String.valueOf(value));
	}

	/**
	 * The clause with its placeholders filled.
	 */
	public String format() throws MXException
	{
		Matcher m = PLACEHOLDER.matcher(mbo instanceof Mbo ? ((Mbo) mbo).bind(sql) : sql);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String literal = literals.get(Integer.valueOf(m.group(1)));
			m.appendReplacement(sb, Matcher.quoteReplacement(literal == null ? m.group() : literal));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Text to put between single quotes: each quote doubled.
	 */
	public static String getSQLString(String value)
	{
		return value.replace("'", "''");
	}

	static String quote(String value)
	{
		return "'" + getSQLString(value) + "'";
	}

	/**
	 * A value as an SQL literal: null, a number, 1 or 0 for yes/no, a timestamp or quoted text.
	 */
	static String literal(Object value)
	{
		if (value == null)
			return "null";
		if (value instanceof Number)
			return value.toString();
		if (value instanceof Boolean)
			return (Boolean) value ? "1" : "0";
		if (value instanceof Date)
			return "TIMESTAMP '" + new Timestamp(((Date) value).getTime()) + "'";
		return quote(value.toString());
	}
}
