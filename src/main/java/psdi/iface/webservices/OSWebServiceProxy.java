/*
 * Web service endpoint that passes integration-object XML to the MOS service EJB. invokeService
 * rejects an empty request, then chooses between secure, credential-based, API-key and default
 * entry points. Each path calls through the local or the remote interface depending on
 * isStartedInProcess(). Unlike the other proxies, the default-login setting here matters only when
 * credentials are supplied and application-server security is off.
 */
package psdi.iface.webservices;

import com.ibm.tivoli.maximo.intservice.MOSService;

import java.rmi.RemoteException;

import psdi.iface.mos.MOSServiceLocal;
import psdi.iface.mos.MOSServiceRemote;
import psdi.iface.util.SecurityUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.websession.WebAppEnv;

/** 
 * OS Web Service Provider 
 * Used to process MIF XML 
 */
public class OSWebServiceProxy extends BaseWebServiceProxy {
	
	//empty constructor
	public OSWebServiceProxy(){
	}

	/**
	 * The in-process path casts the handle to MOSServiceLocal, so this name must resolve to that
	 * interface.
	 */
	protected String getEJBLocalRefName() {
		return "ejb/maximo/local/mosservice";    	
	}
	
	/**
	 * The remote path casts the handle to MOSServiceRemote, so this name must resolve to that
	 * interface.
	 */
	protected String getEJBRemoteRefName() {
		return "ejb/maximo/remote/mosservice";	
	}
	
    protected byte[] invokeService(String loginid, String password, byte[] req) throws MXException, RemoteException {
		byte[] response = null;
		Object ejbObject = getEJBObject();
		getLogger().debug("MOSWebServiceProvider - Got the EJB handle " + ejbObject); 
		
		if((req == null) || (req.length == 0))
			throw new MXApplicationException("iface", "servlet_no_xmldata");			
			
		boolean allowDfltLogin = SecurityUtil.isAllowDefaultLogin();		
		//check if app server security is turned on
		if(WebAppEnv.useAppServerSecurity()){
			getLogger().debug("MOSWebServiceProvider - app server security turned on");			
			// Under application-server security the default-login flag is not consulted; the
			// secure EJB entry point is always used.
			if (isStartedInProcess()) {
				response = ((MOSServiceLocal)ejbObject).wsSecureProcessMOS(req, serviceName);					
			} else {
				response = ((MOSServiceRemote)ejbObject).wsSecureProcessMOS(req, serviceName);					
			}
		} else {	
			//if user and password values exist use them
			if(loginid != null && password != null) {						
				// This fixed login id marks the password as an API key, which is passed to
				// MOSService directly.
				if(loginid.equals("@@$$--APIKEY--$$@@")) {
					String apikey = password;
					MOSService service = new MOSService();
					response = service.wsMaxAPIKeySecureProcessMOS(apikey, req, serviceName);
				} else {
					getLogger().debug("MOSWebServiceProvider - using maximo authentication info with loginid " + loginid);					
					// When default login is allowed, the supplied loginid and password are checked
					// and not passed on; MOSService.processMOS receives the request and the object structure.
					if(allowDfltLogin) {
						SecurityUtil.getUserInfo(loginid, password, null);
						MOSService service = new MOSService();
						response = service.processMOS(req, WSRegistryCache.getInstance().getWSRegistryInfo(serviceName).getServiceName());
					} else if (isStartedInProcess()) {
						response = ((MOSServiceLocal)ejbObject).wsMaxSecureProcessMOS(loginid, password, req, serviceName);					
					} else {
						response = ((MOSServiceRemote)ejbObject).wsMaxSecureProcessMOS(loginid, password, req, serviceName);					
					}	
				}
			} 
			//user and password values were not provided so
			//use default authentication
			else {
				// Either credential being null sends the request here with no credentials at all.
				getLogger().debug("MOSWebServiceProvider - using default authentication");								
				if (isStartedInProcess()) {
					response = ((MOSServiceLocal)ejbObject).wsProcessMOS(req, serviceName);					
				} else {
					response = ((MOSServiceRemote)ejbObject).wsProcessMOS(req, serviceName);
				}																			
			}
		}
		return response;		
    }

}
