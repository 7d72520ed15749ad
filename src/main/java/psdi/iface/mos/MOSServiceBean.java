package psdi.iface.mos;

import com.ibm.tivoli.maximo.log.LogInfo;
import com.ibm.tivoli.maximo.log.MaxLoggerContext;
import com.ibm.tivoli.maximo.log.ThreadLoggerCache;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;

import psdi.iface.bidi.maximo.MaximoBidiTransformer;
import psdi.iface.jms.MessageUtil;
import psdi.iface.mic.IntegrationContext;
import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.iface.util.SecurityUtil;
import psdi.iface.util.XMLUtils;
import psdi.iface.webservices.WSRegistryCache;
import psdi.iface.webservices.WSRegistryInfo;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.MaxPropCache;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The implementation of MOSService. Currently all the methods call the single
 * secureProcessMOSInternal() method.
 * 
 */
public class MOSServiceBean implements SessionBean {

	// ejb container context object
	private SessionContext ctx;

    public void ejbActivate() {
    	//placeholder for the interface requirement
    }

    public void ejbCreate() {
        //placeholder for the interface requirement
    }

    public void ejbRemove() {
        //placeholder for the interface requirement
    }

    public void ejbPassivate() {
        //placeholder for the interface requirement
    }
    
    /**
     * Used to pass context information for an EJB to a Maximo application session bean instance.
     * @param ctx
     */
    public void setSessionContext(SessionContext ctx) {
    	this.ctx = ctx;
    }

    /**
     * The MOS method used by external applications
     * 
     * @param reqMosData byte data for external system incoming messages
     * @return byte data for external systems outgoing messages
     */
    public byte[] processMOS(byte[] reqMosData, String mosName) {
    	try {
			UserInfo userInfo = SecurityUtil.getUserInfo();
			setUserToContext(userInfo);
			return secureProcessMOSInternal(userInfo, reqMosData, mosName);
		} catch (MXException mxe) {
			throw new EJBException(mxe);
		}
    }

    /**
     * The MOS method used by web service framework
     * 
     * @param reqMosData
     * @param wsName
     * @return
     */
  	public byte[] wsProcessMOS(byte[] reqMosData, String wsName) {
    	try {
			WSRegistryInfo info = WSRegistryCache.getInstance().getWSRegistryInfo(wsName);
			if(info == null){
				String[] params = { wsName };
				throw new MXApplicationException("iface", "unregisteredservice", params);
			}
			return processMOS(reqMosData, info.getServiceName());
		} catch (MXException mxe) {
			throw new EJBException(mxe);
		}
    }

    /**
     * The MOS method used by external application using secure connection
     * 
     * @param reqMosData byte data for external system incoming messages
     * @return byte data for external systems outgoing messages
     */
    public byte[] secureProcessMOS(byte[] reqMosData, String mosName) {
		try {
			UserInfo userInfo = SecurityUtil.getUserInfo(null, null, ctx.getCallerPrincipal());
			setUserToContext(userInfo);
			return secureProcessMOSInternal(userInfo, reqMosData, mosName);
		} catch (MXException mxe) {
			throw new EJBException(mxe);
		}
    }

    /**
     * The MOS method used by web service framework using secure connection
     * 
     * @param reqMosData
     * @param wsName
     * @return
     */
	public byte[] wsSecureProcessMOS(byte[] reqMosData, String wsName) {
		try {
			WSRegistryInfo info = WSRegistryCache.getInstance().getWSRegistryInfo(wsName);
			if(info == null){
				String[] params = { wsName };
				throw new MXApplicationException("iface", "unregisteredservice", params);
			}
			return secureProcessMOS(reqMosData, info.getServiceName());
		} catch (MXException mxe) {
			throw new EJBException(mxe);
		}
	}
	
	/**
     * The MOS method used by external application using secure connection
     * 
     * @param reqMosData byte data for external system incoming messages
     * @return byte data for external systems outgoing messages
     */
    public byte[] maxSecureProcessMOS(String loginid, String password, byte[] reqMosData, String mosName) {
		UserInfo userInfo = null;
		try {
			userInfo = SecurityUtil.getUserInfo(loginid, password, (Principal) null);
			setUserToContext(userInfo);
			return secureProcessMOSInternal(userInfo, reqMosData, mosName);
		} catch (MXException mxe) {
			throw new EJBException(mxe);
		} finally {
			try {
				SecurityUtil.disconnectUser(userInfo);
			}
			catch(Exception e) {
				MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
			}
		}
    }

    /**
     * The MOS method used by web service framework using secure connection
     * 
     * @param loginid
     * @param password
     * @param reqMosData
     * @param wsName
     * @return
     */
	public byte[] wsMaxSecureProcessMOS(String loginid, String password, byte[] reqMosData, String wsName) {
		try {
			WSRegistryInfo info = WSRegistryCache.getInstance().getWSRegistryInfo(wsName);
			if(info == null){
				String[] params = { wsName };
				throw new MXApplicationException("iface", "unregisteredservice", params);
			}
			return maxSecureProcessMOS(loginid, password, reqMosData, info.getServiceName());
		} catch (MXException mxe) {
			throw new EJBException(mxe);
		}
	}
    
