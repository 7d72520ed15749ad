/*
 * Routes integration payloads from servlets to the enterprise service gateway, object structure,
 * action and workflow services, returning the response bytes. Each invoke method first rejects
 * empty data and admin mode. It then picks a path from four tests: whether app-server security is
 * on, whether the caller sent the API-key sentinel user name, whether a web-service call has an
 * auth URL, and whether the server runs in process. The EJB reference passed to the invoke methods
 * is meant to come from loadEJBHandle. The same in-process flag picks both the JNDI reference name
 * at load time and the local or remote interface cast at call time, so the two must agree.
 */
package psdi.iface.util;

import com.ibm.tivoli.maximo.intservice.EnterpriseService;
import com.ibm.tivoli.maximo.intservice.MOSService;
import com.ibm.tivoli.maximo.intservice.WFIntService;
import com.ibm.tivoli.maximo.intservice.WebMethodService;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.servlet.ServletConfig;

import psdi.iface.action.MAXActionServiceLocal;
import psdi.iface.action.MAXActionServiceRemote;
import psdi.iface.gateway.MEAGateway;
import psdi.iface.gateway.MEAGatewayLocal;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.MOSServiceLocal;
import psdi.iface.mos.MOSServiceRemote;
import psdi.iface.router.HTTPHandler;
import psdi.iface.webservices.WebServicesUtil;
import psdi.iface.workflow.WorkFlowServiceLocal;
import psdi.iface.workflow.WorkFlowServiceRemote;
import psdi.server.MXServer;
import psdi.server.MXServerInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.webclient.system.websession.WebAppEnv;

public class WebUtil
{

	/**
	 * Shared integration logger; here it only records naming failures in the two loadEJBHandle
	 * overloads before they are rethrown.
	 */
	private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;
	
	/* Environment flag for using application server security for web services. */
	public final static String ENV_USEAPPSERVERSECURITYFORWS = "useAppServerSecurityForWS";

/** EnterpriseAPI servlet context. */
	public final static String ES_CONTEXT = "es";
	/**
	 * Path segment for asynchronous enterprise service requests forwarded over HTTP, the queue
	 * counterpart of ES_CONTEXT used by synchronous calls.
	 */
	public final static String ESQUEUE_CONTEXT = "esqueue";
    /**
     * Path segment for object structure requests forwarded over HTTP by invokeMosEJB.
     */
    public final static String OS_CONTEXT = "os";
    /**
     * Path segment for action service requests forwarded over HTTP by invokeActionEJB.
     */
    public final static String SS_CONTEXT = "ss";
    public final static String WF_CONTEXT = "wf";
    /**
     * Servlet name that isWSCall matches exactly and case-sensitively to mark a request as a
     * web-service call.
     */
    public final static String WS_SERVLET_NAME = "AxisServlet";
    /**
     * Servlet init parameter that holds the base URL for forwarding web-service calls; read by
     * getAuthUrl.
     */
    public final static String WS_AUTH_URL = "authurl";

