package psdi.iface.migexits;

import java.rmi.RemoteException;

import psdi.iface.mic.StructureData;
import psdi.mbo.MboRemote;
import psdi.security.UserInfo;
import psdi.txn.MXTransaction;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Object invoked by the migration framework to allow user-customized logic
 * to be invoked. The mbo methods in this class are invoked by an application
 * mbo to provide further customization to the integration process.
 */
public class UserExit extends BaseExit {
	
/**
 * Method used to initiate the UserExit for iExits plugin points where raw data is available - Outbound
 * @param extSystem
 * @param mosName
 * @param extIfaceName
 * @param irData
 * @param mxtran
 * @param userInfo
 * @param ifaceType
 * @return
 */
	public final StructureData callExitsOut(String extSystem,
											String mosName, 
												String extIfaceName,
												StructureData irData, 
												MXTransaction mxtran,
												UserInfo userInfo,
												String ifaceType, String messageType) throws MXException, RemoteException {
		
		integrationLogger.info ("Entering callExitsOut ");
		StructureData erData = null;
		try {
			this.ifaceType = ifaceType;
			initExitsOut(extSystem, mosName, extIfaceName, mxtran, userInfo, messageType);
			conn = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
			dbName = conn.getMetaData().getDatabaseProductName();
			erData = setUserValueOut(irData);
        } catch (java.sql.SQLException ie) {
            if (integrationLogger.isErrorEnabled())
                integrationLogger.error(ie.getMessage(), ie);
            throw new MXSystemException("system", "sql", ie);
        } finally {
        	integrationLogger.info ("Leaving callExitsOut in UserExit ");
            if(conn != null)
                getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
        }
		
		return erData;
	}	
	/**
	 * Method used for iExit plugin points where mxtran is available - outbound
	 * @param extSystem
	 * @param mosName
	 * @param extIfaceName
	 * @param erData
	 * @param irData
	 * @param mxtran
	 * @param userInfo
	 * @param ifaceType
	 * @return
	 */
	public final StructureData callExitsOut(String extSystem,
			String mosName, 
				String extIfaceName,
				StructureData irData,
				StructureData erData, 
				MXTransaction mxtran,
				UserInfo userInfo,
				String ifaceType, String messageType) throws MXException, RemoteException {
		
		integrationLogger.info ("Entering callExitsOut 2");
		try {
			this.ifaceType = ifaceType;
			initExitsOut(extSystem, mosName, extIfaceName, mxtran, userInfo, messageType);
			conn = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
			dbName = conn.getMetaData().getDatabaseProductName();
			erData = setUserValueOut(irData, erData);
		} catch (java.sql.SQLException ie) {
		    if (integrationLogger.isErrorEnabled())
		        integrationLogger.error(ie.getMessage(), ie);
		    throw new MXSystemException("system", "sql", ie);
		} finally {
	       integrationLogger.info ("Leaving callExitsOut 2");
	       if(conn != null)
	            getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
		}
		
		return erData;
	}
	
