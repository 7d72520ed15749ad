/*
 * Serves OSLC/REST requests over HTTP: it turns each request path into a route lookup, runs the
 * matching route handler class, and writes the handler's bytes or stream back with CORS, CSRF and
 * token headers. doGet, doDelete and processPostPut follow one pattern: create an integration
 * context if none exists, start optional correlation, bind or create the OslcSession in the HTTP
 * session, authenticate, dispatch, and in finally run cleanup and drop the session for API calls
 * that did not ask to keep it. doPost sends form-encoded bodies to doGet and an X-METHOD-OVERRIDE
 * of DELETE to doDelete, and doPut reuses doPost. The only instance state is set once in init and
 * then shared by all request threads: the request encoding, the public URI property name and the
 * authenticator.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.tivoli.maximo.log.MaxLoggerContext;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.maximo.rest.RESTUtil;
import com.ibm.tivoli.oslc.util.timedresource.TimedResourceCacheFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.iface.util.XMLUtils;
import psdi.mbo.MboRemote;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSession;
import psdi.util.MXSystemException;
import psdi.util.MXUnknownObjectException;
import psdi.util.logging.MXCorrelator;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.webclient.system.websession.WebAppEnv;

/**
 * Servlet for OSLC resource provider for Maximo.
 */
public class MaximoOslcProviderServlet extends HttpServlet
{

	/**
	 * Shared by every request, and also handed to each route handler in handleRoute so handlers
	 * log under the same category.
	 */
	private static MXLogger logger = MXLoggerFactory.getLogger("maximo.oslc");
	/**
	 * Charset from the char_encoding init parameter; when it is null, setRequestEncoding leaves
	 * the container's default charset in place.
	 */
	private String requestEncoding = null;
	/**
	 * Value of the publicuriprop init parameter; initIntegrationContext copies it into each new
	 * integration context only when it is not blank.
	 */
	private String publicURIProp = null;
	/**
	 * Built once in init through the overridable getAuthenticator, then used by every request
	 * thread in authenticateRequest and passed to every route handler.
	 */
	private MaximoAuthenticator maxAuthenticator;

	/**
	 * Probed by isRunningInWebLogic; the class loads only on that server, and a successful load
	 * turns off LTPA token validation and invalidation.
	 */
	private static final String WEBLOGIC_CLASS = "weblogic.security.services.Authentication";

	/**
	 * Reads the init parameters, builds the authenticator and sets the life span of the "oslc"
	 * timed resource cache. Any failure, including one from the cache setup, is wrapped in a
	 * ServletException, so the container does not put the servlet into service.
	 */
	public void init(ServletConfig sc) throws ServletException
	{

		try
		{
			// super.init has to run first, because getInitParameter reads from the ServletConfig
			// that it stores.
			super.init(sc);
			requestEncoding = getInitParameter("char_encoding");
			publicURIProp = getInitParameter("publicuriprop");
			maxAuthenticator = getAuthenticator();
			// initialize the OSLC Resource timed cache
			TimedResourceCacheFactory.getCache("oslc")
					.setLifeSpan(OslcUtils.getLifeSpanForTimedCache());
		}
		catch (Exception e)
		{
			throw new ServletException(e);
		}

	}
	
	/**
	 * Returns the first segment of the servlet path, which names the API context. For example, the
	 * servlet path "/oslc/os/x" becomes "oslc/os/x" and yields "oslc", and an empty path yields
	 * "". Callers use it to strip the context from the resource path and to exempt the "api"
	 * context from LTPA handling.
	 */
	private String getApiContext(final HttpServletRequest request) {

		String servletPath = request.getServletPath();
		// trim off the initial slash
		if (servletPath.startsWith("/")) {
			servletPath = servletPath.substring(1);
		}
		return servletPath.split("/")[0];
	}

