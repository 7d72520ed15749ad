package psdi.iface.router;

import psdi.iface.mic.EndPointCache;
import psdi.iface.mic.ExtSystemCache;
import psdi.iface.mic.ExtSystemInfo;
import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.mic.MaxExtIfaceOut;
import psdi.iface.mic.MaxExtIfaceOutInfo;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Finds the handler that delivers data to an end point.
 */
public class Router
{
	/**
	 * A new handler of the end point: the class of the end point's handler, built with the end
	 * point (and so with its properties).
	 */
	public static RouterHandler getHandler(String endPointName) throws MXException
	{
		MaxEndPointInfo info = EndPointCache.getInstance().getEndPointInfo(endPointName);
		if (info == null)
			throw new MXApplicationException("iface", "InvalidEndPoint", new String[] { endPointName });
		try
		{
			return (RouterHandler) Class.forName(info.getHandlerClass()).getConstructor(MaxEndPointInfo.class).newInstance(info);
		}
		catch (ReflectiveOperationException | ClassCastException | NullPointerException e)
		{
			throw new MXSystemException("iface", "invalidhandler", new String[] { info.getHandlerName(), info.getHandlerClass() }, e);
		}
	}

	/**
	 * The handler of the end point that an external system uses for an outbound interface: the
	 * interface's own end point for the system, else the system's end point.
	 */
	public static RouterHandler getHandler(String destination, String interfaceName) throws MXException
	{
		MaxExtIfaceOutInfo outInfo = MaxExtIfaceOut.getMaxExtIfaceOut().getExtIfaceOutInfo(destination, interfaceName);
		String endPointName = outInfo == null ? null : outInfo.getEndPoint();
		if (endPointName == null || endPointName.isEmpty())
		{
			ExtSystemInfo sysInfo = ExtSystemCache.getInstance().getExtSystemInfo(destination);
			if (sysInfo == null)
				throw new MXApplicationException("iface", "invalidextsystem", new String[] { destination });
			endPointName = sysInfo.getEndPointName();
		}
		return getHandler(endPointName);
	}
}
