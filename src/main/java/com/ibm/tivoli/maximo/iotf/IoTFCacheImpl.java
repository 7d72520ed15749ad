/*
 * Holds IoTF lookup data in memory and rebuilds it from database tables on init or reload. The
 * rebuild clears all three fields, loads historians, then org configurations with their device
 * types, and finally attaches device mappings, which can only land on device types already in
 * iotfMap. Each loader borrows the system user's connection, runs one query, and frees the
 * connection and closes the statement in finally. Other exceptions are wrapped in an
 * MXApplicationException. The lookup getters, init and reload() lock the instance, so lookups wait
 * during a rebuild, while getIoTFs and getAllHistorians return the live maps without locking.
 */
package com.ibm.tivoli.maximo.iotf;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import psdi.iface.mic.MicUtil;
import psdi.mbo.MaximoCache;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Server side Impl of the MaximoCache interface.
 * 
 * We cache all the lookup data related to IoTF
 */
public class IoTFCacheImpl  implements MaximoCache {
	
	/**
	 * Keyed by org; each IoTFInfo collects the device type infos from that org's rows of the join
	 * query.
	 */
	private Map<String, IoTFInfo> iotfMap = new HashMap<String,IoTFInfo>();
	private Map<String,IoTFHistorianInfo> iotfHistorianMap = new HashMap<String,IoTFHistorianInfo>();
	/**
	 * Historian name from the last row read with isdefault 1; stays null when no row is marked
	 * default.
	 */
	private String defaultHistorian = null;

	/**
	 * Called when the Cache manager starts
	 */
	public synchronized void init() throws MXException {
		//first clear what is in the map
		iotfMap.clear();
		iotfHistorianMap.clear();
		defaultHistorian = null;
		loadIoTFHistorianData();
		// Device mappings are loaded at the end of loadIoTFData, after its device types exist.
		loadIoTFData();
	}
	
	public synchronized IoTFInfo getIoTFInfo(String org){
		return iotfMap.get(org);
	}
	
	public synchronized IoTFHistorianInfo getIoTFHistorianInfo(String hist){
		return iotfHistorianMap.get(hist);
	}
	
	public synchronized String getDefaultHistorian(){
		return defaultHistorian;
	}

	/**
	 * Load all IoTF configuration for mapping from DB.
	 * @throws MXException
	 */
	private void loadIoTFData() throws MXException {
		Statement statement = null;
		UserInfo systemUserInfo = null;
		try {
			SecurityService secServ = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
			systemUserInfo = secServ.getSystemUserInfo();
			Connection connection = MXServer.getMXServer().getDBManager().getConnection(systemUserInfo.getConnectionKey());
			statement = connection.createStatement();
			// Being a left outer join with active=1 inside the ON clause, every iotfcfg row comes
			// back: an inactive org, or one with no device types, appears once with null device
			// columns.
			statement.execute("select iotf.org, iotf.apikey, iotf.authtoken, iotf.historian, iotfd.devicetype, iotfd.extsysname, iotfd.ifacename, iotfd.mapper, iotfd.histmapper, iotfd.usewith, iotf.processor from iotfcfg iotf "+
					"left outer join iotfdevicetypecfg iotfd on iotf.org=iotfd.org and iotf.active=1 order by iotf.org, iotfd.devicetype");
			ResultSet rs = statement.getResultSet();
			while (rs.next()) {
				String org = rs.getString(1);
				String apiKey = rs.getString(2);
				String authToken = rs.getString(3);
				String historian = rs.getString(4);
				String devicetype = rs.getString(5);
				String extSysName = rs.getString(6);
				String ifaceName = rs.getString(7);
				String mapper = rs.getString(8);
				String histMapper = rs.getString(9);
				String useWith = rs.getString(10);
				String processor = rs.getString(11);
				// Org-level columns come from the first row seen for an org; later rows only add
				// device types, so org A with PUMP and FAN gives two rows, one IoTFInfo and two
				// device type infos.
				IoTFInfo iotfInfo = iotfMap.get(org);
				if(iotfInfo == null){
					iotfInfo = new IoTFInfo(org,apiKey,authToken,historian,processor);
					iotfMap.put(org, iotfInfo);
				}
				if(devicetype == null){
					//iotf without any associated mapping
					continue;
				}
				IoTFDeviceTypeInfo devicetypeInfo = new IoTFDeviceTypeInfo(org,devicetype,extSysName,ifaceName,mapper,histMapper,useWith);
				iotfInfo.addDeviceTypeInfo(devicetypeInfo);
			}
			
			//load device mapping
			loadIoTFDataMapping();
			
		} catch (Exception e) {
			// MXExceptions pass through unchanged; anything else, such as an SQLException, is
			// wrapped under the iface/oslcloaderr message.
			if (e instanceof MXException)
				throw ((MXException) e);
			else
				throw new MXApplicationException("iface", "oslcloaderr", e);
		} finally {
			// Without system user info no connection key was ever used, so there is nothing to
			// free.
			if (systemUserInfo != null) {
				try {
					MXServer.getMXServer().getDBManager().freeConnection(systemUserInfo.getConnectionKey());
				}
				catch (RemoteException re) {
					MicUtil.INTEGRATIONLOGGER.error(re.getMessage(), re);
				}
			}
			// Close failures are only logged, so they never replace an exception already thrown
			// from the try block.
			try{
				if(statement != null)
				  statement.close();
			}
			catch(Exception e){
				MicUtil.INTEGRATIONLOGGER.error(e);
			}
		} 
		
	}
	
	
	private void loadIoTFDataMapping() throws MXException {
		Statement statement = null;
		UserInfo systemUserInfo = null;
		try {
			SecurityService secServ = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
			systemUserInfo = secServ.getSystemUserInfo();
			Connection connection = MXServer.getMXServer().getDBManager().getConnection(systemUserInfo.getConnectionKey());
			statement = connection.createStatement();
			// Rows whose org or device type is not already cached are skipped by the two checks
			// below rather than failing the load.
			statement.execute("select org, devicetype, metername, feedmappingprop, propaggregation, grouplevel, histquery, rulename, instancename from iotfdevicemapping");
			ResultSet rs = statement.getResultSet();
			while (rs.next()) {
				String org = rs.getString(1);
				String devicetype = rs.getString(2);
				IoTFInfo iotfInfo = iotfMap.get(org);
				if(iotfInfo == null){
					continue;
				}
				IoTFDeviceTypeInfo deviceTypeInfo = iotfInfo.getDeviceTypeInfo(devicetype);
				if(deviceTypeInfo == null){
					continue;
				}
				IoTFDeviceMappingInfo mapInfo = new IoTFDeviceMappingInfo(rs.getString(3),rs.getString(4),rs.getString(5),
						rs.getString(6),rs.getString(7),rs.getString(8),rs.getString(9));
				deviceTypeInfo.addDeviceMappingInfo(mapInfo);
			}
		} catch (Exception e) {
			if (e instanceof MXException)
				throw ((MXException) e);
			else
				throw new MXApplicationException("iface", "oslcloaderr", e);
		} finally {
			if (systemUserInfo != null) {
				try {
					MXServer.getMXServer().getDBManager().freeConnection(systemUserInfo.getConnectionKey());
				}
				catch (RemoteException re) {
					MicUtil.INTEGRATIONLOGGER.error(re.getMessage(), re);
				}
			}
			try{
				if(statement != null)
				  statement.close();
			}
			catch(Exception e){
				MicUtil.INTEGRATIONLOGGER.error(e);
			}
		} 	
	}
	