    /**
     * Queried on every call rather than cached, so every branch in this class sees the server's
     * current in-process state.
     */
    private static boolean isStartedInProcess() {
    	return MXServerInfo.getMXServerInfo().isStartedInProcess();
    }
    
    
    /**
     * Get URL for endpoint authentication.
     */
    private static String getAuthUrl(ServletConfig config)
    {
    	// Null when the servlet has no such init parameter; a null result makes the invoke methods
    	// skip the HTTP forwarding branch.
    	String authUrl  = config.getInitParameter(WS_AUTH_URL);
    	
    	if (authUrl != null
    		&& !authUrl.endsWith("/"))
    	{
    		authUrl = authUrl + "/";
    	}
    	return authUrl;
    }
    
    
    private static boolean isWSCall(ServletConfig config)
    {
    	// True only for the servlet whose configured name is exactly "AxisServlet"; any other
    	// servlet, including one with an authurl parameter, never forwards over HTTP.
    	return config.getServletName().equals(WS_SERVLET_NAME);
    }
    
    
	/**
     * Load the EJB Handle using a new initial context.
     */
    public static Object loadEJBHandle(Class beanClass, String externalRefName, String internalRefName) throws MXException
    {
    	// Kept outside the try so the overload below can receive it.
    	InitialContext context = null;
        try
        {
            // A fresh context per call; the overload closes it in its finally block, so nothing is
            // left open here.
            context = new InitialContext();
            return loadEJBHandle(context, beanClass, externalRefName, internalRefName);
        }
        catch(NamingException name)
        {
            if (integrationLogger.isErrorEnabled())
            	integrationLogger.error("Naming Exception", name);
            
            // A failure to create the context surfaces as the same jnditreesetuperr system error
            // that a failed lookup raises.
            throw new MXSystemException("iface", "jnditreesetuperr", name);
        }
    }

    
    /**
     * Load the EJB Handle.
     */
    public static Object loadEJBHandle(InitialContext context, Class beanClass, String externalRefName, String internalRefName) throws MXException
    {
        Object  homeObj = null;
        Object  handleObj = null;
        String  jndiPrefix = null;
        String  ejbRef=null;
        try
        {
            // Both branches use the same java:comp/env/ prefix and differ only in the reference
            // name: the internal one for in-process servers, the external one otherwise.
            if(isStartedInProcess())
            {
                jndiPrefix    = "java:comp/env/";
                ejbRef=internalRefName;
            }
            else
            {
                jndiPrefix    = "java:comp/env/";
                ejbRef=externalRefName;
            }
            // The lookup yields a home object; the bean instance itself is made below by calling
            // its create method.
            homeObj = context.lookup(jndiPrefix + ejbRef);
        }
        catch(NamingException name)
        {
            if (integrationLogger.isErrorEnabled())
            	integrationLogger.error("Naming Exception", name);
            throw new MXSystemException("iface", "jnditreesetuperr", name);
        }
        finally
        {
        	// The passed-in context is closed after the lookup, whether it succeeded or failed, so
        	// a caller cannot reuse it afterwards; a close failure is swallowed so that it cannot
        	// hide the lookup result.
        	if (context != null) {  
        		try  {  
        			context.close();
                } catch (NamingException namingError) {
                	// ignored
                }
            }
           
        }
        try
        {
            // Only a remote home needs narrowing to beanClass; an in-process home is used as
            // returned from the lookup.
            if(!isStartedInProcess())
                homeObj = PortableRemoteObject.narrow(homeObj, beanClass);
            // The home must expose a public no-argument create method; a missing method, an access
            // error or an exception thrown by create is wrapped in the loadejb application error.
            Method createMethod = homeObj.getClass().getMethod("create", (Class[])null);
            handleObj = createMethod.invoke(homeObj, (Object[])null);
            return handleObj;
        }
        catch(Exception e)
        {
            throw new MXApplicationException("iface", "loadejb", e);
        }
    }

	
    
