/*
 * Servlet that accepts inbound HTTP POSTs for enterprise services and passes each body to a
 * gateway EJB, returning the EJB's reply as text. doPost derives the external system and service
 * names from the URL path, from the SENDER and INTERFACE headers, or from a pluggable
 * ServiceIdentifier. It also sets mimetype and actiontype on a per-thread IntegrationContext and
 * takes credentials from an apikey, MAXAUTH or Basic Authorization header. init must load the EJB
 * handle before any request, and invokeEJB reloads that shared handle after a remote failure.
 * Requests can optionally be logged through the request logger, on success or failure.
 */
package psdi.iface.servlet;

import com.ibm.tivoli.maximo.reqlog.RequestLoggerFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.iface.gateway.MEAGatewayHome;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.util.SecurityUtil;
import psdi.iface.util.WebUtil;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.websession.WebAppEnv;

/**
 * Integration Servlet for accepting inbound RESTfull HTTP transactions
 */
public class MEAServlet extends HttpServlet
{
	//The EJB Object
	private Object ejbObject = null;
	/**
	 * Class name read from the SRVICEIDENTIFIERCLASS environment entry; when it is null, no
	 * ServiceIdentifier can be built and requests lacking names fail.
	 */
	private String interpreterClassName = null;
	//The Logger
	private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;
	
	private static final String SRVICEIDENTIFIERCLASS = "SRVICEIDENTIFIERCLASS";
	/**
	 * Post Initialization after loading the Servlet
	 */
	public void init() throws ServletException
	{
		try
		{
			//Load the EJB handle
			loadEJBHandle();
			// Read only after the EJB handle loads, so a lookup failure aborts init before this
			// entry is read.
			interpreterClassName =  WebAppEnv.getEnvEntryValue(SRVICEIDENTIFIERCLASS);
		}
		catch(Exception e)
		{
			if (integrationLogger.isErrorEnabled())
				integrationLogger.error("Unable to load EJB handle", e);
			throw new ServletException(e);
		}

		integrationLogger.debug("Successfully initialized MEAServlet for EJB");
	}
	
	
	private ServiceIdentifier getServiceIdentifier(final byte[] data,final HttpServletRequest request) throws MXException
	{	
		// A null result makes doPost throw noservidimpl when the URL or headers did not supply
		// both names.
		if( interpreterClassName ==  null )
			return null;
	        try
		{
			// The configured class must implement ServiceIdentifier and expose a public (byte[],
			// HttpServletRequest) constructor; any reflection or constructor failure is wrapped as
			// errorcreatesvcident.
			Class clazz = Class.forName(interpreterClassName);				
			Constructor cons = clazz.getConstructor( new Class[] { byte[].class,HttpServletRequest.class });
			ServiceIdentifier srvcIdent =  (ServiceIdentifier) cons.newInstance(data,request);
			return srvcIdent;
		}
		catch(Exception ex)
		{
			throw new MXApplicationException( "iface", "errorcreatesvcident",ex);
		}
       }

