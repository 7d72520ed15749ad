package psdi.iface.mic;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.mbo.MaximoCache;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

/**
 * Cache unit holding the inbound interface settings of the external systems
 */
class MaxExtIfaceInImpl implements MaximoCache
{
	final static String NAME = "MAXEXTIFACEIN";
	
	// systemsIn holds a two level map
	// first key is the external system name
	// second key is the interface name
	// value is the MaxExtIfaceInInfo object.
	private Map<String, HashMap<String, MaxExtIfaceInInfo>> systemsIn = new HashMap<String, HashMap<String, MaxExtIfaceInInfo>>();

	private HashMap<String, List<String>> systemsForServices = new HashMap<String, List<String>> ();
	
	private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;
	
	@Override
	public void init() throws MXException
	{
		loadSystemInterfaceIn();	
	}
	
	@Override
	public void reload() throws MXException {
		refresh();
	}

	@Override
	public void reload(String key) throws MXException {
		reload();
	}
	@Override
	public String getName() { return NAME; }
	
	/**
	 * loads maxextifacein table data into class data members.
	 * @throws MXException
	 */
	private void loadSystemInterfaceIn() throws MXException
	{
		Statement s = null;
		ResultSet rs = null;
		UserInfo systemUserInfo = null;
		
		try
		{
			//Get a connection to the database.
			SecurityService secServ = (SecurityService)MXServer.getMXServer().lookup("SECURITY");
			systemUserInfo = secServ.getSystemUserInfo();
			Connection connection = MXServer.getMXServer().getDBManager().getConnection(systemUserInfo.getConnectionKey());
			s = connection.createStatement();
			s.execute("select extsysname, ifacename, iscontinuousqueue, enabled from maxextifacein ");
			
			// interfaces of one system, keyed by interface name
			HashMap<String, MaxExtIfaceInInfo> interfaces;
			MaxExtIfaceInInfo es;
			
			rs = s.getResultSet();
			while(rs.next())
			{
				es = new MaxExtIfaceInInfo();

				String sysName = rs.getString(1);
				
				es.setExtSysName(sysName);

				String ifaceName = rs.getString(2);

				if(rs.wasNull())
				{
					throw new MXSystemException("system", "datadictionary");
				}
				
				es.setInterface(ifaceName);
				es.setIsContinuous(rs.getInt(3));
				es.setEnabled(rs.getInt(4));
				List<EnterpriseServiceInfo> serviceList;
				
				serviceList = EnterpriseServiceDetailCache.getInstance().getEnterpriseServiceList(ifaceName);
				es.setIntegrationService(serviceList);
				// system name is key in the first map and interface name is key in the second map
				interfaces = systemsIn.get(sysName);
					
				if(interfaces == null) 
				{
					interfaces = new HashMap<String, MaxExtIfaceInInfo>();
					systemsIn.put(sysName, interfaces);
				}		
				interfaces.put(ifaceName, es);
				List<String> systems = systemsForServices.get(ifaceName);
				if (systems == null)
				{
					systems = new ArrayList<String>();
					systemsForServices.put(ifaceName, systems);
					
				}
				systems.add(sysName);
			}
		}
		catch (SQLException e)
		{
			if (integrationLogger.isErrorEnabled())
			{
				integrationLogger.error(e.getMessage(), e);
			}
			Object[] params = {new Integer(e.getErrorCode()).toString()};
			throw new MXSystemException("system", "sql", params, e);
		}
		catch (RemoteException re)
		{
			if (integrationLogger.isErrorEnabled())
			{
				integrationLogger.error(re.getMessage(), re);
			}
			throw new MXSystemException("system", "remoteexception", re);
		}
		finally
		{
			try
			{
				if (s != null)
				{
					s.close();
				}
				MXServer.getMXServer().getDBManager().freeConnection(systemUserInfo.getConnectionKey());
			}
			catch (Exception e)
			{
				if (integrationLogger.isErrorEnabled())
				{
					integrationLogger.error(e.getMessage(), e);
				}
			}
		}
	}
	
	public Map<String, HashMap<String, MaxExtIfaceInInfo>> getMaxExtIfaceInMap()
	{
		return systemsIn;
	}
	
	/**
	 * This method gets the MaxExtIfaceIn information for a system and integration service combination 
	 * @param systemName
	 * @param interfaceName
	 * @return
	 */
	public synchronized MaxExtIfaceInInfo getMaxExtIfaceInInfo(String systemName, String interfaceName)
	{
		HashMap extSysIface = (HashMap)systemsIn.get(systemName);
		
		if (extSysIface == null)
			return null;
		
		return (MaxExtIfaceInInfo)extSysIface.get(interfaceName);
	}
	
	/**
	 * This method returns the systems configured to process an interface record
	 *
	 * @param serviceName
	 * @return
	 */
	public synchronized List<String> getSystemsForServices (String serviceName)
	{
		return systemsForServices.get(serviceName);
	}
	/**
	 * This method returns the enabled flag for a integration service and an originating enterprise system
	 * @param systemName
	 * @param interfaceName
	 * @return
	 */
	public synchronized boolean isInterfaceEnabled(String systemName, String interfaceName)
	{
		HashMap inter = (HashMap)systemsIn.get(systemName);
		
		if (inter == null || inter.get(interfaceName) == null)
			return false;
		
		return ((MaxExtIfaceInInfo)inter.get(interfaceName)).isEnabled();
	}
	
	/**
	 * This method gets the isContinuous flag for a extsysname and interface
	 * @param systemName
	 * @param interfaceName
	 * @return
	 */
	public synchronized boolean isContinuous(String systemName, String interfaceName)
	{		  
		HashMap inter = (HashMap)systemsIn.get(systemName);
		
		if (inter == null || inter.get(interfaceName) == null)
			return false;
				
		return ((MaxExtIfaceInInfo)inter.get(interfaceName)).isContinuous();
	}
	
	/**
	 * Clears and reloads the inbound interface settings
	 * @throws MXException
	 */
	public synchronized void refresh() throws MXException
	{
		systemsIn.clear();
		systemsForServices.clear();
		init();
	}
}
