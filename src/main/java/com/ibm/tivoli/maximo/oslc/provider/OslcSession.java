package com.ibm.tivoli.maximo.oslc.provider;

import java.security.SecureRandom;
import java.util.Base64;

import psdi.security.UserInfo;
import psdi.util.MXSession;

/**
 * The REST state of an HTTP session (attribute "oslcsession"): the signed-in user, the web client
 * session it came from, lean JSON, relative URIs, the public URI and the CSRF token.
 */
public class OslcSession
{
	private static final SecureRandom RANDOM = new SecureRandom();

	private boolean leanJSON;
	private boolean relativeURI;
	private String csrfToken;
	private String publicURI;
	private MXSession mxSession;
	private UserInfo userInfo;

	public boolean isLeanJSON()
	{
		return leanJSON;
	}

	public void setLeanJSON(boolean leanJSON)
	{
		this.leanJSON = leanJSON;
	}

	public boolean isRelativeURI()
	{
		return relativeURI;
	}

	public void setRelativeURI(boolean relativeURI)
	{
		this.relativeURI = relativeURI;
	}

	/**
	 * Gives the session a new random CSRF token.
	 */
	public void setCsrfToken()
	{
		byte[] token = new byte[24];
		RANDOM.nextBytes(token);
		csrfToken = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
	}

	/**
	 * The CSRF token, null when the session has none.
	 */
	public String getCsrfToken()
	{
		return csrfToken;
	}

	/**
	 * The URI under which clients reach the REST interface, ending with "/".
	 */
	public String getPublicURI()
	{
		return publicURI;
	}

	public void setPublicURI(String publicURI)
	{
		this.publicURI = publicURI;
	}

	/**
	 * The web client session the REST session came from, or null.
	 */
	public MXSession getMXSession()
	{
		return mxSession;
	}

	public void setMXSession(MXSession mxSession)
	{
		this.mxSession = mxSession;
	}

	/**
	 * The signed-in user, or null.
	 */
	public UserInfo getUserInfo()
	{
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo)
	{
		this.userInfo = userInfo;
	}
}
