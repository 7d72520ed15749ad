package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.security.UserInfo;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * A REST request: over an HTTP request, or made of headers and query parameters for work that runs
 * without HTTP (data export). Formats: oslcjson, rdfxml, csv, xml.
 */
public class OslcRequest
{
	private final HttpServletRequest request;
	private HttpServletResponse response;
	private final Map<String, List<String>> headers;
	private final Map<String, String[]> queryParams;
	private final String method;
	private String absoluteURI;
	private String mimeType;
	private List<String> resourcePath;
	private Map<String, MPPartInfo> parts;
	private UserInfo processUserInfo;
	private final Map<String, String> responseCookies = new HashMap<String, String>();

	/**
	 * A request over an HTTP request; puts the session's CSRF token and public URI on the context.
	 */
	public OslcRequest(HttpServletRequest request) throws MXException
	{
		this.request = request;
		this.headers = null;
		this.queryParams = request.getParameterMap();
		this.method = request.getMethod();
		OslcSession session = (OslcSession) getRESTSession();
		IntegrationContext ctx = IntegrationContext.getCurrentContext();
		if (session != null && ctx != null)
		{
			if (session.getCsrfToken() != null)
				ctx.setProperty("csrftoken", session.getCsrfToken());
			String publicURIProp = ctx.getStringProperty("publicuriprop");
			String publicURI = publicURIProp == null ? null : MicUtil.getProperty(publicURIProp);
			if (publicURI == null)
			{
				String url = request.getRequestURL().toString();
				publicURI = url.substring(0, url.length() - request.getRequestURI().length()) + request.getContextPath() + request.getServletPath() + "/";
			}
			session.setPublicURI(publicURI);
		}
	}

	/**
	 * A request without HTTP (absoluteURI, mimeType and userInfo may be null).
	 */
	public OslcRequest(Map<String, List<String>> headers, Map<String, String[]> queryParams, String method, String absoluteURI, String mimeType,
		List<String> resourcePath, UserInfo userInfo)
	{
		this.request = null;
		this.headers = headers;
		this.queryParams = queryParams;
		this.method = method;
		this.absoluteURI = absoluteURI;
		this.mimeType = mimeType;
		this.resourcePath = resourcePath;
		this.processUserInfo = userInfo;
	}

	public HttpServletRequest getHttpServletRequest()
	{
		return request;
	}

	public void setHttpServletResponse(HttpServletResponse response)
	{
		this.response = response;
	}

	public String getMethod()
	{
		return method;
	}

	/**
	 * A request header (any case), or null.
	 */
	public String getHeader(String name)
	{
		if (request != null)
			return request.getHeader(name);
		if (headers != null)
		{
			for (Map.Entry<String, List<String>> e : headers.entrySet())
			{
				if (e.getKey().equalsIgnoreCase(name) && e.getValue() != null && !e.getValue().isEmpty())
					return e.getValue().get(0);
			}
		}
		return null;
	}

	public Map<String, String[]> getQueryParams()
	{
		return queryParams;
	}