	/**
	 * Method to get the BIDI format for the object structure
	 * @return
	 */
	protected String getBidiFormat(String mosName) {
	    try {
	        String bidiFormat = null;
	        MaxPropCache propCache = (MaxPropCache) MXServer.getMXServer().getFromMaximoCache("MAXPROP");
            if (!(propCache.getProperties().containsKey("mxe.int.bidi.os." + mosName.toLowerCase()))) {
                bidiFormat = MXServer.getMXServer().getProperty("mxe.int.bidi.os");
            } else {
                bidiFormat = MXServer.getMXServer().getProperty("mxe.int.bidi.os." + mosName.toLowerCase());
            }
	        return bidiFormat;
	    } catch (RemoteException re) {
	        MicUtil.INTEGRATIONLOGGER.error(re.getMessage(), re);
	        return null;
	    }
	}
	
	/**
	 * Method to transform the xml to Maximo format
	 * @return
	 */
	protected Document transformToMaximoBidiFormatFrom(Document doc, String bidiFormat) throws MXException, 
                                                                                                 UnsupportedEncodingException {
	    if (bidiFormat != null && bidiFormat.trim().length() > 0 && !(bidiFormat.equalsIgnoreCase("ILYNN"))) {
            doc = MaximoBidiTransformer.transformToMaximoFormat(doc, bidiFormat);
            if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
                MicUtil.INTEGRATIONLOGGER.debug(new String(XMLUtils.convertDocumentToBytes(doc),"UTF-8"));
            return doc;
	    }
	    else
	    {
	        return doc;
	    }
	}

	/**
	 * Method to transform the xml from Maximo format to the format as specified using the property
	 * mxe.int.bidi.os
	 * @param responseData
	 * @return
	 * @throws MXException 
	 * @throws UnsupportedEncodingException 
	 */
	protected byte[] transformFromMaximoBidiFormatTo(byte[] responseData, String bidiFormat) throws MXException, 
                                                                                                  UnsupportedEncodingException{
            if (bidiFormat != null && bidiFormat.trim().length() > 0 && !(bidiFormat.equalsIgnoreCase("ILYNN"))) {
                Document doc = XMLUtils.convertBytesToDocument(responseData);
                doc = MaximoBidiTransformer.transformFromMaximoFormat(doc, bidiFormat);
                if (MicUtil.INTEGRATIONLOGGER.isDebugEnabled())
                    MicUtil.INTEGRATIONLOGGER.debug(new String(XMLUtils.convertDocumentToBytes(doc),"UTF-8"));
                return XMLUtils.convertDocumentToBytes(doc);
            }
            else
            {
                return responseData;
            }
	    }

	private void setThreadLogging(UserInfo userInfo){
		LogInfo logInfo = ThreadLoggerCache.getInstance().getLogInfo("OSMIF." + userInfo.getUserName());
		if(logInfo != null){
			MaxLoggerContext.createCurrentContext(logInfo, "" + MessageUtil.generateUniqueID(), userInfo);
		}
	}
	
	private byte[] secureProcessMOSInternal(UserInfo userInfo, byte[] reqMosData, String mosName) throws MXException {    
    	if(reqMosData == null) {
			throw new MXApplicationException("iface", "nullreqxml");
    	}
    	
    	try {
			if(MXServer.getMXServer().isAdminModeOn(false))		
				throw new MXApplicationException("system", "NoLogin", new Object[]{userInfo.getLoginID()});
			setThreadLogging(userInfo);
			Document reqMosdoc = XMLUtils.convertBytesToDocument(reqMosData);
			String name = reqMosdoc.getRootElement().getName();
			byte[] respMosData = null;
			String bidiFormat = getBidiFormat(mosName);
            reqMosdoc = transformToMaximoBidiFormatFrom(reqMosdoc, bidiFormat);
            String messageType = getMessageType(name, mosName);
			if(messageType.equals("Query"))
			{
				respMosData = ((MicService)MXServer.getMXServer().lookup("MIC")).query(reqMosdoc, mosName, userInfo);
                respMosData = transformFromMaximoBidiFormatTo(respMosData, bidiFormat);
			}
            else
			{			
			    respMosData = ((MicService)MXServer.getMXServer().lookup("MIC"))
										.processObjectStructureService(reqMosdoc, mosName, messageType, userInfo, null);	
			    
			    if (respMosData == null) {
        			respMosData = StAXUtil.createEmptyResponse(messageType + mosName + "Response",userInfo); 
		           } else {    
		               respMosData = transformFromMaximoBidiFormatTo(respMosData, bidiFormat);
		           }
			}
			
		return respMosData;   	

    	}catch (RemoteException re) {
			throw new MXApplicationException("system", "remoteexception", re);
    	}catch (UnsupportedEncodingException e) {
    		throw new EJBException(e);
		}finally{
			MaxLoggerContext.destroyCurrentContext();
		}
    }
	private String getMessageType(String rootElemName, String mosName){
    
    int index = rootElemName.toUpperCase().indexOf(mosName.toUpperCase());
    String messageType = rootElemName.substring(0, index);
    return messageType;
    }

	private void setUserToContext(UserInfo userInfo) {
		IntegrationContext ctx = IntegrationContext.getCurrentContext();
		if(ctx == null || userInfo == null) return;
		ctx.setProperty("userid", userInfo.getLoginID());
	}
}
