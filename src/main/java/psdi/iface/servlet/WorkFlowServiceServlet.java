/*
 * Accepts HTTP POSTs that carry a payload for a named workflow and hands each one to a workflow
 * EJB that is looked up once in init and kept in ejbObject for all requests. doPost sets up an
 * integration context if none exists and checks that the web service is deployed when multitenancy
 * and an Axis2 message context are both present. It then takes the workflow name from the path
 * after "/wf/", resolves credentials from the apikey or MAXAUTH header, reads the body and passes
 * them all to invokeEJB. The EJB reply is written back as UTF-8 text, any exception becomes a 500
 * carrying its message, and either outcome is handed to the request logger when tracking is
 * switched on.
 */
package psdi.iface.servlet;

import com.ibm.tivoli.maximo.reqlog.RequestLoggerFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.Parameter;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.util.SecurityUtil;
import psdi.iface.util.WebUtil;
import psdi.iface.webservices.WSRegistryCache;
import psdi.iface.webservices.WSRegistryInfo;
import psdi.iface.workflow.WorkFlowServiceHome;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.websession.WebAppEnv;

/**
 * This class is a java servlet implementation to support HTTP based 
 * transport for workflow transactions.
 * 
 */
public class WorkFlowServiceServlet extends HttpServlet {
	/**
	 * Set once in init by loadEJBHandle and then shared by every request thread that reaches
	 * invokeEJB.
	 */
	private Object ejbObject = null;
    private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;
 	

	

	public WorkFlowServiceServlet() {
		super();
	}
	