	/**
	 * The match ignores case and also finds the type inside a longer header, so
	 * "Multipart/Form-Data; boundary=x" is true; a null header is false.
	 */
	private boolean isMultiPart(String mimeTypeValue) {
		if (mimeTypeValue != null && mimeTypeValue.toLowerCase().indexOf("multipart/form-data") > -1) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Parses the body with MPFormData and returns its map of parts, keyed by part name.
	 * processPostPut later removes the "osdata" part to use as the resource body and passes the
	 * remaining parts on as attachments. A parse failure surfaces as an MXException, which doPost
	 * reports before any session is set up.
	 */
	protected Map<String, MPPartInfo> handleMultiPartRequest(HttpServletRequest request, HttpServletResponse resp) throws MXException {
		
		MPFormData mp = new MPFormData(request);
		Map<String, MPPartInfo> map = mp.getParts();
		Set<Entry<String, MPPartInfo>> set = map.entrySet();
		int i = 0;
		for (Entry<String, MPPartInfo> entry : set) {
			String key = entry.getKey();
			String contentType = entry.getValue().getContentType();
			byte[] data = entry.getValue().getData();
			i++;
		}
		return map;
	}

	/**
	 * Called by doOptions and by both sendResponse and streamResponse, so every normal response
	 * carries the same CORS headers; nothing is added when mxe.oslc.aclalloworigin is empty or
	 * unset.
	 */
	protected void setCORSHeaders(HttpServletResponse response)
	{
		/*
		 * If the allowed origin property is configured, the CORS headers are set
		 * unconditionally, without checking the requesting host.
		 */
		String aclalloworigin = MicUtil.getProperty("mxe.oslc.aclalloworigin");
		if (aclalloworigin != null && !aclalloworigin.isEmpty())
		{
			// The allowed-methods header is sent whenever its property is non-null, even if empty,
			// while the allowed-headers and exposed-headers values also have to be non-empty.
			String aclallowmethods = MicUtil.getProperty("mxe.oslc.aclallowmethods");
			String aclallowheader = MicUtil.getProperty("mxe.oslc.aclallowheaders");
			String aclexposeheader = MicUtil.getProperty("mxe.oslc.aclexposeheaders");

			response.setHeader("Access-Control-Allow-Origin", aclalloworigin);
			response.setHeader("Access-Control-Allow-Credentials", "true");

			if (aclallowmethods != null)
			{
				response.setHeader("Access-Control-Allow-Methods", aclallowmethods);
			}
			if (aclallowheader != null && !aclallowheader.isEmpty())
			{
				response.setHeader("Access-Control-Allow-Headers", aclallowheader);
			}
			if (aclexposeheader != null && !aclexposeheader.isEmpty())
			{
				response.setHeader("Access-Control-Expose-Headers", aclexposeheader);
			}
		}
	}
	
	/**
	 * Reads the yncuserinput header as one or more id:value pairs separated by ';' and posts each
	 * pair through setYNCInputToMXServer. The split path is taken only when a ';' appears after
	 * the first character. A value such as ";A:1" goes down the single-pair path and reaches
	 * setYNCInputToMXServer whole.
	 */
	private void processYNCUserInput(OslcRequest request) throws NumberFormatException, RemoteException
	{
		String userInputVal = request.getHeader("yncuserinput");
		if(userInputVal!=null && !userInputVal.isEmpty())
		{
			// e.g. YNC1:2;YNC2:0
			if(userInputVal.indexOf(';')>0)
			{
				final String[] userInputs = userInputVal.split(";");
				for(String userInput : userInputs)
				{
					setYNCInputToMXServer(request, userInput);
				}
			}
			else
			{
				setYNCInputToMXServer(request, userInputVal);
			}
		}
	}
	
	/**
	 * Splits a pair such as "YNC1:2" into the id "YNC1" and the value "2". The value is first
	 * mapped by OslcUtils.getYNCOptionValue, and it is parsed as an integer only when that returns
	 * null, so an unmapped non-numeric value throws NumberFormatException to the caller. Pairs
	 * with no ':' or with a leading ':' are ignored, and anything after a second ':' is dropped
	 * because only indices 0 and 1 are read.
	 */
	private void setYNCInputToMXServer(OslcRequest request, String userInput) throws NumberFormatException, RemoteException
	{
		// e.g. YNC1:2
		if(userInput.indexOf(':')>0)
		{
			// ['YNC1','2']
			final String[] userInputIdVal = userInput.split(":");
			Integer optionValue = OslcUtils.getYNCOptionValue(userInputIdVal[1]);
			if(optionValue==null)
			{
				optionValue = Integer.parseInt(userInputIdVal[1]);
			}
			// The input is posted for the request's UserInfo, so both callers run this only after
			// authenticateRequest has bound a user.
			MXServer.getMXServer().postUserInput(userInputIdVal[0], optionValue, request.getUserInfo());
		}
		
	}

	/**
	 * Answers preflight requests with the configured CORS headers. When no allowed origin is
	 * configured, it falls back to HttpServlet's default OPTIONS handling, which reports the
	 * supported methods.
	 */
	public void doOptions(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		String aclalloworigin = MicUtil.getProperty("mxe.oslc.aclalloworigin");
		if (aclalloworigin != null && !aclalloworigin.isEmpty())
		{
			setCORSHeaders(response);
		}
		else
		{
			super.doOptions(request, response);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException
	{
		// The encoding has to be set before any body or parameter is read, because the container
		// fixes the charset at the first read.
		setRequestEncoding(request);
		
		String mimeTypeValue = request.getContentType();
		Map<String, MPPartInfo> mpmap = null;
		// Multipart bodies are parsed before any dispatch; errors here go to OslcErrorHandler with
		// no user info, because no session or OslcRequest exists yet.
		if (isMultiPart(mimeTypeValue)) {
			try {
				mpmap = handleMultiPartRequest(request, resp);
			} catch (MXException e) {
				new OslcErrorHandler(null).handleError(e, request, resp);
				return;
			}
		}
			 
		// Only the first comma-separated media type, up to its first ';', is compared. For
		// example, "application/x-www-form-urlencoded; charset=UTF-8" is served by doGet, and the
		// body is never read as a resource.
		if(mimeTypeValue != null){
			StringTokenizer strtk = new StringTokenizer(mimeTypeValue,",");
			String mimeToken = strtk.nextToken();
			StringTokenizer strtk2 = new StringTokenizer(mimeToken,";");
			if(strtk2.nextToken().equalsIgnoreCase("application/x-www-form-urlencoded")){
				this.doGet(request,resp);
				return;
			}
		}
		
		// first check for the X-METHOD-OVERRIDE
		String httpMethod = request.getHeader("x-method-override");
		// DELETE is the only override that is honoured; any other value, or no header at all,
		// falls through to processPostPut.
		if (httpMethod != null && httpMethod.equalsIgnoreCase("DELETE"))
		{
			doDelete(request, resp);
			return;
		}
		
		processPostPut(request, resp, mpmap);
	}

	/**
	 * PUT runs exactly the same steps as POST; route handlers can tell the two apart through the
	 * method that handleRoute copies from the request.
	 */
	public void doPut(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException
	{
		doPost(request, resp);
	}

	/**
	 * Returns true only when this call created the context. Each handler passes that flag to
	 * cleanup, so a context that existed before the request is never destroyed here. A new context
	 * is tagged with API=1 and, if configured, the publicuriprop value.
	 */
	private boolean initIntegrationContext()
	{

		if (IntegrationContext.getCurrentContext() == null)
		{
			IntegrationContext.createCurrentContext();
			if (publicURIProp != null && publicURIProp.trim().length() > 0)
			{
				IntegrationContext.getCurrentContext().setProperty("publicuriprop",
						publicURIProp);
			}
			IntegrationContext.getCurrentContext().setProperty("API", 1);
			return true;
		}
		return false;
	}

	/**
	 * Returns null unless mxe.logging.CorrelationEnabled is exactly "1", so every caller
	 * null-checks before adding data; cleanup ends correlation in either case.
	 */
	private MXCorrelator initCorrelation()
	{
		// Initialize correlator for this request
		boolean enableCorrelator = "1".equals(RESTUtil
				.getProperty("mxe.logging.CorrelationEnabled"));
		if (enableCorrelator)
		{
			return MXCorrelator.startCorrelation("MXOSLC");
		}
		return null;
	}
	
	/**
	 * For an os/<name>/<id> path it resolves the record itself: it checks that the object
	 * structure exists, is usable as a resource and is licensed, then deletes the record and any
	 * stored attachment and answers 204. Every other provider is dispatched to its DELETE route
	 * handler.
	 */
	public void doDelete(HttpServletRequest request, HttpServletResponse resp)
			throws ServletException, IOException
	{
		UserInfo userInfo = null;
		OslcRequest oslcRequest = null;
		boolean created = false;
		try
		{
			created = initIntegrationContext();

			setRequestEncoding(request);
			MXCorrelator correlator = initCorrelation();
			String requestURI = request.getRequestURI();
			oslcRequest = initHttpSession(request);
			oslcRequest.setHttpServletResponse(resp);

			String resourceReq = requestURI;

			String contextPath = request.getContextPath();

			// Removes the web context path, e.g. the URI "/maximo/oslc/os/mxasset/_abc" with
			// context "/maximo" becomes "/oslc/os/mxasset/_abc".
			if ((contextPath != null) && !contextPath.equals(""))
			{
				resourceReq = requestURI.substring(contextPath.length());
			}
			logRequest(request, resourceReq);
			// Authentication has to come before processYNCUserInput, which posts input for the
			// user bound by this step.
			MXSession mxSession = authenticateRequest(oslcRequest);
			
			// if csrf is enabled confirm the csrf token is in session
			if(oslcRequest.isCsrfSession() && !oslcRequest.verifyCsrfToken())
			{
				throw new MXApplicationException("oslc","invalidcsrftoken");
			}
			
			// check whether value for yesnocancel dialog is passed into the request header
			processYNCUserInput(oslcRequest);
			
			userInfo = (mxSession == null) ? oslcRequest.getUserInfo() : mxSession.getUserInfo();
			List<String> resPath;
			// Continuing the example, "/oslc/os/mxasset/_abc" trims to "os/mxasset/_abc", and the
			// tokens below give resPath ["os","mxasset","_abc"].
			resourceReq = trimResourceRequest(resourceReq, getApiContext(request));
			StringTokenizer strtk = new StringTokenizer(resourceReq, "/");
			
			resPath = new ArrayList<String>();
			oslcRequest.setResourcePath(resPath);
			// An empty path after trimming makes nextToken throw NoSuchElementException, which the
			// Throwable catch passes to OslcErrorHandler.
			String provider = strtk.nextToken().toLowerCase();
			resPath.add(provider);
			// Fetching the output stream early ties the response to byte output; a later getWriter
			// on this response would throw IllegalStateException.
			resp.getOutputStream();
			long ts1 = 0;
			long ts2 = 0;
			final boolean allowIntOSAsRes;
			ts1 = System.currentTimeMillis();
			if (provider.equalsIgnoreCase("os"))
			{
				// An os path needs a name segment; without one, nextToken throws and the request
				// ends in the error handler.
				String osName = strtk.nextToken();
				resPath.add(osName);
				String id = null;
				if (strtk.hasMoreTokens()) {
					id = strtk.nextToken();
					resPath.add(id);
					while (strtk.hasMoreTokens()) {
						resPath.add(strtk.nextToken());
					}
				}
				// The object structure cache is looked up by the upper-cased name, so the name
				// segment in the URI is case-insensitive.
				MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(
						osName.toUpperCase());
				if (mosInfo == null)
				{
					final String[] params =
					{ osName.toUpperCase() };
					throw new MXUnknownObjectException("system", "unknownobject", params);
				}
				
				// Deletion is allowed when the translated use-with value is OSLC, or when it is
				// INTEGRATION and the resource cache allows integration structures as resources;
				// any other value fails with mosusewith.
				String useWith = MXServer.getMXServer().getMaximoDD().getTranslator()
						.toInternalString("INTUSEWITH", mosInfo.getUseWithApp());
				allowIntOSAsRes = OslcResourceCache.getInstance().isAllowIntegrationOSAsResource();
				if (!useWith.equalsIgnoreCase("OSLC")
						&& (!allowIntOSAsRes || !useWith.equalsIgnoreCase("INTEGRATION")))
				{
					final String[] params =
					{ useWith };
					throw new MXApplicationException("iface", "mosusewith", params);
				}
				LocalURIResolver res = new LocalURIResolver();
				// The resolver gets the path without the leading "os", i.e. [name, id, ...]. A
				// path with no id resolves to a collection, and collections cannot be deleted.
				final LocalURIResolver.ResolvedResource resolvedResource = res.resolvePath(osName,
						resPath.subList(1, resPath.size()), oslcRequest);
				if (resolvedResource.isCollection())
				{
					throw new MXApplicationException("oslc","opdelnotallowed");		
				}
				MboRemote mbo = resolvedResource.getMbo();

				if (mosInfo != null)
				{
					// The licence keys of the primary object are checked before anything is
					// deleted, so an unlicensed structure leaves the record untouched.
					Set<String> licenseKeys = mosInfo.getPrimaryMosDetailInfo().getLicenseKeys();
					// check MOS licensing
					boolean licenseCheck = MicUtil.checkLicense(licenseKeys);
					if (!licenseCheck)
					{
						throw new MXApplicationException("oslc", "notlicense");
					}
				}
				// The delete runs before the attachment cleanup and the save. If either of those
				// throws, the 204 is never sent and the error handler answers instead.
				mbo.delete();
				if (resolvedResource.isAttachment())
				{
					AttachmentStorage docStore = null;
					// The storage class comes from mxe.oslc.attachmentstorage and defaults to
					// FileAttachmentStorage. It is loaded by name and built with its no-argument
					// constructor, and any loading failure becomes errorcreatingdocstore.
					String attachmentStore = MicUtil.getProperty("mxe.oslc.attachmentstorage");
					if (attachmentStore == null)
					{
						attachmentStore = "com.ibm.tivoli.maximo.oslc.provider.FileAttachmentStorage";
					}
					try
					{
						docStore = (AttachmentStorage) Class.forName(
								attachmentStore).newInstance();
					}
					catch (IllegalAccessException | InstantiationException | ClassNotFoundException e)
					{
						throw new MXApplicationException("oslc", "errorcreatingdocstore");
					}
					docStore.deleteAttachment(mbo);
				}
				boolean editMode = false;
				boolean editModeSubmit = false;
				if (oslcRequest!=null && oslcRequest.isEditMode())
				{
					editMode = true;
					if (oslcRequest.isSubmitSession())
					{
						editModeSubmit = true;
					}
				}

				// The condition reduces to !editMode || editModeSubmit: the set is saved outside
				// edit mode, and in edit mode only while the session is submitting.
				if (editMode==false || (editMode==true && editModeSubmit==true))
				{
					mbo.getThisMboSet().save();
				}

				// No body goes with the 204, but sendResponse still adds the CORS headers and any
				// csrf or mx token headers.
				sendResponse(resp, null, null, null, HttpServletResponse.SC_NO_CONTENT);
			}
			else
			{
				// For OSLC routes, key on the complete route and not just the OP part of the route
				resPath = new ArrayList<String>();
				// Unlike the os branch, this keeps every segment that split returns, including
				// interior empty ones, so "a//b" gives ["a","","b"].
				final String[] pathTs = resourceReq.split("/");
				for (String s : pathTs)
				{
					resPath.add(s);
				}
				oslcRequest.setResourcePath(resPath);
				// The route is chosen by the provider segment together with the DELETE method; an
				// unknown provider fails with invaliduricontext.
				RouteInfo routeInfo = OslcRouteCache.getInstance().getRouteInfo(provider, "DELETE");
				if (routeInfo == null)
				{
					final String[] params =
						{ provider };
					throw new MXApplicationException("oslc", "invaliduricontext", params);
				}
				final OslcResourceResponse oslcResp = handleRoute(routeInfo, null, provider,
						resourceReq, resPath, null, oslcRequest, correlator, request);
				// A handler that returns a stream is streamed, and its temporary file is removed
				// afterwards; otherwise the byte array, which may be null, is sent.
				if (oslcResp.getResourceStream() != null)
				{
					streamResponse(resp, oslcResp.getResourceStream(), oslcResp.getHeaders(), oslcResp.getCookies(), oslcResp.getResponseCode(), oslcResp.getFileToDelete());
				}
				else
				{
					sendResponse(resp, oslcResp.getResourceData(), oslcResp.getHeaders(), oslcResp.getCookies(), oslcResp.getResponseCode());
				}
			}
			
			// ts2 is taken after the response has been written, so InvokeAndSerTime covers both
			// handling and sending.
			ts2 = System.currentTimeMillis();
			logger.debug("before invoking request handler");
			addCorrelationLogs(correlator, request, null);
			
			if (correlator != null)
			{
				correlator.addCorrelationData("InvokeAndSerTime", Long.toString(ts2 - ts1));
			}
		}
		catch (Throwable t)
		{
			// Catching Throwable routes runtime errors through the same handler. Errors raised
			// after initHttpSession carry the request's user info, while earlier errors are
			// reported with none.
			new OslcErrorHandler(oslcRequest != null ? oslcRequest.getUserInfo() : null).handleError(
					t, request, resp);
		}
		finally
		{
			// Runs on success and on error. The HTTP session is invalidated for API calls that did
			// not enable a session, so the next call does not reuse it.
			cleanup(created);
			if (oslcRequest != null && oslcRequest.isApiCall() && !oslcRequest.isEnableSession())
			{
				oslcRequest.invalidateSession();
			}
		}
	}

	private byte[] readBinaryData(InputStream input) throws IOException
	{
		return XMLUtils.readBinaryData(input);
	}

	/**
	 * Callers have to invoke this before reading any request parameter or body, or the setting has
	 * no effect.
	 */
	protected void setRequestEncoding(HttpServletRequest request) throws UnsupportedEncodingException
	{
		if (requestEncoding != null)
		{
			request.setCharacterEncoding(requestEncoding);
		}
	}

	/**
	 * Removes the leading "/<context>/" and one trailing slash, e.g. "/oslc/os/x/" with context
	 * "oslc" becomes "os/x"; with two trailing slashes, one remains.
	 */
	private String trimResourceRequest(String resourceReq, final String OSLC_CONTEXT)
	{
		if (resourceReq.startsWith("/" + OSLC_CONTEXT))
		{
			resourceReq = resourceReq.substring(("/" + OSLC_CONTEXT + "/").length());
		}
		if (resourceReq.endsWith("/"))
		{
			resourceReq = resourceReq.substring(0, resourceReq.length() - 1);
		}
		return resourceReq;
	}

	/*
	 * Invalidates the LTPA token when app server security is used, except on WebLogic
	 * and for the api context.
	 */
	private void invalidateLtpaToken(final HttpServletRequest request)
	{

		// Called after every successful authenticateRequest. Failures are only logged as warnings,
		// so the request continues even if the token cannot be invalidated.
		if (WebAppEnv.useAppServerSecurity() && !isRunningInWebLogic())
		{
			String ctxpath = getApiContext(request);

			// Don't do anything for API contexts
			if ("api".equalsIgnoreCase(ctxpath))
			{
				return;
			}

			try
			{
				SecurityService secServ = (SecurityService) MXServer.getMXServer().lookup(
						"SECURITY");
				secServ.invalidateLtpaToken(request);
			}
			catch (RemoteException | MXException e)
			{
				OslcUtils.getLogger().warn("Exception while updating LTPA Token", e);
			}

		}

	}

	/**
	 * Runs only when initHttpSession creates a new HTTP session. Unlike invalidateLtpaToken, its
	 * exceptions propagate and abort the request.
	 */
	private void validateLtpaToken(final HttpServletRequest request) throws RemoteException,
			MXException
	{

		if (WebAppEnv.useAppServerSecurity() && !isRunningInWebLogic())
		{
			String ctxpath = getApiContext(request);
			// Don't do anything for API contexts
			if ("api".equalsIgnoreCase(ctxpath))
			{
				return;
			}
			SecurityService secServ = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
			secServ.validateLtpaToken(request);
		}
	}

	/**
	 * Loads and initialises WEBLOGIC_CLASS with this class's loader. The answer is not cached, so
	 * each LTPA check repeats the lookup and its debug log.
	 */
	private boolean isRunningInWebLogic()
	{
		boolean inWebLogic = false;
		ClassLoader currentClassLoader = this.getClass().getClassLoader();
		try
		{
			Class.forName(WEBLOGIC_CLASS, true, currentClassLoader);
			inWebLogic = true;
		}
		catch (ClassNotFoundException e)
		{
			inWebLogic = false;
		}
		if (OslcUtils.getLogger().isDebugEnabled())
		{
			OslcUtils.getLogger().debug("*** isRunningInWebLogic? " + inWebLogic);
		}
		return inWebLogic;
	}

	/**
	 * Serves reads. Paths under /<context>/bamessages/ are routed without authentication. The bare
	 * context root returns a system resource in oslcjson only. Every other path is authenticated
	 * and sent to the GET route named by its first segment.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse resp)
			throws ServletException, IOException
	{
		UserInfo userInfo = null;
		OslcRequest oslcRequest = null;
		boolean created = false;
		try
		{
			created = initIntegrationContext();

			setRequestEncoding(request);
			MXCorrelator correlator = initCorrelation();
			String requestURI = request.getRequestURI();

			// intialize HTTP Session in initHttpSession
			oslcRequest = initHttpSession(request);
			oslcRequest.setHttpServletResponse(resp);
			String resourceReq = requestURI;

			String contextPath = request.getContextPath();

			if ((contextPath != null) && !contextPath.equals(""))
			{
				resourceReq = requestURI.substring(contextPath.length());
			}
			logRequest(request, resourceReq);
			final String OSLC_CONTEXT = getApiContext(request);
			// The check is anchored at index 0, so only paths that begin with
			// "/<context>/bamessages/" skip authenticateRequest and the CSRF-free session checks
			// that follow.
			if (resourceReq.indexOf("/" + OSLC_CONTEXT + "/bamessages/") == 0)
			{
				resourceReq = trimResourceRequest(resourceReq, OSLC_CONTEXT);
				String[] pathTokens = resourceReq.split("/");
				List<String> resPath = Arrays.asList(pathTokens);
				oslcRequest.setResourcePath(resPath);
				String provider = resPath.get(0).toLowerCase();
				resp.getOutputStream();
				long ts1 = 0;
				long ts2 = 0;
				ts1 = System.currentTimeMillis();
				RouteInfo routeInfo = OslcRouteCache.getInstance().getRouteInfo(provider, "GET");
				if (routeInfo != null)
				{
					final OslcResourceResponse oslcResp = handleRoute(routeInfo, null, provider,
							resourceReq, resPath, null, oslcRequest, correlator, request);
					sendResponse(resp, oslcResp.getResourceData(), oslcResp.getHeaders(),
							oslcResp.getCookies(), oslcResp.getResponseCode());

					ts2 = System.currentTimeMillis();
					if (correlator != null)
					{
						correlator.addCorrelationData("InvokeAndSerTime",
								Long.toString(ts2 - ts1));
					}
				}
				else
				{
					final String[] params =
							{ provider };
					throw new MXApplicationException("oslc", "invaliduricontext", params);

				}
				// Returning here skips the correlation logs, but the finally block still runs
				// cleanup and session invalidation.
				return;

			}
			MXSession mxSession = authenticateRequest(oslcRequest);
			userInfo = (mxSession == null) ? oslcRequest.getUserInfo() : mxSession.getUserInfo();
			// Both "/oslc" and "/oslc/" reach this branch. Any response format other than oslcjson
			// is refused with notacceptable, which lists the supported MIME types.
			if (resourceReq.endsWith("/" + OSLC_CONTEXT) || resourceReq.endsWith("/" + OSLC_CONTEXT + "/"))
			{
				byte[] resourceRep = null;
				Map<String, String> headers = new HashMap<String, String>();
				if (oslcRequest.getResponseFormat().equals("oslcjson"))
				{
					headers.put("Content-Type", "application/json");
					JSONSystemResourceGenerator sysGen = new JSONSystemResourceGenerator(oslcRequest);
					resourceRep = sysGen.generateResource();
					sendResponse(resp, resourceRep, headers, null, HttpServletResponse.SC_OK);

					return;
				}
				else
				{
					// unknown format set the acceptable MIME types header
					final String[] params =
					{ OslcMIMECache.getSupportedResponseMimeTypes() };		
					throw new MXApplicationException("rest", "notacceptable", params);
				}
			}
			List<String> resPath;

			resourceReq = trimResourceRequest(resourceReq, OSLC_CONTEXT);
			// String.split keeps interior empty tokens but drops trailing ones. Arrays.asList
			// gives a fixed-size list, so route handlers cannot add or remove path tokens.
			String[] pathTokens = resourceReq.split("/");
			resPath = Arrays.asList(pathTokens);
			oslcRequest.setResourcePath(resPath);
			// The provider is the first segment, lower-cased, and is used as the GET route key;
			// e.g. "os/mxasset" gives "os".
			String provider = resPath.get(0).toLowerCase();
			resp.getOutputStream();
			long ts1 = 0;
			long ts2 = 0;
			ts1 = System.currentTimeMillis();
			RouteInfo routeInfo = OslcRouteCache.getInstance().getRouteInfo(provider, "GET");
			if (routeInfo == null)
			{
				final String[] params =
					{ provider };
				throw new MXApplicationException("oslc", "invaliduricontext", params);

			}
			final OslcResourceResponse oslcResp = handleRoute(routeInfo, null, provider,
					resourceReq, resPath, null, oslcRequest, correlator, request);
			if (oslcResp.getResourceStream() != null)
			{
				streamResponse(resp, oslcResp.getResourceStream(), oslcResp.getHeaders(), oslcResp.getCookies(), oslcResp.getResponseCode(), oslcResp.getFileToDelete());
			}
			else
			{
				sendResponse(resp, oslcResp.getResourceData(), oslcResp.getHeaders(), oslcResp.getCookies(), oslcResp.getResponseCode());
			}
			ts2 = System.currentTimeMillis();
			if (logger.isDebugEnabled())
			{
				logger.debug("before invoking request handler");
			}
			addCorrelationLogs(correlator, request, null);
			long ts3 = System.currentTimeMillis();
			if (correlator != null)
			{
				correlator.addCorrelationData("InvokeAndSerTime", Long.toString(ts2 - ts1));
				correlator.addCorrelationData("SendResponseTime", Long.toString(ts3 - ts2));
			}
		}
		catch (Throwable t)
		{
			new OslcErrorHandler(oslcRequest != null ? oslcRequest.getUserInfo() : null).handleError(
					t, request, resp);
		}
		finally
		{

			cleanup(created);
			if (oslcRequest != null && oslcRequest.isApiCall() && !oslcRequest.isEnableSession())
			{
				oslcRequest.invalidateSession();
			}

		}
	}

	/**
	 * cleanup any state that is application specific
	 */
	protected void cleanup(boolean intCtxCreated)
	{
		// Runs in every handler's finally block. It ends correlation, clears the tenant context
		// when multi-tenancy is on, destroys the integration context only when this request
		// created it, and always destroys the logger context.
		MXCorrelator.endCorrelation();
		if (MXServer.isMTEnabled())
		{
			// destroy the MT context
			MXServer.clearTenantContext();
		}
		if (intCtxCreated)
		{
			IntegrationContext.destroyCurrentContext();
		}

		MaxLoggerContext.destroyCurrentContext();
	}

	/**
	 * Logs only at debug level. A query string containing "_lpwd=" is replaced as a whole by
	 * "<masked>", not edited.
	 */
	private void logRequest(HttpServletRequest request, String resourceReq)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("ClientIP: " + request.getRemoteAddr());
			logger.debug("method: " + request.getMethod());
			logger.debug("resourceReq: " + resourceReq);
			logger.debug("Content-Type: " + request.getContentType());
			logger.debug("RequestURI:" + request.getRequestURI());
			String queryString = request.getQueryString();
			// keep passwords out of the log
			if (queryString != null && queryString.contains("_lpwd="))
			{
				queryString = "<masked>";
			}
			logger.debug("==> RequestParams: " + queryString);
			logger.debug("created request form client:" + request.getRemoteAddr());
		}
	}

	/**
	 * Adds the request URI, the query string unless it carries "_lpwd=", the client IP and port,
	 * and the optional enduserclientip and endusermetadata headers. The end-user IP is recorded
	 * only when the remote address is known.
	 */
	private void addCorrelationLogs(MXCorrelator correlator, HttpServletRequest request,
			byte[] resourceBytes)
	{
		if (correlator != null)
		{
			correlator.addCorrelationData("RequestURI", request.getRequestURI());
			String rParam = request.getQueryString();
			if (rParam != null && rParam.trim().length() != 0)
			{
				if (!rParam.contains("_lpwd="))
				{
					// Skip the parameters when they contain a password
					correlator.addCorrelationData("RequestParams", rParam);
				}
			}
			String clientIP = request.getRemoteAddr();
			if (clientIP != null)
			{
				correlator.addCorrelationData("ClientIP", clientIP);
				String endUserClientIP = request.getHeader("enduserclientip");
				if (endUserClientIP != null)
				{
					correlator.addCorrelationData("EndUserClientIP", endUserClientIP);
				}
			}
			Integer clientPort = request.getRemotePort();
			if (clientPort != null)
			{
				correlator.addCorrelationData("ClientPort", clientPort.toString());
			}

			if (resourceBytes != null)
			{
				Integer rLength = new Integer(resourceBytes.length);
				correlator.addCorrelationData("RequestResourceSize", rLength.toString());
			}

			String endUserMetaData = request.getHeader("endusermetadata");
			if (endUserMetaData != null)
			{
				correlator.addCorrelationData("EndUserMetaData", endUserMetaData);
			}

		}
	}

	/**
	 * Writes the response in this order: status, cookies, CORS headers, csrf and mx token headers,
	 * content type, the remaining headers, and finally the body with its exact Content-Length. The
	 * status and headers go first because writing the body can commit the response.
	 */
	protected void sendResponse(HttpServletResponse response, byte[] resourceBytes,
			Map<String, String> headers, Map<String, String> cookies, int status) throws IOException
	{
		long ts1 = System.currentTimeMillis();
		MXCorrelator correlator = MXCorrelator.getCorrelator();

		response.setStatus(status);
		if (cookies != null)
		{
			Set<Entry<String, String>> set = cookies.entrySet();
			for (Entry<String, String> entry : set)
			{
				response.addCookie(new Cookie(entry.getKey(), entry.getValue()));
			}
		}
		setCORSHeaders(response);

		// Add the csrf and mx token headers
		if (IntegrationContext.getCurrentContext() != null && status != HttpServletResponse.SC_UNAUTHORIZED)
		{
			String csrfToken = (String) IntegrationContext.getCurrentContext().getProperty(
					"csrftoken");
			if (csrfToken != null)
			{
				if (headers == null)
				{
					headers = new HashMap<String, String>();
				}
				headers.put("csrftoken", csrfToken);
			}
			String mxToken = (String) IntegrationContext.getCurrentContext().getProperty(
					"__mxtoken");
			if (mxToken != null)
			{
				if (headers == null)
				{
					headers = new HashMap<String, String>();
				}
				headers.put("__mxtoken", mxToken);
			}
		}

		// set the Content-Type if there's a resource response
		if (headers != null)
		{
			if (resourceBytes != null)
			{
				// The Content-Type entry is taken out of the map and applied through
				// setContentType only when a body exists. With a null body it stays in the map and
				// goes out as a plain header in the loop below.
				String contentType = headers.remove("Content-Type");
				String rdfXMLAsPOX = MicUtil.getProperty("mxe.oslc.rdfxmlaspox");
				// application/rdf+xml is sent as text/xml only when mxe.oslc.rdfxmlaspox is "1";
				// any other content type passes through unchanged.
				if ("application/rdf+xml".equals(contentType) && rdfXMLAsPOX != null
						&& rdfXMLAsPOX.equals("1"))
				{
					// When returning pure POX, force MIME type to text/xml
					contentType = "text/xml";
				}
				if (contentType != null)
				{
					response.setContentType(contentType);
				}
			}
			Set<Entry<String, String>> headerSet = headers.entrySet();
			for (Entry<String, String> entry : headerSet)
			{
				response.setHeader(entry.getKey(), entry.getValue());
			}
		}

		if (resourceBytes != null)
		{
			if (correlator != null)
			{
				Integer rLength = new Integer(resourceBytes.length);
				if (logger.isDebugEnabled())
				{
					logger.debug("==> sendResponse(): setting resource response size: " + rLength);
				}
				correlator.addCorrelationData("ResponseResourceSize", rLength.toString());
			}
			// The length comes from the array size, so the client receives the exact byte count,
			// e.g. 512 bytes give Content-Length 512.
			response.setContentLength(resourceBytes.length);
			ServletOutputStream out = response.getOutputStream();
			out.write(resourceBytes);
			out.flush();
		}

		long ts2 = System.currentTimeMillis();

		if (correlator != null)
		{
			correlator.addCorrelationData("SendResponseTime", Long.toString(ts2 - ts1));
		}

	}

	/**
	 * Follows the same header steps as sendResponse but copies the stream without a
	 * Content-Length. If toDelete names an existing file, that file and then its parent directory
	 * are deleted after copying, even when the copy fails.
	 */
	protected void streamResponse(HttpServletResponse response, InputStream resourceStream,
			Map<String, String> headers, Map<String, String> cookies, int status, File toDelete) throws IOException
	{
		long ts1 = System.currentTimeMillis();
		MXCorrelator correlator = MXCorrelator.getCorrelator();

		response.setStatus(status);
		if (cookies != null)
		{
			Set<Entry<String, String>> set = cookies.entrySet();
			for (Entry<String, String> entry : set)
			{
				response.addCookie(new Cookie(entry.getKey(), entry.getValue()));
			}
		}
		setCORSHeaders(response);

		// Add the csrf and mx token headers
		if (IntegrationContext.getCurrentContext() != null && status != HttpServletResponse.SC_UNAUTHORIZED)
		{
			String csrfToken = (String) IntegrationContext.getCurrentContext().getProperty(
					"csrftoken");
			if (csrfToken != null)
			{
				if (headers == null)
				{
					headers = new HashMap<String, String>();
				}
				headers.put("csrftoken", csrfToken);
			}
			String mxToken = (String) IntegrationContext.getCurrentContext().getProperty(
					"__mxtoken");
			if (mxToken != null)
			{
				if (headers == null)
				{
					headers = new HashMap<String, String>();
				}
				headers.put("__mxtoken", mxToken);
			}
		}

		// set the Content-Type if there's a resource response
		if (headers != null)
		{
			if (resourceStream != null)
			{
				String contentType = headers.remove("Content-Type");
				String rdfXMLAsPOX = MicUtil.getProperty("mxe.oslc.rdfxmlaspox");
				if ("application/rdf+xml".equals(contentType) && rdfXMLAsPOX != null
						&& rdfXMLAsPOX.equals("1"))
				{
					// When returning pure POX, force MIME type to text/xml
					contentType = "text/xml";
				}
				if (contentType != null)
				{
					response.setContentType(contentType);
				}
			}
			Set<Entry<String, String>> headerSet = headers.entrySet();
			for (Entry<String, String> entry : headerSet)
			{
				response.setHeader(entry.getKey(), entry.getValue());
			}
		}

		if (resourceStream != null)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("==> sendResponse(): streaming response");
			}
			try
			{
				ServletOutputStream out = response.getOutputStream();
				streamBinaryData(resourceStream, out);
				out.flush();
			}
			finally
			{
				if (toDelete != null && toDelete.isFile())
				{
					toDelete.delete();
					// File.delete removes a directory only when it is empty, so the parent
					// directory stays if other files remain in it.
					toDelete.getParentFile().delete();
				}
			}
		}
		long ts2 = System.currentTimeMillis();

		if (correlator != null)
		{
			correlator.addCorrelationData("SendResponseTime", Long.toString(ts2 - ts1));
		}
	}
	
