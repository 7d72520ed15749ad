/*
 * Web service endpoint that passes Maximo XML to the enterprise-service gateway EJB. invokeService
 * validates the request, then routes it by security mode, the default-login setting, the API-key
 * login marker, and whether the gateway is reached through MEAGatewayLocal in process or through
 * MEAGateway remotely. The response bytes from the chosen entry point are returned as they are.
 */
package psdi.iface.webservices;

import com.ibm.tivoli.maximo.intservice.EnterpriseService;

import java.rmi.RemoteException;

import psdi.iface.gateway.MEAGateway;
import psdi.iface.gateway.MEAGatewayLocal;
import psdi.iface.util.SecurityUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.websession.WebAppEnv;

/** 
 * ES Web Service Provider 
 * Used to process MAXIMO XML 
 */
public class ESWebServiceProxy extends BaseWebServiceProxy {

	//empty constructor
	public ESWebServiceProxy(){		
	}

	/**
	 * The in-process path casts the handle to MEAGatewayLocal, so this name must resolve to that
	 * interface.
	 */
	protected String getEJBLocalRefName() {
		return "ejb/maximo/local/enterpriseservice";    	
	}
	
	protected String getEJBRemoteRefName() {
		// The remote path casts the handle to MEAGateway, so this name must resolve to that
		// interface.
		return "ejb/maximo/remote/enterpriseservice";	
	}
	
    /**
     * Same dispatch as the action proxy, aimed at the enterprise-service gateway. Here the
     * security mode comes from WebAppEnv.useAppServerSecurity(), and an empty request fails with
     * servlet_no_req instead.
     */
    protected byte[] invokeService(String loginid, String password, byte[] req) throws MXException, RemoteException {
    	byte[] response = null;
		Object ejbObject = getEJBObject();
		
		if((req == null) || (req.length == 0))
			throw new MXApplicationException("iface", "servlet_no_req");			
			
		// The default-login flag is consulted only when application-server security is on; the
		// other branches ignore it.
		boolean allowDfltLogin = SecurityUtil.isAllowDefaultLogin();					
		// check is app server security is on to determine which entry point to use
		if(WebAppEnv.useAppServerSecurity()){	
			getLogger().debug("ESWebServiceProvider - app server security turned on");	
			// When default login is allowed, EnterpriseService handles the request directly and
			// bypasses the EJB.
			if(allowDfltLogin) {
				EnterpriseService service = new EnterpriseService();
				response = service.wsProcessExternalData(req, serviceName);
			} else if (isStartedInProcess()) {
				response = ((MEAGatewayLocal)ejbObject).wsSecureProcessExternalData(req, serviceName);					
			} else {
				response = ((MEAGateway)ejbObject).wsSecureProcessExternalData(req, serviceName);					
			}	
		}
		//app server security is not on
		else {
			// if user and password values exist use them
			if(loginid != null && password != null) {						
				// This fixed login id means the password field carries an API key, which goes to
				// EnterpriseService without the EJB.
				if(loginid.equals("@@$$--APIKEY--$$@@")) {
					String apikey = password;
					EnterpriseService service = new EnterpriseService();
					response = service.wsMaxAPIKeySecureProcessExternalData(apikey, req, serviceName);
				} else {
					getLogger().debug("ESWebServiceProvider - using maximo authentication info with loginid " + loginid);
					// The in-process flag chooses the local or the remote gateway interface; the
					// cast must match the handle.
					if(isStartedInProcess()){
						response = ((MEAGatewayLocal)ejbObject).wsMaxSecureProcessExternalData(loginid, password, req, serviceName);					
					} else {
						response = ((MEAGateway)ejbObject).wsMaxSecureProcessExternalData(loginid, password, req, serviceName);									
					}
				}
			} 
			// user and password values were not provided so
			// use default authentication
			else {
				// The call reaches here when loginid or password is null, so a partial credential
				// is treated as no credential.
				getLogger().debug("ESWebServiceProvider - using default authentication");
				if(isStartedInProcess()){
					response = ((MEAGatewayLocal)ejbObject).wsProcessExternalData(req, serviceName);					
				} else {
					response = ((MEAGateway)ejbObject).wsProcessExternalData(req, serviceName);
				}															
			}
				
		}
		return response;
    }

}
