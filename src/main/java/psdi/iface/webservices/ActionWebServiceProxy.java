/*
 * Web service endpoint that passes incoming action XML to the action-service EJB. invokeService
 * rejects an empty request, then chooses an entry point from four inputs: whether
 * application-server security is on, whether default login is allowed, whether the login id is the
 * API-key marker, and whether the service runs in process (local interface) or remotely. Each
 * entry point takes the raw request bytes and serviceName and returns the response bytes
 * unchanged.
 */
package psdi.iface.webservices;

import com.ibm.tivoli.maximo.intservice.WebMethodService;

import java.rmi.RemoteException;

import psdi.iface.action.MAXActionServiceLocal;
import psdi.iface.action.MAXActionServiceRemote;
import psdi.iface.util.SecurityUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/** 
 * Action Web Service Provider 
 * Used to process any incoming Action XML 
 */
public class ActionWebServiceProxy extends BaseWebServiceProxy {

	//empty constructor
	public ActionWebServiceProxy(){		
	}

	/**
	 * When isStartedInProcess() is true, the handle is cast to MAXActionServiceLocal, so this name
	 * must resolve to that interface.
	 */
	protected String getEJBLocalRefName() {
		return "ejb/maximo/local/actionservice";    	
	}
	
	/**
	 * Used for the remote path: the handle is cast to MAXActionServiceRemote, so this name must
	 * resolve to that interface.
	 */
	protected String getEJBRemoteRefName() {
		return "ejb/maximo/remote/actionservice";	
	}
	
    protected byte[] invokeService(String loginid, String password, byte[] req) throws MXException, RemoteException {
		byte[] response = null;
		// The handle is fetched before the request is checked, so an empty request still resolves
		// the EJB first.
		Object ejbObject = getEJBObject();
		getLogger().debug("ActionWebServiceProvider - Got the EJB handle " + ejbObject); 
		
		// A null or zero-length request fails with servlet_no_xmldata before any service is
		// called.
		if((req == null) || (req.length == 0))
			throw new MXApplicationException("iface", "servlet_no_xmldata");			
			
		boolean allowDfltLogin = SecurityUtil.isAllowDefaultLogin();		
		// check is app server security is on to determine which entry point to use
		if(isUseAppServerSecurity()){	
			getLogger().debug("ActionWebServiceProvider - app server security turned on");
			// When default login is allowed, the EJB handle is not used and WebMethodService
			// handles the request directly. Otherwise the secure entry points rely on the
			// container's authenticated identity.
			if(allowDfltLogin) {
				WebMethodService service = new WebMethodService();
				response = service.wsAction(req, serviceName);
			} else if (isStartedInProcess()) {
				response = ((MAXActionServiceLocal) ejbObject).wsSecureAction(req, serviceName);					
			} else {
				response = ((MAXActionServiceRemote) ejbObject).secureAction(req, serviceName);					
			}	
		}
		//app server security is not on
		else {	
			//if user and password values exist use them
			if(loginid != null && password != null) {
				// This fixed login id marks the password as an API key. The call goes to
				// WebMethodService whether or not the service runs in process.
				if(loginid.equals("@@$$--APIKEY--$$@@")) {
					String apikey = password;
					WebMethodService service = new WebMethodService();
					response = service.wsMaxAPIKeySecureAction(apikey, req, serviceName);
				} else {
					getLogger().debug("ActionWebServiceProvider - using maximo authentication info with loginid " + loginid);
					// The cast must match how the handle was obtained; a mismatch would throw
					// ClassCastException.
					if (isStartedInProcess()) {
						response = ((MAXActionServiceLocal) ejbObject).wsMaxSecureAction(loginid, password, req, serviceName);					
					} else {
						response = ((MAXActionServiceRemote) ejbObject).wsMaxSecureAction(loginid, password, req, serviceName);					
					}	
				}
			} 
			// user and password values were not provided so
			// use default authentication
			else {
				// This path is taken when either credential is null, even if the other one was
				// supplied.
				getLogger().debug("ActionWebServiceProvider - using default authentication");
				if (isStartedInProcess()) {
					response = ((MAXActionServiceLocal) ejbObject).wsAction(req, serviceName);					
				} else {
					response = ((MAXActionServiceRemote) ejbObject).wsAction(req, serviceName);					
				}																			
			}
		}
		return response;		
    }

}
