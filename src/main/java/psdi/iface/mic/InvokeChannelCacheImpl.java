/*
 * Caches each invoke channel defined in the maxifaceinvoke table, keyed by channel name. init and
 * both reload variants rebuild the whole cache through loadInvokeInfo, which reads every row with
 * the system user's connection into a fresh map and then swaps it into the volatile field in one
 * assignment, so lookups see either the old or the new set, never a partial one.
 */
package psdi.iface.mic;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import psdi.mbo.MaximoCache;
import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * Cache of the invoke channel definitions
 */
public class InvokeChannelCacheImpl implements MaximoCache
{

	/**
	 * Replaced as a whole on each load, never edited in place; volatile makes the new map visible
	 * to other threads at once.
	 */
	private volatile Map<String, InvokeChannel> invkChannelMap = new HashMap<String, InvokeChannel>();
	
	/**
	 * Load all invoke channel definitions from maxifaceinvoke
	 * @throws MXException
	 */
	private void loadInvokeInfo() throws MXException
	{
		Statement s=null;
		ResultSet rs=null;
		UserInfo systemUserInfo = null;
		// Built apart from the live map so a failure midway leaves the earlier channels in place.
		Map<String, InvokeChannel> newMap = new HashMap<String, InvokeChannel>();
		
		try
		{
			SecurityService secServ=(SecurityService)MXServer.getMXServer().lookup("SECURITY");
			systemUserInfo=secServ.getSystemUserInfo();
			Connection connection = 
					MXServer.getMXServer().getDBManager().getConnection(systemUserInfo.getConnectionKey());
			s=connection.createStatement();
			// Column order here must match the indexes read below, 1 for ifacename through 14 for
			// bidiconfig.
			s.execute("select ifacename, ifacetype, intobjectname, ifaceexitclass, " +
					"ifaceuserexitclass, ifacemapname, replyintobjname, replyexitclass, replyuserexitclass, " +
					"replymapname, endpointname, messagetype, processresponse, bidiconfig " +
					"from maxifaceinvoke");

			rs=s.getResultSet();
			while(rs.next())
			{
				String invkChannelName = rs.getString(1);
				String ifaceType = rs.getString(2);
				String mosName = rs.getString(3);
				String ifaceExitClassName = rs.getString(4);
				String ifaceUserExitClassName = rs.getString(5);
				String ifaceMapName = rs.getString(6);
				String replyMosName = rs.getString(7);
				String replyIfaceExitClassName = rs.getString(8);
				String replyIfaceUserExitClassName = rs.getString(9);
				String replyIfaceMapName = rs.getString(10);
				String endPointName = rs.getString(11);
				String messageType = rs.getString(12);				
				// processresponse is stored as text and converted to a boolean here.
				boolean processResponse = MXFormat.stringToBoolean(rs.getString(13));
				String config = rs.getString(14);
				
				InvokeInfo invkInfo = new InvokeInfo(invkChannelName, ifaceType, mosName, 
						ifaceExitClassName, ifaceUserExitClassName, ifaceMapName, replyMosName,
						replyIfaceExitClassName, replyIfaceUserExitClassName, replyIfaceMapName, endPointName, messageType, processResponse, config);				
				// If two rows share an ifacename, the later row replaces the earlier one.
				newMap.put(invkChannelName, new InvokeChannel(invkChannelName, invkInfo));
			}			
			invkChannelMap = newMap;
		}
		catch (Exception e)
		{
			// MXExceptions pass through unchanged; any other failure, such as an SQL error, is
			// wrapped as the iface invkloaderr error.
			if (e instanceof MXException)
			{
				throw (MXException)e;
			}
			throw new MXApplicationException("iface", "invkloaderr", e);
		}
		finally
		{
			// When the system user lookup failed, no connection was taken, so nothing is freed or
			// closed.
			if (systemUserInfo != null)
			{
				try
				{
				    MXServer.getMXServer().getDBManager().freeConnection(systemUserInfo.getConnectionKey());
				}
				catch (RemoteException re)
				{
					MicUtil.INTEGRATIONLOGGER.error(re.getMessage(), re);
				}
				try
				{
					if (s!= null)	s.close();
				}
				catch (Exception e)
				{
					MicUtil.INTEGRATIONLOGGER.error(e);
				}	
			}
		}
	}
	
	/**
	 * Returns the Invoke Map
	 * @return
	 */
	public Map<String, InvokeChannel> getInvokeChannelMap()
	{
		// Callers get the map in use now; a later reload installs a new map and leaves this one
		// unchanged.
		return invkChannelMap;
	}
	
	/**
	 * Returns the InvokeInfo of the named invoke channel
	 * @return
	 */
	public InvokeInfo getInvokeInfo(String invkChannelName)
	{
		InvokeChannel invkChannel = invkChannelMap.get(invkChannelName);
		// Unknown names give null rather than an error.
		return invkChannel == null ? null : invkChannel.getInvokeInfo();
	}
	
	public void init() throws MXException
	{
        loadInvokeInfo();
	}

	@Override
	public void reload() throws MXException
	{
		init();
	}

	/**
	 * The key is ignored; every channel is reloaded.
	 */
	public void reload(String key) throws MXException
	{
		reload();
	}

	public String getName() {
		return "INVKENGINE";
	}
	
	public InvokeChannel getInvokeChannel(String invkChannelName)
	{
		return invkChannelMap.get(invkChannelName);
	}
}
