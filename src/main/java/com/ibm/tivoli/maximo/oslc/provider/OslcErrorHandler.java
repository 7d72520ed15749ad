/*
 * Turns exceptions raised while serving OSLC requests into OslcErrorResponse objects and, when a
 * servlet response is supplied, writes the HTTP error as well. handleError is the main path. It
 * classifies an MXException by its message id, collects any yes/no/cancel options and logs the
 * error, then decides on lean output. Next it maps the exception to an HTTP status through
 * OslcErrorCache and localizes the text for the user before writing either a JSON body or a
 * container error page. Other throwables become 500 responses. serializeExtendedError builds a
 * JSON description of one message record from MAXMESSAGES. The lean field is instance state that
 * each of these two entry points overwrites before using it.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.oslc.OslcUtils;
import com.ibm.tivoli.oslc.error.OslcErrorResponse;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MosInfo;
import psdi.iface.mos.ObjectStructureCache;
import psdi.mbo.MaxMessage;
import psdi.mbo.MaxMessageCache;
import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class OslcErrorHandler
{
	private UserInfo userInfo = null;
	/**
	 * When true, JSON keys are written without prefixes, for example "identifier" instead of
	 * "dcterms:identifier".
	 */
	private boolean lean = false;
	private boolean errser = false;
	
	public OslcErrorHandler(UserInfo userInfo)
	{
		super();
		this.userInfo = userInfo;
	}
	
	/**
	 * Passes a null request and response, so nothing is written to HTTP. isLean treats a null
	 * request as lean, so the returned JSON uses lean keys.
	 */
	public static JSONObject serializeError(Throwable t,UserInfo userInfo) 
	{
		OslcErrorHandler handler = new OslcErrorHandler(userInfo);
		OslcErrorResponse errResp = handler.handleError(t, null,null);
		return errResp.toJsonError();
	}
	
	public void setForErrorSerialization(boolean errser)
	{
		this.errser = errser;
	}

	/**
	 * Method to output an extended error message in json format which has all relevant details about an error and its context.
	 * @throws RemoteException 
	 */
	public byte[] serializeExtendedError(String bmxId,Map<String,String> headers,OslcRequest request) throws RemoteException, MXException
	{
		// Lean mode is taken from the request before any key is chosen, because every key below
		// depends on it.
		this.lean = request.isLeanJSON();
		
		MboSetRemote	maxmsgs =  MXServer.getMXServer().getMboSet("MAXMESSAGES", userInfo);
		try
		{
		// The message id is matched by query-by-example, and the first record returned supplies
		// every field.
		maxmsgs.setQbe("MSGID", bmxId);
		Mbo mr = (Mbo)maxmsgs.moveFirst();
		headers.put("Content-Type", "application/json");
		JSONObject json = new JSONObject();
		json.put(lean?"identifier":"dcterms:identifier", ""+mr.getLong("maxmessagesid"));
		json.put(lean?"href":"rdf:about", OslcUtils.getOslcWebAppURL()+"error/messages/"+bmxId);
		// The three text fields are added only when present. displaymethod, msgkey and msggroup
		// are always added.
		if (!mr.isNull("explanation"))
		{
			json.put(lean?"explanation":"spi:explanation", ""+mr.getString("explanation"));
		}
		if (!mr.isNull("adminresponse"))
		{
			json.put(lean?"adminresponse":"spi:adminresponse", ""+mr.getString("adminresponse"));
		}
		if (!mr.isNull("operatorresponse"))
		{
			json.put(lean?"operatorresponse":"spi:operatorresponse", ""+mr.getString("operatorresponse"));
		}
		json.put(lean?"displaymethod":"spi:displaymethod", ""+mr.getString("displaymethod"));	
		json.put(lean?"msgkey":"spi:msgkey", ""+mr.getString("msgkey"));
		json.put(lean?"msggroup":"spi:msggroup", ""+mr.getString("msggroup"));
		
		return OslcUtils.jsonToBytes(json);
		}
		finally
		{
			// The message set is closed even when building the JSON throws.
			maxmsgs.close();
		}
	}

	private MXLogger getLogger()
	{
		return MXLoggerFactory.getLogger("maximo.oslc");
	}

	public String getExtendedErrorURL(MXException me) throws RemoteException, MXException
	{	
		//if multi-tenant and no tenant context is set, then no URL is returned.
		if (MXServer.isMTEnabled() && MXServer.getTenantContext(false) < 0 )
		{
			return null;
		}
		
		String url = OslcUtils.getOslcWebAppURL();
		String errorId = getErrorId(me);
		if (errorId == null)
		{
			return "";
		}
		url = url +"error/messages/"+errorId;
		return url.toString();
	}
		
	public String getErrorId(MXException me) throws RemoteException, MXException
	{
		MaxMessageCache cache= MXServer.getMXServer().getMaxMessageCache();
		// Looks the message up by the exception's group and key. A pair not in the cache yields
		// null.
		MaxMessage msg = cache.getMaxMessage(me.getErrorGroup(), me.getErrorKey());
		if (msg == null)
			return null;
		return msg.getId();
	}

	public void sendJsonError(
		OslcErrorResponse osr, 
		HttpServletRequest request, 
		HttpServletResponse resp, 
		int errorcode,
		JSONObject optionsJo) 
	throws IOException 
	{
		JSONObject json = osr.toJsonError();
		// The yes/no/cancel options built in handleError travel to the client under this key.
		if (optionsJo!= null)
			json.put("yncuserinputoptions", optionsJo);
		
	    // CORS headers are set before the status and body, since headers cannot change once the
	    // output stream is written.
	    OslcUtils.setCORSHeaders(request, resp);
		resp.setContentType("application/json");
		resp.setStatus(errorcode);
	    json.serialize(resp.getOutputStream());
	}
	
	private void handleTxnConflictError(HttpServletResponse resp, MXException me) throws MXException, RemoteException
	{
		// For a transaction conflict, the parameters give the record's unique id at index 1 and
		// the object structure name at index 2. The Location header then points at that record's
		// current resource URI.
		if (me.getErrorGroup().equals("oslc") && me.getErrorKey().equals("txconflict") && userInfo != null)
		{
			String[] params = (String[]) me.getParameters();
			long mboId = Long.parseLong(params[1]);
			String osName = params[2];
			OslcResourceInfo resourceInfo = OslcResourceCache.getInstance().getOslcResourceInfo(osName);
			MosInfo mosInfo = ObjectStructureCache.getInstance().getMosInfo(osName);
			MboSetRemote respSet = MXServer.getMXServer().getMboSet(mosInfo.getPrimaryMosDetailInfo().getObjectName(),userInfo);
			Mbo mboResp = (Mbo)respSet.getMboForUniqueId(mboId);
			String uri = new LocalURIGenerator().getURI(mboResp, resourceInfo);
			respSet.close();
    		if (resp != null)
    		{
    			resp.setHeader("Location", uri);
    		}
		}
	}
	
	private boolean handlePasswordExpired(HttpServletRequest request, MXException me) throws MXException, RemoteException
	{
		// An expired password discards the HTTP session, and the caller then adds a
		// change-password URI to the error response.
		if (me.getErrorGroup().equals("jspmessages") && me.getErrorKey().equals("passwdExpired"))
		{
			if (request != null)
				request.getSession().invalidate();
			return true;
		}
		return false;
	}
	
	private String getChangePasswordURI() throws RemoteException, MXException
	{
		// With no object structure configured for password change, no URI is offered.
		String osName = MicUtil.getProperty("mxe.oslc.changepassosname");
		if (osName == null)
			return null;

		OslcResourceInfo resInfo = OslcResourceCache.getInstance().getOslcResourceInfo(osName.toUpperCase());
		String loginId = userInfo.getLoginID();
		// Finds the current user's maxuser record by exact login id and builds its resource URI
		// under the configured object structure.
		MboSet mboSet = (MboSet) MXServer.getMXServer().getMboSet("maxuser", userInfo);
		mboSet.setQbeExactMatch(true);
		mboSet.setQbe("loginid",loginId);
		Mbo userMbo = (Mbo)mboSet.moveNext();
		LocalURIGenerator luriGen = new LocalURIGenerator();
		String uri = luriGen.getURI(userMbo, resInfo);
		mboSet.close();
		return uri;
	}

	private boolean isLean(HttpServletRequest request) throws MXException
	{
		// A null request means lean output, which is how serializeError gets lean keys.
		if (request == null)
			return true;
		
		
		// getSession(true) creates a session when none exists. On a fresh session only the "lean"
		// parameter decides, for example "?lean=1" gives true and no parameter gives false. An
		// existing session uses its stored OslcSession setting, and lean output is used when that
		// attribute is missing.
		HttpSession session = request.getSession(true);
		if (session.isNew())
		{
			String lean = request.getParameter("lean");
			if (lean != null)
			{
				return MXFormat.stringToBoolean(lean);
			}
			return false;
		}
		
		OslcSession oslcSession = (OslcSession) session.getAttribute("oslcsession");
		if (oslcSession == null)
			return true;
		return oslcSession.isLeanJSON();
	}
	
	public OslcErrorResponse handleError(Throwable t, HttpServletRequest request,HttpServletResponse resp) 
	{
		boolean skipLog = false;
		String yncuserinputid = null;
		String yncuserinputsofar = null;

		JSONObject optionJo = null;
		
		
		if (t instanceof MXException)
		{
			try {
				String bmxId = getErrorId((MXException)t);
				
				// This message id is logged only as a warning without a stack trace. The next id
				// has its stack trace printed and is then replaced by the generic oslc reqexecerr
				// exception, so the client sees that message instead.
				if ("BMXAA0021E".equals(bmxId))
				{
					skipLog = true;
				}
				else if ("BMXAA4210E".equals(bmxId))
				{
					t.printStackTrace();
					t = new MXApplicationException("oslc", "reqexecerr");
				}
			}
			catch (RemoteException | MXException e)
			{
				e.printStackTrace();
			}
			
			// The client's answers so far arrive in the "yncuserinput" header and are echoed back
			// in the response.
			if (request != null) yncuserinputsofar = request.getHeader("yncuserinput");
			
			if (t instanceof MXApplicationYesNoCancelException)
			{
				yncuserinputid = ((MXApplicationYesNoCancelException)t).getId();
				
				try {
					MaxMessageCache cache= MXServer.getMXServer().getMaxMessageCache();
					MaxMessage msg = cache.getMaxMessage(((MXApplicationYesNoCancelException)t).getErrorGroup(), ((MXApplicationYesNoCancelException)t).getErrorKey());
					// options is a bitmask tested against each row's bit value. For example,
					// options 24 (8 plus 16) gives {"yes":"8","no":"16"}. Because the JSON object
					// is created after getOptions, a missing message leaves optionJo null.
					int options  = msg.getOptions();
					// name, initial flag, option bit
					String[][] attrs = new String[][] {
							{"close", "0", "1"},
							{"ok", "0", "2"},
							{"cancel", "0", "4"},
							{"yes", "0", "8"},
							{"no", "0", "16"},
							{"warning", "0", "32"},
							{"stop", "0", "64"},
							{"exclamation", "0", "128"}};
					
					final int nameIdx = 0;
					final int initIdx = 1;
					final int constantIdx = 2;

					optionJo = new JSONObject();
					for (int xx = 0; xx < attrs.length; xx++) {
						String[] attr = attrs[xx];		
						String attrname = attr[nameIdx];							
						int constant = new Integer(attr[constantIdx]);
						if ((options & constant) > 0) {
							optionJo.put(attrname,attr[constantIdx]);
							attrs[xx][initIdx] = "1";
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}

		// Skipped ids get a one-line warning; everything else is logged with its stack trace.
		if (!skipLog)
			getLogger().error(t.getMessage(),t);
		else
			getLogger().warn(t.getMessage());
		
		String errorMessage = null;
		try
		{
			lean = isLean(request);
			
			// A JSON error body is written only when the property is exactly "1"; otherwise the
			// container's sendError page is used.
			boolean oslcErrorResponse = 
					MXServer.getMXServer().getProperty("mxe.oslc.errorresponse")!=null && 
					MXServer.getMXServer().getProperty("mxe.oslc.errorresponse").equals("1");
			
			//Handle an exception
			if (t instanceof MXException)
			{
				MXException me = (MXException)t;
				
				//Update the location header if there was a transaction conflict error and the user information is available
				handleTxnConflictError(resp,(MXException)t);
				
				// handle password expiration
				boolean passExpired = handlePasswordExpired(request,(MXException)t);
				String chgPassURI = null;
				if (passExpired)
				{
					chgPassURI = getChangePasswordURI();
				}
				
				// An exception with no mapped status returns -1, which selects the 400 branch
				// below.
				int httpErrorCode = OslcErrorCache.getInstance().getHttpErrorCode(me);
				
				// With application server security in use, 401 becomes 403.
				if (httpErrorCode == HttpServletResponse.SC_UNAUTHORIZED && 
						MXServer.getMXServer().getMXServerInfo().useAppServerSecurity())
				{
					httpErrorCode = HttpServletResponse.SC_FORBIDDEN;
				}
				
				// Without a user the default message text is used; otherwise the text is localized
				// through the user's maxuser set.
				if (userInfo == null)
				{
					errorMessage = t.getMessage();
				}
				
				else
				{
					MboSetRemote userSet = MXServer.getMXServer().getMboSet("maxuser", userInfo);
					errorMessage = ((MXException)t).getMessage(userSet);
					userSet.close();
					if (getLogger().isDebugEnabled())
					{
						getLogger().debug("Language is " + userInfo.getLangCode());
						getLogger().debug("Message is is " + errorMessage);
					}				
				}
				
				if (httpErrorCode != -1)
				{
					String errorCode = new Integer(httpErrorCode).toString();
					OslcErrorResponse osr =  new OslcErrorResponse(errorCode, errorMessage, getErrorId(me),getExtendedErrorURL(me),lean);
					osr.setErrorMeta(me.getErrorAttr(), me.getErrorObjectName(), me.getErrorCorrelationId());
					osr.setYNCUserInputId(yncuserinputid);
					osr.setYNCUserInputSoFar(yncuserinputsofar);
					
					if (chgPassURI != null)
					{
						osr.setChangePassURI(chgPassURI);
					}
					if (resp != null)
					{
						if (oslcErrorResponse)
						{
							sendJsonError(osr,request,resp,httpErrorCode,optionJo);
							return osr;
						}
						
					    OslcUtils.setCORSHeaders(request, resp);
						// The container error page carries the unlocalized exception message, not
						// errorMessage.
						resp.sendError(httpErrorCode, t.getMessage());
					}
					return osr;
				}
				else
				{
					String errorCode = new Integer(HttpServletResponse.SC_BAD_REQUEST).toString();
					OslcErrorResponse osr = new OslcErrorResponse(errorCode, errorMessage,getErrorId(me),getExtendedErrorURL(me),lean);
					osr.setErrorMeta(me.getErrorAttr(), me.getErrorObjectName(), me.getErrorCorrelationId());
					osr.setYNCUserInputId(yncuserinputid);
					osr.setYNCUserInputSoFar(yncuserinputsofar);
					if (resp != null)
					{
						if (oslcErrorResponse)
						{
							sendJsonError(osr,request,resp,HttpServletResponse.SC_BAD_REQUEST,optionJo);
							return osr;
						}
						
					    OslcUtils.setCORSHeaders(request, resp);
						resp.sendError(HttpServletResponse.SC_BAD_REQUEST, t.getMessage());
					}
					return osr;
				}
			}
			
			//Handle a throwable
			else
			{				
				//Handle the case where the message associated with the throwable is null by getting a generic maximo non-empty message
				if (t.getMessage() == null)
				{
					MXException me = new MXApplicationException("iface", "nullpointer");
					if (userInfo == null)
					{
						errorMessage = me.getMessage();
					}
					else
					{
						MboSetRemote userSet = MXServer.getMXServer().getMboSet("maxuser", userInfo);
						errorMessage = me.getMessage(userSet);
						userSet.close();
					}
					String errorCode = new Integer(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).toString();
					OslcErrorResponse osr = new OslcErrorResponse(errorCode, errorMessage,null,lean);
					if (resp != null)
					{
						if (oslcErrorResponse)
						{
							sendJsonError(osr,request,resp,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,optionJo);
							return osr;
						}
						
					    OslcUtils.setCORSHeaders(request, resp);
						resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMessage);
					}
					return osr;
				}
				
				//Send back the internal service error status code with the throwable message
				else
				{
					String errorCode = new Integer(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).toString();
					OslcErrorResponse osr = new OslcErrorResponse(errorCode, t.getMessage(),null,lean);
					if (resp != null)
					{						
						// Both paths fall through to return the same response object.
						if (oslcErrorResponse)
						{
							sendJsonError(osr,request,resp,HttpServletResponse.SC_INTERNAL_SERVER_ERROR,optionJo);
						}
						else
						{
							OslcUtils.setCORSHeaders(request, resp);
							resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage());
						}
					}
					return osr;
				}
			}
		}
		
		
		//Log any errors encountered in the above code
		catch (Exception e)
		{
			getLogger().error(e.getMessage(),e);
		}
		
		OslcErrorResponse failOsr = new OslcErrorResponse(new Integer(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).toString(), t.getMessage(), null, lean);
		// The fallback is sent only if the response is not yet committed, for example when a JSON
		// body was already partly written before the failure.
		if (resp != null && !resp.isCommitted())
		{
			try
			{
				OslcUtils.setCORSHeaders(request, resp);
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage());
			}
			catch (Exception e2)
			{
				getLogger().error(e2.getMessage(),e2);
			}
		}
		return failOsr;
	}
}
