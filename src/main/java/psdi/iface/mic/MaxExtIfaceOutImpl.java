/*
 * Caches the rows of the maxextifaceout table, which link external systems to outbound interfaces,
 * in two maps built in one pass over the query result. One map goes from system name to the
 * interfaces of that system, and the other goes from interface name to the systems that use it.
 * init fills both maps, and refresh clears them before reloading. The lookup methods only read the
 * maps that the last load left behind.
 */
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
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;

public class MaxExtIfaceOutImpl implements MaximoCache
{
 
    public static final String NAME = "MAXEXTIFACEOUT";
    
    /**
     * Outer key is the external system name and inner key is the interface name. A later row with
     * the same pair overwrites the earlier entry.
     */
    private HashMap<String, HashMap<String, MaxExtIfaceOutInfo>> systemsOut = new HashMap<String, HashMap<String, MaxExtIfaceOutInfo>>();
    /**
     * Inverse index from interface (channel) name to the names of the systems that have a row for
     * it.
     */
    private HashMap<String, List<String>> systemsForChannels = new HashMap<String, List<String>>();
    private static final MXLogger integrationLogger = MicUtil.INTEGRATIONLOGGER;
    
    public MaxExtIfaceOutImpl()
    {
    }

    /**
     * Load systems with outbound interfaces into memory.
     * 
     */
    public void init() throws MXException
    {    
        // init does not clear the maps, so calling it again without refresh adds every system name
        // to the lists a second time.
        loadSystemInterfaceOut();
    }
    
    @Override
    public void reload() throws MXException
    {
       refresh();
    }
    
    /**
     * The keyed reload does nothing; only the full reload rebuilds the cache.
     */
    public void reload(String key) throws MXException
    {
    }
    
    public String getName()
    {
        return NAME;
    }
    
    private void loadSystemInterfaceOut() throws MXException
    {      
       Statement s = null;
       UserInfo systemUserInfo=null;
       try 
       {
           // The connection is borrowed under the system user's connection key, and the finally
           // block frees it with that same key.
           SecurityService  secServ=(SecurityService)MXServer.getMXServer().lookup("SECURITY");
           systemUserInfo=secServ.getSystemUserInfo();
           Connection connection=MXServer.getMXServer().getDBManager().getConnection(systemUserInfo.getConnectionKey());
           s = connection.createStatement();		      
           // The columns are read by position below, so this select order (system, interface,
           // enabled, endpoint) must match those reads.
           s.execute("select extsysname, ifacename,  enabled, endpointname  from maxextifaceout ");		       

           ResultSet rs = s.getResultSet();

           while (rs.next())
           {                                                 
              String sysName = rs.getString(1);
              MaxExtIfaceOutInfo es = new MaxExtIfaceOutInfo();
              es.setExtSysName(sysName);
              String ifaceName =  rs.getString(2); 
              es.setIfaceName(ifaceName);
              // JDBC getInt returns 0 for a SQL NULL, so a null enabled column is stored as 0.
              es.setEnabled(rs.getInt(3));
              es.setEndPoint(rs.getString(4));
               
              // The first row seen for a system creates that system's inner map.
              HashMap<String, MaxExtIfaceOutInfo> interfaces = systemsOut.get(sysName);
              if (interfaces == null)
              {
            	  interfaces = new HashMap<String, MaxExtIfaceOutInfo>();
                  systemsOut.put(sysName, interfaces );
              }
              interfaces.put(ifaceName, es);
              List<String> systems = systemsForChannels.get(ifaceName);
              if(systems == null){
            	  systems = new ArrayList<String>();
            		  systemsForChannels.put(ifaceName, systems);
              } 
              // For example, rows (SYS1, CH_A) and (SYS2, CH_A) give CH_A -> [SYS1, SYS2], plus
              // SYS1 -> {CH_A} and SYS2 -> {CH_A}.
              systems.add(sysName);
           }
       }
       catch (SQLException e) {
           if (integrationLogger.isErrorEnabled()){
               integrationLogger.error(e.getMessage(),e );
           }
           // The vendor SQL error code is passed as a string message parameter.
           Object[] params={new Integer(e.getErrorCode()).toString()};
           throw new MXSystemException("system","sql",params,e);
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
                if (s != null) { s.close(); }                    
                // Any exception thrown while closing or freeing is only logged, so it never
                // replaces an exception thrown from the try block.
                MXServer.getMXServer().getDBManager().freeConnection(systemUserInfo.getConnectionKey());
            }
            catch (Exception e1)
            {
                if (integrationLogger.isErrorEnabled())
                {
                    integrationLogger.error(e1.getMessage(), e1);
                }             
            }
        }
    }
    /**
     * Get the interfaces out for the given systemName
     * 
     * @param systemName
     * 
     * @return Map
     */ 
    public synchronized Map<String, MaxExtIfaceOutInfo> getInterfacesOut(String systemName)
    {
        // Returns null for a system with no rows. The map returned is the cached inner map itself.
        return systemsOut.get(systemName);
        
    }
    /**
     * Get the list of systems for given channel
     * 
     * @param channelName
     * 
     * @return List<String>
     * 	returns list of systems configured for given channel
     */ 
    public synchronized List<String> getSystemsForChannel(String channelName)
    {
        // Returns null when no row names this channel.
        return systemsForChannels.get(channelName);
        
    }
    
    /**
     * true if the outbound interface of the given external system is enabled
     */
    public boolean isInterfaceOutEnabled(String extSysName, String ifaceName) throws MXException
    {
    	// The system must be known to ExtSystemCache before this cache is consulted.
    	ExtSystemInfo info = ExtSystemCache.getInstance().getExtSystemInfo(extSysName);
        if(info == null){
            throw new MXApplicationException("iface", "invalidextsystem",new String[]{extSysName});
        }
    	
        MaxExtIfaceOutInfo maxExtIfaceOutInfo = getExtIfaceOutInfo(extSysName, ifaceName);
        
        // The enabled state comes from the row cached by the last load for this system and
        // interface.
        return  maxExtIfaceOutInfo != null && maxExtIfaceOutInfo.isEnabled();
    }
    
    /**
     * 
     * @param extsystem
     * @param ifaceName
     * @return MaxExtIfaceOutInfo
     * 	returns the info object about MaxExtIfaceOut table
     */
    public synchronized MaxExtIfaceOutInfo getExtIfaceOutInfo(String extsystem, String ifaceName)
    {
        
        // Two-level lookup that returns null when either the system or the interface is missing.
        Map<String, MaxExtIfaceOutInfo>  interfaces = systemsOut.get(extsystem);
        if(interfaces ==null){
            return null;
        }
        return interfaces.get(ifaceName);
    }
    

    public synchronized void refresh() throws MXException
    {
        // Clearing first makes rows deleted from the table disappear after the reload.
        // synchronized keeps two refreshes from interleaving their clear and load steps.
        systemsOut.clear();
        systemsForChannels.clear();
        init();
    }


}
