/*
 * Loads every row of the devicefeedmapper table into an in-memory map and answers lookups for a
 * device's feed settings. Each row is stored under org, org:type or org:type:id, depending on
 * which columns are set. A lookup tries the most specific key first and falls back to broader
 * ones. Each reload builds a complete new map and swaps it in with a single assignment.
 */
package com.ibm.tivoli.maximo.devicefeed;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import psdi.iface.mic.MicUtil;
import psdi.mbo.MaximoCache;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class DeviceFeedCacheImpl implements MaximoCache {
	/**
	 * Replaced as a whole rather than changed in place, and volatile, so readers see either the
	 * old map or the new one and never a half-loaded one.
	 */
	private volatile Map<String,DeviceFeedInfo> deviceMap = new HashMap<String,DeviceFeedInfo>();
	private Set<String> osSet = new HashSet<String>();
  public DeviceFeedCacheImpl(){
  }
  
	public void init() throws MXException {
		loadDeviceMapperInfo();
	}
	
	private void loadDeviceMapperInfo() throws MXException {
		Statement s = null;
		UserInfo systemUserInfo = null;
		try {
				SecurityService secServ = (SecurityService)MXServer.getMXServer().lookup("SECURITY");
	      systemUserInfo = secServ.getSystemUserInfo();	
	      Connection connection = MXServer.getMXServer().getDBManager().getConnection(systemUserInfo.getConnectionKey());
	      s = connection.createStatement();
	      s.execute("select deviceorg, devicetype, deviceid, mapper, mappertype, active,osname from devicefeedmapper");
	      ResultSet rs = s.getResultSet();
	      Map<String,DeviceFeedInfo> newMap = new HashMap<String,DeviceFeedInfo>();
	      while (rs.next()) {
	      	String deviceOrg = rs.getString(1);
	      	String deviceType = rs.getString(2);
	      	String deviceId = rs.getString(3);
	    		String mapper = rs.getString(4);
	    		String mapperType = rs.getString(5);
	    		boolean active = rs.getBoolean(6);
	    		String osName = rs.getString(7);
	    		// key is org, org:type or org:type:id depending on which columns are set
	    		String key = deviceOrg;
	    		// A null device type stops the key at the org even when a device id is present, so
	    		// such a row becomes the org-wide entry; a later row with the same key overwrites
	    		// an earlier one.
	    		if (deviceType != null) {
	    			key += ":" + deviceType;
		    		if (deviceId != null) {
		    			key += ":" + deviceId;
		    		}
	    		}
	    		newMap.put(key,new DeviceFeedInfo(deviceOrg, deviceType, deviceId, mapper, mapperType, active,osName));
	      }
	      // Assigned only after all rows are read, so a load that fails partway leaves the
	      // previous map in use.
	      deviceMap = newMap;
		} catch (Exception e) {
			// MXExceptions pass through unchanged; any other failure, such as a SQL error, is
			// wrapped as an oslcloaderr application error.
			if (e instanceof MXException) 
				throw (MXException)e;
			throw new MXApplicationException("iface", "oslcloaderr", e);
		} finally {
			// The connection is freed only if the system user was obtained, since its connection
			// key is needed to release it.
			if (systemUserInfo != null) {
				try {
					MXServer.getMXServer().getDBManager().freeConnection(systemUserInfo.getConnectionKey());
				} catch (RemoteException re) {
					MicUtil.INTEGRATIONLOGGER.error(re.getMessage(), re);
				}
			}
			try { if (s != null) s.close(); } catch (Exception e) {MicUtil.INTEGRATIONLOGGER.error(e);}
		}
		
	}

	public void reload() throws MXException {
		init();
	}

	@Override
	public void reload(String key) throws MXException {
		// The key is ignored; the whole table is reloaded.
		reload();
		
	}

	@Override
	public String getName() {
		return "DEVFEEDMAP";
	}
	
	/**
	 * For ("A","B","C") this tries "A:B:C", then "A:B", then "A", and returns null if none of them
	 * is present.
	 */
	public DeviceFeedInfo getDeviceFeedInfo(String deviceOrg, String deviceType, String deviceId) {
		String key = deviceOrg+":"+deviceType+":"+deviceId;
		DeviceFeedInfo dfi = deviceMap.get(key);
		if (dfi == null) { // Try deviceOrg + deviceType
			key = deviceOrg+":"+deviceType;
			dfi = deviceMap.get(key);
			if (dfi == null) {//try deviceOrg
				key = deviceOrg;
				return deviceMap.get(key);				
			} else
				return dfi;
		} else
			return dfi;
	}


}