	/**
	 * Method used by iExits plugin points where ER data object is available - Inbound
	 * @param userInfo
	 * @param extSystem
	 * @param ifaceName
	 * @param ifaceType
	 * @param maxIfaceName
	 * @param erData - external data representation
	 * @param mxTrans
	 * @return
	 */
	public final StructureData callExitsIn(UserInfo userInfo,
											String extSystem,
											String ifaceName, 
											String ifaceType,
											String maxIfaceName,
											StructureData erData,
											MXTransaction mxTrans, String messageType) throws MXException, RemoteException {
		
		integrationLogger.info ("Entering callExitsIn");
		StructureData trimmedData = erData;
		try {
			initExitsIn(extSystem, mxTrans, userInfo, ifaceName, ifaceType, maxIfaceName, messageType);
			conn =  getMboServer().getDBConnection(getUserInfo().getConnectionKey());
			dbName = conn.getMetaData().getDatabaseProductName();
			trimmedData = setUserValueIn(erData);
		} catch (java.sql.SQLException ie) {
            if (integrationLogger.isErrorEnabled())
                integrationLogger.error(ie.getMessage(), ie);
            throw new MXSystemException("system", "sql", ie);
        } finally {
           integrationLogger.info ("Leaving callExitsIn ");
           if(conn != null)
                getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
        }
		
		return trimmedData;
	}
	/**
	 * Method used by iiExits plugin points where original data is available - Inbound
	 * @param userInfo
	 * @param extSystem
	 * @param ifaceName
	 * @param ifaceType
	 * @param maxIfaceName
	 * @param erData
	 * @param irData
	 * @param mxTrans
	 * @return
	 */
	public final StructureData callExitsIn(UserInfo userInfo,
			String extSystem,
			String ifaceName, 
			String ifaceType,
			String maxIfaceName,
			StructureData erData,
			StructureData irData,
			MXTransaction mxTrans, String messageType) throws MXException, RemoteException {
		
		integrationLogger.info ("Entering callExitsIn 2");
		try {
			initExitsIn(extSystem, mxTrans, userInfo, ifaceName, ifaceType, maxIfaceName, messageType);
			conn =  getMboServer().getDBConnection(getUserInfo().getConnectionKey());
			dbName = conn.getMetaData().getDatabaseProductName();
			irData = setUserValueIn(irData, erData);
		} catch (java.sql.SQLException ie) {
		    if (integrationLogger.isErrorEnabled())
		        integrationLogger.error(ie.getMessage(), ie);
		    throw new MXSystemException("system", "sql", ie);
		} finally {
	       integrationLogger.info ("Leaving callExitsIn 2");
	       if(conn != null)
	            getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
		}
		
		return irData;
	}
	
	protected boolean isOriginalDataNeeded() {return true;}
	
	/**
	 * User exit for the users to override this method with their custom code for outgoing messages.
	 * 
	 * @param irData - StructureData which represents the order data as a structuredata. This plugin point receives 
	 * 					the data before data integration take place.
	 * @return irData - StructureData which represents the order data with all custom modifications added to data
	 * @throws RemoteException 
	 * @throws MXException 
	 */
	public StructureData setUserValueOut(StructureData irData) throws MXException, RemoteException {
		return irData;
	} 
	/**
	 * User exit for the users to override this method with their custom code for outgoing messages.
	 * 
	 * @param irData - StructureData which represents the order data as a structuredata. This plugin point receives 
	 * 					the data before data integration take place.
	 * @param erData - PMXML for which the structure represents the final xml that is produced by Integration process.
	 * @return erData - StructureData which represents the final data with all custom modifications added to data
	 * @throws RemoteException 
	 * @throws MXException 
	 */
	public StructureData setUserValueOut(StructureData irData, StructureData erData) throws MXException, RemoteException {
		return erData;
	}
	
	/**
	 * This method will be invoked for objects that are coming into MAXIMO. It will provide immediate access to the 
	 * {@link psdi.mbo.MboRemote} so application related business rules may be added.
	 * 
	 * @param mbo - MboRemote object that can be retrieved using getThisMbo() function on {@link StructureData} object
	 */
	public void setUserMboIn(MboRemote mbo) throws MXException, RemoteException {
		
	}
	
	/**
	 * User exit for the users to override this method with their custom code for incoming messages.
	 * 
	 * @param erData - StructureData which represents the order data as a structuredata. This plugin point receives 
	 * 					the data before data integration take place.
	 * @return erData - StructureData which represents incoming object data that has been updated with custom data 
	 * @throws RemoteException 
	 * @throws MXException 
	 */
	public StructureData setUserValueIn(StructureData erData) throws MXException, RemoteException {
		return erData;
	}
	
	/**
	 * User exit for the users to override this method with their custom code for incoming messages.
	 * 
	 * @param irData - StructureData which represents the order data as a structuredata. This plugin point receives 
	 * 					the data before data integration take place.
	 * @param erData - StructureData which represents incoming object data that has been updated with custom data 
	 * @return
	 * @throws RemoteException 
	 * @throws MXException 
	 */
	public StructureData setUserValueIn(StructureData irData, StructureData erData) throws MXException, RemoteException {
		return irData;
	}
	
}