	/**
	 * This method does initialization, like lookup the EJB handle for use.
	 */
	public void init() throws ServletException {
		// If the lookup fails, the ServletException keeps the container from putting the servlet
		// into service, so doPost does not run without a loaded ejbObject.
		try {
			loadEJBHandle();	
			
		} catch (Exception e) {
			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error("Unable to load EJB handle", e);
			}
			throw new ServletException(e);
		}
		integrationLogger.debug("Successfully initialized MEAServlet for EJB");
	}
	
	private String getServiceName() {
		// Reads the service name from the ServiceName parameter of the current Axis2 message
		// context; the only caller checks first that this context exists.
		Parameter serviceNameParam = MessageContext.getCurrentMessageContext().getParameter("ServiceName");
		return (String)serviceNameParam.getValue();
	}

	

	
	

	/**
	 * doPost takes the workflow name from the resource requested after the
	 * context path, reads the credentials from the MAXAUTH or apikey header,
	 * fetches the payload in a byte[] and passes it to the workflow EJB.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse resp)
			throws ServletException, IOException {
		integrationLogger.debug("Entering doPost() of MEAServlet");
		byte[] responseMsg = null;
		String wfName = null;
		byte xmlData[] = null;
		// Records whether this request made the integration context, so the finally block destroys
		// only a context it owns and leaves one set up by a caller in place.
		boolean created = false;
		try {
			IntegrationContext ctx = IntegrationContext
					.getCurrentContext();
			if (ctx == null) {
				IntegrationContext
						.createCurrentContext();
				created = true;
			}
			
			// Check if WS is active (a plain servlet request has no web-service message context)
			if( MXServer.isMTEnabled() && MessageContext.getCurrentMessageContext() != null )
			{
				String wsName = getServiceName();
				WSRegistryInfo wsInfo = WSRegistryCache.getInstance().getWSRegistryInfo(wsName);
				// A missing registry entry and an undeployed service both raise wsdoesnotexists
				// with the service name, and the catch block turns that into a 500.
				if( null == wsInfo  ||  ( null != wsInfo  && !wsInfo.isDeployed() ) )
				{
					// web service is not registered or not deployed
					String []p = {wsName};
					throw new MXApplicationException("iface", "wsdoesnotexists", p);
				}
			}

			String contentType = request.getContentType();
			String requestURI = request.getRequestURI();
			String resourceReq = requestURI;
			String contextPath = request.getContextPath();
			// Strips the context path so the rest starts at the servlet's own path; for example,
			// URI /meaweb/wf/APPR with context /meaweb gives /wf/APPR.
			if (contextPath != null && !contextPath.equals("")) {
				resourceReq = requestURI.substring(contextPath.length());
			}
			integrationLogger.debug("resourceReq=" + resourceReq);

			integrationLogger.debug("Content-Type:" + contentType);
			integrationLogger.debug("RequestURI:" + requestURI);
			
			// Drops the first four characters without checking them, so /wf/APPR yields APPR; a
			// path shorter than four characters throws and ends as a 500.
			wfName = resourceReq.substring("/wf/".length());
			
			String maxAuth = request.getHeader("MAXAUTH");
			String apikey = request.getHeader("apikey");
			
			String maxuser = null;
			String maxpass = null;
			String encoding = request.getCharacterEncoding();
			
			// A non-empty apikey is passed as the password, with a fixed marker string in place of
			// the user name.
			if(null != apikey  &&  !apikey.isEmpty())
			{
				maxuser = "@@$$--APIKEY--$$@@";
				maxpass = apikey;
			}
				
			
			// Runs after the apikey branch, so a non-blank MAXAUTH replaces apikey credentials;
			// when application-server security is on, MAXAUTH is ignored and only the apikey, if
			// present, is used, otherwise both credentials stay null.
			if( !WebAppEnv.useAppServerSecurity()  &&  null != maxAuth  &&  maxAuth.trim().length() > 0 ) {
				String authToken = null;

				// Decodes the base64 header with the request's character encoding, or with the
				// platform default when the request names none.
				if (encoding == null) {
					authToken = new String(DatatypeConverter.parseBase64Binary(maxAuth));
				} else {
					authToken = new String(DatatypeConverter.parseBase64Binary(maxAuth), encoding);
				}
				// Splits at the first colon, so "user:pa:ss" gives user and pa:ss; with no colon,
				// indexOf returns -1, substring throws and the request fails with a 500.
				int sep = authToken.indexOf(':');
				maxuser = authToken.substring(0, sep);
				maxpass = authToken.substring(sep + 1);
			}
			// The whole body is read into memory, and an empty body gives a zero-length array.
			xmlData = handleBinaryData(request);
			
			responseMsg = invokeEJB(maxuser, maxpass, wfName, xmlData);
						
			// Request and response sizes fall back to 0 when the payload or the reply is null.
			trackSuccessRequest(xmlData, wfName, HttpServletResponse.SC_OK, xmlData == null?0: (long)xmlData.length, responseMsg == null?0:(long)responseMsg.length);
			
			// A null reply from the EJB writes no body.
			if(responseMsg != null) {
				sendResponse(resp, new String(responseMsg, "UTF-8"));				
			}
			return;
		} catch (Exception t) {
			if (integrationLogger.isErrorEnabled()) {
				integrationLogger.error(
								"Error while processing the incoming transaction", t);
			}
			// Tracking runs before sendError; the client receives status 500 with the exception
			// message as the error text.
			trackFailedRequest(xmlData, t.getMessage(), wfName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, xmlData == null?0: (long)xmlData.length);
			resp.sendError(
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					t.getMessage());
			return;
		} finally {
			// Runs on both the success and the error return paths.
			if (created)
				IntegrationContext
						.destroyCurrentContext();
		}
	}

	/**
	 * HTTP GET only reports that the servlet is running.
	 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		sendResponse(resp, "Servlet is running. Please use HTTP POST to post data");

	}

	
	
	/**
	 * Method invokeEJB takes the byte[] of payload and passes it
	 * to the workflow service EJB.
	 */
	protected byte[] invokeEJB(String maxuser, String maxpass, String wfName,
			byte xmlData[]) throws RemoteException, MXException {
		byte[] response = null;
		
		// Delegates to WebUtil with the cached ejbObject and this servlet's config; the reply
		// bytes are returned unchanged.
		response = WebUtil.invokeWFEJB(maxuser, maxpass, ejbObject, wfName, xmlData,getServletConfig());
		
			
		return response;
	}

	/**
	 * LoadEJBHandle does the initialize time lookup once and the
	 * EJB object is cached
	 */
	protected void loadEJBHandle() throws MXException {
		// Passes the home interface class and two JNDI names, one remote and one local; WebUtil
		// decides which one is used.
		ejbObject = WebUtil.loadEJBHandle(WorkFlowServiceHome.class, "ejb/maximo/remote/wfservice","ejb/maximo/local/wfservice");
	}

	protected void sendResponse(HttpServletResponse response, String message)
			throws IOException {
		// Answers with status 200 and UTF-8 plain text; println adds a line separator after the
		// message.
		response.setContentType("text/plain; charset=UTF-8");
	    response.setStatus(HttpServletResponse.SC_OK);
	    PrintWriter out = response.getWriter();
	    out.println(message);
	    out.flush();
	}

	
	public byte[] handleBinaryData(HttpServletRequest request)
			throws IOException {
		byte[] data = readBinaryData(request.getInputStream());		
		return data;
	}

	private byte[] readBinaryData(InputStream input) throws IOException {
			BufferedInputStream inputStream = null;
			// Copies the stream in 2048-byte chunks until read returns -1; closing the buffered
			// wrapper in finally also closes the request's input stream.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
			byte buf[] = new byte[2048];
			int len;
			try {
				inputStream = new BufferedInputStream(input);
				while ((len = inputStream.read(buf, 0, buf.length)) != -1) {
					baos.write(buf, 0, len);
				}
				return baos.toByteArray();
			} finally {
				if (inputStream != null)
					inputStream.close();
			}
	}
	
	
	private void trackSuccessRequest(byte[] data, String wfName,int status, Long reqSize, Long respSize)  {
		boolean track = true;
		try {
			// Tracking is off unless the property is set, and if the property cannot be read
			// nothing is logged.
			track = MicUtil.getBooleanProperty("mxe.int.tracksynchttprequests", false);
			if( !track )
				return;
		} catch (MXApplicationException e) {
			return;
		}
		
		try {
			// The user id comes from the current integration context, which doPost keeps alive
			// until its finally block; the payload is stored only when isStoreMessages is true,
			// and logging errors are printed and never reach the client.
			RequestLoggerFactory.getRequestLogger().logRequest(
					SecurityUtil.getNewUserInfo(), "WFMIF", 
					IntegrationContext.getCurrentContext().getStringProperty("userid"), 
					MXServer.getMXServer().getDate(), 
					wfName, "POST", reqSize, respSize, null, null, status, isStoreMessages() ? data : null);
		} catch (RemoteException | MXException e) {
			e.printStackTrace();
		}
	}
	
	private boolean isStoreMessages() throws MXApplicationException
	{
		return MicUtil.getBooleanProperty("mxe.int.storesynchttppmsg", false);
	}
	
	/**
	 * Uses the same property checks as trackSuccessRequest; the response size is logged as 0 and
	 * the exception message is recorded.
	 */
	private void trackFailedRequest(byte[] data, String errorMessage, String wfName,int status, Long reqSize) {
		boolean track = true;
		try {
			track = MicUtil.getBooleanProperty("mxe.int.tracksynchttprequests", false);
			if( !track )
				return;
		} catch (MXApplicationException e) {
			return;
		}

		try {
			RequestLoggerFactory.getRequestLogger().logRequest(
					SecurityUtil.getNewUserInfo(), "WFMIF", 
					IntegrationContext.getCurrentContext().getStringProperty("userid"), 
					MXServer.getMXServer().getDate(), 
					wfName, "POST", reqSize, 0L, errorMessage, null, status, isStoreMessages() ? data : null);
		} catch (RemoteException | MXException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getServletInfo() {
		
		return "WF Servlet for accepting inbound HTTP Transactions";
	}

	
}