    /**
     * Invoke <code>MEAGateway</code> EJB.
     */
    public static byte[] invokeEnterpriseEJB(String userName, String password, Object gatewayEJBRef, String extSysName,
    											  String entServiceName, byte[] data, boolean isSync, ServletConfig config) 
    												throws RemoteException, MXException
	{
        byte retBytes[] = null;

        // Null or zero-length data is refused before the admin-mode check or any service call.
        if(data == null || data.length == 0) {
            throw new MXApplicationException("iface", "servlet_no_xmldata");
        }
        // While admin mode is on, no request is served; the user name, possibly null, fills the
        // NoLogin message.
        if (MXServer.getMXServer().isAdminModeOn(false)) {
        	throw new MXApplicationException("system", "NoLogin", new Object[] {userName });
        }

        //Get flag to tell if request is from WS call.
        boolean wsCall  = isWSCall(config);
        
        
        //Get the AuthURL information.
        String authUrl = getAuthUrl(config);
        
        
        // The synchronous and asynchronous halves mirror each other; they differ only in calling
        // the Sync or Async service methods and in the es or esqueue URL segment.
        if(isSync) 
        {
            // Under app-server security the container has already authenticated the caller, so the
            // gateway's secure methods get no user name or password.
            if (WebAppEnv.useAppServerSecurity()) 
            { 
            	//Service call was made using APIKEY.
            	if (userName != null && password != null && userName.equals("@@$$--APIKEY--$$@@"))
            	{
            		String apikey = password;
            		EnterpriseService service = new EnterpriseService();
            		
            		//Invoke the service with the API key.
            		retBytes = service.maxAPIKeySecureProcessExternalDataSync(apikey, data, entServiceName, extSysName);
            	}

                else if (wsCall  //call is from WebService and has 'authurl' param.
                		 && authUrl != null) 
                {
                	// Reached only with authUrl set, so in practice this rejects a web-service
                	// call that lacks a user name or password.
                	if (userName == null || password == null || authUrl == null) {
                		throw new MXApplicationException("iface", "noauthinfo");
                	}
                	//Invoke the WebService.
                	HTTPHandler handler = new HTTPHandler();
                	// USERNAME, PASSWORD and URL are the keys this class hands to HTTPHandler for
                	// the forwarded request.
                	Map<String, String> map = new HashMap<>();
                	map.put("USERNAME", userName);
                	map.put("PASSWORD", password);
                	// With external system SYS and service SVC, the relative path "es/SYS/SVC" is
                	// resolved against the normalised auth URL by getResourceURL.
                	String asUrl = WebServicesUtil.getResourceURL(authUrl, ES_CONTEXT + "/" + extSysName + "/" + entServiceName);
                	map.put("URL", asUrl);
                	retBytes = handler.invoke(map, data);
            	}
            	else if (isStartedInProcess()) {
            		// The cast assumes the reference was loaded under the same in-process setting;
            		// a remote reference here would fail with a ClassCastException.
            		MEAGatewayLocal gatewayLocal  = (MEAGatewayLocal) gatewayEJBRef;
                    retBytes = gatewayLocal.secureProcessExternalDataSync(data, entServiceName, extSysName);
            	}
            	else {
            		MEAGateway gateway = (MEAGateway) gatewayEJBRef;
                    retBytes = gateway.secureProcessExternalDataSync(data, entServiceName, extSysName);
            	}
            }
            else if(userName != null && password != null) 
            {
            	//Service call was made using APIKEY.
            	if (userName.equals("@@$$--APIKEY--$$@@"))
            	{
            		String apikey = password;
            		EnterpriseService service = new EnterpriseService();
            		
            		//Invoke the service with the API key.
            		retBytes = service.maxAPIKeySecureProcessExternalDataSync(apikey, data, entServiceName, extSysName);
            	}
            	else 
            	{
	            	if (isStartedInProcess()) {
	            		MEAGatewayLocal gatewayLocal = (MEAGatewayLocal) gatewayEJBRef;
	            		retBytes = gatewayLocal.maxSecureProcessExternalDataSync(userName, password, data, entServiceName, extSysName);
	            	}
	            	else {
	            		MEAGateway gateway  = (MEAGateway) gatewayEJBRef;
	            		retBytes = gateway.maxSecureProcessExternalDataSync(userName, password, data, entServiceName, extSysName);
	            	}
            	}
            } else {//No user or password
            	// Taken when either credential is missing, not only both, and calls the
            	// unauthenticated processing method.
            	if (isStartedInProcess()) {
            		MEAGatewayLocal gatewayLocal  = (MEAGatewayLocal) gatewayEJBRef;
            		retBytes = gatewayLocal.processExternalDataSync(data, entServiceName, extSysName);
            	}
            	else {
            		MEAGateway gateway  = (MEAGateway) gatewayEJBRef;
            		retBytes = gateway.processExternalDataSync(data, entServiceName, extSysName);
            	}
            }
        } 
        else  // Asynchronous call.
        {
        	// The asynchronous path applies the same decision order as the synchronous one: API
        	// key, then web-service forwarding, then local or remote gateway.
        	if (WebAppEnv.useAppServerSecurity()) {
            	//Service call was made using APIKEY.
            	if (userName != null
            		&& password != null
            		&& userName.equals("@@$$--APIKEY--$$@@"))
            	{
            		String apikey = password;
            		EnterpriseService service = new EnterpriseService();
            		
            		//Invoke the service with the API key.
            		retBytes = service.maxAPIKeySecureProcessExternalDataAsync(apikey, data, entServiceName, extSysName);
            	}
            	else 
            	{
	                if (wsCall  //call is from WebService and has 'authurl' param.
	               		 && authUrl != null) 
	                {
	                	if (userName == null || password == null || authUrl == null) {
	                		throw new MXApplicationException("iface", "noauthinfo");
	                	}
	                	//Invoke the WebService.
	                	HTTPHandler handler = new HTTPHandler();
	                	Map<String, String> map = new HashMap<>();
	                	map.put("USERNAME", userName);
	                	map.put("PASSWORD", password);
	                	// Same resolution as the synchronous case but under the esqueue segment,
	                	// e.g. "esqueue/SYS/SVC".
	                	String asUrl = WebServicesUtil.getResourceURL(authUrl, ESQUEUE_CONTEXT + "/" + extSysName + "/" + entServiceName);
	                	map.put("URL", asUrl);
	                	retBytes = handler.invoke(map, data);
	            	}
	                else if(isStartedInProcess()) {
	                	MEAGatewayLocal gatewayLocal = (MEAGatewayLocal) gatewayEJBRef;
	                	retBytes = gatewayLocal.secureProcessExternalDataAsync(data, entServiceName, extSysName);
	                }
	                else {
	                	MEAGateway gateway  = (MEAGateway) gatewayEJBRef;
	                	retBytes = gateway.secureProcessExternalDataAsync(data, entServiceName, extSysName);
	                }
            	}
            } 
            else if (userName != null
            		 && password != null) {
            	//Service call was made using APIKEY.
            	if (userName.equals("@@$$--APIKEY--$$@@"))
            	{
            		String apikey = password;
            		EnterpriseService service = new EnterpriseService();
            		
            		//Invoke the service with the API key.
            		retBytes = service.maxAPIKeySecureProcessExternalDataAsync(apikey, data, entServiceName, extSysName);
            	}
            	else
            	{
	            	if (isStartedInProcess()) {
	            		MEAGatewayLocal gatewayLocal = (MEAGatewayLocal) gatewayEJBRef;
	            		retBytes = gatewayLocal.maxSecureProcessExternalDataAsync(userName, password, data, entServiceName, extSysName);
	            	}
	            	else {
	            		MEAGateway gateway  = (MEAGateway) gatewayEJBRef;
	            		retBytes = gateway.maxSecureProcessExternalDataAsync(userName, password, data, entServiceName, extSysName);
	            	}
            	}
            } 
            else {
            	if (isStartedInProcess()) {
            		MEAGatewayLocal gatewayLocal = (MEAGatewayLocal) gatewayEJBRef;
            		retBytes = gatewayLocal.processExternalDataAsync(data, entServiceName, extSysName);
            	}
            	else {
            		MEAGateway gateway  = (MEAGateway) gatewayEJBRef;
            		retBytes = gateway.processExternalDataAsync(data, entServiceName, extSysName);
            	}
            }
        }
        // Returns whatever the chosen service or HTTP handler produced; this method adds no
        // post-processing.
        return retBytes;
	}
    
    
    