	/**
	 * Load IoTF Historian data
	 * @throws MXException
	 */
	private void loadIoTFHistorianData() throws MXException {
		Statement statement = null;
		UserInfo systemUserInfo = null;
		try {
			SecurityService secServ = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
			systemUserInfo = secServ.getSystemUserInfo();
			Connection connection = MXServer.getMXServer().getDBManager().getConnection(systemUserInfo.getConnectionKey());
			statement = connection.createStatement();
			statement.execute("select historian, endpointname, processor, isdefault, isiothistorian from iotfhistorian");
			ResultSet rs = statement.getResultSet();
			while (rs.next()) {
				String historian = rs.getString(1);
				int isDefault = rs.getInt(4);
				// With no ORDER BY, if several rows have isdefault 1 the default is whichever is
				// read last.
				if(isDefault == 1){
					defaultHistorian = historian;
				}
				// Both flags are true only for the value 1; 0, 2 or a null column (getInt gives 0)
				// all mean false.
				IoTFHistorianInfo histInfo = new IoTFHistorianInfo(historian,rs.getString(2),rs.getString(3),
						rs.getInt(4) == 1, rs.getInt(5) == 1);
				// A duplicate historian name replaces the earlier entry.
				iotfHistorianMap.put(historian,histInfo);
			}
		} catch (Exception e) {
			if (e instanceof MXException)
				throw ((MXException) e);
			else
				throw new MXApplicationException("iface", "oslcloaderr", e);
		} finally {
			if (systemUserInfo != null) {
				try {
					MXServer.getMXServer().getDBManager().freeConnection(systemUserInfo.getConnectionKey());
				}
				catch (RemoteException re) {
					MicUtil.INTEGRATIONLOGGER.error(re.getMessage(), re);
				}
			}
			try{
				if(statement != null)
				  statement.close();
			}
			catch(Exception e){
				MicUtil.INTEGRATIONLOGGER.error(e);
			}
		} 	
	}

	/**
	 * Called when Cache Management screen is called on reload request
	 */
	public synchronized void reload() throws MXException {
		// If a loader throws partway, the cache stays cleared or partly filled until the next
		// successful reload.
		iotfMap.clear();
		iotfHistorianMap.clear();
		defaultHistorian = null;
		init();

	}

	/**
	 * Reload request for a specific iotf key is made
	 */
	public void reload(String key) throws MXException {
		// The key is ignored; the whole cache is rebuilt.
		reload();
	}
	
	/**
	 * Cache Name
	 */
	public String getName() {
		return "IOTF";
	}
	
	/**
	 * Get list of all IoTFs
	 * @return  Map<String,IoTFInfo>
	 */
	public Map<String,IoTFInfo> getIoTFs(){
		// Returns the live map rather than a copy, so callers see later reloads, and reads here
		// are not synchronized.
		return iotfMap;
	}
	
	/**
	 * Get list of all historians
	 * @return  Map<String,IoTFHistorianInfo>
	 */
	public Map<String,IoTFHistorianInfo> getAllHistorians(){
		return iotfHistorianMap;
	}


}