	/**
	 * Copies the input in 8192-byte chunks until read returns 0 or -1. The input stream is closed
	 * even on failure; the output stream is left open for the caller to flush.
	 */
	public void streamBinaryData(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			final byte[] buffer = new byte[8192];
			int len = 0;
			while ((len = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, len);
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Delegates to the shared authenticator. When that throws, or leaves no UserInfo, the REST
	 * session is unbound and the error is raised. On success the session's public URI and
	 * relative-URI flag are copied into the integration context, and the LTPA token is
	 * invalidated.
	 */
	protected MXSession authenticateRequest(OslcRequest oslcRequest) throws MXException, RemoteException
	{
		MXSession mxSession = null;
		try
		{
			mxSession = maxAuthenticator.authenticateRequest(oslcRequest);
		}
		catch (MXException e)
		{
			UserInfo userInfo = oslcRequest.getUserInfo();
			if (userInfo == null)
			{
				oslcRequest.unbindRESTSession();
			}
			throw e;
		}
		UserInfo userInfo = oslcRequest.getUserInfo();
		if (userInfo == null)
		{
			oslcRequest.unbindRESTSession();
			throw new MXSystemException("access", "invaliduser");
		}
		else
		{
			// The cast relies on initHttpSession having stored an OslcSession under "oslcsession"
			// for this HTTP session.
			if (((OslcSession) oslcRequest.getRESTSession()).getPublicURI() != null)
			{
				IntegrationContext.getCurrentContext().setProperty("publicuri",
						((OslcSession) oslcRequest.getRESTSession()).getPublicURI());
			}
			if (((OslcSession) oslcRequest.getRESTSession()).isRelativeURI())
			{
				IntegrationContext.getCurrentContext().setProperty("relativeuri", "1");
			}
		}

		invalidateLtpaToken(oslcRequest.getHttpServletRequest());
		return mxSession;
	}

	/**
	 * Called once from init; a subclass can override it to supply a different MaximoAuthenticator
	 * for all requests.
	 */
	protected MaximoAuthenticator getAuthenticator()
	{
		return new MaximoAuthenticatorImpl();
	}

	/**
	 * Handles three cases. A new HTTP session is LTPA-validated and gets a fresh OslcSession. An
	 * existing session without one gets an OslcSession that reuses its "MXSession" attribute. An
	 * existing OslcSession only gains a CSRF token if one is asked for and missing.
	 */
	private OslcRequest initHttpSession(HttpServletRequest request) throws RemoteException, MXException
	{
		HttpSession session = request.getSession(true);
		String leanParam = request.getParameter("lean");
		String relativeURI = request.getParameter("relativeuri");
		String enableCsrf = request.getParameter("csrf");

		if (session.isNew())
		{
			// Validation comes first, so a rejected token aborts the request before any
			// OslcSession is stored.
			validateLtpaToken(request);

			logger.debug("created new session with id " + session.getId());
			OslcSession oslcSession = new OslcSession();
			session.setAttribute("oslcsession", oslcSession);
			if (leanParam != null)
			{
				oslcSession.setLeanJSON(MXFormat.stringToBoolean(leanParam));
			}

			if (relativeURI != null)
			{
				oslcSession.setRelativeURI(MXFormat.stringToBoolean(relativeURI));
			}

			// CSRF is turned on only by the exact value "1"; lean and relativeuri are parsed by
			// MXFormat.stringToBoolean whenever they are present.
			if ("1".equals(enableCsrf))
			{
				oslcSession.setCsrfToken();
			}

			// The apiinitrequest marker is set only when an OslcSession is created, in either the
			// new-session or the existing-session branch.
			IntegrationContext.getCurrentContext().setProperty("apiinitrequest", "1");
		}
		else
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("existing session with id " + session.getId());
			}
			if (session.getAttribute("oslcsession") == null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("existing session " + session.getId() + " has no REST session ");
				}
				OslcSession oslcSession = new OslcSession();
				oslcSession.setMXSession((MXSession) request.getSession().getAttribute("MXSession"));
				session.setAttribute("oslcsession", oslcSession);
				if ("1".equals(enableCsrf))
				{
					oslcSession.setCsrfToken();
				}
				if (leanParam != null)
				{
					oslcSession.setLeanJSON(MXFormat.stringToBoolean(leanParam));
				}
				if (relativeURI != null)
				{
					oslcSession.setRelativeURI(MXFormat.stringToBoolean(relativeURI));
				}
				IntegrationContext.getCurrentContext().setProperty("apiinitrequest", "1");
			}
			else
			{
				OslcSession oslcSession = (OslcSession) session.getAttribute("oslcsession");
				// On an established OslcSession the lean and relativeuri parameters are ignored,
				// and an existing CSRF token is never replaced.
				if ("1".equals(enableCsrf) && oslcSession.getCsrfToken()==null )
				{
					oslcSession.setCsrfToken();
				}
			}
		}
		OslcRequest oslcRequest = new OslcRequest(request);
		if (logger.isDebugEnabled())
		{
			logger.debug("created request form client:" + oslcRequest.getClientAddr());
		}
		return oslcRequest;
	}

	/**
	 * With a RouteInfo, it checks the route's signature option and takes the implementation class
	 * from the route. With none, it uses routeClazzName and skips that check, as the
	 * forgot-password path does. Each call creates a new handler through its no-argument
	 * constructor and configures it before handleRequest.
	 */
	private OslcResourceResponse handleRoute(RouteInfo routeInfo, String routeClazzName,
			String provider, String resourceReq, List<String> resPath, byte[] resourceBytes,
			OslcRequest oslcRequest, MXCorrelator correlator, HttpServletRequest request)
			throws MXException, IOException
	{
		AbstractRouteHandler path_handler = null;
		String clazzName = null;
		if (routeInfo != null)
		{
			OslcUtils.checkAuth(routeInfo.getSigApp(), routeInfo.getSigOption(), oslcRequest, null);
			clazzName = routeInfo.getImplClass();
		}
		else
		{
			clazzName = routeClazzName;
		}
		try
		{
			path_handler = (AbstractRouteHandler) Class.forName(clazzName).newInstance();
		} catch (Exception e)
		{
			// Any reflection failure, including a class that is not an AbstractRouteHandler,
			// becomes invalidrouteclass.
			throw new MXApplicationException("oslc", "invalidrouteclass", e);
		}

		path_handler.setCorrelator(correlator);
		path_handler.setAuthHandler(maxAuthenticator);
		path_handler.setLogger(logger);
		path_handler.setMethod(request.getMethod());
		path_handler.setRouteInfo(routeInfo);
		path_handler.setResReqPath(resourceReq);
		path_handler.setPathTokens(resPath);
		path_handler.setRequestData(resourceBytes);
		
		// pass the localized content flag on to the context
		if(oslcRequest.isContentLocalized() && IntegrationContext.getCurrentContext()!=null)
		{
			IntegrationContext.getCurrentContext().setProperty("contentlocalized", true);
		}

		final OslcResourceResponse oslcResp = path_handler.handleRequest(oslcRequest);
		// The cookies on the response are replaced by the ones the request collected, which
		// sendResponse and streamResponse then add to the HTTP response.
		oslcResp.setCookies(oslcRequest.getResponseCookiesToSet());
		return oslcResp;
	}

	/**
	 * Handles POST and PUT bodies. It reads the resource bytes, rejects request formats other than
	 * oslcjson, rdfxml, csv and xml, serves forgotpassword before authentication, then checks CSRF
	 * and YNC input and dispatches to the POST route for the provider.
	 */
	private void processPostPut(HttpServletRequest request, HttpServletResponse resp, Map<String, MPPartInfo> parts)
			throws ServletException, IOException
	{
		boolean created = false;
		MboRemote mbo = null;
		OslcRequest oslcRequest = null;
		boolean isForgotPassword = false;
		try
		{
			created = initIntegrationContext();

			String format = null;
			MXCorrelator correlator = initCorrelation();
			byte[] resourceBytes = null;
			// This runs before the body is read, so resourceBytes is still null here.
			addCorrelationLogs(correlator, request, resourceBytes);

			long ts1 = 0;
			ts1 = System.currentTimeMillis();

			// intialize HTTP Session in initHttpSession
			oslcRequest = initHttpSession(request);
			oslcRequest.setHttpServletResponse(resp);
			// For multipart requests the body is the "osdata" part, which stays null if that part
			// is missing. The part is removed from the map first, so only the other parts reach
			// the request as attachments.
			if (parts != null) {
				MPPartInfo partInfo = parts.remove("osdata");
				if (partInfo != null) {
					resourceBytes = partInfo.getData();
				}
				// Attachment parts
				oslcRequest.setParts(parts);
			}
			else {
				// Get resource representation from request body
				resourceBytes = readBinaryData(request.getInputStream());
			}

			String requestURI = request.getRequestURI();
			String resourceReq = requestURI;

			String contextPath = request.getContextPath();

			if ((contextPath != null) && !contextPath.equals(""))
			{
				resourceReq = requestURI.substring(contextPath.length());
			}
			logRequest(request, resourceReq);

			// Any other request format is rejected with unsupportedtype, naming the request MIME
			// type, before any routing or authentication.
			if (oslcRequest.getRequestFormat().equals("oslcjson"))
			{
				format = "json";
			}
			else if (oslcRequest.getRequestFormat().equals("rdfxml"))
			{
				format = "rdfxml";
			}
			else if (oslcRequest.getRequestFormat().equals("csv"))
			{
				format = "csv";
			}
			else if (oslcRequest.getRequestFormat().equals("xml"))
			{
				format = "xml";
			}
			else
			{
				// unsupported request format
				final String[] params =
					{ oslcRequest.getRequestMIMEType() };
				throw new MXApplicationException("oslc", "unsupportedtype", params);
			}

			List<String> resPath;

			resourceReq = trimResourceRequest(resourceReq, getApiContext(request));
			String[] pathTs = resourceReq.split("/");
			resPath = new ArrayList<String>();
			for (String s : pathTs)
			{
				resPath.add(s);
			}
			oslcRequest.setResourcePath(resPath);
			String provider = resPath.get(0).toLowerCase();

			// forgotpassword runs unauthenticated with a fixed handler class, no route lookup and
			// no signature check. The flag makes the finally block invalidate the session.
			if (provider.equalsIgnoreCase("forgotpassword"))
			{
				isForgotPassword = true;
				final OslcResourceResponse oslcResp = handleRoute(null,
						"com.ibm.tivoli.maximo.oslc.provider.ForgotPasswordRouteHandler", provider,
						resourceReq, resPath, resourceBytes, oslcRequest, correlator, request);
				sendResponse(resp, oslcResp.getResourceData(), oslcResp.getHeaders(),
						oslcResp.getCookies(), oslcResp.getResponseCode());
				return;
			}

			MXSession mxSession = authenticateRequest(oslcRequest);

			// if csrf is enabled confirm the csrf token is in session
			if(oslcRequest.isCsrfSession() && !oslcRequest.verifyCsrfToken())
			{
				throw new MXApplicationException("oslc","invalidcsrftoken");
			}

			// POST routes are looked up by the provider segment alone; when none is found, the
			// request fails with invaliduricontext after the YNC input has been posted.
			RouteInfo routeInfo = OslcRouteCache.getInstance().getPOSTRouteInfo(provider);
						
			// check whether value for yesnocancel dialog is passed into the request header
			processYNCUserInput(oslcRequest);

			// The absolute URI replaces the RequestURI correlation value recorded earlier by
			// addCorrelationLogs.
			String resourceURI = oslcRequest.getAbsoluteURI();

			if (correlator != null && resourceURI != null)
			{
				correlator.addCorrelationData("RequestURI", resourceURI);
			}

			if (routeInfo == null)
			{
				throw new MXApplicationException("oslc", "invaliduricontext", new String[] { provider });
			}

			final OslcResourceResponse oslcResp = handleRoute(routeInfo, null, provider,
					resourceReq, resPath, resourceBytes, oslcRequest, correlator, request);
			if (oslcResp.getResourceStream() != null)
			{
				streamResponse(resp, oslcResp.getResourceStream(), oslcResp.getHeaders(), oslcResp.getCookies(), oslcResp.getResponseCode(), oslcResp.getFileToDelete());
			}
			else
			{
				sendResponse(resp, oslcResp.getResourceData(), oslcResp.getHeaders(), oslcResp.getCookies(), oslcResp.getResponseCode());
			}
			
		}
		catch (Throwable t)
		{
			new OslcErrorHandler(oslcRequest != null ? oslcRequest.getUserInfo() : null).handleError(
					t, request, resp);
		}
		finally
		{
			cleanup(created);
			// isForgotPassword is set only after initHttpSession has returned, so oslcRequest is
			// non-null whenever that flag causes invalidation.
			if ((oslcRequest != null && oslcRequest.isApiCall() && !oslcRequest.isEnableSession()) || isForgotPassword)
			{
				oslcRequest.invalidateSession();
			}
		}

	}

}
