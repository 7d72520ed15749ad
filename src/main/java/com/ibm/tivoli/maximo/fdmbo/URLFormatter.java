package com.ibm.tivoli.maximo.fdmbo;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * Fills the placeholders of a URL: ctx:name with the value of the context, attr:name with an
 * attribute of a record and attr:-owner-$name with an attribute of its owner. Placeholders
 * without a value stay as they are.
 */
public class URLFormatter
{
	private static final Pattern PLACEHOLDER = Pattern.compile("(ctx|attr):(-owner-\\$)?([A-Za-z0-9_]+)");

	private Map<String, Object> context = new HashMap<String, Object>();

	/**
	 * Sets the values of the ctx: placeholders.
	 */
	public void setContext(Map<String, Object> context)
	{
		this.context = context;
	}

	/**
	 * Returns the URL with its placeholders filled from the context and the record (may be null).
	 */
	public String format(String url, MboRemote mbo) throws MXException, RemoteException
	{
		Matcher m = PLACEHOLDER.matcher(url);
		StringBuffer out = new StringBuffer();
		while (m.find())
		{
			Object value = null;
			if (m.group(1).equals("ctx"))
				value = context.get(m.group(3));
			else if (mbo != null)
			{
				MboRemote source = m.group(2) == null ? mbo : mbo.getOwner();
				value = source == null ? null : source.getString(m.group(3));
			}
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : encode(value.toString())));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * A value encoded for a URL, a space as %20.
	 */
	public static String encode(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
