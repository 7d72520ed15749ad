package psdi.iface.mic;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import psdi.mbo.AbstractMaximoMTEnabledCache;
import psdi.mbo.MaximoCache;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Cache of the outbound interface (publish channel) settings of the external systems
 */
public class MaxExtIfaceOut extends AbstractMaximoMTEnabledCache
{
	private static final String NAME = MaxExtIfaceOutImpl.NAME;
	private static MaxExtIfaceOut singleton = null;
	static {
		try {
			singleton = new MaxExtIfaceOut();
		} catch (Exception e) {
			MicUtil.INTEGRATIONLOGGER.error(e.getMessage(), e);
		}
	}

	public static synchronized MaxExtIfaceOut getMaxExtIfaceOut() throws MXException {
		if (singleton == null) {
			try {
				singleton = new MaxExtIfaceOut();
			} catch (RemoteException e) {
				throw new MXSystemException("system", "remoteexception", e);
			}
		}
		return singleton;
	}

	private MaxExtIfaceOut()
	throws MXException, RemoteException
	{
		init();
		MXServer.getMXServer().addToMaximoCache(getName(), this);
	}

	public String getName() { return NAME; }

	/**
	 * This method returns the publish channels of an external system, by channel name, or null
	 * @param systemName
	 * @return
	 */
	public Map<String, MaxExtIfaceOutInfo> getInterfacesOut(String systemName)
	{
		return ((MaxExtIfaceOutImpl) getCache()).getInterfacesOut(systemName);
	}

	/**
	 * This method returns the systems configured for a publish channel, or null
	 * @param channelName
	 * @return
	 */
	public List<String> getSystemsForChannel(String channelName)
	{
		return ((MaxExtIfaceOutImpl) getCache()).getSystemsForChannel(channelName);
	}

	/**
	 * This method returns the enabled flag for a publish channel and an external system
	 * @param extSysName
	 * @param ifaceName
	 * @return
	 */
	public boolean isInterfaceOutEnabled(String extSysName, String ifaceName) throws MXException
	{
		return ((MaxExtIfaceOutImpl) getCache()).isInterfaceOutEnabled(extSysName, ifaceName);
	}

	/**
	 * This method gets the settings of a publish channel for an external system, or null
	 * @param extSysName
	 * @param ifaceName
	 * @return
	 */
	public MaxExtIfaceOutInfo getExtIfaceOutInfo(String extSysName, String ifaceName)
	{
		return ((MaxExtIfaceOutImpl) getCache()).getExtIfaceOutInfo(extSysName, ifaceName);
	}

	@Override
	protected MaximoCache getCachedUnit() {
		return new MaxExtIfaceOutImpl();
	}
}
