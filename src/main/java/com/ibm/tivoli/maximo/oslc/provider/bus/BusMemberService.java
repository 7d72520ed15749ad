package com.ibm.tivoli.maximo.oslc.provider.bus;

/**
 * Helpers of the bus resources.
 */
public class BusMemberService
{
	/**
	 * The text of an error and its causes (class and message), one a line.
	 */
	public static String throwableToString(Throwable t)
	{
		StringBuilder text = new StringBuilder(t.toString());
		for (Throwable cause = t.getCause(); cause != null && cause != t; cause = cause.getCause())
			text.append('\n').append(cause.toString());
		return text.toString();
	}
}
