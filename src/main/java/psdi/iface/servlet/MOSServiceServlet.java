package psdi.iface.servlet;

import com.ibm.tivoli.maximo.reqlog.RequestLoggerFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.rmi.RemoteException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MOSServiceHome;
import psdi.iface.util.SecurityUtil;
import psdi.iface.util.WebUtil;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.websession.WebAppEnv;

public class MOSServiceServlet extends HttpServlet
{
	//The EJB Object
	private Object ejbObject = null;

	//The Logger
	private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;

	/**
	 * Post Initialization after loading the Servlet
	 */
	public void init() throws ServletException
	{
		try
		{
			//Load the EJB handle
			loadEJBHandle();
		}
		catch(Exception e)
		{
			if (integrationLogger.isErrorEnabled())
				integrationLogger.error("Unable to load EJB handle", e);
			throw new ServletException(e);
		}

		integrationLogger.debug("Successfully initialized MEAServlet for EJB");
	}

	/**
	 * Process the doPost of RESTFull Transactions
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException
	{
		integrationLogger.debug("Entering doPost() of MEAServlet");
		//Get the response message
		byte[] responseMsg = null;
		String mosName = null;
		byte[] xmlData = null ;
		boolean created = false;
		try
		{
			if (IntegrationContext.getCurrentContext()==null) {
				IntegrationContext.createCurrentContext();
				created = true;
			}
			
			//Get the content type
			String contentType = request.getContentType();
			String requestURI = request.getRequestURI();
			String resourceReq = requestURI;
			String contextPath = request.getContextPath();
			if(contextPath!=null && !contextPath.equals("")) {
				resourceReq = requestURI.substring(contextPath.length());
			}
			integrationLogger.debug("resourceReq="+resourceReq);
			integrationLogger.debug("Content-Type:" + contentType);
			integrationLogger.debug("RequestURI:" + requestURI);
			
			mosName = resourceReq.substring("/os/".length());
			mosName = mosName.toUpperCase();
			
			//Get the user info
			String maxAuth = request.getHeader("MAXAUTH");
			
			//An API key is passed on with a marker user name
			String apikey = request.getHeader("apikey");
			String maxuser = null;
			String maxpass = null;
			if (apikey != null && !apikey.isEmpty())
			{
				maxuser = "@@$$--APIKEY--$$@@";
				maxpass = apikey;
			}
			
			if((!WebAppEnv.useAppServerSecurity()) && (maxAuth != null && maxAuth.trim().length() > 0))
			{
				String authToken = new String(javax.xml.bind.DatatypeConverter.parseBase64Binary(maxAuth), "UTF-8");
				int sep = authToken.indexOf(':');
				maxuser = authToken.substring(0, sep);
				maxpass = authToken.substring(sep + 1);
	        }
			
			//read input data
			xmlData = handleBinaryData(request);

			//Invoke the EJB
			responseMsg = invokeEJB(maxuser, maxpass, mosName, xmlData);
			
			trackSuccessRequest(xmlData, mosName, HttpURLConnection.HTTP_OK, 
					xmlData == null? 0 : (Long.valueOf("" +xmlData.length)), 
					responseMsg == null? 0 : (Long.valueOf("" +responseMsg.length)));
			
			//Send the response message to the response
			if(responseMsg != null)
			{
				sendResponse(resp,new String(responseMsg,"UTF-8"));
			}

		}
		catch(Throwable e)
		{
			Throwable t = e;
			if (integrationLogger.isErrorEnabled())
				integrationLogger.error("Error while processing the incoming transaction", t);
			if(t.getCause() != null && t.getCause() != t)
			{
				t = t.getCause();
			}
			trackFailedRequest(xmlData, t.getMessage(), mosName, HttpURLConnection.HTTP_INTERNAL_ERROR, 
					(Long.valueOf("" + (xmlData == null? 0 : (Long.valueOf("" +xmlData.length))))));
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getMessage());
		}
		finally {
			if (created) 
				IntegrationContext.destroyCurrentContext();
		}
 	}

	/**
	 * Process the doGet of RESTFull Transactions
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		sendResponse(resp, "Servlet is running. Please use HTTP POST to post data");
	}

	/**
	 * Invokes the Object Structure EJB with the given parameters
	 * @param maxuser 	String which indicates the MaxUser
	 * @param maxpass	String which indicates the Password
	 * @param mosName String which indicates the MOS Name
	 * @param xmlData	bytes of the Input XML
	 * @return	bytes of the response xml
	 * @throws RemoteException
	 * @throws MXException
	 */
	protected byte[] invokeEJB(String maxuser, String maxpass, String mosName, byte[] xmlData) throws RemoteException, MXException
	{
		byte[] response = null;
		try
		{
			response = WebUtil.invokeMosEJB(maxuser, maxpass, ejbObject, mosName, xmlData, this.getServletConfig());
			return response;
		}
		catch(RemoteException re)
		{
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
		this.ejbObject = WebUtil.loadEJBHandle(MOSServiceHome.class, "ejb/maximo/remote/mosservice","ejb/maximo/local/mosservice");
	}

	/**
	 * Send back the response as needed
	 * @param response
	 * @param message
	 * @throws IOException
	 */
	protected void sendResponse(HttpServletResponse response, String message) throws IOException
	{
		response.setContentType("text/plain; charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();
		out.println(message);
		out.flush();
	}

	/**
	 * Reads the request body
	 * @param request	Input Http request
	 * @return the body bytes
	 * @throws IOException
	 */
	
	public byte[] handleBinaryData(HttpServletRequest request) throws IOException {
        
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
            while((len = inputStream.read(buf,0,buf.length)) != -1) {
                baos.write(buf,0,len);
            }
            return baos.toByteArray();
        }
        finally {
            if(inputStream != null) {
                inputStream.close();
            }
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
			boolean track = MicUtil.getBooleanProperty("mxe.int.tracksynchttprequests", false);
			if(!track) {
				return;
			}
		} catch (MXApplicationException e) {
			return;
		}
		try {
			RequestLoggerFactory.getRequestLogger().logRequest(SecurityUtil.getNewUserInfo(),"OSMIF", 
					IntegrationContext.getCurrentContext().getStringProperty("userid"),
					MXServer.getMXServer().getDate(), serviceName, "POST", 
					reqSize, respSize, null, null, 
					status, isStoreMessages() ? data : null);
		} catch (RemoteException | MXException e) {
			e.printStackTrace();
		}
	}

	private boolean isStoreMessages() throws MXApplicationException {
		return MicUtil.getBooleanProperty("mxe.int.storesynchttppmsg", false);
	}
	
	private void trackFailedRequest(final byte[] data, final String errorMessage, final String serviceName, 
			final int status, final Long reqSize) {
		try {
			boolean track = MicUtil.getBooleanProperty("mxe.int.tracksynchttprequests", false);
			if(!track) {
				return;
			}
		} catch (MXApplicationException e) {
			return;
		}
		try {
			RequestLoggerFactory.getRequestLogger().logRequest(SecurityUtil.getNewUserInfo(),"OSMIF", 
					IntegrationContext.getCurrentContext().getStringProperty("userid"),
					MXServer.getMXServer().getDate(), serviceName, "POST", 
					reqSize, 0L, errorMessage, null, 
					status, isStoreMessages() ? data : null);
		} catch (RemoteException | MXException e) {
			e.printStackTrace();
		}
	}
	
	public String getServletInfo() {
        return "Integration Servlet for accepting inbound HTTP Transactions";
    }
}
