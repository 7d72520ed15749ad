/*
 * Accepts HTTP POSTs whose path after the context names an action service, passes the raw request
 * body and the caller's credentials to an action-service EJB, and writes the returned bytes back
 * as UTF-8 text. init loads the EJB handle into the ejbObject field that all requests share, and
 * invokeEJB reloads it after a RemoteException. Each POST runs inside an IntegrationContext, which
 * is created and destroyed here only when none was already present. Depending on system
 * properties, successful and failed requests are also recorded through the request logger,
 * optionally with the message body. GET only returns a liveness message.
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

import psdi.iface.action.MAXActionServiceHome;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.util.SecurityUtil;
import psdi.iface.util.WebUtil;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.websession.WebAppEnv;

public class ActionServiceServlet extends HttpServlet {
    private Object ejbObject = null;
    private final static MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;

    /**
     * A failed handle lookup is rethrown as ServletException, so the container does not put the
     * servlet into service.
     */
    public void init () throws ServletException {
        try {
            loadEJBHandle();
        }
        catch (Exception e) {
        	if (integrationLogger.isErrorEnabled())
        	{
        		integrationLogger.error("Unable to load EJB handle", e);
        	}
            throw new ServletException(e);
        }
        integrationLogger.debug("Successfully initialized MEAServlet for EJB");
    }

    public void doPost (HttpServletRequest request, HttpServletResponse resp)
        throws ServletException, IOException {
    	integrationLogger.debug("Entering doPost() of MEAServlet");
        byte[] responseMsg = null;
    	byte[] xmlData = null;
    	String appServiceName = null;
    	boolean created = false;
        try
		{
        	// The flag records ownership, so the finally block destroys only a context that this
        	// request created.
        	if (IntegrationContext.getCurrentContext() == null) {
				IntegrationContext.createCurrentContext();
				created = true;
			}
        	
            String contentType = request.getContentType();
            String requestURI = request.getRequestURI();
            String resourceReq = requestURI;
            
            // extracting resource path
            String contextPath = request.getContextPath();
            
            // For context /meaweb and URI /meaweb/ss/ORDERSVC, resourceReq becomes /ss/ORDERSVC.
            if (contextPath != null && !contextPath.equals(""))
            {
            	resourceReq  = requestURI.substring(contextPath.length());
            }
            integrationLogger.debug("resourceReq=" + resourceReq);
            
            integrationLogger.debug("Content-Type:" + contentType);
            integrationLogger.debug("RequestURI:" + requestURI);
            // The first four characters are dropped, so /ss/ORDERSVC yields ORDERSVC.
            appServiceName = resourceReq.substring("/ss/".length());
		
            String maxAuth = request.getHeader("MAXAUTH");
            String maxuser = null;
			String maxpass = null;
            String apikey = request.getHeader("apikey");
            // An apikey header supplies the key as the password under a fixed marker user name.
            if (apikey != null && !apikey.isEmpty())
			{
				maxuser = "@@$$--APIKEY--$$@@";
			    maxpass = apikey;
			}
			// MAXAUTH is used only without application-server security, and when present it
			// overrides the apikey values. It holds Base64 of user:password split at the first
			// colon, so a password may itself contain colons. A token without a colon makes
			// substring throw, which ends in a 500 response.
			if (!WebAppEnv.useAppServerSecurity() && maxAuth != null
					&& maxAuth.trim().length() > 0)
			{	            
	            String authToken = new String(DatatypeConverter.parseBase64Binary(maxAuth), "UTF-8");
	            int sep = authToken.indexOf(':');
	            maxuser = authToken.substring(0, sep);
	            maxpass = authToken.substring(sep + 1);
			}
			// The body is read in full, so an empty POST gives an empty array, not null.
			xmlData = handleBinaryData(request);
            responseMsg = invokeEJB(maxuser, maxpass, appServiceName, xmlData);
            trackSuccessRequest(xmlData, appServiceName, HttpServletResponse.SC_OK, xmlData == null ? 0L : xmlData.length, responseMsg == null ? 0L : responseMsg.length);
            // With a null reply no body is written.
            if (responseMsg != null) {
            	sendResponse(resp, new String(responseMsg, "UTF-8"));
            }
		}
        catch(Throwable t)
        {
        	if (integrationLogger.isErrorEnabled())
        	{
				integrationLogger.error("Error while processing the incoming transaction",
						t);
        	}
    		// The request size is reported as 0 when the failure came before the body was read.
    		trackFailedRequest(xmlData, t.getMessage(), appServiceName, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, // 500
    				xmlData == null ? 0L : xmlData.length);
    		// Every Throwable, including errors from the EJB, becomes a 500 whose reason is the
    		// throwable's message.
    		resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage()); // 500
    		return;
        }
        finally
		{
			if(created)
			{
				IntegrationContext.destroyCurrentContext();
			}
		}
    }

    public void doGet (HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        sendResponse(resp, "Servlet is running. Please use HTTP POST to post data");
    }

    protected byte[] invokeEJB (String maxuser, String maxpass, String appServiceName, byte[] xmlData) throws RemoteException, MXException{
    	byte[] response = null;
        try {
            response = WebUtil.invokeActionEJB(maxuser, maxpass, ejbObject, appServiceName, xmlData, getServletConfig());
        }
        catch (RemoteException re) {
            // The handle is refreshed for later requests, but this request still fails with the
            // RemoteException.
            loadEJBHandle();
            throw re;
        }
        return response;
    }

    protected void loadEJBHandle() throws MXException{
        // Replaces the handle that every request uses.
        ejbObject = WebUtil
                .loadEJBHandle(MAXActionServiceHome.class, "ejb/maximo/remote/actionservice", "ejb/maximo/local/actionservice");
    }

    protected void sendResponse (HttpServletResponse response, String message)
        throws IOException {
        // The status is always 200. println appends a line separator after the message.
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
		ByteArrayOutputStream baos = new ByteArrayOutputStream(2048);
		byte[] buf = new byte[2048];
		try {
			inputStream = new BufferedInputStream(input);
			int len;
			// Reads 2048-byte chunks until end of stream. Closing the buffered wrapper also closes
			// the request stream.
			while ((len = inputStream.read(buf, 0, buf.length)) != -1) {
				baos.write(buf, 0, len);
			}
			return baos.toByteArray();
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}
	
	private void trackSuccessRequest(byte[] data, String serviceName, int status, Long reqSize, Long respSize) {
		try {
			// add the check for track
			boolean track = MicUtil.getBooleanProperty("mxe.int.tracksynchttprequests", false);
			if (!track) {
				return;
			}
		} catch (MXApplicationException e1) {
			return;
		}
		try {
			// The user id comes from the current IntegrationContext, which doPost keeps alive
			// until its finally block runs.
			RequestLoggerFactory
					.getRequestLogger()
					.logRequest(
							SecurityUtil.getNewUserInfo(),
							"WMMIF",
							IntegrationContext.getCurrentContext().getStringProperty(
									"userid"),
							MXServer.getMXServer().getDate(),
							serviceName,
							"POST",
							reqSize,
							respSize,
							null, null, status,
							isStoreMessages() ? data : null); // put messages only if asked to
		} catch (java.rmi.RemoteException e) {
			// These two exception types are printed and swallowed, so a logging failure does not
			// change the HTTP outcome.
			e.printStackTrace();
		} catch (psdi.util.MXException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read on every tracked request. Message bodies are stored only when this property, false by
	 * default, is set.
	 */
	private boolean isStoreMessages() throws MXApplicationException {
		return MicUtil.getBooleanProperty("mxe.int.storesynchttppmsg", false);
	}

 	/**
 	 * Mirrors trackSuccessRequest, but records a response size of 0 and the error message.
 	 */
 	private void trackFailedRequest(byte[] data, String errorMessage, String serviceName, int status, Long reqSize) {
 		try {
 			// add the check for track
			boolean track = MicUtil.getBooleanProperty("mxe.int.tracksynchttprequests", false);
			if (!track) {
				return;
			}
		} catch (MXApplicationException e1) {
			return;
		}
 		try {
			RequestLoggerFactory.getRequestLogger()
					.logRequest(SecurityUtil.getNewUserInfo(),
									"WMMIF",
									IntegrationContext
											.getCurrentContext()
											.getStringProperty(
													"userid"),
									MXServer.getMXServer().getDate(),
									serviceName,
									"POST",
									reqSize,
									0l,
									errorMessage, null, status,
									isStoreMessages() ? data : null); // put messages only if asked to
		} catch (java.rmi.RemoteException e) {
			e.printStackTrace();
		} catch (psdi.util.MXException e) {
			e.printStackTrace();
		}
	}
	
    public String getServletInfo() {
        return "Integration Servlet for accepting inbound HTTP Transactions";
    }
}
