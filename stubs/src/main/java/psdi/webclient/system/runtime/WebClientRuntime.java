/*
 * Platform stand-in for the web client: its static helpers (events, status text, URLs).
 */
package psdi.webclient.system.runtime;

import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;

import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.controller.WebClientSession;

public class WebClientRuntime
{
	/**
	 * Whether a text is null or blank.
	 */
	public static boolean isNull(String value)
	{
		return value == null || value.trim().isEmpty();
	}

	/**
	 * Hands an event to its session (see WebClientSession.handleEvent).
	 */
	public static void sendEvent(WebClientEvent event) throws MXException
	{
		try
		{
			event.getWebClientSession().handleEvent(event);
		}
		catch (RemoteException e)
		{
			throw new MXSystemException("system", "major", e);
		}
	}

	/**
	 * The texts of messages, one a line.
	 */
	public static String createStatusText(MXException[] messages, WebClientSession session)
	{
		StringBuilder text = new StringBuilder();
		for (MXException e : messages)
			text.append(text.length() == 0 ? "" : "\n").append(session.getMessage(e));
		return text.toString();
	}

	/**
	 * The URL of the web application a request came to (scheme, host, port and context path);
	 * "" without a request.
	 */
	public static String getMaximoRequestContextURL(HttpServletRequest request)
	{
		if (request == null)
			return "";
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
	}
}