    /**
     * Invoke <code>MOSService</code> EJB.
     */
    public static byte[] invokeMosEJB(String userName,
										   String password,
										   Object mosEJBRef, 
								           String mosName,
								           byte[] data, ServletConfig config)
										   throws RemoteException, MXException
	{
        byte retBytes[] = null;

        // Same input and admin-mode guards as the enterprise path; both are checked before any
        // credential handling.
        if (data == null || data.length == 0) {
            throw new MXApplicationException("iface", "servlet_no_xmldata");
        }
        if (MXServer.getMXServer().isAdminModeOn(false)) {
        	throw new MXApplicationException("system", "NoLogin", new Object[] {userName });
        }
        //Get flag to tell if request is from WS call.
        boolean wsCall = isWSCall(config);
        
        
        //Get the AuthURL information.
        String authUrl = getAuthUrl(config);
        
        // Object structure calls have no sync/async split, so one decision tree covers every
        // request.
        if(WebAppEnv.useAppServerSecurity())
        {
        	//Service call was made using APIKEY.
        	if (userName != null
        		&& password != null
        		&& userName.equals("@@$$--APIKEY--$$@@"))
        	{
        		// API-key requests go to a newly built MOSService instance rather than through the
        		// passed EJB reference.
        		String apikey = password;
        		MOSService service = new MOSService();
        		
        		//Invoke the service with the API key.
        		retBytes = service.maxAPIKeySecureProcessMOS(apikey, data, mosName);
        	}
            else if (wsCall //call is from WebService and has 'authurl' param.
               		 && authUrl != null)
            {
            	if (userName == null || password == null || authUrl == null) {
            		throw new MXApplicationException("iface", "noauthinfo");
            	}
            	//Invoke the WebService.
            	HTTPHandler handler = new HTTPHandler();
            	Map<String, String> map = new HashMap<>();
            	map.put("USERNAME", userName);
            	map.put("PASSWORD", password);
            	// For an object structure named MOS the forwarded path is "os/MOS", resolved
            	// against the normalised auth URL.
            	String asUrl = WebServicesUtil.getResourceURL(authUrl, OS_CONTEXT + "/" + mosName);
            	map.put("URL", asUrl);
            	retBytes = handler.invoke(map, data);
            }
            else if (isStartedInProcess()) {
            	// Cast to the local interface only when in process; the reference must have been
            	// loaded in the same mode.
            	MOSServiceLocal mosServiceLocal =  (MOSServiceLocal)mosEJBRef;
                retBytes = mosServiceLocal.secureProcessMOS(data, mosName);
            }
            else {
            	MOSServiceRemote mosServiceRemote =  (MOSServiceRemote)mosEJBRef;
                retBytes = mosServiceRemote.secureProcessMOS(data, mosName);
            }
		} 
        else if(userName != null && password != null)
		{
        	//Service call was made using APIKEY.
        	if (userName.equals("@@$$--APIKEY--$$@@"))
        	{
        		String apikey = password;
        		MOSService service = new MOSService();
        		
        		//Invoke the service with the API key.
        		retBytes = service.maxAPIKeySecureProcessMOS(apikey, data, mosName);
        	}
        	else {
	            if (isStartedInProcess()) {
	    			MOSServiceLocal mosServiceLocal =  (MOSServiceLocal)mosEJBRef;
	    			retBytes  = mosServiceLocal.maxSecureProcessMOS(userName, password, data, mosName);
	
	            }
	            else {                   
	            	MOSServiceRemote mosServiceRemote =  (MOSServiceRemote)mosEJBRef;
	    			retBytes = mosServiceRemote.maxSecureProcessMOS(userName, password, data, mosName);
	            }
        	}
            
		} else {
            // Reached when either credential is null; the request is processed without
            // authentication.
            if (isStartedInProcess()) {
    			MOSServiceLocal mosServiceLocal =  (MOSServiceLocal)mosEJBRef;
    			retBytes  = mosServiceLocal.processMOS(data, mosName);
            }
            else {
            	MOSServiceRemote mosServiceRemote =  (MOSServiceRemote)mosEJBRef;
    			retBytes = mosServiceRemote.processMOS(data, mosName);
            }
            
        }
        return retBytes;
	}

    
    /**
     * Invoke <code>MAXActionService</code> EJB.
     */
    public static byte[] invokeActionEJB(String userName, String password, 
    										  Object actionEJBRef, String appServiceName, 
    										  byte[] data, ServletConfig config)
    										  	throws RemoteException, MXException
	{
        byte retBytes[] = null;

        // Rejects a null or empty payload before anything else.
        if (data == null || data.length == 0) {
            throw new MXApplicationException("iface", "servlet_no_xmldata");
        }
        if (MXServer.getMXServer().isAdminModeOn(false)) {
        	throw new MXApplicationException("system", "NoLogin", new Object[] {userName });
        }
        
        //Get flag to tell if request is from WS call.
        boolean wsCall = isWSCall(config);
        
        
        //Get the AuthURL information.
        String authUrl = getAuthUrl(config);;

        // Action services follow the same four-way choice as the object structure path.
        if (WebAppEnv.useAppServerSecurity())
        {
        	//Service call was made using APIKEY.
        	if (userName != null
        		&& password != null
        		&& userName.equals("@@$$--APIKEY--$$@@"))
        	{
        		String apikey = password;
        		WebMethodService service = new WebMethodService();
        		
        		//Invoke the service with the API key.
        		retBytes = service.maxAPIKeySecureAction(apikey, data, appServiceName);
        	}
            else if (wsCall //call is from WebService and has 'authurl' param.
               		 && authUrl != null)
            {
            	// Only a missing user name or password can trip this, since the branch already
            	// requires authUrl.
            	if (userName == null || password == null || authUrl == null) {
            		throw new MXApplicationException("iface", "noauthinfo");
            	}
            	//Invoke the WebService at the MEA web application URL.
            	HTTPHandler handler = new HTTPHandler();
            	Map<String, String> map = new HashMap<>();
            	map.put("USERNAME", userName);
            	map.put("PASSWORD", password);
            	// Unlike the other services, the target is built from the MEA web application URL,
            	// not from authUrl, whose value here only opens this branch; the path is "/ss/"
            	// followed by the service name.
            	String asUrl = WebServicesUtil.getResourceURL(WebServicesUtil.getMEAWebAPPURL(),
            			"/" + SS_CONTEXT + "/" + appServiceName);
            	map.put("URL", asUrl);
            	retBytes = handler.invoke(map, data);
            }
            else if (isStartedInProcess()) {
            	// The in-process flag picks the local interface; a mismatched reference fails the
            	// cast.
            	MAXActionServiceLocal actionServiceLocal =  (MAXActionServiceLocal)actionEJBRef;
                retBytes = actionServiceLocal.secureAction(data, appServiceName);
            }
            else {
            	MAXActionServiceRemote actionServiceRemote =  (MAXActionServiceRemote)actionEJBRef;
                retBytes = actionServiceRemote.secureAction(data, appServiceName);
            }
            
        } 
        else if(userName != null && password != null)
		{
        	//Service call was made using APIKEY.
        	if (userName.equals("@@$$--APIKEY--$$@@"))
        	{
        		String apikey = password;
        		WebMethodService service = new WebMethodService();
        		
        		//Invoke the service with the API key.
        		retBytes = service.maxAPIKeySecureAction(apikey, data, appServiceName);
        	}
        	else {
	            if(isStartedInProcess()) {
					MAXActionServiceLocal actionServiceLocal =  (MAXActionServiceLocal)actionEJBRef;
					retBytes  = actionServiceLocal.maxSecureAction(userName, password, data, appServiceName);
	
	            }
	            else {
	            	MAXActionServiceRemote actionServiceRemote =  (MAXActionServiceRemote)actionEJBRef;
	    			retBytes = actionServiceRemote.maxSecureAction(userName, password, data, appServiceName);
	            }
        	}
            
		} else {
            // Without full credentials the plain action method runs with no authentication.
            if(isStartedInProcess()) {
    			MAXActionServiceLocal actionServiceLocal =  (MAXActionServiceLocal)actionEJBRef;
    			retBytes  = actionServiceLocal.action(data, appServiceName);
            }
            else {
            	MAXActionServiceRemote actionServiceRemote =  (MAXActionServiceRemote)actionEJBRef;
    			retBytes = actionServiceRemote.action(data, appServiceName);
            }
        }
        return retBytes;
	}
    
    
    
