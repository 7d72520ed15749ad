package psdi.iface.mic;

import java.util.ArrayList;
import java.util.List;

import psdi.util.MXException;

/**
 * The object structures that an enterprise service processes, in order: its own one.
 */
public class EnterpriseServiceDetailCache
{
	private static final EnterpriseServiceDetailCache instance = new EnterpriseServiceDetailCache();

	public static EnterpriseServiceDetailCache getInstance()
	{
		return instance;
	}

	/**
	 * The service's object structures (empty for an unknown service).
	 */
	public List<EnterpriseServiceInfo> getEnterpriseServiceList(String ifaceName) throws MXException
	{
		List<EnterpriseServiceInfo> list = new ArrayList<EnterpriseServiceInfo>();
		EnterpriseServiceInfo info = EnterpriseServiceCache.getInstance().getEnterpriseServiceInfo(ifaceName);
		if (info != null)
			list.add(info);
		return list;
	}
}