	/**
	 * Process the doPost of RESTFull Transactions
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException
	{
		integrationLogger.debug("Entering doPost() of MEAServlet");
		//Get the response message
		byte[] responseMsg = null;
		boolean created = false;
		byte[] xmlData = null ;
		String extsysName = null;
		String entrService = null;
		try
		{
			//Get the content type
			String contentType = request.getContentType();
			String requestURI = request.getRequestURI();
			// With request URI /meaweb/es/EXT1/SVC1 and context path /meaweb, resourceReq becomes
			// /es/EXT1/SVC1.
			String resourceReq = requestURI;
			String contextPath = request.getContextPath();
			if(contextPath!=null && !contextPath.equals("")) {
				resourceReq = requestURI.substring(contextPath.length());
			}
			integrationLogger.debug("resourceReq="+resourceReq);
			integrationLogger.debug("Content-Type:" + contentType);
			integrationLogger.debug("RequestURI:" + requestURI);
			
			//Identify if sync or async request
			boolean synch = false;
			// /esqueue must be tested before /es because it also starts with /es; a match gives an
			// asynchronous call, and a bare /esqueue or /esqueue/ leaves names to the headers.
			if(resourceReq.startsWith("/esqueue"))
			{				
				if (resourceReq.equals("/esqueue") || resourceReq.equals("/esqueue/")) {
			    	resourceReq = null;
				} else {
					resourceReq = resourceReq.substring("/esqueue/".length());
				}
				synch = false;
			}
			else if(resourceReq.startsWith("/es"))
			{				
				if (resourceReq.equals("/es") || resourceReq.equals("/es/")) {
			    	resourceReq = null;
				} else {
					// /es/EXT1/SVC1 becomes EXT1/SVC1 here and the call is synchronous; a path
					// matching neither prefix is tokenized as it stands with synch false.
					resourceReq = resourceReq.substring("/es/".length());
				}
				synch = true;
			}
						
			if( contentType != null)
			{
				// The context is only created when none exists on this thread, and created records
				// that finally must destroy it.
				if (IntegrationContext.getCurrentContext()==null) {
					IntegrationContext.createCurrentContext();
					created = true;
				}
				
				// Drops parameters, so application/json; charset=UTF-8 is stored as
				// application/json.
				if(contentType.indexOf(";")>-1){
			    	StringTokenizer strtk2 = new StringTokenizer(contentType,";");
			    	contentType = strtk2.nextToken();
			    }		    	
				
				IntegrationContext.getCurrentContext().setProperty("mimetype", contentType );
				String restMethod = getMessageType(request);
				
				String patchType = request.getHeader("patchtype");
				// A patchtype header of MERGE, in any case, overrides the action from
				// getMessageType.
				if (patchType != null && patchType.equalsIgnoreCase("MERGE")){
					restMethod = "Merge";
				}
				
				IntegrationContext.getCurrentContext().setProperty("actiontype", restMethod);
				if (request.getHeader("mappingid")!=null) {
					IntegrationContext.getCurrentContext().setProperty("mappingid", request.getHeader("mappingid") );
				}
			}

			if(resourceReq==null){
				extsysName = request.getHeader("SENDER");
				entrService = request.getHeader("INTERFACE");
			}
			else{
				//Parse the Received URL to get the External system and Enterprise Service
				StringTokenizer strt = new StringTokenizer(resourceReq,"/");
				
				// Tokens beyond the second are ignored; a single token leaves entrService null for
				// the ServiceIdentifier to fill.
				if (strt.hasMoreTokens()) 
					extsysName = strt.nextToken();
				if (strt.hasMoreTokens())
					entrService = strt.nextToken();
			}

			String maxuser = null;
			String maxpass = null;
			
			//An API key is passed on with a marker user name
			String apikey = request.getHeader("apikey");
			// Marker user name paired with the key as password; MAXAUTH or Authorization below
			// overwrite both when present.
			if (apikey != null && !apikey.isEmpty())
			{
				maxuser = "@@$$--APIKEY--$$@@";
				maxpass = apikey;
			}
			
			// Header credentials are parsed only when application server security is off;
			// otherwise only an apikey, if any, is passed.
			if(!WebAppEnv.useAppServerSecurity())
			{
				//Get the user info
				String maxAuth = request.getHeader("MAXAUTH");
				if(maxAuth != null && maxAuth.trim().length() > 0)
				{
					// MAXAUTH holds base64 of user:password, so user1:pass1 gives user user1 and
					// password pass1, split at the first colon.
					String authToken = new String(javax.xml.bind.DatatypeConverter.parseBase64Binary(maxAuth), "UTF-8");
					int sep = authToken.indexOf(':');
					maxuser = authToken.substring(0, sep);
					maxpass = authToken.substring(sep + 1);
		        		}
				else {
					//Basic authentication
					String basicAuth = request.getHeader("Authorization");
					if(basicAuth != null && basicAuth.trim().length() > 0)
					{
						// Skips five characters of the header value before base64 decoding, then
						// splits at the first colon as for MAXAUTH.
						String authToken = new String(javax.xml.bind.DatatypeConverter.parseBase64Binary(basicAuth.substring 
								    (5/*"Basic".length()*/)), "UTF-8");
						int sep = authToken.indexOf(':');
						maxuser = authToken.substring(0, sep);
						maxpass = authToken.substring(sep + 1);
					} else {
						String alertID = request.getHeader("AlertID");
						// With no credential header, an AlertID header gets a 401 Basic challenge
						// and the request stops here; finally still destroys a created context.
						if(alertID != null && alertID.trim().length() > 0)
						{
							resp.setHeader("WWW-Authenticate", "Basic realm=Authorization Required");
							resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
							return;
						}
					}
				}
			}
			
			// Body is read after the headers, so the ServiceIdentifier below can inspect both.
			xmlData = handleBinaryData(request);
			
			// Only blank or missing names are taken from the identifier; a name given in the URL
			// or headers is kept.
			if (extsysName == null || extsysName.trim().length()==0 || entrService == null || entrService.trim().length()==0) {
				final ServiceIdentifier servIdImpl = getServiceIdentifier(xmlData, request);
				if (servIdImpl==null)
					throw new MXApplicationException("iface", "noservidimpl");
				if (extsysName ==null || extsysName.trim().length()==0)					
					extsysName = servIdImpl.getSenderName();
				if( entrService == null || entrService.trim().length()==0)
					entrService = servIdImpl.getServiceName();
			}
			
			//Invoke the EJB
			responseMsg = invokeEJB(maxuser, maxpass, extsysName, entrService, xmlData, synch);			
			// Logged under EXT/SVC with status 200 and request and response byte counts, 0 when an
			// array is null.
			trackSuccessRequest(xmlData, extsysName + "/" + entrService, HttpURLConnection.HTTP_OK, 
					 xmlData == null? 0 : (Long.valueOf("" +xmlData.length)), responseMsg == null? 0 : (Long.valueOf("" +responseMsg.length)));

			//Send the response message to the response
			if(responseMsg != null)
			{
				String useAcceptHeader = MXServer.getMXServer()
				.getProperty("mxe.int.entservicerespcontenttype");
				String acceptHeader = null;
				// With the property set to 1 or true, the client's Accept header becomes the
				// response content type; otherwise text/plain is used.
				if (useAcceptHeader != null && (useAcceptHeader.equals("1") || useAcceptHeader.equalsIgnoreCase("true"))){
					acceptHeader = request.getHeader("accept");
				}
				sendResponse(acceptHeader,resp,new String(responseMsg,"UTF-8"));
			}

		}
		catch(Throwable e)
		{
			Throwable t = e;
			if (integrationLogger.isErrorEnabled())
				integrationLogger.error("Error while processing the incoming transaction", t);
			// One level of cause is unwrapped so the logged and returned message comes from the
			// underlying exception.
			if(t.getCause() != null && !t.equals(t.getCause()))
			{
				t = t.getCause();
			}
			// The request log records status 400 here, while the client receives 500 with the same
			// message.
			trackFailedRequest(xmlData, t.getMessage(), extsysName + "/" + entrService, HttpURLConnection.HTTP_BAD_REQUEST, 
					xmlData == null? 0 : (Long.valueOf("" +xmlData.length)));
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage());
		}
		finally {
			// Only a context this request created is destroyed, leaving one set up by an enclosing
			// caller in place.
			if (created) 
				IntegrationContext.destroyCurrentContext();
		}
	}
	
	/** 
	 * track the successful processing request if tracking is enabled in properties
	 * @param data
	 * @param serviceName
	 * @param status
	 * @param reqSize
	 * @param respSize
	 */
	
	private void trackSuccessRequest(final byte[] data, final String serviceName, final int status, 
			final Long reqSize, final Long respSize) {
		try {
			// Tracking is off by default; a failed property lookup also skips logging.
			boolean track = MicUtil.getBooleanProperty("mxe.int.tracksynchttprequests", false);
			if(!track) {
				return;
			}
		} catch (MXApplicationException e) {
			return;
		}
		try {
			// The user id comes from the integration context, null when none exists, and the body
			// is stored only when mxe.int.storesynchttppmsg is true.
			RequestLoggerFactory.getRequestLogger().logRequest(SecurityUtil.getNewUserInfo(),"ENTMIF", 
					IntegrationContext.getCurrentContext() == null ? null : IntegrationContext.getCurrentContext().getStringProperty("userid"),
					MXServer.getMXServer().getDate(), serviceName, "POST", 
					reqSize, respSize, null, null, 
					status, isStoreMessages() ? data : null);
		} catch (RemoteException | MXException e) {
			// Logging failures are printed and swallowed so they never change the HTTP response.
			e.printStackTrace();
		}
	}

	/**
	 * Defaults to false, so message bodies are kept only when explicitly enabled.
	 */
	private boolean isStoreMessages() throws MXApplicationException {
		return MicUtil.getBooleanProperty("mxe.int.storesynchttppmsg", false);
	}
	
	private void trackFailedRequest(final byte[] data, final String errorMessage, final String serviceName, 
			final int status, final Long reqSize) {
		try {
			// Same gate as the success path, so failures are logged only when tracking is enabled.
			boolean track = MicUtil.getBooleanProperty("mxe.int.tracksynchttprequests", false);
			if(!track) {
				return;
			}
		} catch (MXApplicationException e) {
			return;
		}
		try {
			// Response size is fixed at 0 and the error message is recorded alongside the request
			// size.
			RequestLoggerFactory.getRequestLogger().logRequest(SecurityUtil.getNewUserInfo(),"ENTMIF", 
					IntegrationContext.getCurrentContext() == null ? null : IntegrationContext.getCurrentContext().getStringProperty("userid"),
					MXServer.getMXServer().getDate(), serviceName, "POST", 
					reqSize, 0L, errorMessage, null, 
					status, isStoreMessages() ? data : null);
		} catch (RemoteException | MXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Process the doGet of RESTFull Transactions
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Any GET just confirms the servlet is up with a 200 text reply.
		sendResponse(resp, "Servlet is running. Please use HTTP POST to post data");
	}
	
	/**
	 * Invokes the Enterprise EJB with the given parameters
	 * @param maxuser 	String which indicates the MaxUser
	 * @param maxpass	String which indicates the Password
	 * @param extsysName String which indicates the External System Name
	 * @param entrService	String which indicates the Enterprise service
	 * @param xmlData	bytes of the Input XML
	 * @param synch	Indicates Synchronous Call
	 * @return	bytes of the response xml
	 * @throws RemoteException
	 * @throws MXException
	 */
	protected byte[] invokeEJB(String maxuser, String maxpass, String extsysName, String entrService, byte[] xmlData, boolean synch) throws RemoteException, MXException
	{
	      byte[] response = null;
	      try
	      {
	    	  // Delegates with the shared handle and servlet config; the response bytes are
	    	  // returned unchanged.
	    	  response = WebUtil.invokeEnterpriseEJB(maxuser, maxpass, ejbObject, extsysName, entrService, xmlData, synch, this.getServletConfig());
	    	  return response;
	      }
	      catch(RemoteException re)
	      {
	    	  // Reloading the handle lets later requests use a fresh reference, while rethrowing
	    	  // still fails this request.
	    	  loadEJBHandle();
	    	  throw re;
	      }
	}
	
	/**
	 * Loads the EJB handle from the APP Server
	 * @throws MXException
	 */
	protected void loadEJBHandle() throws MXException
	{
		// Replaces the shared handle, looked up by the remote and local JNDI names given.
		this.ejbObject = WebUtil.loadEJBHandle(MEAGatewayHome.class, "ejb/maximo/remote/enterpriseservice","ejb/maximo/local/enterpriseservice");
	}

	/**
	 * Send back the response as needed
	 * @param response
	 * @param message
	 * @throws IOException
	 */
	protected void sendResponse(HttpServletResponse response, String message) throws IOException
	{
		// Keeps a content type already set by the three-argument overload and only falls back to
		// UTF-8 plain text.
		if(response.getContentType() == null || response.getContentType().equals(""))
		{
			response.setContentType("text/plain; charset=UTF-8");
		}

		response.setStatus(HttpServletResponse.SC_OK);
		// The message is written with println, so the body ends with a line separator.
		PrintWriter out = response.getWriter();
		out.println(message);
		out.flush();
	}

	protected void sendResponse(final String respType,HttpServletResponse response, String message) throws IOException
	{
		// A null type means plain UTF-8 text; any other value is passed through as the full header
		// value.
		response.setContentType( (respType == null) ? "text/plain; charset=UTF-8" : respType);
	   sendResponse(response,message);
	}

	
	/**
	 * Reads the request body
	 * @param request	Input Http request
	 * @return the body bytes
	 * @throws IOException
	 */
	public byte[] handleBinaryData(HttpServletRequest request) throws IOException {
        
        // Reads the whole stream into memory; an empty body gives a zero-length array, not null.
        InputStream is = request.getInputStream();
        byte[] data = readBinaryData(is);
        
        return data;
    }
	
	private byte[] readBinaryData(InputStream input) throws IOException {
        BufferedInputStream inputStream = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
        byte[] buf = new byte[2048];
        try {
            inputStream = new BufferedInputStream(input);
            int len = 0;
            // Copies 2048-byte chunks until read returns -1, so bodies of any length are
            // collected.
            while((len = inputStream.read(buf,0,buf.length)) != -1) {
                baos.write(buf,0,len);
            }
            return baos.toByteArray();
        }
        finally {
            // Closing the buffered wrapper also closes the request input stream.
            if(inputStream != null) {
                inputStream.close();
            }
        }
    }
	
	/**
	 * Determine message action type based on the http method 
	 * @param request
	 * @return
	 */
	private String getMessageType(HttpServletRequest request){
		// Only the x-method-override header is consulted: PATCH or SYNC, in any case, select those
		// actions, and anything else or no header gives Create.
		String httpMethod = request.getHeader("x-method-override");
		// HTTP Methods are case insensitive.
		if(httpMethod != null && httpMethod.equalsIgnoreCase("PATCH")){
			return "Patch";
		}
		if(httpMethod != null && httpMethod.equalsIgnoreCase("SYNC")){
			return "Sync";
		}
		return "Create";
	}
	
	public String getServletInfo() {
        return "Integration Servlet for accepting inbound HTTP Transactions";
    }
}