    /**
     * Invoke <code>WorkFlowService</code> EJB.
     */
    public static byte[] invokeWFEJB(String userName,
										   String password,
										   Object workflowEJBRef, 
								           String wfName,
								           byte[] data, ServletConfig config)
										   throws RemoteException, MXException
	{
        byte retBytes[] = null;

        // Same empty-data and admin-mode guards as the other invoke methods.
        if (data == null || data.length == 0) {
            throw new MXApplicationException("iface", "servlet_no_xmldata");
        }
        if (MXServer.getMXServer().isAdminModeOn(false)) {
        	throw new MXApplicationException("system", "NoLogin", new Object[] {userName });
        }

        // Workflow has no HTTP forwarding branch, so under app-server security every non-API-key
        // call goes to secureProcessWorkflow whatever servlet made it.
        if(WebAppEnv.useAppServerSecurity())
        {
        	//Service call was made using APIKEY.
        	if (userName != null
            	&& password != null
            	&& userName.equals("@@$$--APIKEY--$$@@"))
        	{
        		String apikey = password;
        		// API-key workflow calls go to a newly built WFIntService instance rather than
        		// through the passed EJB reference.
        		WFIntService service = new WFIntService();
        		
        		//Invoke the service with the API key.
        		retBytes = service.maxAPIKeySecureProcessWorkflow(apikey, data, wfName);
        	}
        	else {
	            if (isStartedInProcess()) {
	    			WorkFlowServiceLocal wfIntServiceLocal =  (WorkFlowServiceLocal)workflowEJBRef;
	    			retBytes  = wfIntServiceLocal.secureProcessWorkflow(data, wfName);
	
	            }
	            else {
	            	WorkFlowServiceRemote wfIntServiceRemote =  (WorkFlowServiceRemote)workflowEJBRef;
	    			retBytes = wfIntServiceRemote.secureProcessWorkflow(data, wfName);
	            }
        	}
        }
        else if(userName != null && password != null)
		{
        	//Service call was made using APIKEY.
        	if (userName.equals("@@$$--APIKEY--$$@@"))
        	{
        		String apikey = password;
        		WFIntService service = new WFIntService();
        		
        		//Invoke the service with the API key.
        		retBytes = service.maxAPIKeySecureProcessWorkflow(apikey, data, wfName);
        	}
        	else
        	{
	            if (isStartedInProcess()) {
	    			WorkFlowServiceLocal wfIntServiceLocal  =  (WorkFlowServiceLocal)workflowEJBRef;
	    			retBytes  = wfIntServiceLocal.maxSecureProcessWorkflow(userName, password, data, wfName);
	
	            }
	            else {                   
	            	WorkFlowServiceRemote wfIntServiceRemote =  (WorkFlowServiceRemote)workflowEJBRef;
	    			retBytes = wfIntServiceRemote.maxSecureProcessWorkflow(userName, password, data, wfName);
	            }
        	}
            
		} else {
            // A missing user name or password leads to processWorkflow without authentication.
            if (isStartedInProcess()) {
    			WorkFlowServiceLocal wfIntServiceLocal  =  (WorkFlowServiceLocal)workflowEJBRef;
    			retBytes  = wfIntServiceLocal.processWorkflow(data, wfName);
            }
            else {
            	WorkFlowServiceRemote wfIntServiceRemote =  (WorkFlowServiceRemote)workflowEJBRef;
    			retBytes = wfIntServiceRemote.processWorkflow(data, wfName);
            }
            
        }
        // Returns the workflow service's response bytes unchanged.
        return retBytes;
	}
}
