/*
 * Resolves the user of a REST request once per REST session. No session, or a session that already
 * has a user, returns at once. Otherwise sources are tried in a fixed order: the web client
 * session's user, the container principal, the MAXAUTH or Basic header, the _lid and _lpwd
 * parameters, then an API key. The first source that applies decides the user, which is stored on
 * the session.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.Base64;

import com.ibm.tivoli.maximo.intservice.APIKeyCaller;

import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.system.websession.WebAppEnv;

/**
 * Signs in REST users: the user already in the REST session, the user of the web client session,
 * the application server's principal (with app server security), the header MAXAUTH or
 * "Authorization: Basic" (Base64 of user:password), the parameters _lid and _lpwd, or an API key
 * (header or parameter apikey, table APIKEYTOKEN).
 */
public class MaximoAuthenticatorImpl implements MaximoAuthenticator
{
	public MXSession authenticateRequest(OslcRequest request) throws MXException, RemoteException
	{
		OslcSession session = (OslcSession) request.getRESTSession();
		// Without a REST session there is nowhere to keep the user, so null is returned; a session
		// with a user keeps it.
		if (session == null || session.getUserInfo() != null)
			return session == null ? null : session.getMXSession();
		UserInfo userInfo = null;
		SecurityService security = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
		Principal principal = request.getHttpServletRequest() == null ? null : request.getHttpServletRequest().getUserPrincipal();
		String basic = request.getHeader("Authorization");
		String maxauth = request.getHeader("maxauth");
		// The apikey header wins over the apikey query parameter.
		String apikey = request.getHeader("apikey") != null ? request.getHeader("apikey") : request.getQueryParam("apikey");
		if (session.getMXSession() != null && session.getMXSession().getUserInfo() != null)
		{
			userInfo = session.getMXSession().getUserInfo();
		}
		else if (WebAppEnv.useAppServerSecurity() && principal != null)
		{
			userInfo = security.getUserInfo(principal.getName());
		}
		else if (maxauth != null || (basic != null && basic.regionMatches(true, 0, "Basic ", 0, 6)))
		{
			// MAXAUTH wins over Authorization when both are sent; for Basic, the six characters of
			// the prefix are cut off before decoding.
			String token = maxauth != null ? maxauth.trim() : basic.substring(6).trim();
			String userPass;
			try
			{
				userPass = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
			}
			catch (IllegalArgumentException e)
			{
				throw new MXAccessException("access", "invaliduser");
			}
			int colon = userPass.indexOf(':');
			// The user is what precedes the first colon and the password the rest, so a password
			// may hold colons: a:b:c gives user a, password b:c.
			if (colon < 0)
				throw new MXAccessException("access", "invaliduser");
			userInfo = security.getUserInfo(userPass.substring(0, colon), userPass.substring(colon + 1));
		}
		else if (request.getQueryParam("_lid") != null)
		{
			userInfo = security.getUserInfo(request.getQueryParam("_lid"), request.getQueryParam("_lpwd"));
		}
		else if (apikey != null)
		{
			userInfo = security.getUserInfo(APIKeyCaller.loginOf(apikey));
		}
		// This also runs when no source applied, so the session's user is set to null.
		session.setUserInfo(userInfo);
		return session.getMXSession();
	}
}