	/**
	 * A query parameter, or null.
	 */
	public String getQueryParam(String name)
	{
		String[] values = queryParams == null ? null : queryParams.get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	public boolean getBooleanQueryParam(String name, boolean defaultValue) throws MXException
	{
		String value = getQueryParam(name);
		return value == null ? defaultValue : MXFormat.stringToBoolean(value);
	}

	public Integer getIntegerQueryParam(String name)
	{
		String value = getQueryParam(name);
		return value == null || value.isEmpty() ? null : Integer.valueOf(value.trim());
	}

	/**
	 * The first record of the requested page (parameters pageno and oslc.pageSize), from 0.
	 */
	public int getPageStart()
	{
		Integer pageNo = getIntegerQueryParam("pageno");
		return pageNo == null || pageNo < 1 ? 0 : (pageNo - 1) * getPageSize();
	}

	/**
	 * The records of a page (parameter oslc.pageSize); all records without it.
	 */
	public int getPageSize()
	{
		Integer pageSize = getIntegerQueryParam("oslc.pageSize");
		return pageSize == null || pageSize < 1 ? Integer.MAX_VALUE : pageSize;
	}

	/**
	 * The user the request runs as: the one set for work without HTTP, else the REST session's.
	 */
	public UserInfo getUserInfo()
	{
		if (processUserInfo != null)
			return processUserInfo;
		OslcSession session = (OslcSession) getRESTSession();
		return session == null ? null : session.getUserInfo();
	}

	public void setProcessUserInfo(UserInfo userInfo)
	{
		this.processUserInfo = userInfo;
	}

	public String getClientAddr()
	{
		return request == null ? null : request.getRemoteAddr();
	}

	/**
	 * The URI of the requested resource.
	 */
	public String getAbsoluteURI() throws MXException
	{
		if (request != null)
			return request.getRequestURL().toString();
		if (absoluteURI != null)
			return absoluteURI;
		return OslcUtils.getOslcWebAppURL() + String.join("/", resourcePath);
	}

	public String getRequestMIMEType()
	{
		return request == null ? mimeType : request.getContentType();
	}

	/**
	 * The format of the request body by its content type; oslcjson when none is given.
	 */
	public String getRequestFormat()
	{
		return toFormat(getRequestMIMEType());
	}

	/**
	 * The asked format: parameter _format (json, rdf, csv, xml), else the Accept header; oslcjson
	 * when neither names one. An unknown type is given as it is.
	 */
	public String getResponseFormat()
	{
		String format = getQueryParam("_format");
		if (format != null)
			return format.equalsIgnoreCase("json") ? "oslcjson" : format.equalsIgnoreCase("rdf") ? "rdfxml" : format.toLowerCase();
		String accept = getHeader("Accept");
		if (accept == null || accept.contains("*/*"))
			return "oslcjson";
		return toFormat(accept);
	}

	private static String toFormat(String mimeType)
	{
		if (mimeType == null)
			return "oslcjson";
		String type = mimeType.split("[;,]")[0].trim().toLowerCase();
		if (type.equals("application/json"))
			return "oslcjson";
		if (type.equals("application/rdf+xml"))
			return "rdfxml";
		if (type.equals("text/csv"))
			return "csv";
		if (type.equals("application/xml") || type.equals("text/xml"))
			return "xml";
		return type;
	}

	/**
	 * Whether the request came through the api context.
	 */
	public boolean isApiCall()
	{
		return request != null && "api".equalsIgnoreCase(request.getServletPath().replace("/", ""));
	}

	/**
	 * Whether values are given in the user's language format (parameter contentlocalized).
	 */
	public boolean isContentLocalized() throws MXException
	{
		return getBooleanQueryParam("contentlocalized", false);
	}

	/**
	 * Lean JSON: parameter lean, else the session's choice.
	 */
	public boolean isLeanJSON() throws MXException
	{
		if (getQueryParam("lean") != null)
			return getBooleanQueryParam("lean", false);
		OslcSession session = (OslcSession) getRESTSession();
		return session != null && session.isLeanJSON();
	}

	/**
	 * Whether an api call keeps its HTTP session (header enablesession: 1).
	 */
	public boolean isEnableSession()
	{
		return "1".equals(getHeader("enablesession"));
	}

	public boolean isCsrfSession()
	{
		OslcSession session = (OslcSession) getRESTSession();
		return session != null && session.getCsrfToken() != null;
	}

	/**
	 * Whether the header csrftoken carries the session's token.
	 */
	public boolean verifyCsrfToken()
	{
		OslcSession session = (OslcSession) getRESTSession();
		return session != null && session.getCsrfToken() != null && session.getCsrfToken().equals(getHeader("csrftoken"));
	}

	/**
	 * Edit sessions (changes kept in the session until a submit) are not kept here: every request
	 * saves its changes.
	 */
	public boolean isEditMode()
	{
		return false;
	}

	public boolean isSubmitSession()
	{
		return false;
	}

	/**
	 * The REST session (an OslcSession) of the HTTP session, or null.
	 */
	public Object getRESTSession()
	{
		HttpSession session = request == null ? null : request.getSession(false);
		return session == null ? null : session.getAttribute("oslcsession");
	}

	public void unbindRESTSession()
	{
		HttpSession session = request == null ? null : request.getSession(false);
		if (session != null)
			session.removeAttribute("oslcsession");
	}

	public void invalidateSession()
	{
		HttpSession session = request == null ? null : request.getSession(false);
		if (session != null)
			session.invalidate();
	}

	public void setResourcePath(List<String> resourcePath)
	{
		this.resourcePath = resourcePath;
	}

	/**
	 * The attachment parts of a multipart request, or null.
	 */
	public Map<String, MPPartInfo> getParts()
	{
		return parts;
	}

	public void setParts(Map<String, MPPartInfo> parts)
	{
		this.parts = parts;
	}

	/**
	 * Cookies the answer sets, by name.
	 */
	public Map<String, String> getResponseCookiesToSet()
	{
		return responseCookies;
	}
}
