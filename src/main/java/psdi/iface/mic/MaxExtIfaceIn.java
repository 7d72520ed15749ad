package psdi.iface.mic;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.mbo.AbstractMaximoMTEnabledCache;
import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Cache of the inbound interface settings of the external systems
 */
public class MaxExtIfaceIn extends AbstractMaximoMTEnabledCache
{
	private static final String NAME = "MAXEXTIFACEIN";
	private static MaxExtIfaceIn singleton = null;
	static {
		try {
			singleton = new MaxExtIfaceIn();
		} catch (Exception e) {
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
		}
	}

	public static synchronized MaxExtIfaceIn getMaxExtIfaceIn() throws MXException {
		if (singleton == null) {
			try {
				singleton = new MaxExtIfaceIn();
			} catch (RemoteException e) {
				throw new MXSystemException("system", "remoteexception", e);
			}
		}
		return singleton;
	}
	
	private MaxExtIfaceIn() 
	throws MXException, RemoteException
	{
		init();
		MXServer.getMXServer().addToMaximoCache(getName(), this);
	}
	
	public String getName() { return NAME; }
	
	public Map<String, HashMap<String, MaxExtIfaceInInfo>> getMaxExtIfaceInMap()
	{
		return ((MaxExtIfaceInImpl) getCache()).getMaxExtIfaceInMap();
	}
	
	/**
	 * This method gets the MaxExtIfaceIn information for a system and integration service combination 
	 * @param systemName
	 * @param interfaceName
	 * @return
	 */
	public MaxExtIfaceInInfo getMaxExtIfaceInInfo(String systemName, String interfaceName)
	{
		return ((MaxExtIfaceInImpl) getCache()).getMaxExtIfaceInInfo(systemName, interfaceName);
	}
	
	/**
	 * This method returns the systems configured to process an interface record
	 *
	 * @param serviceName
	 * @return
	 */
	public List<String> getSystemsForServices(String serviceName)
	{
		return ((MaxExtIfaceInImpl) getCache()).getSystemsForServices(serviceName);
	}
	/**
	 * This method returns the enabled flag for a integration service and an originating enterprise system
	 * @param systemName
	 * @param interfaceName
	 * @return
	 */
	public boolean isInterfaceEnabled(String systemName, String interfaceName)
	{
		return ((MaxExtIfaceInImpl) getCache()).isInterfaceEnabled(systemName, interfaceName);
	}
	
	/**
	 * This method gets the isContinuous flag for a extsysname and interface
	 * @param systemName
	 * @param interfaceName
	 * @return
	 */
	public boolean isContinuous(String systemName, String interfaceName)
	{		  
		return ((MaxExtIfaceInImpl) getCache()).isContinuous(systemName, interfaceName);
	}

	@Override
	protected MaximoCache getCachedUnit() {
		return new MaxExtIfaceInImpl();
	}
}
